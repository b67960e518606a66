#!/usr/bin/env bash
# Stops the backend stand-in started by start.sh (the pid in target/backend.pid).
set -u
root="$(cd "$(dirname "$0")/../.." && pwd)"
pidfile="$root/target/backend.pid"
if [ -f "$pidfile" ]; then
  kill "$(cat "$pidfile")" 2>/dev/null || true
  rm -f "$pidfile"
fi
