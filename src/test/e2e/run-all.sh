#!/usr/bin/env bash
# Runs every end-to-end test script beside this file (run-*.sh), one after another; fails on the first failure.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
for t in "$HERE"/run-*.sh; do
  [ "$t" = "$HERE/run-all.sh" ] && continue
  echo "== $(basename "$t")"
  bash "$t"
done
