#!/usr/bin/env bash
# Usage: bash test.sh. Builds the library and runs its tests against real Redis servers:
# localhost:6379 and a one-node cluster on localhost:7000, each started here when none answers.
set -euo pipefail
cd "$(dirname "$0")"

# wait_for PORT TEXT COMMAND...: waits up to 10 s for the command's answer to hold TEXT.
wait_for() {
    for _ in $(seq 100); do
        redis-cli -p "$1" "${@:3}" 2>/dev/null | grep -q "$2" && return 0
        sleep 0.1
    done
    echo "redis on port $1 did not answer" >&2
    return 1
}

if ! command -v redis-server >/dev/null || ! command -v redis-cli >/dev/null; then
    apt-get update -q && apt-get install -y -q redis-server
fi
if ! redis-cli -p 6379 ping >/dev/null 2>&1; then
    redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no
    wait_for 6379 PONG ping
fi
if ! redis-cli -p 7000 ping >/dev/null 2>&1; then
    dir=$(mktemp -d)
    redis-server --daemonize yes --bind 127.0.0.1 --port 7000 --dir "$dir" --save "" --appendonly no \
        --cluster-enabled yes --cluster-config-file "$dir/nodes.conf" --cluster-announce-ip 127.0.0.1
    wait_for 7000 PONG ping
    redis-cli -p 7000 cluster addslotsrange 0 16383 >/dev/null
fi
wait_for 7000 cluster_state:ok cluster info

mvn -B verify
