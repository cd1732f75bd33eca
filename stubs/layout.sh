#!/usr/bin/env bash
# Lays out an application folder DIR with the stand-ins of stubs/ and target/launcher.jar
# (build it first with mvn -B package): stubs/layout.sh DIR
set -e
here=$(dirname "$0")
javac --module-source-path "$here" -d "$1/lib" --module ru.garmebex.core
javac --module-source-path "$here" -d "$1/libClient" --module ru.garmebex.client
mkdir -p "$1/providers" "$1/launcher"
cp "$here/../target/launcher.jar" "$1/launcher/launcher.jar"
