#!/usr/bin/env bash
# The start (README "Start"): builds, brings the namespaces up, starts the stand-ins that exist
# (standin.Radio, standin.Server) in `radio` and the app under Robolectric (harness.AppHarness) in
# `phone`. Each typed line `radio ...` / `server ...` goes to that stand-in's stdin, every other
# line to the app; `end` (or the end of input) ends the run. Needs root, iproute2 and Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q --no-transfer-progress test-compile
stubs/netns.sh up
CP=target/test-classes:target/classes:$(cat target/classpath.txt)
run=target/run
rm -rf $run && mkdir -p $run
declare -A to pid
trap 'for p in "${pid[@]}"; do kill $p 2>/dev/null || true; done' EXIT
for s in Radio Server; do
  [ -f stubs/java/standin/$s.java ] || continue
  n=${s,,}
  mkfifo $run/$n
  ip netns exec radio java -cp "$CP" standin.$s stubs/$n.properties < $run/$n > >(sed -u "s/^/[$n] /") 2>&1 &
  pid[$n]=$!
  exec {fd}>$run/$n
  to[$n]=$fd
done
mkfifo $run/app
ip netns exec phone java -Drobolectric.usePreinstrumentedJars=false -cp "$CP" org.junit.runner.JUnitCore harness.AppHarness < $run/app &
app=$!
exec {appfd}>$run/app
while IFS= read -r line; do
  read -r w rest <<<"$line" || true
  case "$w" in
    radio|server) if [ -n "${to[$w]:-}" ]; then echo "$rest" >&${to[$w]}; else echo "no $w stand-in here"; fi ;;
    *) echo "$line" >&$appfd ;;
  esac
  [ "$w" = end ] && break
done
exec {appfd}>&-
wait $app
