#!/usr/bin/env bash
# Starts the aurora stand-in server (server.py: NOAA SWPC and GFZ Kp answers from kp.csv) on
# localhost in the background and waits until it answers. Idempotent. The app reaches it when the
# system property aurora.standin holds http://localhost:$AURORA_STANDIN_PORT (8765 by default).
set -euo pipefail
cd "$(dirname "$0")"
export AURORA_STANDIN_PORT="${AURORA_STANDIN_PORT:-8765}"
probe="http://localhost:$AURORA_STANDIN_PORT/text/27-day-outlook.txt"
if curl -sf "$probe" >/dev/null 2>&1; then echo "aurora stand-in already running on port $AURORA_STANDIN_PORT"; exit 0; fi
mkdir -p run
nohup python3 server.py >run/server.log 2>&1 &
echo $! >run/server.pid
for _ in $(seq 1 30); do
  if curl -sf "$probe" >/dev/null 2>&1; then echo "aurora stand-in running on port $AURORA_STANDIN_PORT"; exit 0; fi
  kill -0 "$(cat run/server.pid)" 2>/dev/null || break
  sleep 0.5
done
echo "aurora stand-in did not start; see $(pwd)/run/server.log" >&2
exit 1
