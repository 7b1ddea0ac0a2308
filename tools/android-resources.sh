#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aar on the class path (their
# classes.jar unzipped into target/classes) and compiles the app manifest,
# Capacitor's res and the AARs' res with Debian's aapt into the R classes and
# target/resources.ap_, the resource file that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-res"
res=(-S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
    dir="$T/aar-res/$(basename "$aar" .aar)"
    # unzip exits 11 when an AAR has no such entry.
    unzip -qqo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || [ $? -eq 11 ]
    [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null
    [ -d "$dir/res" ] || continue
    # aapt v1 knows API 29: keep core's lStar field name, and write ids in the old form.
    find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -A src/main/assets -A "$CAP/assets" -J "$T/generated-sources/r" \
    -F "$T/resources.ap_" --extra-packages "$packages"
