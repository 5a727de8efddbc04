# Sourced by the end-to-end scripts (set E2E_PORT_BASE first): Spark cluster and DFS master on 127.0.0.1, the search-head
# stand-in over the two peer files, and a trap that stops what was started.
ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/../../.." && pwd)
HERE="$ROOT/src/test/e2e"
B=$E2E_PORT_BASE
OUT=$(mktemp -d)
export SPLUNK_HOME="${SPLUNK_HOME:-$ROOT}" SPARK_HOME="${SPARK_HOME:-$ROOT/stubs/spark-home}" SPARK_LOCAL_IP=127.0.0.1
export SPARK_MASTER_PORT=${B}077 SPARK_MASTER_WEBUI_PORT=${B}080 SPARK_WORKER_WEBUI_PORT=${B}081
export SPARK_WORKER_CORES=2 SPARK_WORKER_MEMORY=2g DFC_MAX_DRIVER_MEMORY_MBS=1024 DFC_MAX_EXECUTOR_MEMORY_MBS=1024
MASTER_PORT=${B}999
MPID=
e2e_cleanup() {
  if [ -n "$MPID" ]; then
    for c in $(pgrep -P "$MPID" || true); do kill "$c" 2>/dev/null || true; done
    kill "$MPID" 2>/dev/null || true
  fi
  [ -z "${DFS_CLUSTER_DIR:-}" ] || "$ROOT/bin/dfs-cluster.sh" stop || true
  [ -n "${E2E_KEEP:-}" ] && echo "kept $OUT" || rm -rf "$OUT"
}
trap e2e_cleanup EXIT

# A SPLUNK_HOME of its own (etc/ copied, bin/jars linked), so keystores and dispatch folders of parallel runs don't collide.
e2e_private_home() {
  SPLUNK_HOME="$OUT/home"
  mkdir -p "$SPLUNK_HOME/bin" "$SPLUNK_HOME/var/run/splunk/dispatch"
  cp -r "$ROOT/etc" "$SPLUNK_HOME/etc"
  ln -s "$ROOT/bin/jars" "$SPLUNK_HOME/bin/jars"
}

e2e_start() {
  export DFS_CLUSTER_DIR="${DFS_CLUSTER_DIR:-$SPLUNK_HOME/var/log/splunk}"
  mkdir -p "$DFS_CLUSTER_DIR" "$SPLUNK_HOME/var/log/splunk" "$SPLUNK_HOME/var/run/splunk/dispatch"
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
}

# e2e_search SID [search options...] QUERY: one search over the two peer files.
e2e_search() {
  local sid=$1; shift
  "$ROOT/stubs/search-head/search" --sid "$sid" --master-port "$MASTER_PORT" --spark-webui-port "$SPARK_MASTER_WEBUI_PORT" \
    --dfc-port "${B}100" --data-port "${B}500" --timeout 300 --peer "$HERE/peer1.csv" --peer "$HERE/peer2.csv" "$@"
}
