#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied into target/aar, puts their
# classes on the class paths, and has aapt make R and the resource package from the app's res/
# and theirs. It also tells Robolectric where the manifest and the resource package are.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() packages=()
for aar in aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=aar/unpacked/$name && mkdir -p "$dir" classes test-classes
  unzip -qo "$aar" -d "$dir"
  # The app's AARs go on the compile path; Robolectric's own (androidx.test) on the test path.
  if [ -e "aar/main/$name.aar" ]; then out=classes; else out=test-classes; fi
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out"; fi
  [ "$out" = classes ] || continue
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J generated-sources/r -F vinfo.ap_
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$(cd ../src/main && pwd)/AndroidManifest.xml
android_resource_apk=$PWD/vinfo.ap_
android_custom_package=com.teldarix.vinfo
END
