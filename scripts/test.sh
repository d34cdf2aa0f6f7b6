#!/bin/bash
# The one test command: plain JUnit tests of all modules (Surefire, in mvn -B install), then the in-Eclipse tests:
# the application com.lanrira.studio.tests.app in the assembled host, under Xvfb when there is no display.
# Ends with the line "N passed, N failed"; exits non-zero on any failure.
# SKIP_BUILD=1 reuses the built jars (reruns only the in-Eclipse tests); TEST_TIMEOUT (default 20m).
source "$(dirname "$0")/build.sh"
TIMEOUT=${TEST_TIMEOUT:-20m}
OUT=$ROOT/build/test-run                  # fresh workspace, configuration, log and report per run

mkdir -p "$ROOT/build"
[ -n "${SKIP_BUILD:-}" ] || build_bundles
assemble_eclipse
install_bundles

rm -rf "$OUT"; mkdir -p "$OUT/configuration"
cp "$E/configuration/config.ini" "$OUT/configuration/"
trap stop_started EXIT
ensure_display
start_registration_server

echo "running the in-Eclipse tests (log: $OUT/eclipse.log)"
rc=0
timeout "$TIMEOUT" java ${ECLIPSE_VMARGS:-} "${REG_VMARGS[@]}" -Dlanrira.tests.report="$OUT/report.txt" \
	-jar "$(launcher_jar)" -clean -nosplash -consoleLog \
	-application com.lanrira.studio.tests.app -data "$OUT/workspace" -configuration "$OUT/configuration" \
	>"$OUT/eclipse.log" 2>&1 || rc=$?
last=$(tail -n 1 "$OUT/report.txt" 2>/dev/null || true)
if [ $rc -ne 0 ] || ! [[ "$last" =~ ^[1-9][0-9]*\ passed,\ 0\ failed$ ]]; then
	echo "---- Eclipse output ($OUT/eclipse.log) ----"
	cat "$OUT/eclipse.log"
	for f in "$OUT"/workspace/.metadata/.log; do [ -f "$f" ] && { echo "---- $f ----"; cat "$f"; }; done
	[ $rc -eq 124 ] && echo "in-Eclipse tests timed out after $TIMEOUT"
	echo "---- report ----"
	cat "$OUT/report.txt" 2>/dev/null || printf 'no report (exit code %s)\n0 passed, 0 failed\n' "$rc"
	exit 1
fi
cat "$OUT/report.txt"
