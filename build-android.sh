#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the Android libraries that dependency:copy put in
# target/libs and target/testlibs, compiles the resources with Debian's aapt into target/app.ap_
# and writes the R classes the library code reads, then tells Robolectric where the app is.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/gen
res=(-S src/main/res -S $CAP/res)
for f in $T/libs/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither android:lStar nor <id name=".."/>.
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
for f in $T/libs/*.jar; do unzip -qo "$f" -d $T/classes; done
for f in $T/testlibs/*.aar; do unzip -p "$f" classes.jar > $T/testlib.jar && unzip -qo $T/testlib.jar -d $T/test-classes; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $CAP/assets -J $T/gen \
  --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.biometric:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.google.android.gms.common \
  -F $T/app.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.calnonex.app
PROPS
