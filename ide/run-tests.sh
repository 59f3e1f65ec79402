#!/bin/bash
# Run the JUnit 5 tests of bundle com.melnevo.ide.tests inside a real IDE workbench (fresh workspace),
# under Xvfb if DISPLAY is unset. If the stand-in server is built (stubs/server), it is started first
# and its port is passed as -Dmelnevo.server.port, its jar as -Dmelnevo.server.jar (for tests that start
# another). Exit code 0 only if tests were found and all passed.
# Usage (after `mvn package` in the project root): ide/run-tests.sh
set -uo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(dirname "$HERE")
# outside the checkout, so that the Git branch of the project itself is not found for the test projects
RUN=${RUN:-${TMPDIR:-/tmp}/melnevo-test-run}
SERVER_JAR=$ROOT/stubs/server/target/melnevo-standin-server.jar
rm -rf "$RUN"; mkdir -p "$RUN"
OWN_XVFB= SERVER_PID=
cleanup() {
  [ -n "$SERVER_PID" ] && kill "$SERVER_PID" 2> /dev/null
  [ -n "$OWN_XVFB" ] && kill "$OWN_XVFB" 2> /dev/null
}
trap cleanup EXIT
port_open() { (exec 3<> "/dev/tcp/127.0.0.1/$1") 2> /dev/null; }

SERVER_ARGS=
if [ -f "$SERVER_JAR" ]; then
  PORT=${MELNEVO_SERVER_PORT:-18480}
  while port_open "$PORT"; do PORT=$((PORT + 1)); done
  java -jar "$SERVER_JAR" --port "$PORT" --data "$ROOT/stubs/server/sample-data" > "$RUN/server.log" 2>&1 &
  SERVER_PID=$!
  for _ in $(seq 100); do port_open "$PORT" && break; kill -0 "$SERVER_PID" 2> /dev/null || break; sleep 0.2; done
  if ! port_open "$PORT"; then echo "stand-in server did not start, see $RUN/server.log"; cat "$RUN/server.log"; exit 1; fi
  echo "stand-in server on port $PORT"
  SERVER_ARGS="-Dmelnevo.server.port=$PORT -Dmelnevo.server.jar=$SERVER_JAR"
fi

if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:${XVFB_DISPLAY:-91}
  Xvfb "$DISPLAY" -screen 0 1600x1000x24 -nolisten tcp > "$RUN/xvfb.log" 2>&1 &
  OWN_XVFB=$!
  sleep 1
fi
export NO_AT_BRIDGE=1
JVM_ARGS="-Dmelnevo.runTests=true -Dmelnevo.reports=$RUN/reports $SERVER_ARGS ${JVM_ARGS:-}" \
  WS="$RUN/ws" RUN="$RUN" timeout ${TEST_TIMEOUT:-300} "$HERE/run-ide.sh" > "$RUN/ide.out" 2>&1
rc=$?
grep -E "tests (successful|failed|found)|passed, [0-9]+ failed|MethodSource|=> " "$RUN/ide.out"
code=$(cat "$RUN/reports/exitcode" 2> /dev/null || echo 2)
echo "workbench exit=$rc test-exitcode=$code log: $RUN/ide.out reports: $(ls "$RUN"/reports/*.xml 2> /dev/null)"
[ "$rc" = 0 ] && [ "$code" = 0 ]
