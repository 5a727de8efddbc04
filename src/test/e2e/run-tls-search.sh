#!/usr/bin/env bash
# End-to-end test with TLS on (default certificates made at run time): the stats search gives the expected rows; with
# peer-certificate checks on, a peer whose certificate name is not allowed is refused and the search reports it.
set -euo pipefail
E2E_PORT_BASE=${E2E_PORT_BASE:-48}
source "$(dirname "$0")/lib.sh"
e2e_private_home
e2e_start
Q='search index=main | stats count by f | sort f'
e2e_search "tls$$" --tls --allowed-peer-names peer1,peer2 "$Q" >"$OUT/got.csv"
diff -u "$HERE/stats-count-by-f.expected.csv" "$OUT/got.csv"
echo "e2e TLS search: OK"
if e2e_search "tlsrefused$$" --tls --allowed-peer-names peer1 --peer-name peer1 --peer-name rogue "$Q" >"$OUT/refused.csv" 2>"$OUT/refused.err"; then
  echo "search with a refused peer did not fail" >&2; exit 1
fi
head -c 300 "$OUT/refused.err"; echo
grep -q "common name and alternative check failed" "$OUT/refused.err"
echo "e2e TLS refused peer: OK"
