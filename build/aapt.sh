#!/usr/bin/env bash
# Makes R for the app and for every AAR, and the resource apk, with Debian's aapt; puts each AAR's
# classes on the class path (the test-only ones under target/aar-test) and writes the
# test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/generated-sources/r" "$target/aar-x"
mkdir -p "$target/generated-sources/r" "$target/aar-x" "$target/classes" "$target/aar-test/classes" \
    "$target/test-classes/com/android/tools"
resdirs=() packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    classes="$target/classes"
    [[ $name == androidx.test.* ]] && classes="$target/aar-test/classes"
    [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    if [[ -d $dir/res ]]; then
        resdirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
assets=()
[[ -d src/main/assets ]] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
    "${resdirs[@]}" "${assets[@]}" --auto-add-overlay --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.ap_"
here=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$target/app.ap_
android_merged_assets=$here/src/main/assets
android_custom_package=com.mivorio.dev245803.app671607
PROPS
