#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources: unpacks the AARs that Maven copied to
# target/aar (classes into target/classes, test-only ones into target/test-classes), links their
# resources with the library's through Debian's aapt into target/resources.apk, writes R.java for
# the library and each AAR package whose classes read their R, and writes the configuration that
# Robolectric reads from the test class path.
# Usage: android.sh MANIFEST PACKAGE
set -euo pipefail
manifest=$1
package=$2
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
stamp=$t/android.stamp

# Nothing changed since the last run with the same manifest: keep what it made.
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$manifest" ] &&
    [ -z "$(find "$base/src/main/res" "$manifest" "$t/aar" "$t/aar-test" "$0" -newer "$stamp" | head -1)" ]; then
    exit 0
fi

rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

packages=(com.peltetra.player)
resources=(-S "$base/src/main/res")
for aar in "$t"/aar/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if unzip -p "$dir/classes.jar" | grep -caF "${pkg//.//}/R\$" > /dev/null; then
        packages+=("$pkg")
    fi
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
done

# AARs that only the tests use (copied with the test scope, not in target/aar).
for aar in "$t"/aar-test/*.aar; do
    [ -f "$t/aar/$(basename "$aar")" ] && continue
    unzip -p "$aar" classes.jar > "$t/aar-x/test.jar"
    unzip -q -o "$t/aar-x/test.jar" -d "$t/test-classes" -x 'META-INF/*' 2>/dev/null
done

# aapt v1 (framework of API 29) rejects some aapt2-era syntax in these AARs' resources.
find "$t/aar-x" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 sed -i \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e '/<attr name="android:lStar"\/>/d'
find "$t/aar-x" -path '*/res/*' -name '*.xml' -print0 | xargs -0 sed -i \
    -e 's#"@id/#"@+id/#g' \
    -e 's#android:lStar="[^"]*"##g'

extra=$(printf '%s\n' "${packages[@]}" | grep -vxF "$package" | paste -sd:)
aapt package -f -m --auto-add-overlay \
    -M "$manifest" -I "$framework" "${resources[@]}" \
    -J "$t/generated-sources/r" -F "$t/resources.apk" \
    --extra-packages "$extra"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar, an attribute that API 29 lacks:
# it stands for the library's own lStar attribute, which no resource sets either.
find "$t/generated-sources/r" -name R.java -print0 | xargs -0 sed -i \
    's#^\(\s*public static \(final \)\?int ColorStateListItem_\)lStar\(\s*=\s*[0-9]*;\)#&\n\1android_lStar\3#'

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$t/resources.apk
android_custom_package=$package
EOF
echo "$manifest" > "$stamp"
