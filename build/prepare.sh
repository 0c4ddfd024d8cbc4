#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml): puts the AARs' classes on the class path, makes R with
# Debian's aapt, generates the missing view-binding classes from the layouts, stages the sources that
# the build compiles (src/main/java and stubs/java less the files named in the left-out list) and
# builds the native stand-ins.  Usage: prepare.sh BUILD_DIR LEFT_OUT_LIST
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
left=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/aar" "$out/test-classes/com/android/tools"

# 1. AARs: classes into the output folder; resources (with <id name=.../>, which this aapt rejects, rewritten)
resdirs=()
packages=com.melveto.bookplayer
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
    done
    [ -d "$dir/res" ] && find "$dir/res" -path '*values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resdirs+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.cardview.R is a file of the project
  [ -n "$package" ] && [ "$package" != androidx.cardview ] && packages="$packages:$package"
done

# 2. R and the resource table (the manifest's package is com.melveto.booklive)
rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r"
# the fonts the app opens from its assets are copies of Debian's fonts-nanum (KoPub has no free copy here)
rm -rf "$out/assets"
mkdir -p "$out/assets"
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$out/assets/"
nanum=/usr/share/fonts/truetype/nanum
cp "$nanum/NanumGothic.ttf" "$out/assets/NanumGothic.png"
cp "$nanum/NanumMyeongjo.ttf" "$out/assets/NanumMyeongjo.png"
cp "$nanum/NanumBarunGothic.ttf" "$out/assets/KoPubDotumMedium.png"
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${resdirs[@]}" -A "$out/assets" -I "$framework" -F "$out/resources.ap_" \
  --extra-packages "$packages"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.melveto.booklive
EOF

# 3. View bindings of the layouts whose class the project does not hold
rm -rf "$out/generated-sources/bindings"
mkdir -p "$out/generated-sources/bindings"
if [ -f "$root/build/ViewBindingGenerator.java" ]; then
  java "$root/build/ViewBindingGenerator.java" "$root/src/main/res/layout" \
    "$root/src/main/java/com/melveto/bookplayer/databinding" "$out/generated-sources/bindings"
fi

# 4. The staged sources
staged="$out/staged-src"
rm -rf "$staged"
mkdir -p "$staged"
cp -r "$root/src/main/java/." "$staged/"
for dir in "$root/stubs/java" "$root/stubs/server"; do
  [ -d "$dir" ] && cp -r "$dir/." "$staged/"
done
cp -r "$out/generated-sources/r/." "$out/generated-sources/bindings/." "$staged/"
if [ -f "$left" ]; then
  sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$left" | while read -r path; do
    [ -n "$path" ] || continue
    path=${path#src/main/java/}
    path=${path#stubs/java/}
    path=${path#stubs/server/}
    rm -rf "${staged:?}/$path"
  done
fi

# 5. Native stand-ins
if [ -f "$root/stubs/native/build.sh" ]; then
  bash "$root/stubs/native/build.sh" "$out/native"
fi
