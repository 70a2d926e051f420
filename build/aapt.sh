#!/bin/bash
# Called by Maven (generate-sources) after the AARs were copied to target/aar/.
# Unpacks each to target/aars/<artifactId>, puts its classes into target/classes, runs aapt (R.java + target/dmb.ap_),
# and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
[ -x /usr/bin/aapt ] && [ -f $FW ] || { apt-get update -q && apt-get install -yq aapt android-framework-res; }
mkdir -p $T/classes $T/generated-sources/r $T/r.new
res=(-S src/main/res) pkgs=()
for a in $T/aar/*.aar; do
  d=$T/aars/$(basename "$a" .aar)/
  if [ ! "${d%/}.stamp" -nt "$a" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    touch "${d%/}.stamp"
  fi
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -quo "$j" -d $T/classes; fi
  done
  if [ -d "$d"res ]; then
    # aapt 1 rejects <id name="x"/>
    find "$d"res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d"res)
  fi
  pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J $T/r.new -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I $FW -F $T/dmb.ap_ --auto-add-overlay ${extra:+--extra-packages $extra}
# copy only changed R.java files, so that a second build need not recompile
(cd $T/r.new && find . -name '*.java') | while read -r f; do
  cmp -s $T/r.new/$f $T/generated-sources/r/$f || install -D $T/r.new/$f $T/generated-sources/r/$f
done
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/dmb.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=jp.norvemex.mb.dmb
P
