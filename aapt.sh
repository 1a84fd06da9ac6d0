#!/bin/sh
# Called by Maven (antrun, generate-sources) from the project dir: sh aapt.sh <build dir>
# Compiles src/main/res plus the res/ of every AAR unpacked under <build dir>/aars/compile/
# into <build dir>/resources.ap_ and R.java for co.velledex.sinhalamp3songs and for each AAR package that has resources.
set -e
T=$1
set --
PKGS=
for d in "$T"/aars/compile/*/; do
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  set -- "$@" -S "$d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "$@" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${PKGS#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
