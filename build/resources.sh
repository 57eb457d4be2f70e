#!/bin/bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar and target/aar-test.
# Unpacks each AAR's classes into target/classes (test ones into target/test-classes), mends
# AAR resources that Debian's old aapt rejects, runs aapt for R.java and target/resources.ap_,
# and writes Robolectric's test_config.properties.
# Needs: aapt and android-framework-res (apt-get install -y aapt android-framework-res);
# unzip, or python3 where unzip is missing.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
T=$ROOT/target
X=$T/aar-unpacked
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/assets"

extract() { # zip dest
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else python3 -m zipfile -e "$1" "$2"; fi
}

unpack_classes() { # aar-dir dest
  if [ -f "$1/classes.jar" ]; then extract "$1/classes.jar" "$2"; fi
  for j in "$1"/libs/*.jar; do
    if [ -f "$j" ]; then extract "$j" "$2"; fi
  done
}

fix_res() { # res-dir: edits that old aapt needs
  local r=$1
  # resources for API 31+ name framework resources that Android 10's framework-res lacks
  find "$r" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[1-9]|[4-9][0-9])$' -exec rm -rf {} +
  find "$r" -path '*/values*/*.xml' -type f -exec sed -i -E \
    -e 's#<id name=("[^"]*")[[:space:]]*/>#<item type="id" name=\1/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#<dimen name=("[^"]*")>([^<]*%)</dimen>#<item name=\1 type="dimen">\2</item>#g' {} +
  find "$r" -path '*/layout*/*.xml' -type f -exec sed -i -e 's#"@id/#"@+id/#g' {} +
}

RES=(-S src/main/res)
PKGS=()
for aar in "$T"/aar/*.aar; do
  [ -f "$aar" ] || continue
  d=$X/$(basename "$aar" .aar)
  extract "$aar" "$d"
  unpack_classes "$d" "$T/classes"
  if [ -d "$d/res" ]; then
    fix_res "$d/res"
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# AARs that only the tests use (e.g. androidx.test:monitor from Robolectric)
for aar in "$T"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$T/aar/$(basename "$aar")" ] && continue
  d=$X/test-$(basename "$aar" .aar)
  extract "$aar" "$d"
  unpack_classes "$d" "$T/test-classes"
done

EXTRA=$(printf '%s\n' "${PKGS[@]}" | { grep -v -x -e 'com.zalroria.manunited' -e '' || true; } | sort -u | paste -sd: -)
ASSETS=$T/assets
ASSET_ARGS=()
if [ -d src/main/assets ]; then ASSETS=$ROOT/src/main/assets; ASSET_ARGS=(-A src/main/assets); fi

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${RES[@]}" "${ASSET_ARGS[@]}" \
  -J "$T/generated-sources/r" \
  --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_custom_package=com.zalroria.manunited
PROPS
