#!/usr/bin/env bash
# Serves the podcast host stand-in (this folder) on loopback, as the app's track arrays expect.
exec python3 -m http.server --bind 127.0.0.1 "${1:-8765}" --directory "$(dirname "$0")"
