#!/usr/bin/env bash
# The start: runs the server stand-in (stubs/server) and launches the app under Robolectric as the
# launcher does (PTTClientApplication, then MainActivity), prints what the home screen shows and saves
# a screenshot of it. Usage: build/start.sh [screenshot.png]
set -euo pipefail
cd "$(dirname "$0")/.."
png=$(realpath -m "${1:-home.png}")
[ -d stubs/server/node_modules ] || (cd stubs/server && npm ci --silent)
mvn -q -B test -Dtest='AppStartTest#startsConnectsAndAuthenticatesAgainstTheServer' -Dptt.screenshot="$png" \
  -Dsurefire.failIfNoSpecifiedTests=false | grep -oE '(Home screen|Screenshot): .*'
