#!/usr/bin/env bash
# Runs a command with the stand-in server (stubs/StandInServer.java) up on this machine: makes its
# key and the tests' trust store when missing, starts it, waits for its ports, runs the command,
# stops the server and exits with the command's status.
set -u
here="$(cd "$(dirname "$0")" && pwd)"
keys="$here/keys"
if [ ! -f "$keys/server.p12" ] || [ ! -f "$keys/truststore.jks" ]; then
  rm -rf "$keys" && mkdir -p "$keys"
  san=$(grep -v '^#' "$here/hosts" | awk '{print "dns:" $2}' | paste -sd, -)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
    -ext "SAN=$san" -keystore "$keys/server.p12" -storetype PKCS12 -storepass standin -noprompt
  keytool -exportcert -alias standin -keystore "$keys/server.p12" -storepass standin -file "$keys/server.cer"
  keytool -importcert -alias standin -file "$keys/server.cer" -keystore "$keys/truststore.jks" \
    -storetype JKS -storepass standin -noprompt
fi
java "$here/StandInServer.java" "$keys/server.p12" standin > "$keys/server.log" 2>&1 &
pid=$!
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; do
  kill -0 "$pid" 2>/dev/null || { cat "$keys/server.log"; exit 1; }
  sleep 0.5
done
"$@"
status=$?
kill "$pid"
wait "$pid" 2>/dev/null
exit $status
