#!/bin/bash
# Builds the mod and starts it in the stand-in host against the stand-in server plugin.
# Usage: ./run.sh [script] [seconds] [--realtime] [--all-draws]   (defaults: examples/demo.script 30)
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q install -DskipTests
mvn -B -q -pl lectern dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p lectern/target/run
launch=(java -javaagent:stubs/target/stubs-1.0.0.jar -Dlectern.gameDir=lectern/target/run
    -cp "lectern/target/classes:$(cat lectern/target/classpath.txt)"
    standin.launch.Launcher "${1:-examples/demo.script}" "${2:-30}" "${@:3}")
# Without a display, SDL windows (the overlay) are made offscreen and the GL context comes from Xvfb.
if [ -z "${DISPLAY:-}${WAYLAND_DISPLAY:-}" ]; then
    export SDL_VIDEODRIVER=offscreen
    export XDG_RUNTIME_DIR="${XDG_RUNTIME_DIR:-$(mktemp -d)}"
    if command -v xvfb-run >/dev/null; then launch=(xvfb-run -a "${launch[@]}"); fi
fi
exec "${launch[@]}"
