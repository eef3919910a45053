#!/usr/bin/env bash
# Starts the real Sesame server (sesame-http-server 2.8.11 in Jetty 9.4, both fetched by `mvn package`)
# on 127.0.0.1, makes the repository "localner" and loads sesame/example-data.ttl into it.
# Usage: 002_localner/sesame-server.sh [PORT [DATA_FOLDER]]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-8080}
url=http://127.0.0.1:$port/openrdf-sesame
java --add-opens java.base/java.lang=ALL-UNNAMED \
  -Dinfo.aduna.platform.appdata.basedir="${2:-$here/target/sesame-data}" \
  -jar "$here/target/sesame/jetty-runner.jar" --host 127.0.0.1 --port "$port" \
  --path /openrdf-sesame "$here/target/sesame/sesame-http-server.war" &
server=$!
trap 'kill $server 2>/dev/null' EXIT TERM INT
until curl -sf "$url/protocol" >/dev/null; do kill -0 $server; sleep 1; done
curl -sf -X PUT -H 'Content-Type: application/x-turtle' --data-binary @"$here/sesame/repository-config.ttl" \
  "$url/repositories/SYSTEM/statements?context=%3Curn:localner%3E"
curl -sf -X PUT -H 'Content-Type: application/x-turtle' --data-binary @"$here/sesame/example-data.ttl" \
  "$url/repositories/localner/statements"
echo "Sesame server ready: sesameServerURL $url, sesameRepositoryID localner"
wait $server
