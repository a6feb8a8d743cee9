#!/usr/bin/env bash
# Android's part of the Maven build: puts each AAR's classes on the class path, links the app's
# resources with the AARs' in one aapt run (with the AARs' R classes), checks that aapt agrees
# with the committed R.java, and writes the config Robolectric reads.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
android=$target/android
rm -rf "$android/res" "$android/gen" "$android/r"
mkdir -p "$android/res" "$android/gen" "$android/r" "$target/classes" "$target/test-classes/com/android/tools"

unpack_classes() { # aar, class folder
  unzip -p "$1" classes.jar > "$android/classes.jar"
  unzip -o -q "$android/classes.jar" -d "$2"
}
for aar in "$android"/aar-test/*.aar; do unpack_classes "$aar" "$target/test-classes"; done

resource_dirs=()
packages=()
for aar in "$android"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unpack_classes "$aar" "$target/classes"
  unzip -q "$aar" 'res/*' R.txt AndroidManifest.xml -d "$android/res/$name" 2>/dev/null || true
  if [ -s "$android/res/$name/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$android/res/$name/AndroidManifest.xml" | head -n 1)")
  fi
  [ -d "$android/res/$name/res" ] && resource_dirs+=(-S "$android/res/$name/res")
done
# aapt v1 reads neither <id name=".."/> nor android:lStar (API 31, newer than its framework).
find "$android/res" -path '*/values*/*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"\s*\/>/d' {} +

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resource_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$android/gen" -F "$android/resources.apk"

python3 "$root/build/check_r.py" "$android/gen/com/zenlelix/pos/next/R.java" \
  "$root/src/main/java/com/zenlelix/pos/next/R.java"
rm "$android/gen/com/zenlelix/pos/next/R.java"
sed -i 's#^\s*public static final int ColorStateListItem_lStar\s*=\s*\([^;]*\);#&\n    public static final int ColorStateListItem_android_lStar = \1;#' \
  "$android/gen/androidx/core/R.java"
rm -rf "$android/gen/com/zenlelix"
cp -r "$android/gen/." "$android/r/"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$android/resources.apk
android_custom_package=com.zenlelix.pos.next
PROPS
