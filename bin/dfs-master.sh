#!/usr/bin/env bash
# Starts the DFS master on 127.0.0.1:<port>, with the repository as SPLUNK_HOME and bin/jars as classpath.
ROOT=$(cd "$(dirname "$0")/.." && pwd)
export SPLUNK_HOME="${SPLUNK_HOME:-$ROOT}" SPARK_LOCAL_IP=127.0.0.1
exec java -cp "${DFS_CLASSPATH:-$ROOT/bin/jars/*}" com.splunk.df.search.DFSMaster "$@"
