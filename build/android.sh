#!/usr/bin/env bash
# Build step run by Maven (generate-sources): jetifies the AARs built on the old support
# library (material-dialogs, materialprogressbar, Picasso), puts every AAR's
# classes into target/classes, and has Debian's aapt make R for the app and each AAR package plus
# the resource table that Robolectric loads. Argument: the jetifier's class path.
set -euo pipefail
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
rm -rf $T/aars $T/jetified && mkdir -p $T/aars $T/jetified
args=()
for aar in $T/aar-in/*.aar; do
  name=$(basename "$aar" .aar)
  case "$name" in
    com.afollestad.*|me.zhanghai.*|com.squareup.picasso.*)
      args+=("$aar" "$T/jetified/$name.aar");;
    *) unzip -q "$aar" -d "$T/aars/$name";;
  esac
done
java -cp "$1" build/Jetify.java "${args[@]}"
for aar in $T/jetified/*.aar; do unzip -q "$aar" -d "$T/aars/$(basename "$aar" .aar)"; done
res=(); pkgs=()
for manifest in $(find $T/aars -name AndroidManifest.xml | sort); do
  dir=$(dirname "$manifest")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d $T/classes -x 'META-INF/*'; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.pelretix.instrumentallovesongs
PROPS
