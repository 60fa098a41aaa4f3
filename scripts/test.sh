#!/bin/bash
# Builds the program and runs its tests.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -Dmaven.test.skip=true package
mvn -B test
