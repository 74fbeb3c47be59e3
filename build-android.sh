#!/usr/bin/env bash
# Called by pom.xml at generate-sources: explodes the AARs' classes (Maven puts no AAR on a class
# path), packages the resources with Debian's aapt, compiles the R classes and writes Robolectric's
# test config. Steps and reasons: ../shared/BUILD.md.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/gen"

main_aars=$(tr ':' '\n' < "$target/aar-main.txt")
resources=()
packages=()
for aar in $(tr ':' '\n' < "$target/aar-all.txt"); do
  dir=$target/aar/$(basename "$aar" .aar)
  if grep -qxF "$aar" <<< "$main_aars"; then out=$target/classes; else out=$target/test-classes; fi
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    if [ -d "$dir/res" ]; then
      # Two AAR resources that aapt v1 rejects.
      find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    fi
  fi
  if [ "$out" = "$target/classes" ] && [ -d "$dir/res" ]; then
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

rm -rf "$target/gen" && mkdir -p "$target/gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/gen" -F "$target/resources.ap_" --output-text-symbols "$target"
javac --release 17 -nowarn -d "$target/classes" $(find "$target/gen" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=de.alrovik.sheetmusicpdf.android
PROPS
