#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt2, as Maven has no Android plugin here: unpacks the
# AARs that Maven copied to target/aar (their classes onto the classpath), links them and src/main/res
# into target/app.ap_, writes the androidx R classes and Robolectric's test_config.properties.
# The committed R.java stays the app's R; values/public.xml gives its ids to aapt2.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar-x" "$T/res-zip" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/res-zip" "$T/generated-sources/r" "$T/classes" "$T/assets" \
  "$T/test-classes/com/android/tools"
links=() packages=()
for scope in main test; do
  classes=$T/classes
  [ $scope = test ] && classes=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$T/aar-x/$name"
    [ -f "$T/aar-x/$name/classes.jar" ] && unzip -qo "$T/aar-x/$name/classes.jar" -d "$classes"
    if [ $scope = main ] && [ -d "$T/aar-x/$name/res" ]; then
      aapt2 compile --dir "$T/aar-x/$name/res" -o "$T/res-zip/$name.zip"
      links+=(-R "$T/res-zip/$name.zip")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-x/$name/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
aapt2 compile --dir src/main/res -o "$T/res-zip/app.zip"
aapt2 link -o "$T/app.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --java "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${links[@]}" -R "$T/res-zip/app.zip" \
  --auto-add-overlay
rm "$T/generated-sources/r/tech/pelvenix/wifispeaker/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/app.ap_
PROPS
