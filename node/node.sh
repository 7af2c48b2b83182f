#!/usr/bin/env bash
# Starts or stops a local Cassandra 3.11.17 node from the cassandra-all jar, in its own JVM.
#   node/node.sh start [address]   (address defaults to 127.0.0.1; files under work/<address>/)
#   node/node.sh stop  [address]
# It returns once the node listens for CQL clients on <address>:9042.
set -eu
cd "$(dirname "$0")/.."
cmd=${1:-start}; addr=${2:-127.0.0.1}; dir=$PWD/work/$addr
if [ "$cmd" = stop ]; then
    [ -f "$dir/pid" ] && kill "$(cat "$dir/pid")" 2>/dev/null && while kill -0 "$(cat "$dir/pid")" 2>/dev/null; do sleep 1; done
    rm -f "$dir/pid"; exit 0
fi
mkdir -p "$dir"
[ -s work/node.cp ] || mvn -q -f node/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/work/node.cp"
sed -e "s#__DIR__#$dir#g" -e "s#__ADDR__#$addr#g" node/cassandra.yaml > "$dir/cassandra.yaml"
# node/jvm17.args holds the flags cassandra-all's classes need on Java 17.
nohup java @node/jvm17.args -Xms512m -Xmx1g -Dcassandra.config="file://$dir/cassandra.yaml" -Dcassandra-foreground=yes \
    -Dcassandra.storagedir="$dir" \
    -cp "$(cat work/node.cp)" org.apache.cassandra.service.CassandraDaemon > "$dir/node.log" 2>&1 &
echo $! > "$dir/pid"
for i in $(seq 120); do
    if grep -q "Starting listening for CQL clients" "$dir/node.log"; then echo "Cassandra node $addr: CQL ready on $addr:9042"; exit 0; fi
    kill -0 "$(cat "$dir/pid")" 2>/dev/null || { tail -30 "$dir/node.log"; exit 1; }
    sleep 1
done
echo "Cassandra node $addr did not start in 120 s, see $dir/node.log"; exit 1
