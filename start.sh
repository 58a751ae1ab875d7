#!/usr/bin/env bash
# The start command: runs the API stand-in (stubs/api) on 127.0.0.1 and the app under Robolectric
# against it, pressing the keys given (see README). Usage: ./start.sh [key ...] [-]
# With "-" last, further keys are read from standard input, a line at a time, until its end.
set -euo pipefail
cd "$(dirname "$0")"
port="${PORT:-8080}"
rm -rf target/screens && mkdir -p target
python3 stubs/api/server.py --port "$port" > target/api-stand-in.log 2>&1 &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
from=()
if [ "$#" -gt 0 ] && [ "${!#}" = "-" ]; then
    set -- "${@:1:$#-1}"
    rm -f target/keys.pipe && mkfifo target/keys.pipe
    cat <&0 > target/keys.pipe &
    from=(-DkeysFrom="$PWD/target/keys.pipe")
fi
sleep 1
mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
    -Dapi.url="http://127.0.0.1:$port/api/v1/" -Dkeys="$*" "${from[@]}" < /dev/null
