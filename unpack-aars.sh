#!/bin/sh
# Puts the AAR libraries that Maven copied to target/aar on the class path and makes R with
# Debian's aapt: each AAR is unpacked, its classes go to target/classes (test-only AARs to
# target/test-classes), and aapt links the app's res with every AAR's res into R.java and a
# resource apk that Robolectric reads through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar/x"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES="" PKGS=""
for scope in main test; do
    for aar in "$T/aar/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        dest=classes
        if [ "$scope" = test ]; then
            [ -f "$T/aar/main/$name.aar" ] && continue
            dest=test-classes
        fi
        d=$T/aar/x/$name
        unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$T/$dest"
        done
        if [ "$scope" = main ]; then
            [ -d "$d/res" ] && RES="$RES -S $d/res"
            PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${PKGS#:}" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.galvetix.msoluciona
PROPS
