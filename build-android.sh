#!/usr/bin/env bash
# Does in the Maven build what an Android build does: R and the resource table from Debian's aapt,
# the unpacked AARs' classes on the class paths, and the JNI stand-in of stubs/ as a library.
set -euo pipefail
cd "$(dirname "$0")"
out=$1
gen=$out/generated-sources/aapt
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools" "$out/native"

for a in "$out"/aar/*/*.aar; do
    [ "$a" -nt "${a%.aar}" ] && rm -rf "${a%.aar}" && unzip -qo "$a" -d "${a%.aar}"
done

res=()
for d in "$out"/aar/main/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes" -x 'META-INF/*'
done
for d in "$out"/aar/test/*/; do
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/test-classes" -x 'META-INF/*'
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$out/resources.ap_" \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.mediacompat:android.support.v4:android.support.graphics.drawable:android.support.graphics.drawable.animated:android.support.transition:android.support.v7.recyclerview:android.arch.lifecycle

# Where Robolectric finds the app's resources.
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=jp.co.norlanix.anywherecastapp
PROPS

jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" stubs/ps4comNative.c -o "$out/native/libps4comNative.so"
