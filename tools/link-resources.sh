#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs that copy-dependencies gathered in
# target/aar on the class path, links their resources and the app's with aapt2 against Debian's
# framework-res.apk into target/app.apk, generates the libraries' R classes with the final ids, and
# tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/flat" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
overlays=() packages=() assets=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d "$t/classes"; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/flat/$name.zip"
    overlays+=(-R "$t/flat/$name.zip")
  fi
  [ ! -d "$dir/assets" ] || assets+=(-A "$dir/assets")
done
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${overlays[@]}" -R "$t/flat/app.zip" --stable-ids src/main/stable-ids.txt \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${assets[@]}" --java "$t/generated-sources/r" -o "$t/app.apk"
# The hand-written R.java stays the app's only R.
rm "$t/generated-sources/r/fr/brariro/pdfultime/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=fr.brariro.pdfultime\n' \
  "$t/app.apk" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
