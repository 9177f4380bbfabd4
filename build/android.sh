#!/usr/bin/env bash
# The Android steps that Maven has no plug-in for, run in generate-sources: fetch Capacitor with npm,
# put the AARs' classes on the class paths, patch their resources for Debian's aapt, merge the
# assets, and make the R classes and the resource file in one aapt run for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/res $t/assets $t/generated-sources/r
mkdir -p $t/res $t/assets $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res) packages=com.getcapacitor.android
for file in $t/aar/*.aar $t/test-aar/*.aar; do
  aar=${file%.aar} res_copy=$t/res/${file##*/}
  rm -rf $aar && unzip -qo $file -d $aar
  if [[ $file == $t/test-aar/* ]]; then unzip -qo $aar/classes.jar -d $t/test-classes; continue; fi
  unzip -qo $aar/classes.jar -d $t/classes
  [ -d $aar/res ] || continue
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml)
  cp -r $aar/res $res_copy
  rm -rf $res_copy/*-v3[1-9]*
  find $res_copy -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S $res_copy)
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  -S $cap/res -A $t/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $packages -F $t/app.ap_
# The app's own R is the committed one.
rm $t/generated-sources/r/com/bravivel/chinapocket/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.bravivel.chinapocket
PROPERTIES
