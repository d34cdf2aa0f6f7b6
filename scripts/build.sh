#!/bin/bash
# Builds the lanriRa bundles, assembles the Eclipse 4.34 host once and installs the bundles into it.
#   bash scripts/build.sh            build (mvn -B install, with tests), assemble, install
#   MVN_ARGS=-DskipTests bash scripts/build.sh
# Sourced by start.sh and test.sh for the shared functions below.
set -euo pipefail
ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
E=$ROOT/build/eclipse                  # the assembled installation (plugins/, dropins/, configuration/)
HOST=$ROOT/eclipse-host                # host pom + tools (assemble.py, genconfig.sh)

# mvn -B install of every module listed in the root pom (Surefire runs the plain JUnit tests)
build_bundles() {
	(cd "$ROOT" && mvn -B ${MVN_ARGS:-} install)
}

# Fetch the platform artifacts and lay them out as an Eclipse installation; only when missing.
assemble_eclipse() {
	if ls "$E"/plugins/org.eclipse.equinox.launcher_*.jar >/dev/null 2>&1 && ls "$E"/plugins/org.eclipse.ui.ide_*.jar >/dev/null 2>&1; then
		return 0
	fi
	echo "assembling Eclipse 4.34 into $E"
	rm -rf "$E" "$ROOT/build/eclipse-dl"
	mvn -q -B ${M2_ARGS:-} -f "$HOST/pom.xml" dependency:copy-dependencies -DoutputDirectory="$ROOT/build/eclipse-dl"
	python3 "$HOST/tools/assemble.py" "$ROOT/build/eclipse-dl" "$E" >/dev/null
	rm -rf "$ROOT/build/eclipse-dl"
	echo "assembled $(ls "$E/plugins" | wc -l) platform bundles"
}

# Modules of the root pom (incl. stubs/* and tests/*) whose packaging is bundle
bundle_modules() {
	sed -n 's:.*<module>\(.*\)</module>.*:\1:p' "$ROOT/pom.xml" | while read -r m; do
		grep -q '<packaging>bundle</packaging>' "$ROOT/$m/pom.xml" 2>/dev/null && echo "$m"
	done
	return 0
}

# Copy the built bundles into dropins/ as <symbolic name>_<version>.jar and regenerate config.ini.
#   install_bundles [--no-tests]   (--no-tests leaves the test plug-in out, for the IDE start)
install_bundles() {
	local skip_tests=${1:-}
	rm -rf "$E/dropins"; mkdir -p "$E/dropins"
	local m j bsn ver n=0
	for m in $(bundle_modules); do
		[ "$skip_tests" = --no-tests ] && [[ "$m" == tests/* ]] && continue
		for j in "$ROOT/$m"/target/*.jar; do
			[ -e "$j" ] || continue
			case "$(basename "$j")" in *-sources.jar|*-tests.jar|*-javadoc.jar|original-*) continue;; esac
			bsn=$(unzip -p "$j" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
			[ -n "$bsn" ] || continue
			ver=$(unzip -p "$j" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-Version: *//p')
			cp "$j" "$E/dropins/${bsn}_${ver:-1.0.0}.jar"; n=$((n + 1))
		done
	done
	bash "$HOST/tools/genconfig.sh" "$E"
	echo "installed $n lanriRa/stand-in bundles: $(cd "$E/dropins" && ls | tr '\n' ' ')"
}

launcher_jar() { ls "$E"/plugins/org.eclipse.equinox.launcher_*.jar | head -1; }

# Use $DISPLAY if it answers, else start Xvfb on :99 (stopped by stop_started).
STARTED_PIDS=()
ensure_display() {
	if [ -n "${DISPLAY:-}" ] && { ! command -v xdpyinfo >/dev/null || xdpyinfo >/dev/null 2>&1; }; then return 0; fi
	export DISPLAY=${XVFB_DISPLAY:-:99}
	if ! xdpyinfo >/dev/null 2>&1; then
		Xvfb "$DISPLAY" -screen 0 1600x1000x24 -nolisten tcp >"$ROOT/build/xvfb.log" 2>&1 &
		STARTED_PIDS+=($!)
		for _ in $(seq 1 50); do xdpyinfo >/dev/null 2>&1 && break; sleep 0.2; done
		kill -0 "${STARTED_PIDS[-1]}" 2>/dev/null || { cat "$ROOT/build/xvfb.log"; echo "Xvfb $DISPLAY did not start"; return 1; }
	fi
	echo "display: $DISPLAY (Xvfb)"
}

# REGISTRATION-SERVER HOOK: the stand-in in stubs/registration-server/ (always refuses) is started in the
# background when its jar is built: `java -jar stubs/registration-server/target/<jar> PORT` must serve on
# 127.0.0.1:PORT. Eclipse then gets -Dcom.nwiresoftware.webservices.host=127.0.0.1:PORT (in REG_VMARGS).
REG_VMARGS=()
start_registration_server() {
	local jar port=${REG_PORT:-18080}
	jar=$(ls "$ROOT"/stubs/registration-server/target/*.jar 2>/dev/null | grep -v -e '-sources\.jar$' -e '-tests\.jar$' -e '/original-' | head -1 || true)
	if [ -z "$jar" ]; then
		echo "registration-server stand-in not built; Eclipse starts without it"
		return 0
	fi
	java -jar "$jar" "$port" >"$ROOT/build/registration-server.log" 2>&1 &
	STARTED_PIDS+=($!)
	for _ in $(seq 1 50); do (echo >"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
	REG_VMARGS=(-Dcom.nwiresoftware.webservices.host=127.0.0.1:$port)
	echo "registration-server stand-in on 127.0.0.1:$port"
}

stop_started() {
	local p
	for p in "${STARTED_PIDS[@]}"; do kill "$p" 2>/dev/null || true; done
	return 0
}

if [ "${BASH_SOURCE[0]}" = "$0" ]; then
	mkdir -p "$ROOT/build"
	build_bundles
	assemble_eclipse
	install_bundles
fi
