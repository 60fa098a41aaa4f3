#!/bin/bash
# Builds the program, starts what the tests need (PostgreSQL, WildFly with the deployment: scripts/start.sh),
# runs the tests, and stops the server again.
set -euo pipefail
cd "$(dirname "$0")/.."
. scripts/settings.sh
mvn -B -q -Dmaven.test.skip=true package
SKIP_BUILD=1 scripts/start.sh
# at the end the tests' own deployment (teams-local-caller.jar, written by InServer) is removed, so that a later
# start deploys teams.jar alone
trap 'rm -f "$JBOSS_HOME"/standalone/deployments/teams-local-caller.jar*; scripts/stop.sh >/dev/null 2>&1 || true' EXIT
# the tests reach the server as the tools do: through $TEAMS_HOME/config/teams-client.properties
export TEAMS_HOME
# the dialogs' tests open real windows: under a virtual display (Debian's xvfb)
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
command -v xvfb-run >/dev/null || { $SUDO apt-get update -q >/dev/null && $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q xvfb >/dev/null; }
xvfb-run -a mvn -B test
