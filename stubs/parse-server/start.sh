#!/usr/bin/env bash
# Starts the app's Parse backend on localhost: PostgreSQL (with PostGIS) and parse-server 9 from npm.
# Idempotent: installs what is missing, creates the database and its user if missing, starts both in
# the background and waits for /parse/health. Settings (the app reads the same defaults, see
# app.admin.ParseUtils): PARSE_PORT (1337), PARSE_APP_ID (photographertools), PARSE_MASTER_KEY.
set -euo pipefail
cd "$(dirname "$0")"
export PARSE_PORT="${PARSE_PORT:-1337}" PARSE_APP_ID="${PARSE_APP_ID:-photographertools}"
export PARSE_MASTER_KEY="${PARSE_MASTER_KEY:-photographertools-master}"
export PARSE_DB_URI="postgres://parse:parse@127.0.0.1:5432/photographertools"
health="http://localhost:$PARSE_PORT/parse/health"
# The schema, set on every run (the server already running or not): orders, purchases and refunds
# are the store's records, which clients only read and the master key writes; markers have their
# delete flag, which the app's queries name (delete != true) and PostgreSQL compares only in a
# column that exists (without it those queries find nothing).
schema() {
  local h=(-H "X-Parse-Application-Id: $PARSE_APP_ID" -H "X-Parse-Master-Key: $PARSE_MASTER_KEY" -H "Content-Type: application/json" -d "$2")
  curl -sf -X POST "${h[@]}" "http://localhost:$PARSE_PORT/parse/schemas/$1" >/dev/null ||
    curl -sf -X PUT "${h[@]}" "http://localhost:$PARSE_PORT/parse/schemas/$1" >/dev/null
}
set_schema() {
  for class in Order Purchase Refund; do
    schema "$class" '{"classLevelPermissions":{"find":{"*":true},"count":{"*":true},"get":{"*":true},"create":{},"update":{},"delete":{},"addField":{}}}'
  done
  schema Marker '{"fields":{"delete":{"type":"Boolean"}}}'
}
if curl -sf "$health" >/dev/null 2>&1; then set_schema; echo "parse-server already running on $health"; exit 0; fi

if ! command -v pg_ctlcluster >/dev/null || ! ls /usr/share/postgresql/*/extension/postgis.control >/dev/null 2>&1; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgis
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
[ -d "/etc/postgresql/$ver/main" ] || pg_createcluster "$ver" main
pg_ctlcluster "$ver" main status >/dev/null 2>&1 || pg_ctlcluster "$ver" main start
psql_su() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtA $*"; }
[ "$(psql_su "-c \"SELECT 1 FROM pg_roles WHERE rolname='parse'\"")" = 1 ] || psql_su "-c \"CREATE ROLE parse LOGIN PASSWORD 'parse'\""
[ "$(psql_su "-c \"SELECT 1 FROM pg_database WHERE datname='photographertools'\"")" = 1 ] || psql_su "-c \"CREATE DATABASE photographertools OWNER parse\""
psql_su "-d photographertools -c \"CREATE EXTENSION IF NOT EXISTS postgis\""

[ -d node_modules/parse-server ] || npm install --no-audit --no-fund --no-package-lock
mkdir -p run
nohup node server.js >run/server.log 2>&1 &
echo $! >run/server.pid
for _ in $(seq 1 120); do
  if curl -sf "$health" >/dev/null 2>&1; then set_schema; echo "parse-server running on $health"; exit 0; fi
  kill -0 "$(cat run/server.pid)" 2>/dev/null || break
  sleep 1
done
echo "parse-server did not start; see $(pwd)/run/server.log" >&2
tail -n 30 run/server.log >&2
exit 1
