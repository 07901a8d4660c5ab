#!/usr/bin/env bash
# Makes the stand-in's test PKI (run once; the certificates and the challenge key are kept here):
# system_ca_signing.crt (the CA the app bundles in assets/certs) signs system-root-ca.crt (served at
# /system-root-ca.crt), which signs server-challenge.crt (the key that signs server_challenge).
set -euo pipefail
cd "$(dirname "$0")"
tmp=$(mktemp -d)
ec() { openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 -out "$1"; }
ec "$tmp/signing.key"
openssl req -x509 -new -key "$tmp/signing.key" -sha256 -days 7300 -subj "/CN=PTT Stand-in System CA Signing" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" -out system_ca_signing.crt
ec "$tmp/root.key"
openssl req -new -key "$tmp/root.key" -subj "/CN=PTT Stand-in System" -out "$tmp/root.csr"
printf 'basicConstraints=critical,CA:TRUE\nkeyUsage=critical,keyCertSign,cRLSign,digitalSignature\n' > "$tmp/root.ext"
openssl x509 -req -in "$tmp/root.csr" -CA system_ca_signing.crt -CAkey "$tmp/signing.key" -CAcreateserial \
  -sha256 -days 7300 -extfile "$tmp/root.ext" -out system-root-ca.crt
ec server-challenge.key
openssl req -new -key server-challenge.key -subj "/CN=PTT Stand-in Server" -out "$tmp/srv.csr"
printf 'basicConstraints=critical,CA:FALSE\nkeyUsage=critical,digitalSignature\n' > "$tmp/srv.ext"
openssl x509 -req -in "$tmp/srv.csr" -CA system-root-ca.crt -CAkey "$tmp/root.key" -CAcreateserial \
  -sha256 -days 7300 -extfile "$tmp/srv.ext" -out server-challenge.crt
rm -rf "$tmp" ./*.srl
