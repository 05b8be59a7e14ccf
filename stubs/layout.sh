#!/bin/bash
# Lays out the stand-in ModusToolbox tools and docs (stubs/, not served here) beside an IDE install:
# `bash stubs/layout.sh <install>` replaces <install>/tools_3.2 (stubs/tools, with stubs/libstore as the library
# manager's store and stubs/samples as project-creator's templates) and <install>/docs_3.2 (stubs/docs).
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
install=${1:?usage: layout.sh <install-dir>}
mkdir -p "$install"
rm -rf "$install/tools_3.2" "$install/docs_3.2"
cp -a "$stubs/tools" "$install/tools_3.2"
cp -a "$stubs/libstore" "$install/tools_3.2/library-manager/store"
cp -a "$stubs/samples" "$install/tools_3.2/project-creator/templates"
cp -a "$stubs/docs" "$install/docs_3.2"
