#!/usr/bin/env bash
# Builds libvulkan_collector.so into the folder given as $1 (the Maven build passes target/native).
# Needs gcc, the Vulkan headers (libvulkan-dev) and a JDK's jni.h; Vulkan itself is opened at run time.
set -euo pipefail
mkdir -p "$1"
here="$(cd "$(dirname "$0")" && pwd)"
jdk=""
for d in "${JAVA_HOME:-}" "$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"; do
    if [ -n "$d" ] && [ -f "$d/include/jni.h" ]; then jdk="$d"; break; fi
done
[ -n "$jdk" ] || { echo "build.sh: no jni.h (set JAVA_HOME to a JDK)" >&2; exit 1; }
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    "$here"/*.c -o "$1/libvulkan_collector.so" -ldl -lpthread
