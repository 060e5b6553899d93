#!/usr/bin/env bash
# Puts each AAR's classes on the class path and links the resources with Debian's aapt:
# R for the app and for every library package, and the resource APK that Robolectric reads.
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$target"/aar-files/*.aar "$target"/test-aar-files/*.aar; do
  [ -f "$aar" ] || continue
  kind=aars; case "$aar" in */test-aar-files/*) kind=test-aars;; esac
  out="$target/$kind/$(basename "$aar" .aar)"
  [ -d "$out" ] || { mkdir -p "$out" && (cd "$out" && unzip -qo "$aar"); }
done
res_args=(); packages=()
for dir in "$target"/aars/*/ "$target"/test-aars/*/; do
  [ -d "$dir" ] || continue
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.unzipped" ]; then
    (cd "$target/classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar" -x 'META-INF/*' 2>/dev/null || true); done
    case "$dir" in */test-aars/*) mkdir -p "$dir/classes" && (cd "$dir/classes" && unzip -qo ../classes.jar);; esac
    touch "$dir/.unzipped"
  fi
  case "$dir" in */test-aars/*) continue;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt rejects <id name="x"/> in library values
    grep -rl '<id name=' "$dir/res" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' || true
    # old aapt: no format on android: attributes, and ids referred to before they are declared
    grep -rl 'format="[a-z|]*" name="android:' "$dir/res/values" 2>/dev/null | xargs -r sed -i -E 's#<attr format="[a-z|]+" name="android:#<attr name="android:#g' || true
    [ -d "$dir/res/layout" ] && sed -i -E 's#"@id/#"@+id/#g' "$dir"/res/layout*/*.xml
    res_args+=(-S "$dir/res")
  fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.evvivan.smartfleet
PROPS
