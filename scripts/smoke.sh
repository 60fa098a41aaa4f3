#!/bin/bash
# Smoke check of a started host: WildFly answers on HTTP and teams.jar is deployed with status OK.
set -u
. "$(dirname "$0")/settings.sh"
code=$(curl -s -o /dev/null -w '%{http_code}' "http://$SERVER_HOST:$HTTP_PORT/")
info=$("$JBOSS_HOME/bin/jboss-cli.sh" -c --controller="$SERVER_HOST:$MGMT_PORT" --command=deployment-info 2>&1)
echo "http://$SERVER_HOST:$HTTP_PORT/ -> $code"
echo "$info"
if [ "$code" = 200 ] && grep -qE '^teams\.jar .* OK *$' <<<"$info"; then echo "smoke: OK"; else echo "smoke: FAILED"; exit 1; fi
