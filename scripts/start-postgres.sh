#!/usr/bin/env bash
# Starts the PostgreSQL server of the analytics store on localhost:5433, as the fixed settings of
# Activator.initDefaultDatasource() expect: user postgres (trusted on localhost), database
# postgres, schema analytics. Installs PostgreSQL from Debian's packages when it is missing.
set -euo pipefail
PGDATA_DIR=${ANALYTICS_PGDATA:-/tmp/analytics-pgdata}
if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
BIN=$(dirname "$(ls /usr/lib/postgresql/*/bin/pg_ctl | sort -V | tail -n 1)")
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if ! "$BIN/pg_isready" -q -h localhost -p 5433; then
    if [ ! -f "$PGDATA_DIR/PG_VERSION" ]; then
        mkdir -p "$PGDATA_DIR"
        [ "$(id -u)" = 0 ] && chown postgres "$PGDATA_DIR"
        as_postgres "$BIN/initdb" -D "$PGDATA_DIR" -U postgres --auth=trust >/dev/null
    fi
    as_postgres "$BIN/pg_ctl" -w -D "$PGDATA_DIR" -l "$PGDATA_DIR/server.log" \
        -o "-p 5433 -k /tmp -c listen_addresses=localhost" start
fi
"$BIN/psql" -q -h localhost -p 5433 -U postgres -c "CREATE SCHEMA IF NOT EXISTS analytics"
