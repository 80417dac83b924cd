#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources), run from the project's root with Capacitor's
# src/main folder as $1. Maven has copied each AAR to target/aars; this unpacks them, puts their
# classes on the class path, links all resources with Debian's aapt into one apk for Robolectric,
# and writes the libraries' R classes. The app compiles against its own R (src/main/java), so the
# R that aapt writes for com.pelvarex.app is dropped.
set -euo pipefail
cap=$1
t=target
rm -rf $t/generated-sources/r $t/assets
mkdir -p $t/classes $t/generated-sources/r $t/assets $t/test-classes/com/android/tools
cp -r "$cap/assets/." $t/assets/
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for file in $t/aars/*.aar; do
  aar=${file%.aar}/
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  [ -d "$aar"assets ] && cp -r "$aar"assets/. $t/assets/
  [ -d "$aar"res ] || continue
  # aapt1 takes ids only as <item type="id"/>
  find "$aar"res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$aar"res)
  package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
  packages+=:$package
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -J $t/generated-sources/r --extra-packages "$packages" -F $t/resources.apk
rm $t/generated-sources/r/com/pelvarex/app/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.pelvarex.app
PROPS
