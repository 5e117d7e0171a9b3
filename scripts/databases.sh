#!/usr/bin/env bash
# Installs (when missing) and starts PostgreSQL and MariaDB on localhost, and creates the user,
# password and database that the tests and the example use. Idempotent; quick when all runs.
set -euo pipefail
DB_USER=${MELDATIX_DB_USER:-meldatix}
DB_PASS=${MELDATIX_DB_PASS:-meldatix}
DB_NAME=${MELDATIX_DB_NAME:-meldatix}

missing=()
command -v pg_ctlcluster >/dev/null || missing+=(postgresql)
command -v mariadbd >/dev/null || [ -x /usr/sbin/mariadbd ] || missing+=(mariadb-server)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi

# PostgreSQL: the first cluster, on port 5432
read -r PG_VER PG_CLUSTER < <(pg_lsclusters -h | awk 'NR==1 {print $1, $2}')
pg_ctlcluster "$PG_VER" "$PG_CLUSTER" status >/dev/null 2>&1 || pg_ctlcluster "$PG_VER" "$PG_CLUSTER" start
psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtAX $*"; }
if [ "$(psql_admin "-c \"select 1 from pg_roles where rolname = '$DB_USER'\"")" != 1 ]; then
  psql_admin "-c \"create role $DB_USER login password '$DB_PASS'\""
fi
if [ "$(psql_admin "-c \"select 1 from pg_database where datname = '$DB_NAME'\"")" != 1 ]; then
  psql_admin "-c \"create database $DB_NAME owner $DB_USER\""
fi

# MariaDB, on port 3306
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mariadbd-safe >/dev/null 2>&1 &)
  for _ in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 0.5; done
fi
mariadb -e "create database if not exists $DB_NAME;
  create user if not exists '$DB_USER'@'localhost' identified by '$DB_PASS';
  create user if not exists '$DB_USER'@'127.0.0.1' identified by '$DB_PASS';
  grant all on $DB_NAME.* to '$DB_USER'@'localhost';
  grant all on $DB_NAME.* to '$DB_USER'@'127.0.0.1';"
echo "PostgreSQL and MariaDB are running on localhost (user $DB_USER, database $DB_NAME)"
