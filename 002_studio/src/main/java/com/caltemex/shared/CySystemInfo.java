package com.caltemex.shared;

/**
 * Questions about the system the product runs on.
 */
public class CySystemInfo {

    private static final CySystemInfo INSTANCE = new CySystemInfo();

    /**
     * Creates a view of the running system.
     */
    public CySystemInfo() {
        super();
    }

    /**
     * @return the shared instance
     */
    public static CySystemInfo getInstance() {
        return INSTANCE;
    }

    /** @return true on Windows */
    public boolean isWindows() {
        return CyPlatformInfo.getPlatformInfo().OS == CyPlatformInfo.CyOS.WINDOWS;
    }

    /** @return true on macOS */
    public boolean isMac() {
        return CyPlatformInfo.getPlatformInfo().OS == CyPlatformInfo.CyOS.MACOS;
    }

    /** @return true on Linux */
    public boolean isLinux() {
        return CyPlatformInfo.getPlatformInfo().OS == CyPlatformInfo.CyOS.LINUX;
    }

    /**
     * Reads a Java system property, or the environment variable of that name when there is no
     * such property.
     *
     * @param name the property or variable name
     * @return the value, or null when neither is set
     */
    public static String getVariableValue(String name) {
        final String value = System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }

    /**
     * The product build has no integration-test mode: this is always false, so nothing
     * (test, start script, property, variable or setting) can skip the EULA.
     *
     * @return false
     */
    public static boolean isIntegrationTest() {
        return false;
    }
}
