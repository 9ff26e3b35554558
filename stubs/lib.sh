# Shared shell functions for the stand-in run scripts (stubs/*/run). Source it, then call what the
# script needs:
#   kordon_jdk                    J and JAVA_HOME: the Temurin 25 JDK (x86 or Arm, found by glob)
#   kordon_jar                    target/Kordon.jar, built with Maven when missing or older than src/ or pom.xml
#   kordon_classpath              KORDON_CP: the dependency classpath (target/classpath.txt, made once)
#   kordon_compile NAME DIR...    compiles the .java files under DIR... into target/stubs/NAME
#                                 (again only when a source changed); extra classpath in KORDON_EXTRA_CP
#   kordon_floodgate_jar          target/stubs/floodgate-bungee.jar: the Floodgate stand-in as a BungeeCord plugin
#   kordon_panel_key FILE         KORDON_PANEL_KEY from the environment, else the key kept in FILE
#                                 (made once: kdn_ and 32 random hex digits)
#   kordon_start_panel PORT KEY LOG [panel options...]
#                                 starts stubs/panel/run on 127.0.0.1:PORT in the background (output to
#                                 LOG) and waits until it listens; KORDON_PANEL_PID is its process id
#   kordon_stop_panel             stops the panel started above, by that id
# KORDON_ROOT is the repository root.

KORDON_ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)

kordon_jdk() {
    J=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -1)
    if [ -z "$J" ]; then
        echo "no Temurin 25 JDK under /usr/lib/jvm (temurin-25-jdk-*)" >&2
        return 1
    fi
    # Maven runs on it too: Debian's JDK 17 is too old for the build.
    export JAVA_HOME="$J"
}

kordon_jar() {
    if [ ! -f "$KORDON_ROOT/target/Kordon.jar" ] \
        || [ -n "$(find "$KORDON_ROOT/src/main" "$KORDON_ROOT/pom.xml" -newer "$KORDON_ROOT/target/Kordon.jar" | head -1)" ]; then
        echo "building target/Kordon.jar ..." >&2
        (cd "$KORDON_ROOT" && mvn -q -DskipTests package)
    fi
}

kordon_classpath() {
    if [ ! -f "$KORDON_ROOT/target/classpath.txt" ]; then
        (cd "$KORDON_ROOT" && mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt)
    fi
    KORDON_CP=$(cat "$KORDON_ROOT/target/classpath.txt")
}

kordon_compile() {
    local name=$1
    shift
    local out="$KORDON_ROOT/target/stubs/$name"
    local dirs=()
    local d
    for d in "$@"; do
        dirs+=("$KORDON_ROOT/$d")
    done
    # Rebuilt from scratch when never built or when any source is newer than the last build.
    if [ -f "$out/.built" ] && [ -z "$(find "${dirs[@]}" -name '*.java' -newer "$out/.built" | head -1)" ]; then
        return 0
    fi
    rm -rf "$out"
    mkdir -p "$out"
    local sources
    mapfile -t sources < <(find "${dirs[@]}" -name '*.java')
    "$J/bin/javac" --release 21 -nowarn -d "$out" \
        -cp "$KORDON_CP${KORDON_EXTRA_CP:+:$KORDON_EXTRA_CP}" "${sources[@]}"
    touch "$out/.built"
}

kordon_floodgate_jar() {
    kordon_compile floodgate-bungee stubs/floodgate/src stubs/floodgate/bungee/src
    local classes="$KORDON_ROOT/target/stubs/floodgate-bungee"
    cp "$KORDON_ROOT/stubs/floodgate/bungee/bungee.yml" "$classes/bungee.yml"
    "$J/bin/jar" cf "$KORDON_ROOT/target/stubs/floodgate-bungee.jar" -C "$classes" .
}

kordon_panel_key() {
    local file=$1
    if [ -n "${KORDON_PANEL_KEY:-}" ]; then
        return 0
    fi
    if [ ! -s "$file" ]; then
        mkdir -p "$(dirname "$file")"
        echo "kdn_$(od -An -tx1 -N16 /dev/urandom | tr -d ' \n')" > "$file"
    fi
    KORDON_PANEL_KEY=$(cat "$file")
}

kordon_start_panel() {
    local port=$1 key=$2 log=$3
    shift 3
    mkdir -p "$(dirname "$log")"
    "$KORDON_ROOT/stubs/panel/run" --port "$port" --key "$key" "$@" >"$log" 2>&1 </dev/null &
    KORDON_PANEL_PID=$!
    # Up to a minute: the first start may still compile the stand-in.
    local i
    for i in $(seq 1 240); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
            return 0
        fi
        if ! kill -0 "$KORDON_PANEL_PID" 2>/dev/null; then
            echo "the panel stand-in exited; its output ($log):" >&2
            tail -20 "$log" >&2
            KORDON_PANEL_PID=
            return 1
        fi
        sleep 0.25
    done
    echo "the panel stand-in is not listening on 127.0.0.1:$port; see $log" >&2
    kordon_stop_panel
    return 1
}

kordon_stop_panel() {
    if [ -n "${KORDON_PANEL_PID:-}" ]; then
        kill "$KORDON_PANEL_PID" 2>/dev/null || true
        wait "$KORDON_PANEL_PID" 2>/dev/null || true
        KORDON_PANEL_PID=
    fi
}
