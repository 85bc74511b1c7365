#!/bin/sh
# Starts the stand-in tile server (TileServer.src) in the background on 127.0.0.1, port $1 or
# 8089, and prints its pid. The app's custom tile URL setting takes
# http://127.0.0.1:<port>/{z}/{x}/{y}.png
cd "$(dirname "$0")" || exit 1
PORT=${1:-8089}
java --source 17 TileServer.src "$PORT" > "${TMPDIR:-/tmp}/tileserver-$PORT.log" 2>&1 &
echo $!
