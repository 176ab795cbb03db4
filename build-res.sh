#!/bin/bash
# Unpacks the AAR and apklib dependencies, generates R and the resource package (with the app's assets) for Robolectric.
set -e
T=target; mkdir -p $T/classes $T/generated-sources/r $T/generated-sources/apklib $T/test-classes/com/android/tools
S=(-S src/main/res); P=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename $aar .aar); mkdir -p $d; unzip -qo $aar -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then S+=(-S $d/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
# An apklib is a zip of src/ and res/: its sources compile with the app's, its res joins aapt.
for lib in $T/aars/*.apklib; do
  d=$T/apklib/$(basename $lib .apklib); mkdir -p $d; unzip -qo $lib -d $d
  cp -r $d/src/. $T/generated-sources/apklib/
  S+=(-S $d/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
# Sources that no longer compile against SDK 35 and that the app doesn't use: PullToRefreshWebView
# (and its extras subclass) calls FloatMath; IcsLinearLayout narrows hasDividerBeforeChildAt, and
# the two indicators that lay themselves out with it go with it (the app uses IconPagerAdapter only).
G=$T/generated-sources/apklib/com
rm -f $G/handmark/pulltorefresh/library/PullToRefreshWebView.java $G/handmark/pulltorefresh/library/extras/PullToRefreshWebView2.java \
  $G/viewpagerindicator/IcsLinearLayout.java $G/viewpagerindicator/TabPageIndicator.java $G/viewpagerindicator/IconPageIndicator.java
for aar in $T/test-aars/*.aar; do unzip -p $aar classes.jar > $T/t.jar; unzip -qo $T/t.jar -d $T/test-classes; done
extra=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${S[@]}" -A src/main/assets ${extra:+--extra-packages $extra} -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.quanliucheng.jxrmyy
EOP
