#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R.java and the resources apk with Debian's aapt.
# Arguments: project dir, build dir, framework-res.apk.
set -euo pipefail
base=$1; target=$2; framework=$3
res_args=(); packages=()
for scope in main test; do
  classes=$target/classes; [ "$scope" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x "META-INF/*" 2>/dev/null || true
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
    fi
  done
done
mkdir -p "$target/generated-sources/aapt"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/aapt" -F "$target/lanrabex-res.apk"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/lanrabex-res.apk
android_custom_package=ru.pelraro.lanrabex
EOF
