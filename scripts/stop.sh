#!/bin/bash
# Stops the TEAMS host: WildFly and the stand-in servers, then PostgreSQL if start.sh started it.
# --keep-db: stop WildFly only.
set -u
. "$(dirname "$0")/settings.sh"

pid=$(cat "$SERVER_PID" 2>/dev/null || true)
if [ -x "$JBOSS_HOME/bin/jboss-cli.sh" ] && { [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null || (exec 3<>"/dev/tcp/$SERVER_HOST/$MGMT_PORT") 2>/dev/null; }; then
	echo "stop: stopping WildFly${pid:+ (pid $pid)}"
	"$JBOSS_HOME/bin/jboss-cli.sh" -c --controller="$SERVER_HOST:$MGMT_PORT" --command=:shutdown >/dev/null 2>&1 \
		|| { [ -n "$pid" ] && kill "$pid"; }
	for _ in $(seq 60); do { [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; } || break; sleep 1; done
	[ -n "$pid" ] && kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
fi
rm -f "$SERVER_PID"

# the stand-in servers that start.sh started (its function standin) and its mail and Solr servers
for f in "$WILDFLY_BASE"/*.standin.pid; do
	[ -f "$f" ] || continue
	pid=$(cat "$f")
	if kill "$pid" 2>/dev/null; then while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done; fi
	rm -f "$f"
done

if [ "${1:-}" != --keep-db ] && [ -f "$PG_STARTED" ]; then
	read -r ver cluster < "$PG_STARTED"
	echo "stop: stopping PostgreSQL $ver/$cluster"
	pg_ctlcluster "$ver" "$cluster" stop
	rm -f "$PG_STARTED"
fi
exit 0
