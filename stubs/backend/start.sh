#!/usr/bin/env bash
# Starts the backend stand-in in the background on 127.0.0.1:8443 (building it and making its certificates
# when needed), waits until the port answers, and writes its pid to target/backend.pid. Does nothing when
# the port already answers. Its log: target/backend.log (SMS codes and the like are written there).
set -eu
here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"
answers() { (exec 3<>/dev/tcp/127.0.0.1/8443) 2>/dev/null; }
if answers; then exit 0; fi
bash "$here/make-certs.sh"
jar="$here/target/backend-stand-in-1.0-SNAPSHOT.jar"
if [ ! -f "$jar" ] || [ -n "$(find "$here/src" "$here/pom.xml" -newer "$jar" -print -quit)" ]; then
  mvn -q -B -o -f "$here/pom.xml" package 2>/dev/null || mvn -q -B -f "$here/pom.xml" package
fi
mkdir -p "$root/target"
# BACKEND_OPTIONS: the stand-in's own options (--version FILE, --maintenance MINUTES: SystemResource)
nohup java -jar "$jar" "$here/keystore.jks" ${BACKEND_OPTIONS:-} >> "$root/target/backend.log" 2>&1 &
echo $! > "$root/target/backend.pid"
for i in $(seq 1 100); do
  if answers; then exit 0; fi
  if ! kill -0 "$(cat "$root/target/backend.pid")" 2>/dev/null; then
    echo "backend stand-in did not start; see target/backend.log" >&2; exit 1
  fi
  sleep 0.2
done
echo "backend stand-in does not answer on 127.0.0.1:8443" >&2
exit 1
