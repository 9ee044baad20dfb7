#!/bin/sh
# Starts the PBX stand-in (Kamailio with stubs/pbx/kamailio.cfg) in the background on 127.0.0.1:5060.
# Logs, pid and control socket in /tmp/elrofen-pbx. Usage: start.sh [--fg]
set -e
CFG="$(cd "$(dirname "$0")" && pwd)/kamailio.cfg"
RUN=/tmp/elrofen-pbx
mkdir -p "$RUN"
kamailio -c -f "$CFG" >"$RUN/check.log" 2>&1 || { cat "$RUN/check.log"; exit 1; }
if [ "$1" = "--fg" ]; then exec kamailio -f "$CFG" -DD -E -m 64 -M 8; fi
kamailio -f "$CFG" -DD -E -m 64 -M 8 >"$RUN/kamailio.log" 2>&1 &
echo $! >"$RUN/kamailio.pid"
i=0; while [ $i -lt 50 ]; do
  if ss -lnu 2>/dev/null | grep -q '127.0.0.1:5060 '; then echo "PBX up, pid $(cat "$RUN/kamailio.pid")"; exit 0; fi
  kill -0 "$(cat "$RUN/kamailio.pid")" 2>/dev/null || { echo "PBX died"; cat "$RUN/kamailio.log"; exit 1; }
  i=$((i+1)); sleep 0.1
done
echo "PBX did not bind 127.0.0.1:5060 in 5s"; exit 1
