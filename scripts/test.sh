#!/bin/bash
# Builds the program and runs its tests.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
mvn -B test
