#!/usr/bin/env bash
# Starts the stub server, then one of the suite's MIDlets in MicroEmulator's window; the server
# stops when the window closes.  Usage: ./run.sh weather | news   (PORT=8099 by default)
set -eu
cd "$(dirname "$0")"
case "${1:-}" in
  weather) midlet=NorveVo.NorveVo_2 ;;
  news) midlet=PrileVex.CNewsViewApp ;;
  *) echo "usage: $0 weather|news" >&2; exit 2 ;;
esac
port=${PORT:-8099}
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp="target/classes:$(cat target/cp.txt)"
# the server keeps posts in its data: it serves a copy, made anew at each start
rm -rf target/stub-data && cp -r stubs/data target/stub-data
java -cp "$cp" stubserver.StubServer "$port" target/stub-data &
server=$!
trap 'kill $server' EXIT
java -Djdk.net.hosts.file=stubs/hosts -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
  -cp "$cp" org.microemu.app.Main --appclassloader system "$midlet"
