#!/usr/bin/env bash
# The start: runs the stand-in servers from stubs/, then the app in its host (Robolectric) with
# StartExample, which prints what the app did.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/collection
java stubs/ProbeServer.java 4500 & probe=$!
java stubs/CollectionServer.java 8443 target/collection & collection=$!
trap 'kill $probe $collection 2>/dev/null' EXIT
sleep 3
mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false -Dcollection.dir=target/collection
