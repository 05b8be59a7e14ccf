#!/usr/bin/env bash
# Runs Maven 3.9.9 (bootstrapped with the machine's Maven, as Tycho 5 needs it) on Temurin 25 under Xvfb.
# ./build.sh verify      builds everything and runs all tests
# ./build.sh start DIR   builds the product, lays it out under DIR/ModusToolbox and starts the IDE
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
boot="$HOME/.cache/caltemex-maven"
mvn="$boot/apache-maven-3.9.9/bin/mvn"
if [ ! -x "$mvn" ]; then
	mkdir -p "$boot"
	(cd "$boot" && mvn -B -q dependency:copy -Dartifact=org.apache.maven:apache-maven:3.9.9:zip:bin -DoutputDirectory=. &&
		unzip -q -o apache-maven-3.9.9-bin.zip)
fi

if [ "${1:-}" = start ]; then
	dir=$(realpath -m "${2:-$PWD/target/try}")
	ver=$(sed -n 's:.*<modus.version>\(.*\)</modus.version>.*:\1:p' pom.xml)
	"$mvn" -B -q -DskipTests package
	ide="$dir/ModusToolbox/ide_$ver"
	rm -rf "$ide" && mkdir -p "$ide"
	cp -a releng/product/target/products/com.caltemex.studio.app.product/linux/gtk/$(uname -m | sed 's/amd64/x86_64/')/eclipse "$ide/"
	bash stubs/layout.sh "$dir/ModusToolbox"
	cd "$ide/eclipse"
	run=(); [ -n "${DISPLAY:-}" ] || run=(xvfb-run -a -s "-screen 0 1600x1000x24")
	exec "${run[@]}" "$JAVA_HOME/bin/java" -jar plugins/org.eclipse.equinox.launcher_*.jar -data "$dir/workspace"
fi
exec xvfb-run -a -s "-screen 0 1600x1000x24" "$mvn" "$@"
