#!/bin/bash
# Makes the stand-in servers' TLS key (SANs for every host name the app uses) and the truststore that tests trust.
# usage: tools/certs.sh <builddir>
set -euo pipefail
D=$1/tls; [ -f $D/truststore.p12 ] && exit 0
mkdir -p $D
SAN=dns:chat.example,dns:chat-host.example,dns:chat-server.example,dns:app.example,dns:app-server.example,dns:localhost
keytool -genkeypair -alias chat -keyalg RSA -keysize 2048 -validity 3650 -dname CN=chat.example -ext SAN=$SAN \
  -storetype PKCS12 -keystore $D/server.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias chat -keystore $D/server.p12 -storepass changeit -file $D/server.cer
keytool -importcert -noprompt -alias chat -file $D/server.cer -storetype PKCS12 -keystore $D/truststore.p12 -storepass changeit
