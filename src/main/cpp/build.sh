#!/usr/bin/env bash
# Builds libvulkan_collector.so into the folder given as $1 (TODO #10).
set -euo pipefail
mkdir -p "$1"
