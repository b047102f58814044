#!/usr/bin/env bash
# Unpacks the aars that Maven resolved (target/aars.txt): classes into target/classes, res into one
# aapt run that builds the resource apk Robolectric reads (target/easyview.ap_) and the library R
# classes (target/generated-sources/r). The app's own R.java is kept by hand.
set -euo pipefail
capacitor=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/classes target/aar target/generated-sources/r
res=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in $(tr ':' ' ' < target/aars.txt); do
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    # aapt1 reads neither aapt2's short <id/> form nor API 31's android:lStar attribute.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=(-A "$capacitor/assets")
[ -d src/main/assets ] && assets=(-A src/main/assets "${assets[@]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
  -m -J target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/easyview.ap_
