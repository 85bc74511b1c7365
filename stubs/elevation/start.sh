#!/bin/sh
# Starts the stand-in elevation server (server.py) on localhost:8090 unless it already answers,
# and waits until it does. Its pid goes to target/elevation-server.pid under the project.
cd "$(dirname "$0")/../.."
PORT=8090
up() { python3 -c "import urllib.request as u, sys
try: u.urlopen('http://127.0.0.1:$PORT/elevation/v1/lookup?locations=', timeout=1)
except Exception: sys.exit(1)"; }
if up; then exit 0; fi
mkdir -p target
nohup python3 stubs/elevation/server.py $PORT > target/elevation-server.log 2>&1 &
echo $! > target/elevation-server.pid
for i in $(seq 1 50); do
  up && exit 0
  sleep 0.1
done
echo "elevation server did not start (see target/elevation-server.log)" >&2
exit 1
