#!/usr/bin/env bash
# The app's start: builds, then runs com.braralor.myloans.AppStart (Home under Robolectric against the
# stand-in server) with this terminal's input, so a person can tap through the screens.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start-classpath.txt < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" com.braralor.myloans.AppStart
