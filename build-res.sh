#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes onto the classpath), makes R with aapt,
# compiles it, and writes the resource apk and the config that Robolectric reads.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes/com/android/tools" "$t/gen"
res=() packages=()
for aar in "$t"/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" -F "$t/resources.apk" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
echo "android_resource_apk=$t/resources.apk" > "$t/classes/com/android/tools/test_config.properties"
