#!/bin/bash
# Unpacks the support library's aars (classes into target/classes, the test ones' into
# target/test-classes) and runs aapt over the app's and the aars' resources: R sources and
# target/resources.ap_, which Robolectric loads. $1: the framework-res.apk to build against.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $T/aars/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $T/test-aars/*.aar; do
    unzip -q -o -p "$aar" classes.jar > $T/test-aar.jar
    unzip -q -o $T/test-aar.jar -d $T/test-classes
done
rm -f $T/test-aar.jar
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" "${res[@]}" \
    -A src/main/assets -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
