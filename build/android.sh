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

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$manifest" "${res_args[@]}" \
    ${extra:+--extra-packages "$extra"} \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.quaroria.jones
PROPS
