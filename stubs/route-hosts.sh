#!/usr/bin/env bash
# Routes the SDK's server host names to the ad server stand-in on this machine (stubs/ad-server).
# The names are read from the http:// and https:// literals of the sources at run time. Writes,
# into the output folder: hosts (each name and localhost at 127.0.0.1, for -Djdk.net.hosts.file),
# server.p12 (the stand-in's key pair, with those names as SANs, valid for two days) and trust.p12
# (a trust store holding its certificate). Both stores use the password changeit.
# Usage: route-hosts.sh SOURCE_DIR OUTPUT_DIR
set -euo pipefail
src=$1
out=$2
mkdir -p "$out"
names=$(grep -rhoE 'https?://[A-Za-z0-9.-]+' "$src" | sed -E 's#^https?://##' | sort -u)
names=$(printf '%s\n' localhost $names | sort -u)
printf '127.0.0.1 %s\n' $names > "$out/hosts"
san=$(printf 'dns:%s,' $names)
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 2 -dname CN=localhost \
    -ext "SAN=${san%,}" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias server -keystore "$out/server.p12" -storepass changeit \
    -file "$out/server.crt"
keytool -importcert -noprompt -alias server -file "$out/server.crt" \
    -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit
