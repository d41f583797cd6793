#!/bin/bash
# Build step (run by Maven in generate-sources; argument: the build folder, target by default): unpacks
# the AARs Maven copied to <build>/aars, puts their classes into <build>/classes, runs aapt over the app's res and every AAR's res
# (R for the app and each library package, and the resources apk Robolectric loads),
# and writes Robolectric's test_config.properties.
set -e
T=${1:-target}
mkdir -p $T/classes $T/generated-sources/r $T/aapt $T/test-classes/com/android/tools
RES=''; PKGS=''
for f in $T/aars/*.aar; do [ -d "${f%.aar}" ] || unzip -qo "$f" -d "${f%.aar}"; done
for a in $T/aars/*/; do
  for j in $a/classes.jar $a/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
  if [ -d $a/res ] && [ -n "$(ls -A $a/res)" ]; then
    RES="$RES -S $a/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m -J $T/generated-sources/r -F $T/aapt/resources.ap_ -M src/main/AndroidManifest.xml \
  -S src/main/res -A src/main/assets $RES --auto-add-overlay --extra-packages "${PKGS#:}" \
  -I /usr/share/android-framework-res/framework-res.apk
# the app's own source holds Manifest.java (its permission names)
rm -f $T/generated-sources/r/com/jaltevel/smartview/Manifest.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.jaltevel.smartview\n' \
  "$PWD/$T/aapt/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
