#!/usr/bin/env bash
# Starts the backend stand-ins on this machine (PostgreSQL with PostGIS, then server.js:
# parse-server and the feed endpoint stand-in on port 1337). Idempotent; waits until it answers.
set -euo pipefail
cd "$(dirname "$0")"
health=http://localhost:1337/parse/health
curl -sf "$health" > /dev/null && exit 0

pg_lsclusters -h | grep -q '^15 main' || pg_createcluster 15 main
pg_lsclusters -h | grep -q '^15 main .* online' || pg_ctlcluster 15 main start
psql() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAq "$@"; }
[ "$(psql -c "SELECT 1 FROM pg_roles WHERE rolname = 'nextdayflight'")" = 1 ] \
  || psql -c "CREATE ROLE nextdayflight LOGIN PASSWORD 'nextdayflight'"
[ "$(psql -c "SELECT 1 FROM pg_database WHERE datname = 'nextdayflight'")" = 1 ] \
  || runuser -u postgres -- createdb -O nextdayflight nextdayflight
psql -d nextdayflight -c 'SET client_min_messages = warning; CREATE EXTENSION IF NOT EXISTS postgis'

[ -d node_modules ] || npm ci --no-audit --no-fund
nohup node server.js > server.log 2>&1 &
for _ in $(seq 90); do
  curl -sf "$health" > /dev/null && exit 0
  sleep 1
done
cat server.log
exit 1
