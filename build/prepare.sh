#!/usr/bin/env bash
# Run by Maven in generate-sources: takes Cordova Android 9.1.0's framework sources and cordova.js
# from its npm package, and its whitelist plugin (which lets the page request the server) from
# cordova-plugin-whitelist, unpacks the support library AARs (classes onto the class paths, resources
# to aapt) and has Debian's aapt make the R classes and the resources .ap_ that Robolectric loads.
set -euo pipefail
T=target
mkdir -p $T/cordova $T/aar $T/assets $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
if [ ! -d $T/cordova/package ]; then
  (cd $T/cordova && npm pack --silent cordova-android@9.1.0 >/dev/null && tar xzf cordova-android-9.1.0.tgz)
fi
if [ ! -d $T/cordova/whitelist ]; then
  (cd $T/cordova && npm pack --silent cordova-plugin-whitelist@1.3.5 >/dev/null && mkdir whitelist &&
    tar xzf cordova-plugin-whitelist-1.3.5.tgz -C whitelist)
fi
cp -r src/main/assets/. $T/assets/
cp $T/cordova/package/bin/templates/project/assets/www/cordova.js $T/assets/www/
res=() pkgs=com.obvezo.drawer
for aar in $T/aars/*/*.aar; do
  d=$T/aar/$(basename "$aar" .aar) dest=$T/classes
  [[ $aar == */test/* ]] && dest=$T/test-classes
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -d $dest || [ $? = 11 ]; }
  done
  if [ -s "$d/R.txt" ]; then
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages $pkgs -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.application.core
END
