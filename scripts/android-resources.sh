#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aars onto the class path, builds the R
# classes and the resource table with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
  done
  if [ -n "$(ls "$d"/res 2>/dev/null)" ]; then
    # This aapt knows neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$d"/res -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# Its framework-res is API 29, which has no foregroundServiceType specialUse (API 34).
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $t/gen/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/gen/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.example
PROPS
