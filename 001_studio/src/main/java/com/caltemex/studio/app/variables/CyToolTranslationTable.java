package com.caltemex.studio.app.variables;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.events.CyProcess;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.projmgmt.CyMakeRunner;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton class to hold all translation information from logic names to full path names to
 * the tools we need to access when compiling and running the projects.
 */
public final class CyToolTranslationTable {
    private static final @CyConst Object CONSTRUCTOR_MUTEX = new Object();
    private static final @CyConst Object BUILD_TABLE_MUTEX = new Object();
    private static final @CyConst String MAKE_DIRNAME = CySharedResources.verbatim("make");
    private static final @CyConst String CY_TOOL_GCC_BASE = CySharedResources
            .verbatim("CY_TOOL_gcc_BASE");
    private static final @CyConst String GET_TOOL_INFO_NAME =
            CySharedResources.verbatim("get_tool_info.mk");
    private static final @CyConst String GET_TOOL_INFO_TARGET =
            CySharedResources.verbatim("get_tool_info");
    private static final @CyConst String NULLSTRING = CySharedResources
            .verbatim("null");

    private static volatile CyToolTranslationTable sInstance;

    private ConcurrentHashMap<String, String> mTranslationTable;
    private Path mToolsPath;
    private volatile boolean mRebuildNeeded = true;

    /**
     * The constructor is kept private, and should only ever be accessed from getInstance() as part
     * of a singleton pattern.
     */
    private CyToolTranslationTable() {
    }

    /**
     * Get the singleton instance of the Tool Translation Table.
     *
     * @return the singleton instance
     */
    public static CyToolTranslationTable getInstance() {
        if (sInstance == null) {
            synchronized (CONSTRUCTOR_MUTEX) {
                if (sInstance == null) {
                    sInstance = new CyToolTranslationTable();
                }
            }
        }
        return sInstance;
    }

    /**
     * Translates the variable name into the full path equivalent.
     *
     * @param arg the argument to translate
     * @param toolsPath root of all tools
     * @return the translated argument
      */
    public String translateArgument(String arg, Path toolsPath) {
        // The table is not built in the constructor; it is built lazily here whenever the
        // rebuild flag is set.
        if (mRebuildNeeded) {
            synchronized (BUILD_TABLE_MUTEX) {
                // double-checked locking on the volatile rebuild flag
                if (mRebuildNeeded) {
                    String oldToolsPathString = mToolsPath == null ? NULLSTRING : mToolsPath.toString();
                    String toolsPathParamString = toolsPath == null ? NULLSTRING : toolsPath.toString();
                    ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
                            CySharedResources.verbatim("Transitioning tools from %1$s ==> %2$s"),
                            oldToolsPathString, toolsPathParamString);
                    // Only rebuild if we have a change.
                    if (toolsPath != null && (mToolsPath == null || toolsPath.compareTo(mToolsPath) != 0)) {
                        mToolsPath = toolsPath;
                        setupToolsTable();
                    }
                    mRebuildNeeded = false;
                }
            }
        }
        return mTranslationTable.containsKey(arg) ? mTranslationTable.get(arg) : arg;
    }

    /**
     * Flags the mapping needs to be rebuilt.
     */
    public void rebuildNeeded() {
        mRebuildNeeded = true;
    }

    /**
     * Load the path via the MAKE functional mapping, then walkthrough the make-generated
     * entries entered into the system.
     */
    private void setupToolsTable() {
        ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
                CySharedResources.verbatim("Rebuilding tools resolver for %1$s."), mToolsPath.toString());
        mTranslationTable = new ConcurrentHashMap<>();
        File makeDir = mToolsPath.resolve(MAKE_DIRNAME).toFile();
        CyRsltOrErr<CyProcess> makeProcessRslt = CyMakeRunner.runMake(GET_TOOL_INFO_NAME,
                        GET_TOOL_INFO_TARGET, null, makeDir);
        if (makeSucceeded(makeProcessRslt)) {
            CyProcess makeProcess = makeProcessRslt.getValue();

            // each output line is expected to be of the form key=value
            String makeOutput = makeProcess.getStdOut();
            String[] lines = makeOutput.split(CyEnvironment.NEW_LINE);
            for (String line : lines) {
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, line);
                String[] keyValuePair = line.split(CySharedResources.verbatim("="));
                if (keyValuePair.length != 2) {
                    ICyLogger.getDefaultInstance().log(ICyLogger.Level.WARNING,
                                    CySharedResources.verbatim("Tools list includes poorly-formed line: %1$s"),
                                    line);
                } else {
                    mTranslationTable.put(keyValuePair[0], keyValuePair[1]);
                }
            }
        }
        addVitalMissingKeys();
    }

    private void addVitalMissingKeys() {
        final String originalGccVersion = CySharedResources.verbatim("gcc");
        ConcurrentHashMap<String, String> legacyMapping = new ConcurrentHashMap<>();
        legacyMapping.put(CySharedResources.verbatim("CY_TOOL_library-manager_BASE"),
                CySharedResources.verbatim("library-manager"));
        legacyMapping.put(CySharedResources.verbatim("CY_TOOL_library-manager_EXE"),
                CySharedResources.verbatim("library-manager/library-manager"));
        legacyMapping.put(CySharedResources.verbatim("CY_TOOL_modus-shell_BASE"),
                CySharedResources.verbatim("modus-shell"));
        legacyMapping.put(CySharedResources.verbatim("CY_TOOL_project-creator_EXE"),
                CySharedResources.verbatim("project-creator/project-creator"));
        legacyMapping.put(CY_TOOL_GCC_BASE, originalGccVersion);
        legacyMapping.put(CySharedResources.verbatim("CY_TOOL_arm-none-eabi-gcc_EXE"),
                originalGccVersion.concat(CySharedResources.verbatim("/bin/arm-none-eabi-gcc")));
        legacyMapping.put(CySharedResources.verbatim("CY_TOOL_arm-none-eabi-g++_EXE"),
                originalGccVersion.concat(CySharedResources.verbatim("/bin/arm-none-eabi-g++")));
        legacyMapping.put(CySharedResources.verbatim("CY_TOOL_arm-none-eabi-ar_EXE"),
                originalGccVersion.concat(CySharedResources.verbatim("/bin/arm-none-eabi-ar")));
        legacyMapping.put(CySharedResources.verbatim("CY_TOOL_arm-none-eabi-gdb_EXE"),
                originalGccVersion.concat(CySharedResources.verbatim("/bin/arm-none-eabi-gdb")));

        legacyMapping.put(CySharedResources.verbatim("CY_TOOL_openocd_BASE"),
                CySharedResources.verbatim("openocd"));

        for (String key : legacyMapping.keySet()) {
            mTranslationTable.putIfAbsent(key, legacyMapping.get(key));
        }
        mTranslationTable.put(originalGccVersion, mTranslationTable.get(CY_TOOL_GCC_BASE));
    }

    private static boolean makeSucceeded(CyRsltOrErr<CyProcess> result) {
        boolean makeSucceeded = false;
        String errorData = CyStringUtils.EMPTY;
        if (result.isOk()) {
            CyProcess makeProcess = result.getValue();
            if (makeProcess.getExitCode() == 0) {
                makeSucceeded = true;
            } else {
                errorData = makeProcess.getStdErr();
            }
        } else {
            errorData = result.getError().getMessage();
        }

        if (!makeSucceeded) {
            CyConsole.getInstance().log(ICyLogger.Level.ERROR,
                            CySharedResources.translate("Unable to find tools information: %1$s. \nIs CY_TOOLS_PATHS set correctly?"),
                            errorData);
        }
        return makeSucceeded;
    }

}
