#!/usr/bin/env bash
# Stand-in for the tracks' server, which is outside the app: a static file server on this machine
# (loopback only) serving the short audio files in stubs/tracks/ at the URLs of the shipped playlist
# (res/values/arrays.xml). Port: the first argument, 8642 by default.
cd "$(dirname "$0")/tracks" && exec python3 -m http.server "${1:-8642}" --bind 127.0.0.1
