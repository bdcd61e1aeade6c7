#!/bin/sh
# Makes an eID card for the card reader stand-in: stubs/make-card.sh DIR PIN
# (keytool wants a PIN of at least 6 characters).
# DIR is the reader (-Dbeid.reader=DIR). It gets the card's certificates in DER (a root CA, a
# citizen CA under it, the authentication and non-repudiation certificates under the citizen CA,
# an RRN certificate under the root) and keys.p12, the card's keys with the PIN as password.
# The Identity, IdentitySignature, Address, AddressSignature and Photo files are written by
# whoever makes the card.
set -e
dir=$1
pin=$2
ca=$(mktemp -d)
mkdir -p "$dir"
cakeys() { keytool -keystore "$ca/ca.p12" -storepass changeit "$@"; }
cardkeys() { keytool -keystore "$dir/keys.p12" -storepass "$pin" "$@"; }
cakeys -genkeypair -keyalg RSA -alias root -dname "CN=Root CA" -ext bc:c
cakeys -exportcert -alias root -file "$dir/RootCertificate"
cakeys -genkeypair -keyalg RSA -alias citizen -dname "CN=Citizen CA"
cakeys -certreq -alias citizen | cakeys -gencert -alias root -ext bc:c -outfile "$dir/CACertificate"
cakeys -genkeypair -keyalg RSA -alias rrn -dname "CN=RRN"
cakeys -certreq -alias rrn | cakeys -gencert -alias root -outfile "$dir/RRNCertificate"
for key in AuthentificationCertificate NonRepudiationCertificate; do
	cardkeys -genkeypair -keyalg RSA -alias $key -dname "CN=Citizen, SERIALNUMBER=$key"
	cardkeys -certreq -alias $key | cakeys -gencert -alias citizen -outfile "$dir/$key"
done
rm -r "$ca"
