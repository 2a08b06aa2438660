#!/usr/bin/env bash
# Starts the plugin inside the Unity host stand-in (stubs/host) under Robolectric, with the
# user-center stand-in up. Game lines are read from standard input; see README.md.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/test.cp -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:target/aar/espresso-idling-resource/classes.jar:$(cat target/test.cp)" \
    org.junit.runner.JUnitCore com.unity3d.player.UnityHost
