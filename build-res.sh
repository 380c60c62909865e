#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar/<scope>/ onto the class paths,
# and makes R.java and the resource apk with Debian's aapt. Called by the pom (generate-sources).
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/aapt-java"; mkdir -p "$T/aar-x" "$T/aapt-java" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
T=$(realpath "$T")
res=() pkgs=()
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); x="$T/aar-x/$scope/$(basename "$aar" .aar)"
  mkdir -p "$x"; unzip -qo "$aar" -d "$x"
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$out"
  [ "$scope" = test ] && continue
  [ -d "$x/res" ] && res+=(-S "$x/res")
  if [ -s "$x/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$T/aapt-java" -F "$T/resources.ap_"
(cd "$T/aapt-java" && find . -name R.java -exec cp --parents {} ../generated-sources/r \;)
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$T/test-classes/com/android/tools/test_config.properties"
