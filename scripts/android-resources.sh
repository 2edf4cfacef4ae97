#!/bin/sh
# Unpacks the AAR and apklib dependencies, compiles the resources with Debian's aapt into R.java and
# target/resources.ap_, and tells Robolectric where they are. Run by Maven (exec-maven-plugin) in generate-sources.
set -e
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
rm -rf "$T/unpacked" "$T/generated-sources/r"
mkdir -p "$T/unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES="-S src/main/res"
PKGS=""
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  d="$T/unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  case "$aar" in *aar-test*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/*'; done
  case "$aar" in *aar-test*) continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then RES="$RES -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS${PKGS:+:}$p"
done
for lib in "$T"/apklib/*.apklib; do
  [ -f "$lib" ] || continue
  d="$T/unpacked/$(basename "$lib" .apklib)"
  unzip -q -o "$lib" -d "$d"
  cp -r "$d/src/." "$T/generated-sources/r/"
  # its IcsLinearLayout hides a method that the SDK 35 LinearLayout has made protected
  sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
    "$T/generated-sources/r/com/viewpagerindicator/IcsLinearLayout.java"
  RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  PKGS="$PKGS${PKGS:+:}$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$PKGS"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cn.solviza.inn
PROPS
