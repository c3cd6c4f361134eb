#!/usr/bin/env bash
# Android build steps that Maven has no plug-in for, run by pom.xml in generate-sources:
# unpacks the AARs that the dependency plug-in copied to target/aars (classes into target/classes,
# res kept for aapt), fetches Cordova's framework sources from npm, runs aapt for R and the
# resource package, and writes the test_config.properties through which Robolectric finds them.
# Arguments: the target folder, the AndroidManifest.xml, then one or more res folders (first wins).
set -euo pipefail
target=$(realpath -m "$1"); manifest=$(realpath "$2"); shift 2
classes=$target/classes
mkdir -p "$classes" "$target/empty-sourcepath" "$target/generated-sources/r" "$target/aar"

res_args=()
for res in "$@"; do [ -d "$res" ] && res_args+=(-S "$(realpath "$res")"); done
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then (cd "$classes" && jar xf "$dir/classes.jar"); fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Cordova's framework, from the npm package (never committed).
if [ ! -d "$target/cordova/package/framework/src" ]; then
    mkdir -p "$target/cordova"
    (cd "$target/cordova" && npm pack --silent cordova-android@5.1.1 >/dev/null && tar xzf cordova-android-5.1.1.tgz)
fi

# Assets: the app's own (src/main/assets) and Cordova's cordova.js, which HTML content loads
# (DpsPluginJSInterceptor).
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/assets/www"
cp -R "$base/src/main/assets/." "$target/assets/"
cp "$target/cordova/package/bin/templates/project/assets/www/cordova.js" "$target/assets/www/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$manifest" "${res_args[@]}" -A "$target/assets" \
    ${extra:+--extra-packages "$extra"} \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.quaroria.jones
PROPS

# The preflight flavour's resource package too (its manifest, its res first; R stays the same, as
# the flavour only changes values), for the tests that run the app as that flavour
# (PreflightTestRunner).
preflight=$base/src/preflight
mkdir -p "$target/preflight"
aapt package -f --auto-add-overlay \
    -M "$preflight/AndroidManifest.xml" -S "$preflight/res" "${res_args[@]}" -A "$target/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/preflight/resources.ap_"
cat > "$target/test-classes/com/android/tools/preflight_test_config.properties" <<PROPS
android_resource_apk=$target/preflight/resources.ap_
android_merged_manifest=$preflight/AndroidManifest.xml
android_custom_package=com.quaroria.jones
PROPS
