#!/usr/bin/env bash
# Does for Maven what Android's Gradle plug-in does: puts the classes of the AARs and jars below on the
# class path (target/classes) and packs the app's, Capacitor's and the AARs' res and assets into one
# resource apk with Debian's aapt, which also writes the R classes. Called by pom.xml with the local
# repository as its argument. The list is the runtime graph flat, the highest version of each artifact,
# and Robolectric's androidx.test:monitor.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
d=target/android
rm -rf $d && mkdir -p $d/lib $d/assets $d/android/res/values target/classes target/generated-sources/r
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>t</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v t; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done <<'LIST'
androidx.activity:activity:1.9.2:aar
androidx.annotation:annotation-experimental:1.4.1:aar
androidx.annotation:annotation-jvm:1.8.1:jar
androidx.appcompat:appcompat:1.7.0:aar
androidx.appcompat:appcompat-resources:1.7.0:aar
androidx.arch.core:core-common:2.2.0:jar
androidx.arch.core:core-runtime:2.2.0:aar
androidx.collection:collection-jvm:1.4.2:jar
androidx.concurrent:concurrent-futures:1.1.0:jar
androidx.coordinatorlayout:coordinatorlayout:1.2.0:aar
androidx.core:core:1.15.0:aar
androidx.core:core-ktx:1.13.0:aar
androidx.cursoradapter:cursoradapter:1.0.0:aar
androidx.customview:customview:1.0.0:aar
androidx.drawerlayout:drawerlayout:1.0.0:aar
androidx.emoji2:emoji2:1.3.0:aar
androidx.emoji2:emoji2-views-helper:1.2.0:aar
androidx.fragment:fragment:1.8.4:aar
androidx.interpolator:interpolator:1.0.0:aar
androidx.lifecycle:lifecycle-common:2.6.2:jar
androidx.lifecycle:lifecycle-livedata:2.0.0:aar
androidx.lifecycle:lifecycle-livedata-core:2.6.1:aar
androidx.lifecycle:lifecycle-process:2.4.1:aar
androidx.lifecycle:lifecycle-runtime:2.6.2:aar
androidx.lifecycle:lifecycle-viewmodel:2.6.1:aar
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1:aar
androidx.loader:loader:1.0.0:aar
androidx.profileinstaller:profileinstaller:1.3.1:aar
androidx.resourceinspection:resourceinspection-annotation:1.0.1:jar
androidx.savedstate:savedstate:1.2.1:aar
androidx.startup:startup-runtime:1.1.1:aar
androidx.test:monitor:1.8.0:aar
androidx.tracing:tracing:1.2.0:aar
androidx.vectordrawable:vectordrawable:1.1.0:aar
androidx.vectordrawable:vectordrawable-animated:1.1.0:aar
androidx.versionedparcelable:versionedparcelable:1.1.1:aar
androidx.viewpager:viewpager:1.0.0:aar
androidx.webkit:webkit:1.12.1:aar
com.google.android.gms:play-services-basement:18.4.0:aar
com.google.android.gms:play-services-tasks:18.2.0:aar
com.google.guava:listenablefuture:1.0:jar
org.apache.cordova:framework:10.1.1:aar
org.jetbrains:annotations:13.0:jar
org.jetbrains.kotlin:kotlin-stdlib:1.8.22:jar
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.6.4:jar
org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.6.4:jar
LIST
  echo '</dependencies></project>'
} > $d/pom.xml
mvn -q -B -f $d/pom.xml dependency:copy-dependencies -DoutputDirectory=lib -Dmaven.repo.local="$1"

res=() packages=()
for f in $d/lib/*; do
  case $f in
    *.jar) unzip -qo "$f" -d target/classes ;;
    *.aar)
      x=$d/${f##*/}; x=${x%.aar}
      unzip -qo "$f" -d "$x"
      for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
      if [ -d "$x/res" ]; then
        res+=(-S "$x/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
      fi ;;
  esac
done
# aapt 1 knows neither the shorthand <id name="x"/> nor android:lStar (API 31), which androidx.core
# names; lStar is declared with its real id in a small package "android" that is linked beside framework-res.
find $d -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $d/android/res/values/attrs.xml
echo '<manifest package="android"/>' > $d/android/AndroidManifest.xml
aapt package -f -x -M $d/android/AndroidManifest.xml -S $d/android/res -F $d/lstar.apk
cp -r src/main/assets/. $cap/assets/. $d/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A $d/assets -I $fw -I $d/lstar.apk -J target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_ 2>$d/aapt.log || { cat $d/aapt.log; exit 1; }
