#!/usr/bin/env bash
# Unpacks the classes of each AAR into target/classes and makes R and the resource apk with aapt.
set -euo pipefail
mkdir -p src/main/assets target/generated-sources/r target/classes target/test-classes/com/android/tools
for a in target/aar/*.aar; do
  (cd target/aar && rm -f classes.jar && unzip -q -o "$(basename "$a")" classes.jar && cd ../classes && jar xf ../aar/classes.jar)
done
# android.joda reads its time zone data from its own raw resources (net.danlew.android.joda.R.raw)
rm -rf target/aar/joda-res && mkdir -p target/aar/joda-res && (cd target/aar/joda-res && unzip -q -o ../android.joda-*.aar 'res/*')
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -S target/aar/joda-res/res \
  --auto-add-overlay -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages com.lanraria.android:net.danlew.android.joda -F target/resources.ap_
# aapt writes no directory entries; Robolectric's AssetManager.list finds an asset folder's subfolders only from them.
jar uMf target/resources.ap_ -C src/main assets
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.lanraria.android.full\n' \
  "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" > target/test-classes/com/android/tools/test_config.properties
