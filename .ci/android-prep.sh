#!/usr/bin/env bash
# Unpacks the AARs' classes onto the class paths and makes R.java and the resource apk with aapt.
# Arguments: the build directory, the framework-res.apk that aapt links against.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1
unpack() {
    mkdir -p "$2"
    for aar in "$out"/aars/"$1"/*.aar; do
        [ -e "$aar" ] || continue
        tmp=$(mktemp -d)
        unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
        for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -x "META-INF/*" -d "$2" >/dev/null
        done
        rm -rf "$tmp"
    done
}
unpack main "$out"/classes
unpack test "$out"/test-aar-classes
mkdir -p "$out"/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    -I "$2" -J "$out"/generated-sources/r -F "$out"/resources.ap_
