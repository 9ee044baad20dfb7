#!/bin/sh
# Stops the PBX stand-in that start.sh started.
P=/tmp/elrofen-pbx/kamailio.pid
[ -f "$P" ] || { echo "PBX not running"; exit 0; }
PID=$(cat "$P"); kill "$PID" 2>/dev/null || true
i=0; while kill -0 "$PID" 2>/dev/null && [ $i -lt 50 ]; do i=$((i+1)); sleep 0.1; done
kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
rm -f "$P"; echo "PBX stopped"
