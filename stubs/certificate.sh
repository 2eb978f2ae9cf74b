#!/bin/sh
# Makes the tag server stand-in's self-signed certificate for the tag hosts (server.p12) and a
# trust store that holds it (trust.p12), in the folder given, once.
set -e
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias tag -keyalg RSA -keysize 2048 -validity 3650 -dname CN=tag.sdk-vendor.example \
  -ext SAN=dns:tag.sdk-vendor.example,dns:test-tag.sdk-vendor.example,dns:dev-tag.sdk-vendor.example \
  -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit
keytool -exportcert -alias tag -keystore "$dir/server.p12" -storepass changeit -file "$dir/tag.cer"
keytool -importcert -noprompt -alias tag -file "$dir/tag.cer" -storetype PKCS12 -keystore "$dir/trust.p12" -storepass changeit
