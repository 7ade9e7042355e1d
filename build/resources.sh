#!/bin/sh
# Unpacks the AAR libraries: their classes into target/classes, their resources beside the app's,
# then makes R for the app and each library, the resource package that Robolectric loads,
# and the view binding classes from the app's layouts.
set -e
mkdir -p target/generated-sources/r target/classes
res="-S src/main/res"; pkgs=""
for aar in target/aar/*.aar; do
  [ -f "$aar" ] || continue
  d="${aar%.aar}"; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && (cd target/classes && unzip -qo "../../$d/classes.jar")
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    # this aapt reads an id as <item type="id">, not as the newer <id> tag
    find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs${pkgs:+:}$p"
done
aapt package -f -m --auto-add-overlay ${pkgs:+--extra-packages "$pkgs"} -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml $res -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
python3 build/bindings.py src/main/res target/generated-sources/r rhen.taxiandroid.ngui
