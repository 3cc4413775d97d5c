#!/bin/sh
# Starts the stand-in image search server (stubs/ only, not part of the program).
# Makes a self-signed certificate for api.search.brave.com with openssl and a Java trust store
# holding it with keytool (both in stubs/images/run/, made once), points api.search.brave.com at
# 127.0.0.1 in /etc/hosts, then runs image_search.py on 127.0.0.1 port PORT (default 443).
# Start the program with -Djavax.net.ssl.trustStore=<this folder>/run/truststore.jks
#
# usage: run.sh [PORT]
set -e
HOST=api.search.brave.com
DIR=$(cd "$(dirname "$0")" && pwd)
RUN=$DIR/run
mkdir -p "$RUN"
if [ ! -f "$RUN/truststore.jks" ]; then
    openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:P-256 -nodes -days 365 -subj "/CN=$HOST" \
        -addext "subjectAltName=DNS:$HOST" -keyout "$RUN/key.pem" -out "$RUN/cert.pem"
    keytool -importcert -noprompt -alias image-search-stand-in -file "$RUN/cert.pem" \
        -keystore "$RUN/truststore.jks" -storetype JKS -storepass changeit
fi
grep -q "[[:space:]]$HOST\$" /etc/hosts || echo "127.0.0.1 $HOST" >> /etc/hosts
echo "trust store: -Djavax.net.ssl.trustStore=$RUN/truststore.jks"
exec /usr/bin/python3 "$DIR/image_search.py" "$RUN/cert.pem" "$RUN/key.pem" "${1:-443}"
