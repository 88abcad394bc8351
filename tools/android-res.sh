#!/usr/bin/env bash
# Called by Maven (maven-antrun-plugin, generate-sources). Needs Debian's `aapt`,
# `android-framework-res` and `unzip`.
#
# 1. Unpacks every AAR listed in AAR_LIST (written by maven-dependency-plugin:build-classpath,
#    paths into the local repository separated by ':') into AAR_DIR/<file name>/: classes.jar,
#    libs/, res/, R.txt, AndroidManifest.xml... but not jni/, prefab/ or headers/ (native code,
#    useless on the JVM; react-android's prefab/ alone is 430 MB unpacked).
# 2. Makes the AAR resources digestible for aapt v1 (AARs are built for aapt2):
#    - <id name="x"/> (aapt2 shorthand) -> <item type="id" name="x"/>
#    - android:lStar (API 31) is unknown to framework-res.apk (API 29): it becomes a local attr
#      named android_lStar, so R.styleable.ColorStateListItem_android_lStar, which
#      androidx.core's classes read, still exists.
# 3. Runs aapt once over the app's res and every AAR's res: R.java for the app package (from the
#    manifest), for EXTRA (colon-separated) and for every AAR package that has resources
#    (non-empty R.txt), written under GEN_DIR/<package path>/R.java, and the binary resource
#    package APK that Robolectric loads (test_config.properties: android_resource_apk).
set -euo pipefail

if [ $# -ne 9 ]; then
  echo "usage: $0 AAPT AAR_LIST AAR_DIR MANIFEST RES FRAMEWORK_RES EXTRA GEN_DIR APK" >&2
  exit 2
fi
aapt=$1 aar_list=$2 aar_dir=$3 manifest=$4 res=$5 framework=$6 extra=$7 gen=$8 apk=$9

mkdir -p "$aar_dir" "$gen" "$(dirname "$apk")"

IFS=: read -r -a aars < <(tr -d '\n' < "$aar_list"; echo)
declare -A wanted=()
for f in "${aars[@]}"; do
  [ -n "$f" ] || continue
  name=$(basename "$f" .aar)
  if [ -n "${wanted[$name]:-}" ]; then
    echo "two AARs unpack to $name: ${wanted[$name]} and $f" >&2
    exit 1
  fi
  wanted[$name]=$f
  d="$aar_dir/$name"
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d"
  out=$(unzip -qq -o "$f" -x 'jni/*' 'prefab/*' 'headers/*' -d "$d" 2>&1) || { echo "$out" >&2; exit 1; }
  if [ -d "$d/res" ]; then
    # aapt v1 knows the framework up to API 29: drop qualifiers for API 30+ (the base values stay)
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)\(-.*\)?$' -exec rm -rf {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      {} +
    # aapt2's <macro> (Material): inline each macro where it is used, then drop it
    if grep -rqs '<macro ' "$d/res"; then
      python3 - "$d/res" <<'PY'
import os, re, sys
files = [os.path.join(r, f) for r, _, fs in os.walk(sys.argv[1]) for f in fs if f.endswith('.xml')]
macro = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
found = {}
for f in files:
    found.update(macro.findall(open(f, encoding='utf-8').read()))
for f in files:
    text = open(f, encoding='utf-8').read()
    new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: found[m.group(1)], macro.sub('', text))
    if new != text:
        open(f, 'w', encoding='utf-8').write(new)
PY
    fi
  fi
  touch "$d"
done

res_args=()
packages=()
for d in "$aar_dir"/*/; do
  d=${d%/}
  if [ -z "${wanted[$(basename "$d")]:-}" ]; then  # no longer a dependency
    rm -rf "$d"
    continue
  fi
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
all_packages=$(IFS=:; echo "${extra}${packages[*]:+:${packages[*]}}")

# -S order = precedence: the app's res first, then the AARs (alphabetical).
# the app's assets (src/main/assets, beside the manifest), when it has any
assets=$(dirname "$manifest")/assets
asset_args=()
[ -d "$assets" ] && asset_args=(-A "$assets")

"$aapt" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -S "$res" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" \
  --extra-packages "$all_packages" \
  -J "$gen" -F "$apk"
