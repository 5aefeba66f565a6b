#!/bin/sh
# Stand-in for the JVM that a real client folder carries: this machine's java.
exec java "$@"
