#!/bin/bash
# android-prep.sh TARGET_DIR MANIFEST APP_RES FRAMEWORK_RES R_OUT_DIR RES_APK
# 1. unpack every AAR of target/aar-files into target/aars/<name>/ and its classes.jar
#    (+ libs/*.jar) into target/classes; AARs of target/aar-test-files into target/test-classes
# 2. aapt (v1): merge app res + all AAR res, write R.java for the app package and for every
#    AAR package whose classes reference their own R, and the binary resource apk (.ap_)
set -euo pipefail
T=$1; MANIFEST=$2; APP_RES=$3; FW=$4; ROUT=$5; APK=$6
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "missing $FW: apt-get install android-framework-res" >&2; exit 1; }
CLASSES=$T/classes; TCLASSES=$T/test-classes; AARS=$T/aars
mkdir -p "$CLASSES" "$TCLASSES" "$AARS"

unpack_jars() { # $1 = unpacked aar dir, $2 = dest class dir
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    # exit 11 = the META-INF exclusion matched nothing: fine
    unzip -qqo "$j" -x 'META-INF/*' -d "$2" >/dev/null 2> >(grep -v 'excluded filename not matched' >&2) || [ $? -eq 11 ]
  done
}
for f in "$T"/aar-files/*.aar; do
  [ -f "$f" ] || continue
  d=$AARS/$(basename "$f" .aar)
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; fi
  unpack_jars "$d" "$CLASSES"
done
for f in "$T"/aar-test-files/*.aar; do
  [ -f "$f" ] || continue
  d=$T/aars-test/$(basename "$f" .aar)
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; fi
  unpack_jars "$d" "$TCLASSES"
done

args=(-S "$APP_RES")
ASSETS=$(dirname "$APP_RES")/assets
if [ -d "$ASSETS" ]; then args+=(-A "$ASSETS"); fi
pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  [ -f "$d/classes.jar" ] || continue
  # grep -c reads all input (no SIGPIPE under pipefail); 0 hits -> exit 1 -> || true
  hits=$(unzip -p "$d/classes.jar" | grep -ac "${pkg//.//}/R\\$" || true)
  if [ "${hits:-0}" -gt 0 ]; then pkgs+=("$pkg"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$ROUT"; mkdir -p "$ROUT" "$(dirname "$APK")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FW" -J "$ROUT" -F "$APK" \
  ${extra:+--extra-packages "$extra"} "${args[@]}"
echo "android-prep: R for app + [${extra}] -> $ROUT; resource apk -> $APK"
