#!/usr/bin/env bash
# Builds and starts the Fusion stand-in (see FusionStandin) in the foreground.
# Port: FUSION_PORT (default 8764); Solr: SOLR_URL (default http://127.0.0.1:8983/solr).
# Settings: fusion.properties beside this script; further -Dkey=value arguments override them.
# It logs "Fusion stand-in ready at http://127.0.0.1:<port>/api ..." once it listens. Stop it with Ctrl-C or SIGTERM.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
port="${FUSION_PORT:-8764}"
solr="${SOLR_URL:-http://127.0.0.1:8983/solr}"
mvn -q -B -f "$here/pom.xml" package
exec java -Dfusion.config="$here/fusion.properties" -Dfusion.port="$port" -Dsolr.url="$solr" "$@" \
    -cp "$here/target/fusion-standin-1.0.0-SNAPSHOT.jar" renretia.stubs.fusion.FusionStandin
