# Stand-in for the ModusToolbox application build system (not served here). An application's or project's
# Makefile sets MTB_TYPE (APPLICATION, PROJECT or COMBINED), APPNAME, TARGET, MTB_PROJECTS (application),
# CFLAGS, DEFINES and includes this file. Targets: get_app_info getlibs eclipse build clean program qprogram.
# Everything is computed from those variables and the files present (deps/*.mtb, bsps/, libs/, sources).
ifndef MTB_CORE_MK
MTB_CORE_MK:=1
MTB_TOOLS_DIR:=$(abspath $(dir $(lastword $(MAKEFILE_LIST)))../..)
MTB_CORE:=$(MTB_TOOLS_DIR)/make/core
MTB_TYPE_INFO:=$(if $(MTB_TYPE),MTB_TYPE=$(MTB_TYPE))
MTB_TYPE?=COMBINED
APPNAME?=$(notdir $(CURDIR))
CY_IDE_PRJNAME?=$(APPNAME)
MTB_WKS_SHARED_NAME?=mtb_shared
MTB_WKS_SHARED_DIR?=$(abspath $(CURDIR)/$(if $(filter PROJECT,$(MTB_TYPE)),../..,..))
MTB_LIBSTORE?=$(MTB_TOOLS_DIR)/library-manager/store
MAKEFLAGS+=--no-print-directory
.PHONY: build all get_app_info getlibs eclipse clean program qprogram
all: build

ifeq ($(MTB_TYPE),APPLICATION)
get_app_info:
	@printf '%s\n' MTB_TYPE=$(MTB_TYPE) "MTB_APP_NAME=$(APPNAME)" "MTB_PROJECTS=$(MTB_PROJECTS)" \
	  "MTB_TOOLS_DIRS=$(MTB_TOOLS_DIR)" "MTB_WKS_SHARED_DIR=$(MTB_WKS_SHARED_DIR)" \
	  "MTB_WKS_SHARED_NAME=$(MTB_WKS_SHARED_NAME)"

build getlibs clean program qprogram:
	@set -e; for p in $(MTB_PROJECTS); do echo "== $@ in $$p"; $(MAKE) -C $$p $@; done

eclipse:
	@bash $(MTB_CORE)/eclipse.sh APPLICATION "$(CY_IDE_PRJNAME)" "$(CURDIR)" "$(APPNAME)" $(CY_MAKE_IDE_VERSION)
	@set -e; for p in $(MTB_PROJECTS); do $(MAKE) -C $$p eclipse CY_IDE_PRJNAME=$$p; done
else
BSP_DIR:=$(CURDIR)/bsps/TARGET_$(TARGET)
-include $(BSP_DIR)/bsp.mk
MTB_LIBS:=$(CURDIR)/libs
-include $(MTB_LIBS)/mtb.mk
ifneq ($(filter build all program,$(or $(MAKECMDGOALS),build)),)
$(if $(wildcard deps/*.mtb),$(if $(wildcard $(MTB_LIBS)/mtb.mk),,$(warning deps/ names libraries not fetched yet: run 'make getlibs')))
endif
LIB_PROPS:=$(wildcard $(addsuffix /library.props,$(SEARCH)))
LIB_FIELD=$(if $(LIB_PROPS),$(shell sed -n 's/^configurator=$(1).*/\1/p' $(LIB_PROPS)))
LIB_TOOLS:=$(call LIB_FIELD,\([^|]*\)|)
LIB_EXTS:=$(call LIB_FIELD,[^|]*|[^|]*|\([^|]*\)|)
PRUNE:=-path ./build -prune -o -path ./libs -prune -o -path ./bsps -prune -o -path './.*' -prune -o
CONFIGURATOR_FILES:=$(wildcard $(BSP_DIR)/config/*.modus) $(if $(LIB_EXTS),$(addprefix $(CURDIR)/,$(patsubst ./%,%,\
  $(shell find . $(PRUNE) \( $(patsubst %,-name '*.%' -o,$(LIB_EXTS)) -false \) -print))))
SOURCES:=$(patsubst ./%,%,$(shell find . $(PRUNE) -name '*.c' -print)) $(foreach d,$(SEARCH),$(wildcard $(d)/*.c))
CC:=$(MTB_TOOLS_DIR)/gcc/bin/arm-none-eabi-gcc
OPENOCD:=$(MTB_TOOLS_DIR)/openocd/bin/openocd
ELF:=build/$(APPNAME).elf
obj=build/obj/$(subst /,_,$(patsubst $(MTB_WKS_SHARED_DIR)/%,%,$(patsubst $(CURDIR)/%,%,$(abspath $(1))))).o
OBJS:=$(foreach s,$(SOURCES),$(call obj,$(s)))
ALL_CFLAGS=-g -O1 -Wall $(CFLAGS) -DAPP_NAME='"$(APPNAME)"' -DTARGET_NAME='"$(TARGET)"' -DDEVICE_NAME='"$(DEVICE)"' \
  $(DEFINES:%=-D%) -I. $(addprefix -I,$(SEARCH))

get_app_info:
	@printf '%s\n' $(MTB_TYPE_INFO) "MTB_APP_NAME=$(APPNAME)" "MTB_TARGET=$(TARGET)" "MTB_DEVICE=$(DEVICE)" \
	  "MTB_LIBS=$(MTB_LIBS)" "MTB_SEARCH=$(SEARCH)" "MTB_TOOLS_DIRS=$(MTB_TOOLS_DIR)" \
	  "MTB_WKS_SHARED_DIR=$(MTB_WKS_SHARED_DIR)" "MTB_WKS_SHARED_NAME=$(MTB_WKS_SHARED_NAME)" \
	  "MTB_BSP_TOOL_TYPES=$(if $(wildcard $(BSP_DIR)/config),device-configurator)" "MTB_MW_TOOL_TYPES=$(LIB_TOOLS)" \
	  "SUPPORTED_TOOL_TYPES=library-manager" "CONFIGURATOR_FILES=$(strip $(CONFIGURATOR_FILES))"

getlibs:
	@bash $(MTB_CORE)/getlibs.sh "$(MTB_LIBSTORE)" "$(MTB_WKS_SHARED_DIR)/$(MTB_WKS_SHARED_NAME)" "$(MTB_LIBS)"

eclipse:
	@test -f $(MTB_LIBS)/mtb.mk -o -z "$(wildcard deps/*.mtb)" || { echo "make eclipse: the libraries of deps/ are not fetched: run 'make getlibs'" >&2; exit 1; }
	@bash $(MTB_CORE)/eclipse.sh $(MTB_TYPE) "$(CY_IDE_PRJNAME)" "$(CURDIR)" "$(APPNAME)" $(CY_MAKE_IDE_VERSION)

build: $(ELF)
	@echo "Built $(CURDIR)/$(ELF) for $(TARGET) ($(DEVICE)) from $(words $(SOURCES)) source files"

$(ELF): $(OBJS)
	$(CC) -o $@ $^

define compile_rule
$(call obj,$(1)): $(1) $(wildcard Makefile makefile)
	@mkdir -p build/obj; echo "Compiling $(1)"
	$(CC) $$(ALL_CFLAGS) -c $(1) -o $$@
endef
$(foreach s,$(SOURCES),$(eval $(call compile_rule,$(s))))

clean:
	rm -rf build

program: build
	@$(MAKE) qprogram

qprogram:
	@test -f $(ELF) || { echo "$(ELF) is not built yet: run 'make build' first" >&2; exit 1; }
	$(OPENOCD) -c "set DEVICE $(DEVICE)" -c "program $(CURDIR)/$(ELF) verify reset exit"
endif
endif
