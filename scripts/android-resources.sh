#!/usr/bin/env bash
# Unpacks the Android libraries Maven copied to target/libs (AAR classes onto the class path,
# the pull-to-refresh apklib's sources) and runs aapt to make R and the resource package.
# Usage: android-resources.sh <framework-res.apk>   (run by Maven in generate-sources)
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
mkdir -p $t/classes $t/test-classes $t/aars $t/generated-sources/r
res_args=() packages=()
for aar in $t/libs/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    dest=$t/classes
    case $name in androidx.*) dest=$t/test-classes ;; esac   # Robolectric's own test libraries
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
  fi
  case $name in androidx.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
apklib=$(ls $t/libs/*.apklib | head -n 1)
if [ ! -d $t/apklib ]; then
  unzip -qo "$apklib" -d $t/apklib
  lib=$t/apklib/src/com/handmark/pulltorefresh/library
  # android.util.FloatMath is gone from SDK 35; stubs/ holds the ScrollView with the scroll hook.
  rm -rf $lib/extras $lib/PullToRefreshWebView*.java $lib/PullToRefreshScrollView.java
fi
res_args+=(-S $t/apklib/res)
packages+=(com.handmark.pulltorefresh.library)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.selrevan.project
PROPS
