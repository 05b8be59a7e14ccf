package com.caltemex.shared;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version number major.minor.patch.build.
 */
@CyImmutable
public final class CyVersion implements Comparable<CyVersion> {

    @CyConst
    private static final Pattern VERSION_PATTERN = Pattern.compile(
        CySharedResources.verbatim("(\\d{1,9})\\.(\\d{1,9})(?:\\.(\\d{1,9}))?(?:\\.(\\d{1,9}))?"));

    private final int mMajor;
    private final int mMinor;
    private final int mPatch;
    private final int mBuild;

    /**
     * Creates major.minor.patch with build 0.
     *
     * @param major major number
     * @param minor minor number
     * @param patch patch number
     */
    public CyVersion(int major, int minor, int patch) {
        this(major, minor, patch, 0);
    }

    /**
     * Creates major.minor.patch.build.
     *
     * @param major major number
     * @param minor minor number
     * @param patch patch number
     * @param build build number
     */
    public CyVersion(int major, int minor, int patch, int build) {
        mMajor = major;
        mMinor = minor;
        mPatch = patch;
        mBuild = build;
    }

    /**
     * Parses "X.Y", "X.Y.Z" or "X.Y.Z.B" (surrounding white space is ignored); missing parts
     * are 0.
     *
     * @param text the version text
     * @return the version, or an error if the text is not a version
     */
    public static CyRsltOrErr<CyVersion> create(String text) {
        final Matcher m = VERSION_PATTERN.matcher(text.trim());
        return m.matches()
            ? new CyRsltOrErr<>(new CyVersion(part(m, 1), part(m, 2), part(m, 3), part(m, 4)))
            : new CyRsltOrErr<>(new CyErr(CySharedResources.translate("Invalid version: '%1$s'"), text));
    }

    private static int part(Matcher m, int group) {
        return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
    }

    /**
     * Orders by major, minor, patch, then build.
     */
    @Override
    public int compareTo(CyVersion other) {
        int diff = Integer.compare(mMajor, other.mMajor);
        if (diff == 0) {
            diff = Integer.compare(mMinor, other.mMinor);
        }
        if (diff == 0) {
            diff = Integer.compare(mPatch, other.mPatch);
        }
        if (diff == 0) {
            diff = Integer.compare(mBuild, other.mBuild);
        }
        return diff;
    }

    /**
     * @return the full form "major.minor.patch.build"
     */
    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * @param full true for "major.minor.patch.build", false for the short form "major.minor"
     *        that names install folders such as {@code tools_3.2}
     * @return the version text
     */
    public String toString(boolean full) {
        return full
            ? CySharedResources.verbatim("%1$d.%2$d.%3$d.%4$d", mMajor, mMinor, mPatch, mBuild)
            : CySharedResources.verbatim("%1$d.%2$d", mMajor, mMinor);
    }
}
