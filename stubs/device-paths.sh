#!/bin/sh
# Prepares, as root, the device paths that FFmpegUtils names: the app's data folder, where the
# ffmpeg asset is copied, and /system/bin/chmod (the machine's chmod).
set -e
mkdir -p /data/data/com.dorvaro.talkingbethbutterflyfree /system/bin
[ -e /system/bin/chmod ] || ln -s "$(command -v chmod)" /system/bin/chmod
