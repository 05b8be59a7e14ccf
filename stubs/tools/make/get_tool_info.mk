# Stand-in for ModusToolbox make/get_tool_info.mk (not served here). `make -f get_tool_info.mk get_tool_info`
# prints CY_TOOL_<tool>_BASE=<folder> for each tool folder of this tools tree and CY_TOOL_<name>_EXE=<file>
# for each executable <tool>/<tool> or <tool>/bin/<name>, paths relative to the tools root.
TOOLS_ROOT:=$(abspath $(dir $(lastword $(MAKEFILE_LIST)))..)
TOOLS:=$(sort $(patsubst $(TOOLS_ROOT)/%/,%,$(wildcard $(TOOLS_ROOT)/*/)))
exes=$(foreach f,$(wildcard $(TOOLS_ROOT)/$(1)/$(1) $(TOOLS_ROOT)/$(1)/bin/*),$(if $(shell test -f $(f) -a -x $(f) && echo x),$(f)))

.PHONY: get_tool_info
get_tool_info:
	@$(foreach t,$(TOOLS),echo 'CY_TOOL_$(t)_BASE=$(t)';$(foreach f,$(call exes,$(t)),echo 'CY_TOOL_$(notdir $(f))_EXE=$(f:$(TOOLS_ROOT)/%=%)';))
