#!/usr/bin/env bash
# End-to-end test: Spark cluster and DFS master on 127.0.0.1, one stats search through the search-head stand-in over two peer files, checked against the expected rows; stops what it started.
# The peer files hold what each peer's remote search ("... | stats prestats=t count by f | rdout ...") returns.
set -euo pipefail
E2E_PORT_BASE=${E2E_PORT_BASE:-47}
source "$(dirname "$0")/lib.sh"
e2e_start
e2e_search "e2e$$" 'search index=main | stats count by f | sort f' >"$OUT/got.csv"
diff -u "$HERE/stats-count-by-f.expected.csv" "$OUT/got.csv"
echo "e2e stats search: OK"
