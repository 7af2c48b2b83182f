#!/usr/bin/env bash
# Runs the example extract from the current directory (which must hold dirchk/):
#   <project>/example/run.sh <name>.properties [idleSeconds]
# The parameter file is looked up on the classpath: the current directory, then example/.
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
[ -d "$root/target/classes" ] || mvn -q -f "$root/pom.xml" compile
[ -s "$root/target/capture.cp" ] || mvn -q -f "$root/pom.xml" dependency:build-classpath -Dmdep.outputFile="$root/target/capture.cp"
exec java @"$root/node/jvm17.args" -cp "$PWD:$root/target/classes:$root/example:$(cat "$root/target/capture.cp")" \
    oracle.goldengate.capture.cassandra.ExampleExtract "$@"
