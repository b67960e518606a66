#!/usr/bin/env bash
# Makes the backend stand-in's TLS material when it is missing: keystore.jks (a self-signed certificate
# for the API host names in hosts) and truststore.jks (that certificate), both with password changeit.
set -eu
cd "$(dirname "$0")"
san="SAN=dns:server.example,dns:api.example,dns:app.server.example,dns:api.backend.example,dns:ads.example,dns:localhost,ip:127.0.0.1"
# made again when the names changed since they were made
if [ -f keystore.jks ] && [ -f truststore.jks ] && [ "$(cat certs.san 2>/dev/null)" = "$san" ]; then exit 0; fi
rm -f keystore.jks truststore.jks backend.crt
keytool -genkeypair -noprompt -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=server.example" \
  -ext "$san" \
  -keystore keystore.jks.tmp -storetype JKS -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -noprompt -alias backend -keystore keystore.jks.tmp -storepass changeit -file backend.crt 2>/dev/null
keytool -importcert -noprompt -alias backend -file backend.crt -keystore truststore.jks.tmp -storetype JKS \
  -storepass changeit 2>/dev/null
rm -f backend.crt
mv keystore.jks.tmp keystore.jks
mv truststore.jks.tmp truststore.jks
echo "$san" > certs.san
