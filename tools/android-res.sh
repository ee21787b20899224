#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin copied the AARs into target/aar-main and target/aar-test.
#  1. puts the classes of every AAR on the class path (unzipped into target/classes or target/test-classes),
#  2. compiles src/main/res plus the AARs' res with Debian's aapt into target/resources.ap_,
#     and writes the R.java of each library package (the app's own R.java is committed, so its generated one is dropped),
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources).
# Needs Debian packages aapt android-framework-res unzip.
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=$B/target
FW=/usr/share/android-framework-res/framework-res.apk
if ! { command -v aapt && command -v unzip && [ -f "$FW" ]; } >/dev/null; then
  echo "android-res.sh: needs: apt-get install -y aapt android-framework-res unzip (.ci/run does it)" >&2; exit 1
fi
MANIFEST=$B/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

# 1. AAR classes: main AARs -> target/classes, test-only AARs -> target/test-classes
AAR=$T/aar; rm -rf "$AAR"; mkdir -p "$AAR" "$T/classes" "$T/test-classes"
for f in "$T"/aar-test/*.aar; do
  n=$(basename "$f" .aar); out=$T/test-classes
  [ -e "$T/aar-main/$n.aar" ] && out=$T/classes
  unzip -qo "$f" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$AAR/$n" 2>/dev/null || true
  for j in "$AAR/$n"/classes.jar "$AAR/$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
done

# 2. resources: one table with the app's res first and every AAR's res as an overlay
RES=$T/aar-res; rm -rf "$RES" "$T/generated-sources/aapt"; mkdir -p "$RES" "$T/generated-sources/aapt"
args=(); pkgs=()
while read -r m; do
  d=$(dirname "$m"); rel=$(basename "$d")
  [ -s "$d/R.txt" ] || continue                       # library without resources: no R class needed
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$RES/$rel"
    # make aapt2-era values readable by aapt1: <id name=x/> -> <item type="id" name=x/>;
    # android:lStar is API 31+, Debian's framework-res.apk is API 29: drop the references
    find "$RES/$rel" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
    args+=(-S "$RES/$rel")
  fi
done < <(for f in "$T"/aar-main/*.aar; do echo "$AAR/$(basename "$f" .aar)/AndroidManifest.xml"; done)
extra=$(IFS=:; echo "${pkgs[*]}")
# 2a. manifest for aapt and Robolectric = app manifest + the <application> children of ui-test-manifest
#    (it declares androidx.activity.ComponentActivity, which createComposeRule() launches)
mkdir -p "$T/test-manifest" "$T/test-classes/com/android/tools"
{ sed '/<\/application>/,$d' "$MANIFEST"
  for m in "$AAR"/androidx.compose.ui.ui-test-manifest-*/AndroidManifest.xml; do
    [ -f "$m" ] && sed -n '/<application>/,/<\/application>/{/<\/\{0,1\}application>/d;p}' "$m"
  done
  sed -n '/<\/application>/,$p' "$MANIFEST"; } > "$T/test-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/test-manifest/AndroidManifest.xml" -S "$B/src/main/res" "${args[@]}" -I "$FW" \
  -F "$T/resources.ap_" -J "$T/generated-sources/aapt" --extra-packages "$extra"
rm -f "$T/generated-sources/aapt/${APP_PKG//.//}/R.java"   # keep the committed R.java

# 3. Robolectric (binary resources: it reads the manifest compiled into the apk)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$T/test-manifest/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-res.sh: $(echo "${pkgs[@]}" | wc -w) library R packages, $(find "$T/generated-sources/aapt" -name R.java | wc -l) R.java written"
