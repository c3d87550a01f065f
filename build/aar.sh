#!/bin/bash
# Run by Maven in generate-sources, from the project root, after the AARs were copied to target/aar/.
# Unpacks each AAR, puts its classes.jar (and libs/*.jar) into target/classes, runs aapt over the app's
# and the AARs' res/ (R.java for the app and every AAR package, plus target/resources.ap_), and writes
# com/android/tools/test_config.properties, which tells Robolectric where the app's resources are.
set -euo pipefail
T=${1:-target}
command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] ||
  { echo "aar.sh: needs Debian's aapt: apt-get install -y aapt android-framework-res" >&2; exit 1; }
args=(); pkgs=()
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # AndroidX repeats the support library's attrs in other formats: its R comes from the support res
    case "$(basename "$d")" in androidx.*) ;; *) args+=(-S "$d/res") ;; esac
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${args[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.planetart.fpes
PROPS
