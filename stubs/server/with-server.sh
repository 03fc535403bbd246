#!/usr/bin/env bash
# Starts the stand-in server (server.js beside this file) on loopback, runs the given command with
# -Delvinex.webBaseUrl=<its address> added, then stops the server. PORT picks its port (8787).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
[ -d "$here/node_modules/socket.io" ] || (cd "$here" && npm ci --silent --no-audit --no-fund)
port=${PORT:-8787}
mkdir -p "$here/../../target"
apk="$here/../../target/stand-in-update.apk"
echo "Elvinex 2.17.2 (stand-in update file)" > "$apk"
log="$here/../../target/stand-in-server.log"
PORT=$port HOST=127.0.0.1 APK_FILE="$apk" APK_VERSION_CODE=${APK_VERSION_CODE:-132} APK_VERSION_NAME=${APK_VERSION_NAME:-2.17.2} \
  CALL_TIMEOUT_MS=${CALL_TIMEOUT_MS:-4000} node "$here/server.js" > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 1 100); do grep -q listening "$log" 2>/dev/null && break; sleep 0.1; done
grep -q listening "$log" || { cat "$log"; exit 1; }
"$@" -Delvinex.webBaseUrl=http://127.0.0.1:$port
