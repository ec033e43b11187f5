#!/bin/sh
# Starts SourceBuilder's demonstration database (the Demonstration menu): an HSQLDB server "tpch" on
# localhost, port 9001, in memory, holding a small TPC-H data set made by demo/tpch.sql. Ctrl-C stops it.
cd "$(dirname "$0")/.." || exit 1
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
exec java -cp "$(cat target/classpath.txt)" demo/TpchServer.java
