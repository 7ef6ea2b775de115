#!/usr/bin/env bash
# The start: installs and starts the stand-in backend (stubs/server) on a free port of this
# machine, runs the app under Robolectric (src/test/java/com/brivafen/child/AppLauncher.kt) with
# its server-address setting pointed at it, and stops the server at the end.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/install-tools.sh
(cd stubs/server && npm ci --silent)
port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
log=$(mktemp)
node stubs/server/server.js "$port" > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 100); do grep -q "listening on" "$log" && break; sleep 0.1; done
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" -Drobolectric.usePreinstrumentedJars=false \
  -Dbrivafen.serverUrl="http://127.0.0.1:$port/" -Dbrivafen.screenshot="${1:-$PWD/target/start.png}" \
  com.brivafen.child.AppLauncher
