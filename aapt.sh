#!/usr/bin/env bash
# Unpacks the aars that Maven copied (support library for the app, androidx.test for the tests),
# puts their classes on the class paths and makes R and the resource table with Debian's aapt.
# Usage: aapt.sh AARS_DIR FRAMEWORK_RES_APK (run from the project's root by pom.xml).
set -euo pipefail
aars=$1 framework=$2 t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=
for a in "$aars"/main/*.aar "$aars"/test/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  case $a in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
  case $a in */main/*)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs=$pkgs${pkgs:+:}$p ;;
  esac
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" -I "$framework" --extra-packages "$pkgs" -F $t/resources.ap_
