#!/usr/bin/env bash
# Run by pom.xml in generate-sources: unpacks the AARs that Maven copied (classes into the class dirs), makes R with
# Debian's aapt from the app's and the libraries' resources, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$1"
base=$PWD
pkgs=org.maozhou.dsyl
res=()
for scope in main test; do
  out=$base/target/classes; [ $scope = test ] && out=$base/target/test-classes
  mkdir -p "$out"
  for aar in "$base"/target/aars/$scope/*.aar; do
    [ -f "$aar" ] || continue
    [ $scope = test ] && [ -f "$base/target/aars/main/$(basename "$aar")" ] && continue
    d=$base/target/aar/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$out" && jar xf "$j")
    done
    rm -rf "$out/META-INF"
    [ $scope = main ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    pkgs=$pkgs:$pkg
    if [ -d "$d/res" ] && [[ $pkg != androidx.* ]]; then
      res+=(-S "$d/res")
    elif [ -d "$d/res" ]; then
      # androidx attributes clash with the support library's: only its ids, which its code reads, go in.
      mkdir -p "$d/ids/values"
      { echo '<resources>'; grep -ho '<item name="[^"]*" type="id"/>' "$d"/res/values/*.xml || true; echo '</resources>'; } > "$d/ids/values/ids.xml"
      res+=(-S "$d/ids")
    fi
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$pkgs"
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/resources.ap_
android_custom_package=com.velnozo.dolphindict
PROPS
