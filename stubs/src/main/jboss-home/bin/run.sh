#!/bin/sh
# Stands in for JBoss AS 4 bin/run.sh: starts the JBoss stand-in (org.jboss.standin.JBoss) on this JBOSS_HOME.
# Usage: run.sh [-c <configuration>]   (HTTP port: JAVA_OPTS=-Djboss.http.port=8080, the default)
JBOSS_HOME=$(cd "$(dirname "$0")/.." && pwd)
CONF=default
[ "$1" = "-c" ] && CONF=$2
CP="$JBOSS_HOME/server/all/lib/*:$JBOSS_HOME/server/$CONF/lib/*"
for JAR in "$JBOSS_HOME/server/$CONF/deploy/"*.jar "$JBOSS_HOME/server/$CONF/deploy/"*/*.jar; do
	[ -f "$JAR" ] && CP="$CP:$JAR"
done
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" $JAVA_OPTS \
	--add-exports java.xml/com.sun.xml.internal.stream.writers=ALL-UNNAMED \
	--add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
	-Djboss.home.dir="$JBOSS_HOME" -cp "$CP" org.jboss.standin.JBoss "$@"
