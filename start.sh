#!/usr/bin/env bash
# Starts the bundle in Equinox with the OSGi HTTP service and the stand-in bundle, building them
# first when target/bundles has no build. Options (-Dname=value) go to the JVM, e.g.
# -Dorg.osgi.service.http.port=9090 or -Dcom.ibm.team.repository.provision.profile=/path/to/profile
set -e
cd "$(dirname "$0")"
[ -f target/bundles/com.ibm.team.repository.web.jar ] || mvn -B -q -DskipTests package
exec java "-Dcom.ibm.team.repository.provision.configuration.url=file:$PWD/conf/" "$@" \
  -jar target/bundles/org.eclipse.osgi.jar -configuration conf
