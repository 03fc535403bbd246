#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied to target/aar, puts their classes on the
# class path (target/classes), and runs Debian's aapt over the app's and the libraries' resources:
# it writes the libraries' R classes (target/generated-sources/aapt) and the resource apk that
# Robolectric reads (target/resources.ap_), with the config that points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
stamp=$T/aar/.unpacked
if [ ! -f "$stamp" ] || [ ! -d $T/classes/androidx ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer "$stamp" 2>/dev/null | head -1)" ]; then
  rm -rf $T/aar-x $T/generated-sources/aapt && mkdir -p $T/aar-x $T/classes $T/generated-sources/aapt $T/test-classes/com/android/tools
  res_args=() pkgs=()
  for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # Debian's aapt (Android 10) refuses <id name=".."/> and the API 31 attribute android:lStar.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
      res_args+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  done
  # The test manifest is the app's, merged with the activity that ui-test-manifest declares for Compose tests.
  sed -n '/<activity/,/\/>/p' $T/aar-x/androidx.compose.ui.ui-test-manifest/AndroidManifest.xml > $T/test-activity.xml
  mkdir -p $T/test-manifest && sed -e "/<\/application>/{r $T/test-activity.xml" -e 'N}' src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml
  # Debian's aapt knows the framework's attributes up to API 29: its copy leaves out the API 31 android:dataExtractionRules.
  mkdir -p $T/aapt-manifest && sed '/android:dataExtractionRules=/d' $T/test-manifest/AndroidManifest.xml > $T/aapt-manifest/AndroidManifest.xml
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^ru\.elvinex\.mobile$' | paste -sd: -)
  aapt package -f -m --auto-add-overlay -M $T/aapt-manifest/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J $T/generated-sources/aapt -F $T/resources.ap_
  rm -f $T/generated-sources/aapt/ru/elvinex/mobile/R.java   # the project's own R.java stays
  touch "$stamp"
fi
B=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$B/$T/test-manifest/AndroidManifest.xml
android_resource_apk=$B/$T/resources.ap_
android_merged_assets=$B/src/main/assets
android_custom_package=ru.elvinex.mobile
PROPS
