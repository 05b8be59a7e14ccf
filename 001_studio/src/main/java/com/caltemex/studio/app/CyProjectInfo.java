/*
 * Turns the text printed by a make get_app_info run into the fields of a project description, or
 * builds an empty description for a directory. The parsing constructor splits the text into lines
 * and then into key and value at the first equals sign, and setValue stores each pair in the field
 * its key names. Scalar keys keep the last value seen, while list keys split their value on runs
 * of spaces and append. getApplicableSupportedToolTypes then picks its tool types by project type,
 * and for an application it loads the first listed sub-project through CyPrjInfoGenerator.
 */
package com.caltemex.studio.app;

import static com.caltemex.shared.CySharedResources.translate;
import static com.caltemex.shared.CySharedResources.verbatim;
import static com.caltemex.shared.utils.CyStringUtils.isNullOrEmpty;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.utils.CyStringUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListSet;

public class CyProjectInfo
{
    /**
     * Only the first argument is used, as the base directory, and any further ones are ignored;
     * with no argument the base directory is the empty string. No keys are parsed, so every other
     * field stays empty and the type stays NOT_PROVIDED.
     */
    public CyProjectInfo(String... aBaseDirectory)
    {
        mBaseDirectory = aBaseDirectory.length > 0 ? aBaseDirectory[0] : "";
        mAppName = "";
        mLibName = "";
        mTarget = "";
        mTargetDevice = "";
        mConfiguratorFiles = new ArrayList<>();
        mSupportedToolTypes = new ArrayList<>();
        mMtbBspToolTypes = new ArrayList<>();
        mMtbMwToolTypes = new ArrayList<>();
        mMtbLibsDir = "";
        mToolsPath = "";
        mType = MtbType.NOT_PROVIDED;
        mSharedLibs = new ArrayList<>();
        mGetlibsSharedPath = "";
        mGetlibsSharedName = "";
        mSearch = new ArrayList<>();
        mProjects = new ArrayList<>();
    }

    /**
     * The working directory becomes the base directory as given, and no key in the parsed text can
     * change it. The fields start with the same empty values as the other constructor before any
     * line is applied.
     */
    public CyProjectInfo(String aMakeGetAppInfo, String aWorkingDir)
    {
        mBaseDirectory = aWorkingDir;
        mAppName = "";
        mLibName = "";
        mTarget = "";
        mTargetDevice = "";
        mConfiguratorFiles = new ArrayList<>();
        mSupportedToolTypes = new ArrayList<>();
        mMtbBspToolTypes = new ArrayList<>();
        mMtbMwToolTypes = new ArrayList<>();
        mMtbLibsDir = "";
        mToolsPath = "";
        mType = MtbType.NOT_PROVIDED;
        mSharedLibs = new ArrayList<>();
        mGetlibsSharedPath = "";
        mGetlibsSharedName = "";
        mSearch = new ArrayList<>();
        mProjects = new ArrayList<>();

        ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG, verbatim("=== Make get_app_info ==="));
        ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG, verbatim("=== Working Directory: %1$s ==="), aWorkingDir);

        ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG, aMakeGetAppInfo);
        // Lines are split only on CyEnvironment.NEW_LINE, so whatever other line-ending characters
        // remain are removed by the trims below.
        String[] lines = aMakeGetAppInfo.split(CyEnvironment.NEW_LINE);
        for (String aLine : lines)
        {
            // this should split on the first (left-most) equals
            String[] key_val_array = aLine.split(verbatim("="), 2);
            // A line with no equals sign yields one element and is skipped. With the limit of 2,
            // "A=b=c" gives key "A" and value "b=c".
            if (key_val_array.length == 2)
            {
                String key = key_val_array[0].trim();
                String val = key_val_array[1].trim();
                // Keys or values that are blank after trimming are dropped, so "TARGET=" leaves
                // mTarget as the empty string rather than setting it to empty. When a key repeats,
                // scalar fields keep the last value and list fields keep every value.
                if (key.length() > 0 && val.length() > 0)
                {
                    setValue(key, val);
                }
            }
        }
    }

    /** This is the original directory this application or library was found in and is not based on
     * the value of LIBNAME or APPNAME. It will be defined even if LIBNAME and APPNAME are not
     *
     * @return The root directory for this application or library
     */
    public String getBaseDirectory()
    {
        return mBaseDirectory;
    }

    public String getAppName()
    {
        return mAppName;
    }

    public String getLibName()
    {
        return mLibName;
    }

    public String getTarget()
    {
        return mTarget;
    }

    public String getTargetDevice()
    {
        return mTargetDevice;
    }

    public String getLibsDir()
    {
        return mMtbLibsDir;
    }

    /** This is the list of configurator files for this project. It may be empty if the project does
     * not use any configurators */
    public List<String> getConfiguratorFiles()
    {
        // The live list is returned, so a caller that changes it also changes this object's equals
        // and hashCode results.
        return mConfiguratorFiles;
    }

    /**
     * Values are matched by exact, case-sensitive name against the MTB_TYPE value in setValue.
     */
    public enum MtbType
    {
        UNKNOWN_TYPE_ENUM, // this is a state for Studio to catch when a new type is added to MTB and it has not yet been added to this enum list
        NOT_PROVIDED,
        LEGACY,
        APPLICATION,
        PROJECT,
        COMBINED
    }

    private MtbType mType;

    public MtbType getType()
    {
        return mType;
    }

    /**
     * The list of supported tool types in this project. For APPLICATION types this is the BSP tool
     * types of the first project of the application. For NOT_PROVIDED, LEGACY, PROJECT and COMBINED
     * types this is the sorted, duplicate-free combination of the BSP, middleware and supported
     * tool types of this project. For other types the list is empty.
     *
     * @return A list with all the applicable tool types for the project type
     */
    public List<String> getApplicableSupportedToolTypes()
    {
        List<String> retval = new ArrayList<>();

        // The directory is only read in the APPLICATION case, where sub-project paths are resolved
        // against it.
        File dir = new File(mBaseDirectory);

        switch (mType)
        {
            case NOT_PROVIDED: // not provided means legacy project
            case LEGACY:
            case PROJECT:
            case COMBINED:
            {
                // The skip-list set keeps its strings in natural order without duplicates. For
                // example, BSP types [b, a], middleware types [a] and supported types [c] give the
                // result [a, b, c].
                ConcurrentSkipListSet<String> availableToolTypes_noDups = new ConcurrentSkipListSet<>();

                // add tool types from this directory
                availableToolTypes_noDups.addAll(getSupportedBspToolTypes());
                availableToolTypes_noDups.addAll(getSupportedMwToolTypes());
                availableToolTypes_noDups.addAll(getSupportedToolTypes());

                retval.addAll(availableToolTypes_noDups);
                break;
            }
            case APPLICATION: // for application directories, the tool types come from the first project's BSP
            {
                // grab the first project

                if (!mProjects.isEmpty())
                {
                    // Only the first listed project is consulted, and an empty project list gives
                    // an empty result.
                    String projectName = mProjects.get(0);
                    Path sub_path = dir.toPath().resolve(projectName);

                    // The sub-project is read fresh on every call. On failure an error is logged
                    // and the result stays empty, so callers cannot tell this from a project with
                    // no tool types.
                    CyRsltOrErr<CyProjectInfo> sub_project_info = CyPrjInfoGenerator.getPrjInfo(sub_path.toFile());
                    if (sub_project_info.isOk())
                    {
                        List<String> bspToolTypes = sub_project_info.getValue().getSupportedBspToolTypes();
                        // Only the sub-project's BSP tool types are used; its middleware and
                        // supported tool types are not added.
                        retval.addAll(bspToolTypes);
                    }
                    else
                    {
                        ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, verbatim(""), mBaseDirectory, sub_project_info.getError().getMessage());
                    }
                }
                break;
            }
            // Reached for UNKNOWN_TYPE_ENUM, which setValue assigns when MTB_TYPE held a name that
            // is not in the enum. An error is written and an empty list is returned.
            default:
                CyConsole.writeError(translate("Unknown project type at '%1$s'"), mBaseDirectory);
                break;
        }

        return retval;
    }

    private List<String> getSupportedToolTypes()
    {
        return mSupportedToolTypes;
    }

    private List<String> getSupportedBspToolTypes()
    {
        return mMtbBspToolTypes;
    }

    private List<String> getSupportedMwToolTypes()
    {
        return mMtbMwToolTypes;
    }

    public String getCyToolsPath()
    {
        return mToolsPath;
    }

    public List<String> getSharedLibs()
    {
        return mSharedLibs;
    }

    public String getSharedLibPath()
    {
        return mGetlibsSharedPath;
    }

    public String getSharedLibName()
    {
        return mGetlibsSharedName;
    }

    public List<String> getSharedLibLocs()
    {
        return mSearch;
    }

    public List<String> getProjects() {
        return mProjects;
    }

    /**
     * Key comparisons are exact and case-sensitive, and several fields accept two alternative keys
     * that overwrite each other. Keys that match no branch are ignored without any message.
     */
    private void setValue(String aKey, String aValue)
    {
        // The second alternative is read from the mMtbAppName field, not from a literal as the
        // other branches do.
        if (aKey.equals(verbatim("APP_NAME")) || aKey.equals(mMtbAppName))
        {
            mAppName = aValue;
        }
        else if (aKey.equals(verbatim("LIB_NAME")) || aKey.equals(verbatim("MTB_LIB_NAME")))
        {
            mLibName = aValue;
        }
        else if (aKey.equals(verbatim("TARGET")) || aKey.equals(verbatim("MTB_TARGET")))
        {
            mTarget = aValue;
        }
        else if (aKey.equals(verbatim("TARGET_DEVICE")) || aKey.equals(verbatim("MTB_DEVICE")))
        {
            mTargetDevice = aValue;
        }
        else if (aKey.equals(verbatim("CONFIGURATOR_FILES")))
        {
            // List-valued keys append, so two CONFIGURATOR_FILES lines give the union of both
            // values in order, duplicates included.
            mConfiguratorFiles.addAll(getValuesFromList(aValue));
        }
        else if (aKey.equals(verbatim("MTB_LIBS")))
        {
            mMtbLibsDir = aValue;
        }
        else if (aKey.equals(verbatim("SUPPORTED_TOOL_TYPES")))
        {
            mSupportedToolTypes.addAll(getValuesFromList(aValue));
        }
        else if (aKey.equals(verbatim("MTB_BSP_TOOL_TYPES")))
        {
            mMtbBspToolTypes.addAll(getValuesFromList(aValue));
        }
        else if (aKey.equals(verbatim("MTB_MW_TOOL_TYPES")))
        {
            mMtbMwToolTypes.addAll(getValuesFromList(aValue));
        }
        else if (aKey.equals(verbatim("CY_TOOLS_PATH")) || aKey.equals(verbatim("MTB_TOOLS_DIRS")))
        {
            mToolsPath = aValue;
        }
        else if (aKey.equals(verbatim("SHAREDLIBS")))
        {
            mSharedLibs.addAll(getValuesFromList(aValue));
        }
        else if (aKey.equals(verbatim("CY_GETLIBS_SHARED_PATH")) || aKey.equals(verbatim("MTB_WKS_SHARED_DIR")))
        {
            mGetlibsSharedPath = aValue;
        }
        else if (aKey.equals(verbatim("CY_GETLIBS_SHARED_NAME")) || aKey.equals(verbatim("MTB_WKS_SHARED_NAME")))
        {
            mGetlibsSharedName = aValue;
        }
        else if (aKey.equals(verbatim("SEARCH")) || aKey.equals(verbatim("MTB_SEARCH")))
        {
            mSearch.addAll(getValuesFromList(aValue));
        }
        else if (aKey.equals(verbatim("MTB_TYPE")))
        {
            try
            {
                // valueOf needs the exact constant name, so "APPLICATION" is accepted while
                // "application" falls into the catch block.
                mType = MtbType.valueOf(aValue);
            }
            catch (IllegalArgumentException e)
            {
                // The type is kept as UNKNOWN_TYPE_ENUM, not NOT_PROVIDED, so
                // getApplicableSupportedToolTypes later reports it as unknown.
                mType = MtbType.UNKNOWN_TYPE_ENUM;
                CyConsole.getInstance().log(ICyLogger.Level.ERROR, translate("Project in '%1$s' had illegal type '%2$s'"), mBaseDirectory, aValue);
            }
        }
        else if (aKey.equals(verbatim("MTB_PROJECTS")))
        {
            mProjects.addAll(getValuesFromList(aValue));
        }
    }

    private List<String> getValuesFromList(String aString)
    {
        List<String> retval = new ArrayList<>();
        // The regex matches one or more consecutive CyStringUtils.SPACE separators, so repeated
        // separators do not produce empty entries between values.
        String[] vals = aString.split(String.format(verbatim("%1$s+"), CyStringUtils.SPACE));
        for (String val : vals)
        {
            // A value that begins with the separator makes split return an empty first token,
            // which this check drops.
            if (!isNullOrEmpty(val))
            {
                retval.add(val);
            }
        }
        return retval;
    }
    @Override
    public boolean equals(Object aObject)
    {
        if (aObject instanceof CyProjectInfo)
        {
            CyProjectInfo rhs = (CyProjectInfo)aObject;

            // Neither the type nor the project list is compared, so two instances that differ only
            // in those fields are equal. List comparisons depend on order.
            return getBaseDirectory().equals(rhs.getBaseDirectory())
                && getAppName().equals(rhs.getAppName())
                && getLibName().equals(rhs.getLibName())
                && getTarget().equals(rhs.getTarget())
                && getTargetDevice().equals(rhs.getTargetDevice())
                && getConfiguratorFiles().equals(rhs.getConfiguratorFiles())
                && getLibsDir().equals(rhs.getLibsDir())
                && getSupportedToolTypes().equals(rhs.getSupportedToolTypes())
                && getSupportedBspToolTypes().equals(rhs.getSupportedBspToolTypes())
                && getSupportedMwToolTypes().equals(rhs.getSupportedMwToolTypes())
                && getCyToolsPath().equals(rhs.getCyToolsPath())
                && getSharedLibs().equals(rhs.getSharedLibs())
                && getSharedLibPath().equals(rhs.getSharedLibPath())
                && getSharedLibName().equals(rhs.getSharedLibName())
                && getSharedLibLocs().equals(rhs.getSharedLibLocs());
        }
        else
        {
            return false;
        }
    }

    /**
     * Hashes the same fields that equals compares, which keeps equal instances giving equal hash
     * codes. The result changes whenever one of the returned lists is modified.
     */
    public int hashCode()
    {
        return Objects.hash(
          getBaseDirectory(),
          getAppName(),
          getLibName(),
          getTarget(),
          getTargetDevice(),
          getConfiguratorFiles(),
          getLibsDir(),
          getSupportedToolTypes(),
          getSupportedBspToolTypes(),
          getSupportedMwToolTypes(),
          getCyToolsPath(),
          getSharedLibs(),
          getSharedLibPath(),
          getSharedLibName(),
          getSharedLibLocs());
    }

    /**
     * Set once by a constructor and not changed by parsing. It is the directory that APPLICATION
     * sub-projects are resolved against.
     */
    private final String mBaseDirectory;

    private String mAppName;
    private String mLibName;
    private String mTarget;
    private String mTargetDevice;
    private final List<String> mConfiguratorFiles;
    private final List<String> mSupportedToolTypes;
    private final List<String> mMtbBspToolTypes;
    private final List<String> mMtbMwToolTypes;
    private String mMtbLibsDir;
    private String mToolsPath;
    private final List<String> mSharedLibs;
    private String mGetlibsSharedPath;
    private String mGetlibsSharedName;
    private final List<String> mSearch;
    /**
     * The alternative key for the application name, compared in setValue together with APP_NAME.
     */
    private final String mMtbAppName = verbatim("MTB_APP_NAME");
    /**
     * Filled from MTB_PROJECTS, and only its first entry is read by
     * getApplicableSupportedToolTypes.
     */
    private final List<String> mProjects;
}
