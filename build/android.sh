#!/usr/bin/env bash
# Android part of the Maven build (generate-sources), given the JDK home:
# - unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go where
#   javac and surefire see them (androidx.test's to the test classes), their res/ to aapt;
# - runs Debian's aapt over the app's res and every library res/, writing R for the app and for
#   each library package, and the resource package that Robolectric reads;
# - writes Robolectric's test_config.properties;
# - builds the faceskin engine stand-in (stubs/faceskin) as a JNI library with gcc.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
jdk=$1
t=$top/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/test-config/com/android/tools" "$t/native"

res=(-S "$top/src/main/res")
pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  case $name in androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -A "$top/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app keeps its own Manifest.java with the permission names.
rm "$t/generated-sources/r/com/brilalor/ginie/Manifest.java"

cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.brilalor.ginie
PROPS

gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$t/native/libfaceskin.so" "$top/stubs/faceskin/faceskin.c"
