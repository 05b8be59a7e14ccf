package com.caltemex.shared;

import java.util.Locale;

/**
 * Facts about the platform the product runs on.
 */
@CyImmutable
public final class CyPlatformInfo {

    /**
     * Operating system families.
     */
    public enum CyOS {
        /** Microsoft Windows. */
        WINDOWS,
        /** Apple macOS. */
        MACOS,
        /** Linux. */
        LINUX,
        /** Any other system. */
        UNKNOWN
    }

    private static final CyPlatformInfo INSTANCE = new CyPlatformInfo();

    /** The operating system. */
    @CyConst
    public final CyOS OS;

    private CyPlatformInfo() {
        final String name = System.getProperty(CySharedResources.verbatim("os.name"),
            CySharedResources.verbatim("")).toLowerCase(Locale.ROOT);
        if (name.startsWith(CySharedResources.verbatim("windows"))) {
            OS = CyOS.WINDOWS;
        } else if (name.startsWith(CySharedResources.verbatim("mac"))) {
            OS = CyOS.MACOS;
        } else if (name.startsWith(CySharedResources.verbatim("linux"))) {
            OS = CyOS.LINUX;
        } else {
            OS = CyOS.UNKNOWN;
        }
    }

    /**
     * @return the information about the running platform
     */
    public static CyPlatformInfo getPlatformInfo() {
        return INSTANCE;
    }
}
