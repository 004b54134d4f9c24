#!/bin/bash
# Build step run by pom.xml (generate-sources): unpacks the AARs, puts their classes on the class path,
# makes R with Debian's aapt for the app and every AAR package with resources, and tells Robolectric
# where the compiled resources are. Usage: build-res.sh TARGET_DIR APP_PACKAGE
set -e
T=$1; PKG=$2
for f in "$T"/aar-files/*.aar; do n=$(basename "$f" .aar); mkdir -p "$T/aar/$n"; unzip -qo "$f" -d "$T/aar/$n"; done
mkdir -p "$T/classes" "$T/generated-sources/r" src/main/assets
for j in "$T"/aar/*/classes.jar; do (cd "$T/classes" && unzip -qo "$j" -x 'META-INF/*'); done
pk=$(for m in "$T"/aar/*/AndroidManifest.xml; do d=$(dirname "$m")
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m"; fi; done | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  $(for d in "$T"/aar/*/res; do printf -- '-S %s ' "$d"; done) -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$pk"
# The first commit keeps its own Manifest.java; aapt's copy would be a second one.
rm -f "$T/generated-sources/r/${PKG//.//}/Manifest.java"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_resource_apk=%s/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_custom_package=%s\n' \
  "$T" "$PWD" "$PKG" > "$T/test-classes/com/android/tools/test_config.properties"
