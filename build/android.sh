#!/usr/bin/env bash
# The Android part of the build that Maven has no plugin for: unpacks the AAR libraries that
# target/aars.txt lists (their classes go to target/classes), compiles the app's resources and
# assets with Debian's aapt into R classes and target/resources.ap_, and tells Robolectric where
# those are (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP=com.alberio.editor.independenceday
GEN=$T/generated-sources/r
rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for aar in $(tr ':' '\n' < "$T/aars.txt"); do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$T/classes"
  done
  [ -d "$dir/res" ] || continue
  # Forms that aapt v1 rejects: res folders for API 30 and up, <id name=".."/> tags, format= on
  # android: attributes, and "@id/x" used before "@+id/x".
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\b.*' -exec rm -rf {} +
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
  find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

aapt package -f -m --auto-add-overlay -I "$FRAMEWORK" -M src/main/AndroidManifest.xml \
  "${res_args[@]}" -A src/main/assets -J "$GEN" -F "$T/resources.ap_"

# Each library package gets a small R whose nested classes extend the app's, so the libraries'
# R references resolve to the same ids; the app's nested classes therefore can't be final.
R_JAVA=$GEN/${APP//.//}/R.java
sed -i 's/public static final class/public static class/' "$R_JAVA"
types=$(sed -n 's/.*public static class \([a-z_]*\) {.*/\1/p' "$R_JAVA")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = "$APP" ] && continue
  mkdir -p "$GEN/${pkg//.//}"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for t in $types; do echo "    public static class $t extends $APP.R.$t {}"; done
    echo "}"
  } > "$GEN/${pkg//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
PROPS
