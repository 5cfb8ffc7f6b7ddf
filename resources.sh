#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes or target/test-classes, res and assets for aapt)
# and runs Debian's aapt to make R and target/resources.ap_. Called by the pom in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
T=target
GEN=$T/generated-sources/r
rm -rf "$T/aar-unpacked" "$T/assets" "$GEN"
mkdir -p "$T/aar-unpacked" "$T/assets" "$GEN" "$T/classes" "$T/test-classes"
res_args=() packages=(com.radaee.viewlib com.folioreader mam.reader.ilibrary)
unpack() { # aar, classes dir
  local aar=$1 out=$T/aar-unpacked/$(basename "$1" .aar)
  mkdir -p "$out" && unzip -qo "$aar" -d "$out"
  [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$2"
  [ -d "$out/assets" ] && cp -r "$out/assets/." "$T/assets/"
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    # aapt v1 refuses <id name="x"/> in values
    find "$out/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
}
for a in "$T"/aar/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^mam.reader.ikaltara$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$GEN" -F "$T/resources.ap_" --extra-packages "$extra"
