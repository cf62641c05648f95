#!/usr/bin/env bash
# Maven puts no AAR on a class path: the pom copies the AARs to target/aar (target/aar-test for the
# tests), and this script unpacks their classes into target/classes (target/test-classes), then links
# src/main/res with the AARs' resources through Debian's aapt into target/resources.ap_ and the R
# classes in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() packages=(com.milevia.lib.scannner)
for dir in aar aar-test; do
  classes=classes
  [ "$dir" = aar-test ] && classes=test-classes
  mkdir -p "$classes"
  for aar in "$dir"/*.aar; do
    x="${aar%.aar}"
    rm -rf "$x" && unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ "$dir" = aar ] || continue
    if [ -d "$x/res" ]; then
      # aapt 10 rejects <id name="x"/>
      find "$x/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$x/res")
    fi
    [ -s "$x/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  -J generated-sources/r --custom-package com.milevia.cityparking \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
