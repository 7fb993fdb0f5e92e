#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the androidx AARs that maven-dependency-plugin copied to
# target/aar into target/classes, makes R with aapt (v1) and compiles it, and writes the
# test_config.properties that tells Robolectric where the manifest and the resource apk are.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/classes/com/android/tools $t/r $t/aar-x
res=(-S src/main/res)
pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 takes ids only as <item type="id">, and API 29's framework has no android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" > $t/classes/com/android/tools/test_config.properties
