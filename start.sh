#!/usr/bin/env bash
# The start: builds the app, brings up the console stand-in (stubs/console) in its own network
# namespace, and runs the app from its launcher activity in its host, Robolectric, which carries
# out the commands typed on standard input. Arguments name the consoles that answer discovery
# (default: one, PS4; --none: none answers). Lines written to target/console.in go to the
# console's standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null
rm -f target/console.in && mkfifo target/console.in
[ $# -gt 0 ] || set -- PS4
[ "$*" != --none ] || set --
bash stubs/console/run.sh --jpeg target/console.jpg "$@" <>target/console.in > >(sed -u 's/^/console: /') &
console=$!
trap 'kill -TERM $console 2>/dev/null; wait $console 2>/dev/null || true' EXIT
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false -Dbroadcast=10.77.0.255 \
    org.junit.runner.JUnitCore jp.co.norlanix.anywherecastapp.Start
