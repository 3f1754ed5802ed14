#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (see pom.xml): unpacks each AAR, puts its classes
# in target/classes (test AARs in target/test-classes), compiles the app's and the AARs' resources
# with Debian's aapt into R classes and a resource apk, and writes Robolectric's test config.
# Arguments: the compile-scope AARs, then the test-scope AARs, each a space-separated list.
set -euo pipefail
out=target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res=() packages=()

unpack() { # aar, class directory
    local dir="$out/aar/$(basename "$1" .aar)"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 against the API 29 framework reads no <id> element and knows no android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
}

for aar in $1; do unpack "$aar" "$out/classes"; done
for aar in ${2:-}; do unpack "$aar" "$out/test-classes"; done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar: an alias of its own lStar attribute.
sed -i 's/public static final int ColorStateListItem_lStar = \([0-9]*\);/& public static final int ColorStateListItem_android_lStar = \1;/' \
    "$out/generated-sources/r/androidx/core/R.java"

here=$(pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$out/resources.ap_
android_custom_package=ru.ralvovia.android
EOF
