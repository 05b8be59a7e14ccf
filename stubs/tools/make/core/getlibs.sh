#!/bin/bash
# Stand-in for ModusToolbox getlibs (not served here): `getlibs.sh <store> <shared folder> <libs folder>`, run by
# `make getlibs` in a project. Each deps/*.mtb holds `mtb://<name>#<version>#<where>`, <where> under
# $$ASSET_REPO$$ (the shared folder, mtb_shared) or $$LOCAL$$ (the project's libs folder). The library is copied
# there from the local library store (<store>/<name>/<version>) and listed in libs/mtb.mk for the build.
store=$1 shared=$2 libs=$3
shopt -s nullglob
mkdir -p "$libs"
mk=$libs/mtb.mk n=0
echo "# Written by 'make getlibs' (stand-in build system): the libraries named in deps/*.mtb" > "$mk.new"
for f in deps/*.mtb; do
	IFS="#" read -r uri ver where < <(grep -v "^ *#" "$f")
	name=${uri#mtb://} where=${where%$'\r'}
	src=$store/$name/$ver
	[ -d "$src" ] || { echo "getlibs: $f: no library $name $ver in the library store $store" >&2; exit 1; }
	case $where in
	'$$ASSET_REPO$$'/*) rel=${where#*/} dir=$shared/${where#*/} var='$(MTB_WKS_SHARED_DIR)/$(MTB_WKS_SHARED_NAME)';;
	'$$LOCAL$$'/*) rel=${where#*/} dir=$libs/${where#*/} var='$(MTB_LIBS)';;
	*) echo "getlibs: $f: unknown destination '$where'" >&2; exit 1;;
	esac
	rm -rf "$dir" && mkdir -p "$dir" && cp -a "$src/." "$dir/" || exit 1
	echo "SEARCH+=$var/$rel" >> "$mk.new"
	echo "getlibs: $name $ver -> $dir"
	n=$((n + 1))
done
mv "$mk.new" "$mk"
echo "getlibs: $n libraries of deps/ in place"
