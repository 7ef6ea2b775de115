#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied
# every AAR dependency into target/aar-files/.
#  1. unpacks each AAR into target/aar/<name>/ and its classes.jar (and libs/*.jar) into
#     target/classes, where javac, kotlinc (given -classpath by the POM) and Surefire find them;
#  2. runs Debian's aapt over the app's res plus every AAR's res, writing R.java for the app and
#     for every library package, and the binary resources APK that Robolectric loads;
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
base=$1; target=$2
aar=$target/aar
fwk=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for t in aapt unzip; do command -v $t >/dev/null || { echo "$t not found: run build/install-tools.sh" >&2; exit 1; }; done
mkdir -p "$target/generated-sources/r" "$target/generated-test-resources/com/android/tools"
rm -rf "$aar"; mkdir -p "$aar" "$target/classes"
for f in "$target"/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$aar/$n"
  unzip -qo "$f" -d "$aar/$n" -x 'jni/*' 'lint.jar' 'proguard.txt' 'public.txt' 'annotations.zip' 'baseline-prof.txt' 'art-profile/*' 'META-INF/*' 2>/dev/null
done
# aapt v10 predates the <id name="x"/> shorthand that aapt2-built AARs use.
grep -rlE '<id name=' "$aar" --include='*.xml' | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
# API 29's framework-res has no android:lStar (API 31), which androidx.core's ColorStateListItem
# styleable names: drop it here and alias the R field to the library's own lStar attr below.
grep -rl 'name="android:lStar"' "$aar" --include='*.xml' | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
pkgs=(); res=()
for d in "$aar"/*/; do
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$target/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null; done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
appres=(); [ -d "$base/src/main/res" ] && appres=(-S "$base/src/main/res")
extra=$(IFS=:; echo "${pkgs[*]}:com.brivafen.common")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fwk" \
  "${appres[@]}" "${res[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
find "$target/generated-sources/r" -name R.java -exec sed -i -E \
  's#^([[:space:]]*)public static final int ColorStateListItem_lStar=([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' {} +
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.brivafen.child
PROPS
