#!/usr/bin/env bash
# Starts HX Talk the way a phone would: the stub server, then MainActivity under Robolectric (its
# host), driven by a script of typed commands that stand for the user's fingers; the screen is
# printed after each. Usage: ./start.sh [SCRIPT]  (without SCRIPT the commands are read from stdin).
# Commands: see src/test/kotlin/host/StartApp.kt.
set -euo pipefail
cd "$(dirname "$0")"
script=${1:-}
if [ -z "$script" ]; then script=$(mktemp); cat > "$script"; fi
mvn -B -q -pl app -am test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dhx.script="$(realpath "$script")" 2>&1 | grep -vE '^\[(INFO|WARNING)\]|^WARNING: |^\s*$' || true
