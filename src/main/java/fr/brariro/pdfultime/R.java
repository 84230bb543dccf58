package fr.brariro.pdfultime;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        /** Icône de l'application PDF Ultime */
        public static int pdf_ultime_icon = 2131165409;
        /** Footer */
        public static int zen_projects_footer = 2131165413;
    }

    public static final class color {
        private color() {}
        /** Couleur bleue */
        public static int blue_100 = 2131034145;
        /** Couleur encre */
        public static int ink = 2131034208;
        /** Purple 500 */
        public static int purple_500 = 2131034873;
        /** Purple 700 */
        public static int purple_700 = 2131034874;
        /** Couleur surface */
        public static int surface = 2131034881;
    }

    public static final class style {
        private style() {}
        /** Thème principal */
        public static int Theme_PDFUltime = 2131690100;
        /** Thème Cyanogen */
        public static int Theme_PDFUltime_Cyanogen = 2131690101;
        /** Thème sombre */
        public static int Theme_PDFUltime_Dark = 2131690102;
    }

    public static final class string {
        private string() {}
        /** Nom de l'application */
        public static int app_name = 2131623964;
    }
}
