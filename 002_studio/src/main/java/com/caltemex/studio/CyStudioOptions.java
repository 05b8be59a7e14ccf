package com.caltemex.studio;

import com.caltemex.shared.CyApplicationInfo;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CySystemInfo;
import com.caltemex.shared.CyVersion;
import com.caltemex.shared.ICyLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Utility that allows for some easy access to the options and properties
 * about CyStudio.
 */
@CyImmutable
public class CyStudioOptions {

    /**
     * Use this if there is no local content.
     */
    @CyConst
    public static final java.nio.file.Path NO_LOCAL_CONTENT =
        java.nio.file.Paths.get(
                CySystemInfo.getVariableValue(
                        CySharedResources.verbatim("java.io.tmpdir")));

    @CyConst
    public static final CyVersion DEFAULT_IDE_VERSION =
        new CyVersion(1, 0, 0);

    /**
     * Use this value if the IDE directory is the same as the install directory.
     */
    @CyConst
    public static final String DEFAULT_IDE_DIRECTORY =
        CySharedResources.verbatim("");

    /**
     * Root tag for tools folder
     */
    @CyConst
    private static final String TOOLS_DIR_TAG =
            CySharedResources.verbatim("tools_");

    private final java.nio.file.Path mInstallPath;
    private final java.nio.file.Path mIdeRoot;
    private final java.nio.file.Path mEclipseDirPath;
    private final java.nio.file.Path mToolsRoot;
    private final CyVersion mIdeVersion;
    
    public CyStudioOptions(
            final java.nio.file.Path installPath,
            final CyVersion ideVersion,
            final String ideDirectory) {
        this(installPath, ideVersion, new CySystemInfo(), ideDirectory);
    }

    CyStudioOptions(
            final java.nio.file.Path installPath,
            final CyVersion ideVersion,
            final CySystemInfo sysInfo, 
            final String ideDirectory) {
        mInstallPath = installPath.toAbsolutePath().normalize();
        mIdeVersion = ideVersion;

        String relPath =
            CyApplicationInfo.getProductName() +
                CySharedResources.verbatim(".app/Contents/Eclipse");
        if (!sysInfo.isMac()) {
            relPath = CySharedResources.verbatim("eclipse");
        }

        mIdeRoot = installPath.resolve(ideDirectory);
        mEclipseDirPath = mIdeRoot.resolve(relPath);
        CyRsltOrErr<java.nio.file.Path> toolsRootRslt = findToolsRoot();
        if (toolsRootRslt.isOk()) {
            mToolsRoot = toolsRootRslt.getValue();
        }
        else {
            ICyLogger errLogger = ICyLogger.getDefaultInstance();
            errLogger.log(ICyLogger.Level.ERROR,
                    CySharedResources.verbatim("Error finding the tools path: ") +
                    toolsRootRslt.toString());
            mToolsRoot = null;
        }
    }
    
    /**
     * Gets the install root path for the IDE.
     */
    public java.nio.file.Path getInstallPath() { return mInstallPath; }
    
    /**
     * Gets the version of the IDE.  There are
     * no bounds checking here, so it is the responsibility
     * of the caller to ensure it is valid.
     */
    public CyVersion getIdeVersion() { return mIdeVersion; }
    
    /**
     * Gets the path of the Eclipse directory.
     */
    public java.nio.file.Path getEclipseDirPath() { return mEclipseDirPath; }

    /**
     * Gets the root path of the IDE.
     */
    public java.nio.file.Path getIdeRoot() { return mIdeRoot; }

    /**
     * Gets the known path for the tools directory.
     */
    public java.nio.file.Path getToolsRoot() { return mToolsRoot; }
    
    /**
     * Locates the tools folder with the highest version.
     */
    private CyRsltOrErr<java.nio.file.Path> findToolsRoot() {
        java.nio.file.Path toolsPath = null;
        java.nio.file.Path parentPath = mInstallPath;
        try {
            List<java.nio.file.Path> allFiles =
                Files.list(parentPath).
                    filter(entry -> matchesFilePattern(entry, TOOLS_DIR_TAG)).
                        collect(Collectors.toList());
            
            java.nio.file.Path bestMatch = null;
            CyVersion bestVersion = null;

            for (java.nio.file.Path entry : allFiles) {
                CyRsltOrErr<CyVersion> versionRst = extractVersion(entry, TOOLS_DIR_TAG);
                if (versionRst.isOk()) {
                    CyVersion version = versionRst.getValue();
                    if ((bestMatch == null) || (bestVersion.compareTo(version) < 0)) {
                        bestMatch = entry;
                        bestVersion = version;
                    }
                }
            }
            toolsPath = bestMatch;
        }
        catch (IOException e) {
            ICyLogger errLogger = ICyLogger.getDefaultInstance();
            errLogger.log(ICyLogger.Level.ERROR,
                    CySharedResources.verbatim("Exception while trying to find the tools path: ") +
                    e);
        }

        CyRsltOrErr<java.nio.file.Path> ret = null;
        if (toolsPath == null) {
            ret = new CyRsltOrErr<java.nio.file.Path>(
                    new CyErr(
                            CySharedResources.
                            translate("Unable to locate the tools.")));
        }
        else {
            ret = new CyRsltOrErr<java.nio.file.Path>(toolsPath);
        }
        return ret;
    }

    /**
     * Checks whether the last part of the path starts with the given prefix.
     * 
     * @param fullName
     *            a full path name.
     * @param partialName
     *            the prefix to look for
     * @return true if the last part of the name starts with the partial item.
     */
    private boolean matchesFilePattern(
            final java.nio.file.Path fullName,
            final String partialName) {
        java.nio.file.Path lastElement = fullName.getFileName();
        boolean ret = false;
        if (lastElement != null) {
            ret = lastElement.toString().startsWith(partialName);
        }
        return ret;
    }

    /**
     * Extracts the last portion of the name, assuming that it is a version.
     * 
     * @param name
     *            the file name
     * @param tag
     *            the tag to find before the version
     * @return the version parsed from everything after the tag.
     */
    final CyRsltOrErr<CyVersion> extractVersion(
            final java.nio.file.Path name,
            final String tag) {
        CyRsltOrErr<CyVersion> ret = null;
        // Extract the version
        java.nio.file.Path lastElement = name.getFileName();
        if (lastElement != null) {
            String lastElementString = lastElement.toString();
            if (lastElementString.startsWith(tag)) {
                int tagLength = tag.length();
                String versionString = lastElementString.substring(tagLength);
                ret = CyVersion.create(versionString);
            }
        }

        if (ret == null) {
            ret = new CyRsltOrErr<CyVersion>(
                    new CyErr(
                            CySharedResources.
                            translate("Unable to extract version")));
        }

        return ret;
    }

}
