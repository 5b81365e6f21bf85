#!/usr/bin/env bash
# Build step run by pom.xml: unpacks the AARs that Maven copied into target/, puts their classes on the
# class path (target/classes, and target/test-classes for the test libraries) and links every resource
# (the app's, Capacitor's and the libraries') with Debian's aapt into the R classes and target/resources.apk.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
t=target
res=() packages=()
for lib in $t/android-libs/* $t/test-android-libs/*; do
  classes=$t/classes
  case $lib in $t/test-*) classes=$t/test-classes ;; esac
  mkdir -p "$classes"
  case $lib in
    *.jar) unzip -qqo "$lib" -d "$classes"; continue ;;
  esac
  dir=$t/aar/$(basename "$lib" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$lib" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$classes"
  done
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# aapt v1 reads no <id name="..."/> shorthand, and Debian's framework-res (API 29) has no android:lStar.
sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' $t/aar/*/res/values/values.xml
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res -S $capacitor/res "${res[@]}" -A $capacitor/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $t/generated-sources/r -F $t/resources.apk
