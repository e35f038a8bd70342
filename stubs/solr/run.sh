#!/usr/bin/env bash
# Builds and starts the Solr stand-in (the real Solr 8.11.4, see SolrLauncher) in the foreground.
# Port: SOLR_PORT (default 8983). Stop it with Ctrl-C or SIGTERM; the temporary Solr home goes with it.
# It logs "Solr ready at http://127.0.0.1:<port>/solr ..." once the sample documents are searchable.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
port="${SOLR_PORT:-8983}"
mvn -q -B -f "$here/pom.xml" package
exec java -Xmx512m -Dsolr.port="$port" \
    -cp "$here/target/solr-launcher-1.0.0-SNAPSHOT.jar:$(cat "$here/target/classpath.txt")" \
    renretia.stubs.solr.SolrLauncher
