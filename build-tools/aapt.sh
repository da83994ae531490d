#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks each AAR that the dependency plugin copied to
# target/aars, puts its classes into target/classes, and links the app's resources with the AARs' ones
# through Debian's aapt 1 into R classes (target/generated-sources/r) and target/resources.ap_, which
# Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
# Packages that get an R class of their own besides the manifest's, from the same resources.
extra=(com.velvovik.sdk.android ru.rustore.sdk.pay com.talmevex.adsdk)
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/aar-res" "$target/test-classes/com/android/tools"
args=()
shopt -s nullglob
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then
      # aapt 1 reads neither <id name/>, <macro/> nor a forward @id reference.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<macro /d' {} +
      find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    args+=(-S "$dir/res")
    extra+=("$pkg")
  fi
done
extras=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extras"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cyderel.garage
PROPS
