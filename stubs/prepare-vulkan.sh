#!/usr/bin/env bash
# Stands in for the driver packages of the test driver source ExampleDev/mesa-lvp (GitHub releases):
# built from this machine's Mesa software Vulkan driver (lavapipe, package mesa-vulkan-drivers).
#   v1/lvp-driver.zip     meta.json + the driver .so that its libraryName names
#   v0/broken-driver.zip  meta.json only, naming a .so the zip lacks (the EXTRACT_FAILED case)
# The zips are not committed (stubs/.gitignore); ./run calls this before starting the server.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
rel="$here/data/github.com/ExampleDev/mesa-lvp/releases/download"
so="$(find /usr/lib /usr/lib64 -name libvulkan_lvp.so 2>/dev/null | head -n 1 || true)"
[ -n "$so" ] || { echo "prepare-vulkan.sh: no libvulkan_lvp.so (install mesa-vulkan-drivers)" >&2; exit 1; }
version="$(dpkg-query -W -f='${Version}' mesa-vulkan-drivers 2>/dev/null || echo unknown)"
work="$(mktemp -d)"
trap 'rm -rf "$work"' EXIT

meta() { # packageVersion description
    printf '{"schemaVersion":1,"name":"Mesa lavapipe","description":"%s","author":"ExampleDev","packageVersion":"%s","vendor":"Mesa","driverVersion":"%s","minApi":28,"libraryName":"%s"}\n' \
        "$2" "$1" "$version" "$(basename "$so")"
}

mkdir -p "$work/v1" "$work/v0" "$rel/v1" "$rel/v0"
cp "$so" "$work/v1/"
meta 1 "Mesa software Vulkan driver (lavapipe) from this machine" > "$work/v1/meta.json"
meta 0 "Broken package: meta.json without its .so" > "$work/v0/meta.json"
rm -f "$rel/v1/lvp-driver.zip" "$rel/v0/broken-driver.zip"
(cd "$work/v1" && jar cfM "$rel/v1/lvp-driver.zip" meta.json "$(basename "$so")")
(cd "$work/v0" && jar cfM "$rel/v0/broken-driver.zip" meta.json)
echo "prepare-vulkan.sh: $rel/v1/lvp-driver.zip, $rel/v0/broken-driver.zip"
