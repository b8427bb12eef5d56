#!/bin/bash
# Starts the replacement server (stubs/) and the desktop program, pointed at it.
set -e
cd "$(dirname "$0")"
# the markdown renderer's classes need Java 21 or newer: use the machines' Temurin JDK where it stands
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-* 2>/dev/null | sort -V | tail -1)}
[ -n "$JAVA_HOME" ] && export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
mvn -B -q -f stubs/pom.xml package
java -jar stubs/target/forces-stubs.jar 8787 stubs/data & STUBS=$!
trap 'kill $STUBS' EXIT
MAVEN_OPTS="-Xmx6g -Xss8m" mvn -B -q compile exec:java -Dforces.hosts=http://localhost:8787
