#!/usr/bin/env bash
# Starts the Felix host with the bundles that `mvn package` put into target/host; arguments are
# passed to java, e.g. -Dorg.osgi.service.http.port=8080 -Dusb.dir=/tmp/usb
cd "$(dirname "$0")/../target/host" && exec java -Dfelix.config.properties=file:../../host/config.properties "$@" -jar felix.jar
