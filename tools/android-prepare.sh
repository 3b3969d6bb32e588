#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Unpacks the AARs that maven-dependency-plugin listed
# (their classes into target/classes, test-only ones into target/aar-test-classes), compiles
# src/main/res with Debian's aapt into R.java and target/telnolor.ap_, writes the file that points
# Robolectric at them, and makes the kotlin-android-extensions plugin loadable.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/aar-test-classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

main_aars=$(tr ':' '\n' < "$t/aars-main.txt")
res=()
packages=()
for aar in $(tr ':' '\n' < "$t/aars-all.txt"); do
    version_dir=$(dirname "$aar")
    artifact=$(basename "$(dirname "$version_dir")")
    group_tail=$(basename "$(dirname "$(dirname "$version_dir")")")
    dir=$t/aar/$group_tail.$artifact
    unzip -qo "$aar" -d "$dir"
    dest=$t/aar-test-classes
    grep -qxF "$aar" <<< "$main_aars" && dest=$t/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # exit status 11: the jar holds nothing but META-INF
        [ -f "$jar" ] && { unzip -qqo "$jar" -d "$dest" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]; }
    done
    [ "$dest" = "$t/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # dependents first: design's resources override appcompat's
        case $artifact in design) res=(-S "$dir/res" "${res[@]}") ;; *) res+=(-S "$dir/res") ;; esac
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    --min-sdk-version 16 --target-sdk-version 28 \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
    -J "$t/generated-sources/r" --custom-package com.telnolor.puzzle \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$t/telnolor.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/telnolor.ap_
android_custom_package=com.telnolor.puzzle
EOF

java "$base/tools/PatchKotlinPlugin.java" "$t/kae/kotlin-android-extensions.jar" \
    "$t/kae/kotlin-android-extensions-patched.jar"
