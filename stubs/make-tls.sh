#!/usr/bin/env bash
# Makes the stand-in servers' self-signed certificate (for the host names in stubs/hosts) and a trust store holding it.
set -e
dir=$1; pw=stubpass
san=$(awk '{for (i=2; i<=NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$(dirname "$0")/hosts")
rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/stub.cer"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 36500 -dname CN=stub -ext "SAN=$san" \
  -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass $pw -keypass $pw
keytool -exportcert -alias stub -keystore "$dir/keystore.p12" -storepass $pw -file "$dir/stub.cer"
keytool -importcert -noprompt -alias stub -file "$dir/stub.cer" -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass $pw
