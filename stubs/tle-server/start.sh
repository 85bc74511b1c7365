#!/usr/bin/env bash
# Starts the TLE stand-in server (server.py: element sets from tle.txt) on localhost in the
# background and waits until it answers. Idempotent. The app reads it when the system property
# tle.source holds http://localhost:$TLE_STANDIN_PORT/NORAD/elements/gp.php?CATNR=25544&FORMAT=tle
# (port 8766 by default).
set -euo pipefail
cd "$(dirname "$0")"
export TLE_STANDIN_PORT="${TLE_STANDIN_PORT:-8766}"
probe="http://localhost:$TLE_STANDIN_PORT/NORAD/elements/gp.php?CATNR=25544&FORMAT=tle"
if curl -sf "$probe" >/dev/null 2>&1; then echo "TLE stand-in already running on port $TLE_STANDIN_PORT"; exit 0; fi
mkdir -p run
nohup python3 server.py >run/server.log 2>&1 &
echo $! >run/server.pid
for _ in $(seq 1 30); do
  if curl -sf "$probe" >/dev/null 2>&1; then echo "TLE stand-in running on port $TLE_STANDIN_PORT"; exit 0; fi
  kill -0 "$(cat run/server.pid)" 2>/dev/null || break
  sleep 0.5
done
echo "TLE stand-in did not start; see $(pwd)/run/server.log" >&2
exit 1
