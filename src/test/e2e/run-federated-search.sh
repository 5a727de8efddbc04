#!/usr/bin/env bash
# End-to-end test: a federated stats search over two remote search-head stand-ins (serve) through the DFS master and coordinator, once on the 7.2+ trigger path and once on the older pull path; stops what it started.
set -euo pipefail
E2E_PORT_BASE=${E2E_PORT_BASE:-49}
source "$(dirname "$0")/lib.sh"
SPIDS=
trap 'for p in $SPIDS; do kill "$p" 2>/dev/null || true; done; e2e_cleanup' EXIT
e2e_start
n=0
for version in 7.2.0 7.0.0; do  # 7.2+: the providers stream to the receivers; older: the coordinator pulls pages
  n=$((n + 1)); p1=${B}2${n}1 p2=${B}2${n}2
  for i in 1 2; do
    port=$([ $i = 1 ] && echo $p1 || echo $p2)
    "$ROOT/stubs/search-head/serve" --port "$port" --version "$version" --data "$HERE/fsh-provider$i.csv" >"$DFS_CLUSTER_DIR/serve-$n-$i.out" 2>&1 &
    SPIDS="$SPIDS $!"
  done
  for _ in $(seq 50); do (: >"/dev/tcp/127.0.0.1/$p2") 2>/dev/null && (: >"/dev/tcp/127.0.0.1/$p1") 2>/dev/null && break; sleep 0.2; done
  "$ROOT/stubs/search-head/search" --sid "e2efsh$n$$" --master-port "$MASTER_PORT" --spark-webui-port "$SPARK_MASTER_WEBUI_PORT" \
    --dfc-port "${B}100" --data-port "${B}500" --timeout 300 \
    --fsh-provider "p1=127.0.0.1:$p1" --fsh-provider "p2=127.0.0.1:$p2" \
    --fsh-dataset 'web1=p1:search index=web | stats count by f, n' --fsh-dataset 'web2=p2:search index=web | stats count by f, n' \
    '| union [| from federated:web1] [| from federated:web2] | stats count by f | sort f' >"$OUT/got.csv"
  diff -u "$HERE/fsh-stats-count-by-f.expected.csv" "$OUT/got.csv"
  echo "e2e federated search, providers at version $version: OK"
done
