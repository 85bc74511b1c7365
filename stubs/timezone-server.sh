#!/usr/bin/env bash
# Starts the stand-in time zone server (standin/timezone/TimeZoneServer.kt) in the background on
# 127.0.0.1 and waits until it answers; "stop" ends the one it started. The app's requests go to
# it with the system property timezone.server=http://127.0.0.1:PORT.
# Usage: stubs/timezone-server.sh [start|stop] [port]   (port 8092 by default; after mvn compile)
set -eu
cd "$(dirname "$0")/.."
PORT=${2:-8092}
PID_FILE=target/timezone-server.pid
if [ "${1:-start}" = stop ]; then
    [ -f "$PID_FILE" ] && kill "$(cat "$PID_FILE")" && rm -f "$PID_FILE"
    exit 0
fi
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
java -cp "target/classes:$(cat target/cp.txt)" standin.timezone.TimeZoneServerKt "$PORT" stubs/standin/timezone/zones.tsv \
    > target/timezone-server.log 2>&1 &
echo $! > "$PID_FILE"
for _ in $(seq 1 50); do
    if (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; then
        echo "time zone stand-in on http://127.0.0.1:$PORT"
        exit 0
    fi
    sleep 0.2
done
echo "time zone stand-in did not start (see target/timezone-server.log)" >&2
exit 1
