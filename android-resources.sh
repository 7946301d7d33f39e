#!/usr/bin/env bash
# Called by Maven (maven-antrun-plugin, phase generate-sources) after maven-dependency-plugin wrote the
# paths of every AAR of the dependency graph to target/aars.txt (':'-separated).
#   1. unpacks each AAR into target/aar/<n>-<name>/ and its classes.jar (+ libs/*.jar) into target/classes,
#   2. runs aapt (v1) over the app's res + every library's res -> target/app.ap_ and R.java per library package,
#   3. compiles the libraries' R classes into target/classes (the app's own R is hand-written),
#   4. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
# Args: <basedir> <build dir> <app package> <framework-res.apk> <javac>
set -euo pipefail
base=$1 target=$2 pkg=$3 framework=$4 javac=$5
aar=$target/aar classes=$target/classes rgen=$target/generated-sources/aapt apk=$target/app.ap_
rm -rf "$aar" "$rgen"
mkdir -p "$aar" "$rgen" "$classes" "$target/test-classes/com/android/tools"

res=() pkgs=() n=0
for f in $(tr ':' ' ' < "$target/aars.txt"); do
  n=$((n + 1)) d=$aar/$n-$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$classes"
  done
  if [ -d "$d/res" ]; then
    # aapt v1 (Android 10) fixes: spell aapt2's <id name=".."/> shorthand as <item type="id">, and turn the
    # styleable reference to android:lStar (API 31, unknown to the API 29 framework-res) into a library-local
    # float attr "android_lStar", so that R.styleable.ColorStateListItem_android_lStar still exists.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr format="float" name="android_lStar"/>|g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -s -d : -)

# The .ap_ is for the tests only. Robolectric takes the activities from its (compiled) manifest: add the <activity>
# that ui-test-manifest declares (androidx.activity.ComponentActivity, for createComposeRule()) to a copy of
# the app's manifest (no manifest merger here).
manifest=$target/test-manifest/AndroidManifest.xml
mkdir -p "$(dirname "$manifest")"
{ sed '/<\/application>/,$d' "$base/src/main/AndroidManifest.xml"
  cat "$aar"/*ui-test-manifest*/AndroidManifest.xml 2>/dev/null | sed -n '/<activity/,/>/p' || true
  sed -n '/<\/application>/,$p' "$base/src/main/AndroidManifest.xml"; } > "$manifest"

aapt package -f --auto-add-overlay \
  -M "$manifest" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" \
  -F "$apk" -m -J "$rgen" --extra-packages "$extra"

rm -f "$rgen/${pkg//.//}/R.java"
"$javac" -nowarn -encoding UTF-8 -d "$classes" $(find "$rgen" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$pkg
PROPS
