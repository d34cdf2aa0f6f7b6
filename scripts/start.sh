#!/bin/bash
# Starts the program: builds the bundles (tests skipped; MVN_ARGS overrides), assembles Eclipse 4.34 once
# (build/eclipse/), installs the lanriRa bundles and the stand-ins, starts the registration-server stand-in
# and opens the Eclipse IDE on $DISPLAY, or on Xvfb :99 when there is none.
# Extra arguments go to Eclipse (e.g. -console 5555 for the OSGi console).
source "$(dirname "$0")/build.sh"
MVN_ARGS=${MVN_ARGS:--DskipTests}
mkdir -p "$ROOT/build"
build_bundles
assemble_eclipse
install_bundles --no-tests
trap stop_started EXIT
ensure_display
start_registration_server
echo "starting Eclipse on $DISPLAY (workspace: ${WORKSPACE:-$ROOT/build/workspace}); on Xvfb, look with: DISPLAY=$DISPLAY import -window root shot.png"
java ${ECLIPSE_VMARGS:-} "${REG_VMARGS[@]}" -jar "$(launcher_jar)" -clean -nosplash -consoleLog \
	-data "${WORKSPACE:-$ROOT/build/workspace}" "$@"
