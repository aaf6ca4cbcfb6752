#!/usr/bin/env bash
# Run by pom.xml (generate-sources): puts the AARs' classes on the class paths, then has Debian's aapt
# make R.java and the resource apk that Robolectric loads (named in com/android/tools/test_config.properties).
set -e
t=target
rm -rf $t/aar; mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools
res=; pkgs=
for a in $t/aars/*/*.aar; do
  d=$t/aar/$(basename $a .aar); unzip -qo $a -d $d
  out=$t/classes; case $a in */test/*) out=$t/test-classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  if [ -d $d/res ] && [ $out = $t/classes ]; then
    res="$res -S $d/res"; pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res --extra-packages ${pkgs#:} \
  -A src/main/assets -J $t/gen -F $t/resources.ap_
b=$(pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dralerio.dangdutpanturaoffline\n' \
  $b/src/main/AndroidManifest.xml $b/$t/resources.ap_ > $t/test-classes/com/android/tools/test_config.properties
