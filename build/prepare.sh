#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, compiles and
# links the app's and the AARs' resources with aapt2 into an apk and R.java, and builds the opus_jni
# native library. Usage: prepare.sh BUILD_DIR
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes" "$out/aapt" "$out/generated-sources/r" "$out/native"

# AAR classes: the test library (androidx.test) goes to the test classes, the rest to the main classes.
packages=()
flats=()
for aar in "$out"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aars/$name"
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar"); fi
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.unzipped" ]; then
    case "$name" in
      monitor*) target="$out/test-classes" ;;
      *) target="$out/classes" ;;
    esac
    (cd "$target" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
    touch "$dir/.unzipped"
  fi
  case "$name" in monitor*) continue ;; esac
  if [ -d "$dir/res" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages+=("$pkg")
    if [ ! -f "$out/aapt/$name.zip" ]; then
      aapt2 compile --dir "$dir/res" -o "$out/aapt/$name.zip"
    fi
    flats+=(-R "$out/aapt/$name.zip")
  fi
done

# The app's resources, linked last so they override the libraries'.
rm -f "$out/aapt/app.zip"
aapt2 compile --dir "$root/src/main/res" -o "$out/aapt/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" \
  --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version 34 \
  ${extra:+--extra-packages "$extra"} "${flats[@]}" -R "$out/aapt/app.zip" \
  -A "$root/src/main/assets" --java "$out/generated-sources/r" -o "$out/app.apk"

# Robolectric reads the linked apk through test_config.properties.
cat > "$out/test-classes/com_android_tools_test_config.tmp" <<PROPS
android_resource_apk=$out/app.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=net.jalrimex.android.pttclient
PROPS
mkdir -p "$out/test-classes/com/android/tools"
mv "$out/test-classes/com_android_tools_test_config.tmp" "$out/test-classes/com/android/tools/test_config.properties"

# opus_jni: the app's JNI glue over libopus.
if [ -d "$root/src/main/c" ]; then
  jhome=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" $(pkg-config --cflags opus) \
    "$root"/src/main/c/*.c -o "$out/native/libopus_jni.so" $(pkg-config --libs opus)
fi
