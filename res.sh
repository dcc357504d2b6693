#!/bin/bash
# Unpacks the AARs' classes and links all resources with aapt.
set -e
cd target
mkdir -p aar-x gen classes
res=() pkgs=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name=("[^"]*")[^>]*/>#<item type="id" name=\1/>#g' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk
javac -nowarn -d classes $(find gen -name R.java)
