#!/usr/bin/env bash
# Starts the stand-in geocoding server (standin/geocoding/GeocodingServer.kt) in the background on
# 127.0.0.1 and waits until it answers; "stop" ends the one it started. The app's requests go to
# it with the system property photographertools.geocoding.server=http://127.0.0.1:PORT.
# Usage: stubs/geocoding-server.sh [start|stop] [port]   (port 8091 by default; after mvn compile)
set -eu
cd "$(dirname "$0")/.."
PORT=${2:-8091}
PID_FILE=target/geocoding-server.pid
if [ "${1:-start}" = stop ]; then
    [ -f "$PID_FILE" ] && kill "$(cat "$PID_FILE")" && rm -f "$PID_FILE"
    exit 0
fi
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
java -cp "target/classes:$(cat target/cp.txt)" standin.geocoding.GeocodingServerKt "$PORT" stubs/standin/geocoding/gazetteer.tsv \
    > target/geocoding-server.log 2>&1 &
echo $! > "$PID_FILE"
for _ in $(seq 1 50); do
    if (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; then
        echo "geocoding stand-in on http://127.0.0.1:$PORT"
        exit 0
    fi
    sleep 0.2
done
echo "geocoding stand-in did not start (see target/geocoding-server.log)" >&2
exit 1
