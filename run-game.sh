#!/usr/bin/env bash
# Starts the game in MicroEmulator 2.0.4 (under Xvfb when there is no DISPLAY).
set -euo pipefail
cd "$(dirname "$0")"
if [ -z "${DISPLAY:-}" ]; then
	exec xvfb-run -a -s "-screen 0 1024x768x24" "$0" "$@"
fi
mvn -q -B package -DskipTests
ME=target/emu/microemulator-2.0.4.jar
[ -f "$ME" ] || mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target/emu
# The emulator's launcher lists the game: the right soft key (F2) on "Start" runs it.
exec java -Duser.home="${GAME_HOME:-$HOME}" -jar "$ME" "$@" target/encounter.jad
