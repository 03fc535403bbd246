#!/usr/bin/env bash
# Starts the app: the stand-in server, then MainActivity under Robolectric (the StartApp runner).
# Leaves a picture and the text of the first screen in target/start/. PORT picks the server's port.
set -euo pipefail
cd "$(dirname "$0")/.."
stubs/server/with-server.sh mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
cat target/start/first-screen.txt
