#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aars: their classes go on the class path
# (androidx.test's into the test classes), their resources are compiled with the app's by Debian's
# aapt2 and linked into target/resources.ap_ and the R classes of target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/flat $T/generated-sources/r
mkdir -p $T/aar $T/flat $T/classes $T/test-classes $T/generated-sources/r $T/test-config/com/android/tools
packages=()
res_args=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  dest=$T/classes
  [ -f "$dir/classes.jar" ] && unzip -l "$dir/classes.jar" | grep -q ' androidx/test/' && dest=$T/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o $T/flat/$name.zip
    res_args+=(-R $T/flat/$name.zip)
  fi
  if [ -s "$dir/R.txt" ] && [ "$name" != recyclerview ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --java $T/generated-sources/r \
  --extra-packages "$extra" --auto-add-overlay "${res_args[@]}" $T/flat/app.zip
root=$(pwd)
cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=eu.raldeza.raldeza
PROPS
