#!/bin/sh
# Build and test on a clean checkout: installs what the build needs (Debian's aapt and framework
# resources for R and the resource apk, ffmpeg for the video work, and the device path
# /system/bin/chmod that VideoProcessor runs), then builds and runs the tests.
set -e
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v ffmpeg >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update
    apt-get install -y aapt android-framework-res ffmpeg
fi
mkdir -p /system/bin
ln -sf "$(command -v chmod)" /system/bin/chmod
mvn -B test "$@"
