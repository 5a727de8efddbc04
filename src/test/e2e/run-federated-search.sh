#!/usr/bin/env bash
# End-to-end test: a federated stats search over two remote search-head stand-ins (serve) through the DFS master and coordinator, once on the 7.2+ trigger path and once on the older pull path; stops what it started.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/../../.." && pwd)
HERE="$ROOT/src/test/e2e"
B=${E2E_PORT_BASE:-49}
export SPLUNK_HOME="${SPLUNK_HOME:-$ROOT}" SPARK_HOME="${SPARK_HOME:-$ROOT/stubs/spark-home}" SPARK_LOCAL_IP=127.0.0.1
export SPARK_MASTER_PORT=${B}077 SPARK_MASTER_WEBUI_PORT=${B}080 SPARK_WORKER_WEBUI_PORT=${B}081
export SPARK_WORKER_CORES=2 SPARK_WORKER_MEMORY=2g DFC_MAX_DRIVER_MEMORY_MBS=1024 DFC_MAX_EXECUTOR_MEMORY_MBS=1024
export DFS_CLUSTER_DIR="${DFS_CLUSTER_DIR:-$SPLUNK_HOME/var/log/splunk/e2e-federated}"
MASTER_PORT=${B}999
OUT=$(mktemp -d)
MPID= SPIDS=
cleanup() {
  for p in $SPIDS; do kill "$p" 2>/dev/null || true; done
  if [ -n "$MPID" ]; then
    for c in $(pgrep -P "$MPID" || true); do kill "$c" 2>/dev/null || true; done
    kill "$MPID" 2>/dev/null || true
  fi
  "$ROOT/bin/dfs-cluster.sh" stop || true
  rm -rf "$OUT"
}
trap cleanup EXIT
mkdir -p "$DFS_CLUSTER_DIR" "$SPLUNK_HOME/var/run/splunk/dispatch"
"$ROOT/bin/dfs-cluster.sh" start
"$ROOT/bin/dfs-master.sh" "$MASTER_PORT" >"$DFS_CLUSTER_DIR/e2e-master.out" 2>&1 &
MPID=$!
python3 - "$SPARK_MASTER_WEBUI_PORT" "$MASTER_PORT" <<'PY'
import json, sys, time, urllib.request
deadline = time.time() + 120
def worker_alive():
    try:
        return json.load(urllib.request.urlopen('http://127.0.0.1:%s/json/' % sys.argv[1], timeout=2)).get('aliveworkers', 0) > 0
    except OSError:
        return False
def master_up():  # listening, seen without connecting (the master reads a request from every connection)
    port = ':%04X ' % int(sys.argv[2])
    for table in ('/proc/net/tcp', '/proc/net/tcp6'):
        with open(table) as f:
            if any(port in line.split(None, 2)[1] + ' ' and line.split()[3] == '0A' for line in f.readlines()[1:]):
                return True
    return False
while not (worker_alive() and master_up()):
    if time.time() > deadline:
        sys.exit('cluster or master did not come up')
    time.sleep(0.5)
PY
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
