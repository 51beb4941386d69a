#!/bin/bash
# Generate (once per build dir) the self-signed TLS keystore of the servers' stand-in
# (stubs/server), with every host name the code calls in its SAN; the test JVM trusts it
# through -Djavax.net.ssl.trustStore.
# Usage: scripts/test-keystore.sh <keytool> <dir> <password>
set -euo pipefail
keytool=$1; dir=$2; pass=$3
ks=$dir/keystore.p12
mkdir -p "$dir"
if [ ! -s "$ks" ]; then
  "$keytool" -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.busapp.example" \
    -ext SAN=dns:api.busapp.example,dns:micro-server.example,dns:destinations.example,dns:motd-host.example \
    -storetype PKCS12 -keystore "$ks" -storepass "$pass" -keypass "$pass"
fi
