#!/bin/bash
# Called by Maven: the Android sources of the React Native libraries from the npm registry that the
# app links (React Native's autolinking would compile them into the app). Usage: npm-sources.sh OUT_DIR PKG@VERSION...
# Each package's android/src/main/java, and its old-architecture module (android/src/oldarch), go to OUT_DIR.
set -euo pipefail
out=$1; shift
mkdir -p "$out/../npm"
rm -rf "$out"; mkdir -p "$out"
for spec in "$@"; do
  name=${spec%@*}; version=${spec##*@}
  tgz="$out/../npm/$name-$version.tgz"
  if [ ! -s "$tgz" ]; then
    (cd "$out/../npm" && npm pack --silent "$spec" >/dev/null)
  fi
  tmp=$(mktemp -d)
  tar -xzf "$tgz" -C "$tmp" package/android/src
  cp -r "$tmp/package/android/src/main/java/." "$out/"
  if [ -d "$tmp/package/android/src/oldarch" ]; then
    for f in "$tmp"/package/android/src/oldarch/*; do
      pkg=$(sed -n 's/^package \([a-z0-9_.]*\).*/\1/p' "$f" | head -n 1)
      mkdir -p "$out/${pkg//.//}"; cp "$f" "$out/${pkg//.//}/"
    done
  fi
  rm -rf "$tmp"
done
