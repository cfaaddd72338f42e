#!/usr/bin/env bash
# Android resource step of the Maven build (exec-maven-plugin, phase generate-sources, cwd = project basedir).
# Input: maven-dependency-plugin:build-classpath has written
#   $BUILD_DIR/aar/main.txt  the compile-scope AAR files (':'-separated, Maven's dependency order)
#   $BUILD_DIR/aar/test.txt  the test-scope AAR files (androidx.test:monitor, espresso-idling-resource)
# 1. unzips each AAR to $BUILD_DIR/aar/NN-<name>/ and puts its classes.jar (+ libs/*.jar) contents on the
#    class paths: main AARs into target/classes (javac and surefire see it), test AARs into target/test-classes;
# 2. runs aapt: R.java for the app package and for every library package (--extra-packages) into
#    target/generated-sources/r, and the binary resource package target/resources.ap_ that Robolectric loads.
# Skips all of it when nothing it reads has changed since the last run (so a rebuild does not recompile).
set -euo pipefail
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
B=${BUILD_DIR:-target}
MANIFEST=src/main/AndroidManifest.xml
RES=src/main/res
ASSETS=src/main/assets
GEN=$B/generated-sources/r
APK=$B/resources.ap_
STAMP=$B/aar/inputs.txt

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

inputs=$(cat "$B/aar/main.txt" "$B/aar/test.txt" "$0"; echo; find "$MANIFEST" "$RES" $( [ -d "$ASSETS" ] && echo "$ASSETS") -type f -printf '%p %T@ %s\n' | sort)
if [ -f "$APK" ] && [ -d "$B/classes" ] && [ -f "$STAMP" ] && [ "$inputs" = "$(cat "$STAMP")" ]; then
  echo "aapt-build: up to date"; exit 0
fi
rm -f "$STAMP"

res_args=(-S "$RES")   # the app's resources first: aapt gives the first -S precedence
if [ -d "$ASSETS" ]; then res_args+=(-A "$ASSETS"); fi
pkgs=()
n=0
unpack() { # $1 = list file, $2 = class dir, $3 = main|test
  [ -s "$1" ] || return 0
  local aars aar d jar pkg
  IFS=: read -r -a aars < "$1" || true   # the file has no trailing newline
  mkdir -p "$2"
  for aar in "${aars[@]}"; do
    n=$((n + 1))
    d=$B/aar/$(printf %02d $n)-$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ "$3" = main ]; then
      if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
      if [ -n "$(ls -A "$d/assets" 2>/dev/null)" ]; then res_args+=(-A "$d/assets"); fi
      pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
    fi
  done
  rm -rf "$2/META-INF"   # the jars' manifests; the project's own resources are copied later (process-resources)
}
unpack "$B/aar/main.txt" "$B/classes" main
unpack "$B/aar/test.txt" "$B/test-classes" test

rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$APK"
printf '%s' "$inputs" > "$STAMP"
echo "aapt-build: $n AARs unpacked; R for com.melbera.me.autumn + ${#pkgs[@]} library packages; $APK"
