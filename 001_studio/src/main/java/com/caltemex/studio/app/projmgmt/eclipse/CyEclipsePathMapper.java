/*
 * Builds a path mapper whose substitution table maps each configured path to an Eclipse variable
 * expression picked by the substitution's category. The constructor converts the substitutions
 * first, then hands that table, with the file and link macro maps, to the base mapper. Entries
 * with an empty path or an empty replacement are dropped, and both sides of each kept entry are
 * standardized before storage. For output file names, the workspace and the CDT managed build info
 * are queried for the project's artifact name.
 */
package com.caltemex.studio.app.projmgmt.eclipse;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyBasePathMapper;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.CyModusVariable;
import com.caltemex.studio.app.projmgmt.shared.CyPathSubstitutionInfo;
import com.caltemex.studio.app.projmgmt.shared.CyPathSubstitutionInfo.Category;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

public class
    CyEclipsePathMapper
    extends
    CyBasePathMapper
{
//################
//# DATA MEMBERS #
//################
    @CyConst
    private static final String MACRO_PROJECT_OUTPUT_DIR =
                                                           CySharedResources
                                                               .verbatim("${workspace_loc:/%1$s}/${config_name:%1$s}"); //$NON-NLS-1$

    @CyConst
    private static final String MACRO_PROJECT_SRC_DIR =
                                                        CySharedResources
                                                            .verbatim("${workspace_loc:/%1$s}"); //$NON-NLS-1$

    @CyConst
    private static final String MACRO_WORKSPACE_DIR =
                                                      CySharedResources
                                                          .verbatim("${workspace_loc}"); //$NON-NLS-1$

//################
//# CONSTRUCTORS #
//################
    public CyEclipsePathMapper(@NotNull final String projectName,
                               @NotNull final Collection<CyPathSubstitutionInfo> substitutions,
                               @NotNull final Map<String, String> fileMacros,
                               @NotNull final Map<String, String> linkMacros)
    {
        // The conversion has to be static because it runs before the base constructor.
        super(convertSubstitutions(projectName, substitutions), fileMacros, linkMacros);
    }

    /**
     * Two substitutions that standardize to the same path collide in the map, and the later one
     * wins.
     */
    private static Map<String, String>
        convertSubstitutions(@NotNull final String projectName,
                             @NotNull final Collection<CyPathSubstitutionInfo> substitutions)
    {
        final Map<String, String> converted = new ConcurrentHashMap<>();

        for(CyPathSubstitutionInfo subst : substitutions)
        {
            if(!(CyStringUtils.isNullOrEmpty(subst.Path)))
            {
                final String replacement =
                                           getEclipseSubstitutionString(projectName,
                                                                        subst.Type,
                                                                        subst.Project);

                // An empty replacement comes only from a project without managed build info, so
                // such entries are left out.
                if(!(CyStringUtils.isNullOrEmpty(replacement)))
                {
                    final String substPathStd = standardizePath(subst.Path);
                    final String replacementStd = standardizePath(replacement);

                    converted.put(substPathStd, replacementStd);
                }
            }
        }

        return converted;
    }

    /**
     * The current project name is used only for WORKING_DIR, while every other category that names
     * a project uses the substitution's own project. For example, with current project "app",
     * WORKING_DIR gives "${workspace_loc:/app}". With substitution project "lib1", PROJECT_OUT_DIR
     * gives "${workspace_loc:/lib1}/${config_name:lib1}".
     */
    private static String
        getEclipseSubstitutionString(@NotNull final String currentProjectName,
                                     @NotNull final Category type,
                                     @NotNull final String projName)
    {
        final String ret;

        switch(type)
        {
            case SDK:
                // The platform separator is appended, so the SDK path keeps its trailing separator
                // after substitution.
                ret =
                      new StringBuilder()
                          .append(CyModusVariable.FILE_MACRO_CY_INSTALLED_SDK_DIR)
                          .append(File.separator)
                          .toString();
                break;

            case WORKING_DIR:
                ret = String.format(MACRO_PROJECT_SRC_DIR, currentProjectName);
                break;

            case PROJECT_OUT_DIR:
                ret = String.format(MACRO_PROJECT_OUTPUT_DIR, projName);
                break;

            case PROJECT_OUT_FILE_NAME:

                // The project handle is resolved by name even if it does not exist, and the build
                // info lookup decides whether a name results.
                final IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
                final IProject prj = wsRoot.getProject(projName);
                final IManagedBuildInfo buildInfo =
                                                    ManagedBuildManager
                                                        .getBuildInfo(prj);
                ret = getBuildArtifactName(prj, buildInfo);

                break;

            case WORKSPACE_DIR:
                ret = MACRO_WORKSPACE_DIR;
                break;

            // COPY_TO maps straight to the project string, with no Eclipse variable around it.
            case COPY_TO:
                ret = projName;
                break;

            // Unlisted categories fall back to the named project's source directory, in the same
            // form as WORKING_DIR but for a different project.
            default:
                ret = String.format(MACRO_PROJECT_SRC_DIR, projName);
                break;
        }

        return ret;
    }

    /**
     * Archive artifacts get a "lib" prefix, so project "core" with extension "a" yields
     * "libcore.a", extension "so" yields "core.so", and an empty extension yields "core".
     */
    private static String getBuildArtifactName(final IProject project,
                                               final IManagedBuildInfo buildInfo)
    {
        final String artifactFullName;

        // Returning empty rather than null makes the caller drop the substitution.
        if(buildInfo == null)
        {
            artifactFullName = CyStringUtils.EMPTY;
        }
        else
        {
            final String ext = buildInfo.getBuildArtifactExtension();

            if(CyStringUtils.isNullOrEmpty(ext))
            {
                artifactFullName = project.getName();
            }
            else if(CySharedResources.verbatim("a").equals(ext)) //$NON-NLS-1$
            {
                artifactFullName =
                                   String
                                       .format(CySharedResources.verbatim("lib%1$s.%2$s"), project.getName(), ext); //$NON-NLS-1$
            }
            else
            {
                artifactFullName =
                                   String
                                       .format(CySharedResources.verbatim("%1$s.%2$s"), project.getName(), ext); //$NON-NLS-1$
            }
        }

        return artifactFullName;
    }
}
