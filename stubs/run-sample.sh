#!/usr/bin/env bash
# Lays a fresh copy of the sample client under target/sample, starts the update server stand-in on
# the sample release, starts the upgrade program on that client and stops the stand-in when the
# program ends. Build first: mvn -B verify
set -e
cd "$(dirname "$0")/.."
rm -rf target/sample
mkdir -p target/sample/jar/com/sf/framework/META-INF/config
cp -r stubs/sample/sfclient target/sample/sfclient
cp stubs/sample/sysconfig.properties target/sample/jar/com/sf/framework/META-INF/config/
jar cf target/sample/sfclient/plugins/com.sf.framework.client.jar -C target/sample/jar .
java -cp target/upgrade.jar stubs/UpgradeServer.java 18080 stubs/sample/release &
stub=$!
trap 'kill $stub' EXIT
java -jar target/upgrade.jar "$PWD/target/sample/sfclient"
