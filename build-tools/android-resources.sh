#!/usr/bin/env bash
# Run by Maven in generate-sources: puts each AAR's classes on the class path, then lets Debian's
# aapt compile the app's resources with appcompat's into R and the resource apk that Robolectric
# loads (named in com/android/tools/test_config.properties).
# Arguments: basedir, build directory, framework-res.apk.
set -euo pipefail
base=$1 target=$2 framework=$3

unpack() { # AAR folder, class output folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

mkdir -p "$target/generated-sources/r" "$target/assets" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$target/aar/main/appcompat-v7/res" -A "$target/assets" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages android.support.v7.appcompat -F "$target/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"
