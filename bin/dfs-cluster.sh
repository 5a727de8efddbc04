#!/usr/bin/env bash
# Starts or stops a Spark standalone master and one worker on 127.0.0.1, run from the jars in $SPARK_HOME/jars (default: the stand-in stubs/spark-home).
ROOT=$(cd "$(dirname "$0")/.." && pwd)
: "${SPARK_MASTER_PORT:=17077}" "${SPARK_MASTER_WEBUI_PORT:=18080}" "${SPARK_WORKER_WEBUI_PORT:=18081}"
: "${SPARK_WORKER_CORES:=2}" "${SPARK_WORKER_MEMORY:=4g}" "${DFS_CLUSTER_DIR:=$ROOT/var/log/splunk}"
export SPARK_LOCAL_IP=127.0.0.1 SPARK_SCALA_VERSION=2.12 SPARK_HOME="${SPARK_HOME:-$ROOT/stubs/spark-home}"
OPENS="-XX:+IgnoreUnrecognizedVMOptions"
for p in lang lang.invoke lang.reflect io net nio util util.concurrent util.concurrent.atomic; do OPENS+=" --add-opens=java.base/java.$p=ALL-UNNAMED"; done
for p in jdk.internal.ref sun.nio.ch sun.nio.cs sun.security.action sun.util.calendar; do OPENS+=" --add-opens=java.base/$p=ALL-UNNAMED"; done
run() { # name class args...
  local name=$1; shift
  nohup java $OPENS -cp "${DFS_CLASSPATH:-$SPARK_HOME/jars/*}" "$@" >"$DFS_CLUSTER_DIR/spark-$name.log" 2>&1 &
  echo $! >"$DFS_CLUSTER_DIR/spark-$name.pid"
}
case "$1" in
  start)
    mkdir -p "$DFS_CLUSTER_DIR/spark-work"
    run master org.apache.spark.deploy.master.Master --host 127.0.0.1 --port "$SPARK_MASTER_PORT" --webui-port "$SPARK_MASTER_WEBUI_PORT"
    for _ in $(seq 100); do (: >"/dev/tcp/127.0.0.1/$SPARK_MASTER_PORT") 2>/dev/null && break; sleep 0.2; done
    run worker org.apache.spark.deploy.worker.Worker --host 127.0.0.1 --cores "$SPARK_WORKER_CORES" --memory "$SPARK_WORKER_MEMORY" \
      --webui-port "$SPARK_WORKER_WEBUI_PORT" --work-dir "$DFS_CLUSTER_DIR/spark-work" "spark://127.0.0.1:$SPARK_MASTER_PORT" ;;
  stop)
    for name in worker master; do
      f="$DFS_CLUSTER_DIR/spark-$name.pid"
      [ -f "$f" ] || continue
      pid=$(cat "$f"); kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done; rm -f "$f"
    done ;;
  *) echo "usage: $0 start|stop" >&2; exit 1 ;;
esac
