#!/bin/bash
# Stand-in for ModusToolbox `make eclipse` (not served here): `eclipse.sh <MTB_TYPE> <CY_IDE_PRJNAME> <dir> <APPNAME>
# [<IDE version>]` writes the Eclipse files of the project in <dir>: .project and .cproject (builder: modus-shell's
# make with build/clean; kept when present), .settings/modustoolbox.prefs (projectUniqueID, kept when present) and
# the launch configurations in .mtbLaunchConfigs (written anew, owned by that projectUniqueID), named after
# CY_IDE_PRJNAME, or <application folder>.<APPNAME> for a PROJECT (unique, whatever name the IDE passes).
type=$1 name=$2 dir=$3 app=$4
cd "$dir" || exit 1
x() { local s=${1//&/'&amp;'}; s=${s//</'&lt;'}; s=${s//>/'&gt;'}; printf '%s' "${s//\"/'&quot;'}"; }
make='${cy_tools_path:CY_TOOL_modus-shell_BASE}/bin/make'
args="CY_MAKE_IDE=eclipse${5:+ CY_MAKE_IDE_VERSION=$5}"' CY_IDE_TOOLS_DIR=${cy_tools_path:.}'

if [ ! -f .project ]; then
	cat > .project <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<projectDescription>
	<name>$(x "$name")</name>
	<comment>ModusToolbox $type, written by make eclipse (stand-in)</comment>
	<projects>
	</projects>
	<buildSpec>
		<buildCommand>
			<name>org.eclipse.cdt.managedbuilder.core.genmakebuilder</name>
			<triggers>clean,full,incremental,</triggers>
			<arguments>
			</arguments>
		</buildCommand>
	</buildSpec>
	<natures>
		<nature>org.eclipse.cdt.core.cnature</nature>
		<nature>org.eclipse.cdt.core.ccnature</nature>
		<nature>com.caltemex.studio.app.modusnature</nature>
	</natures>
</projectDescription>
EOF
	echo "make eclipse: wrote $dir/.project ($name)"
fi

if [ ! -f .cproject ]; then
	cat > .cproject <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<!-- ModusToolbox $type, written by make eclipse (stand-in) -->
<cproject active="Debug">
	<configuration id="Debug" name="Debug" artifactName="$(x "$app")" artifactExtension="elf" buildCommand="$make"
		buildArguments="$args" parallel="true" managedBuild="false">
		<provider id="org.eclipse.cdt.managedbuilder.core.GCCBuildCommandParser"/>
	</configuration>
</cproject>
EOF
	echo "make eclipse: wrote $dir/.cproject"
fi

prefs=.settings/modustoolbox.prefs
id=$(sed -n 's/^projectUniqueID=//p' "$prefs" 2>/dev/null)
if [ -z "$id" ]; then
	id=$(cat /proc/sys/kernel/random/uuid 2>/dev/null || echo "$(date +%s%N)-$RANDOM")
	mkdir -p .settings
	[ -s "$prefs" ] || echo "eclipse.preferences.version=1" > "$prefs"
	echo "projectUniqueID=$id" >> "$prefs"
	echo "make eclipse: wrote $dir/$prefs (projectUniqueID=$id)"
fi

# launch <file name> <type> <attribute lines...>: a launch configuration owned by this project
launch() {
	{ echo '<?xml version="1.0" encoding="UTF-8" standalone="no"?>'
	  echo "<launchConfiguration type=\"$2\">"
	  printf '%s\n' "${@:3}" "<stringAttribute key=\"com.cypress.studio.launch.owner\" value=\"$id\"/>"
	  echo '</launchConfiguration>'; } > ".mtbLaunchConfigs/$1.launch"
	echo "make eclipse: wrote launch '$1'"
}
s() { echo "<stringAttribute key=\"$1\" value=\"$(x "$2")\"/>"; }
b() { echo "<booleanAttribute key=\"$1\" value=\"$2\"/>"; }
ext=org.eclipse.ui.externaltools
tool() { # <launch name> <make target> <extra attribute lines...>
	launch "$1" $ext.ProgramLaunchConfigurationType "$(s $ext.ATTR_LOCATION "$make")" \
		"$(s $ext.ATTR_TOOL_ARGUMENTS "$2 $args")" "$(s $ext.ATTR_WORKING_DIRECTORY "$dir")" \
		"$(b org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND true)" "${@:3}"
}
rm -rf .mtbLaunchConfigs && mkdir .mtbLaunchConfigs || exit 1
[ "$type" = PROJECT ] && name=$(basename "$(dirname "$dir")").$app
g=org.eclipse.debug.core.launchGroup.0
tool "$name Program Step" program "$(b com.caltemex.studio.launch.hide true)"
tool "$name Quick Program" qprogram "$(b com.caltemex.studio.launch.build false)"
launch "$name Build and Program" org.eclipse.debug.core.groups.GroupLaunchConfigurationType \
	"$(s $g.name "$name Program Step")" "$(s $g.mode run)" "$(b $g.enabled true)" "$(s $g.action NONE)" \
	"$(b $g.adoptIfRunning false)" "$(s com.caltemex.studio.launch.mode run)" "$(b com.caltemex.studio.launch.build true)"
