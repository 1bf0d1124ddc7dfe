#!/usr/bin/env bash
# Run by Maven (generate-sources) after dependency:copy has put the AndroidX AARs/jars into target/aar.
#  1. classes.jar (+ libs/*.jar) of every AAR, and each plain jar, is unpacked into target/classes, so kotlinc
#     and the tests see them (*.kotlin_module files get unique names: same-named modules would overwrite each other)
#  2. aapt merges src/main/res with every AAR's res/ into target/resources.ap_ and writes R.java for the app and
#     for every library package that has an R (AAR with a non-empty R.txt); javac puts them in target/classes
#  3. com/android/tools/test_config.properties on the test classpath points Robolectric at manifest, assets, apk
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res; }
T=$PWD/target X=$PWD/target/aar-x
mkdir -p src/main/assets
rm -rf "$X" "$T/r-src"; mkdir -p "$X" "$T/r-src" "$T/classes/META-INF" "$T/test-classes/com/android/tools"
RES=() PKGS=()
for f in "$T"/aar/*; do
  n=$(basename "${f%.*}"); d=$X/$n; mkdir -p "$d"
  if [[ $f == *.aar ]]; then unzip -qo "$f" -d "$d"; else cp "$f" "$d/classes.jar"; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]  # 11: jar holds only META-INF
    unzip -qoj "$j" 'META-INF/*.kotlin_module' -d "$d/km" >/dev/null 2>&1 || true
  done
  for m in "$d"/km/*.kotlin_module; do cp "$m" "$T/classes/META-INF/$n-${m##*/}"; done
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
# Debian's aapt is aapt1 and links against the API 29 framework-res.apk: rewrite the aapt2-only <id name=".."/>
# shorthand and drop references to framework attrs newer than API 29 (android:lStar, API 31)
sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$X"/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
  -I $FW -J "$T/r-src" -F "$T/resources.ap_" --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)"
javac -nowarn -d "$T/classes" $(find "$T/r-src" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.privazo.app
PROPS
