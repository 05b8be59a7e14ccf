package com.caltemex.studio.app.projmgmt.eclipse;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.shared.utils.CyUtilityCtorException;
import com.caltemex.shared.utils.ICyPathMapper;
import com.caltemex.studio.app.projmgmt.shared.CyLaunchConfigTemplate;
import com.caltemex.studio.app.projmgmt.shared.CyLaunchConfigTemplate.Type;
import com.caltemex.studio.app.variables.CyVariableInitializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.RefreshUtil;

@CyImmutable
public final class CyEclipseLaunchConfigFactory
{
//################
//# DATA MEMBERS #
//################
    @CyConst
    private static final ILaunchManager LAUNCH_MANAGER = DebugPlugin
                                                             .getDefault()
                                                             .getLaunchManager();

//################
//# CONSTRUCTORS #
//################
    private CyEclipseLaunchConfigFactory()
    {
        throw new CyUtilityCtorException();
    }

//######################
//# PUBLIC/PRIVATE API #
//######################
    public static CyErr update(final IProject project,
                               @NotNull final Collection<CyLaunchConfigTemplate> lcTemplates,
                               @NotNull final ICyPathMapper substMapper,
                               final boolean add)
    {
        CyErr err = CyErr.OK;

        try
        {
            for(CyLaunchConfigTemplate t : lcTemplates)
            {
                final ILaunchConfigurationType launchType =
                                                              LAUNCH_MANAGER
                                                                  .getLaunchConfigurationType(t.Id);

                if(launchType == null)
                {
                    err =
                          new CyErr(CySharedResources
                              .translate("Could not find launch configuration type : %1$s"),
                                    t.Id);
                }
                else
                {
                    if(add)
                    {
                        err = addConfiguration(launchType, project, t, substMapper);
                    }
                    else
                    {
                        err = removeConfiguration(launchType, t, substMapper);
                    }
                }

                if(err.isNotOk())
                {
                    break;
                }
            }
        }
        catch(NumberFormatException | CoreException e)
        {
            err =
                  new CyErr(e, CySharedResources
                      .translate("Unable to update launch configurations. %1$s"),
                            e.getLocalizedMessage());
        }

        return err;
    }

    private static CyErr removeConfiguration(@NotNull final ILaunchConfigurationType lcType,
                                             @NotNull final CyLaunchConfigTemplate lcTemplate,
                                             @NotNull final ICyPathMapper substMapper)
        throws CoreException
    {
        final String templateName = substMapper.applyFileMacroSubstitutions(lcTemplate.Name);
        final ILaunchConfiguration cfgs[] = LAUNCH_MANAGER.getLaunchConfigurations(lcType);

        boolean foundIt = false;

        for(ILaunchConfiguration cfg : cfgs)
        {
            if(templateName.equals(cfg.getName()))
            {
                cfg.delete();
                foundIt = true;
            }
        }

        return foundIt ? CyErr.OK : new CyErr(CySharedResources
            .translate("Could not locate launch configuration %1$s to remove it."),
                                              templateName);
    }

    private static CyErr addConfiguration(@NotNull final ILaunchConfigurationType lcType,
                                          @NotNull final IProject project,
                                          @NotNull final CyLaunchConfigTemplate lcTemplate,
                                          @NotNull final ICyPathMapper substMapper)
        throws CoreException
    {
        CyErr err = CyErr.OK;

        final String lcWorkingCopyName =
                                         substMapper.applyFileMacroSubstitutions(lcTemplate.Name);

        final IContainer container = getLaunchConfigContainer(project);

        final ILaunchConfigurationWorkingCopy lcWorkingCopy =
                                                              lcType
                                                                  .newInstance(container,
                                                                               LAUNCH_MANAGER
                                                                                   .generateLaunchConfigurationName(lcWorkingCopyName));

        lcWorkingCopy.setMappedResources(new IResource[] { project });

        for(Entry<String, CyPair<String, Type>> param : lcTemplate.Params.entrySet())
        {
            setParam(param, lcWorkingCopy, substMapper);
        }

        if(err.isOk())
        {
            lcWorkingCopy.doSave();
        }

        return err;
    }

    private static void setParam(@NotNull final Entry<String, CyPair<String, Type>> param,
                                 @NotNull final ILaunchConfigurationWorkingCopy wc,
                                 @NotNull final ICyPathMapper substMapper)
    {
        String paramKey = substMapper.applyFileMacroSubstitutions(param.getKey());

        paramKey = substMapper.applyPathSubstitutions(paramKey);

        String paramVal =
                          substMapper
                              .applyFileMacroSubstitutions(param.getValue().getItem1());

        paramVal = substMapper.applyPathSubstitutions(paramVal);

        final Type paramType = param.getValue().getItem2();

        paramKey = hackFixProjName(paramKey);

        paramVal = hackFixProjName(paramVal);

        switch(paramType)
        {
            case BOOLEAN:
                wc.setAttribute(paramKey, Boolean.valueOf(paramVal));
                break;

            case INTEGER:
                wc.setAttribute(paramKey, Integer.decode(paramVal));
                break;

            case STRING:
                wc.setAttribute(paramKey, paramVal);
                break;

            default:
                CyAssert.fail(CySharedResources.verbatim("Unhandled launch config type: %1$s"),
                              paramType);
                break;
        }
    }

    private static String hackFixProjName(String original)
    {
        // Replace the ${ProjName} macro with Eclipse's ${project_name} variable
        String updated = original.replace(CySharedResources.verbatim("${ProjName}"), //$NON-NLS-1$
                                          CySharedResources.verbatim("${project_name}")); //$NON-NLS-1$

        return updated;
    }

    /**
     * Create an build command that runs on the specified project.
     * @param name
     * provides the name for this command.
     * @param commandString
     * provides the command to run. The first part is an executable or script to run. The
     * remainder is an optional set of parameters to the command that will be run.
     * @param project
     * provides the project that receives this new build command.
     * @param substMapper
     * provides the path substitutions applied to the command and its parameters.
     * @return the error status of the operation.
     */
    public static CyErr createExternalBuilder(@NotNull final String name,
                                              @NotNull final String commandString,
                                              @NotNull final IProject project,
                                              @NotNull final ICyPathMapper substMapper)
    {
        // If commandString is 'ECHO. This is the command', the untransformed result of parseCommand is:
        //      item1:   'ECHO.'
        //      item2:   'This is the command'
        final CyPair<String, String> parsedCmd = parseCommand(commandString);
        final String cmd = parsedCmd.getItem1();
        final String args = parsedCmd.getItem2();

        CyErr err = CyErr.OK;

        try
        {
            IProjectDescription description = project.getDescription();
            if(!CyStringUtils.isNullOrEmpty(name) && !CyStringUtils.isNullOrEmpty(cmd))
            {
                String convertedCommand = cmd;
                convertedCommand =
                                   CyEclipseProjectUtils.unquoteCommandString(convertedCommand);
                convertedCommand = addExtension(convertedCommand);

                // Map path macros to their Eclipse equivalents
                convertedCommand = substMapper.applyPathSubstitutions(convertedCommand);

                String convertedArgs = substMapper.applyPathSubstitutions(args);
                convertedArgs = hackFixProjName(convertedArgs);

                final ICommand command = description.newCommand();
                command.setBuilderName("org.eclipse.ui.externaltools.ExternalToolBuilder"); //$NON-NLS-1$

                final CyRsltOrErr<String> configRslt =
                                                       createLaunchConfig(project,
                                                                          name,
                                                                          convertedCommand,
                                                                          convertedArgs);
                err = configRslt.getError();

                if(err.isOk())
                {
                    final Map<String, String> bldrArgs = new ConcurrentHashMap<>();
                    bldrArgs.put("LaunchConfigHandle", configRslt.getValue()); //$NON-NLS-1$
                    command.setArguments(bldrArgs);

                    // Build on 'full' and 'incremental' builds of the workspace
                    command.setBuilding(IncrementalProjectBuilder.FULL_BUILD, true);
                    command.setBuilding(IncrementalProjectBuilder.INCREMENTAL_BUILD, true);

                    // Do NOT build on 'auto' or 'clean' builds of the workspace
                    command.setBuilding(IncrementalProjectBuilder.AUTO_BUILD, false);
                    command.setBuilding(IncrementalProjectBuilder.CLEAN_BUILD, false);

                    // this will make our command be added at the very first position
                    addCommandToDescription(description, command);
                }
            }

            // save changes
            project.setDescription(description, CyEclipseProjectUtils.NULL_PROGRESS_MONITOR);
        }
        catch(CoreException e)
        {
            err = new CyErr(e, e.getLocalizedMessage());
        }

        return err;
    }

    public static CyErr removeBuilderCommandsFromProject(@NotNull final IProject project)
    {
        CyErr err = CyErr.OK;

        try
        {
            final List<ICommand> newCmds = new ArrayList<>();
            final IProjectDescription descr = project.getDescription();
            final ICommand[] cmds = descr.getBuildSpec();

            for(ICommand cmd : cmds)
            {
                if(!("org.eclipse.ui.externaltools.ExternalToolBuilder" //$NON-NLS-1$
                    .equals(cmd.getBuilderName())))
                {
                    newCmds.add(cmd);
                }
            }

            if(newCmds.size() < cmds.length)
            {
                final ICommand[] newCmdsArray = new ICommand[newCmds.size()];
                newCmds.toArray(newCmdsArray);
                descr.setBuildSpec(newCmdsArray);
                project.setDescription(descr, CyEclipseProjectUtils.NULL_PROGRESS_MONITOR);
            }
        }
        catch(CoreException e)
        {
            err = new CyErr(e.getLocalizedMessage());
        }

        return err;
    }

    /**
     * Add an extension for a command file if one does not already exist. By default, assume a
     * platform specific extension.
     * @param cmd
     * a command.
     * @return the command with proper extension.
     */
    private static String addExtension(@NotNull final String cmd)
    {
        final String ext = FilenameUtils.getExtension(cmd);
        final String ret;

        if(CyStringUtils.isNullOrEmpty(ext))
        {
            ret =
                  String
                      .format(CySharedResources.verbatim("%1$s${%2$s}"), cmd, CyVariableInitializer.CYVAR_EXE_PLATFORM_EXT); //$NON-NLS-1$
        }
        else
        {
            ret = cmd;
        }

        return ret;
    }

    /**
     * Add a new builder configuration as the first command of a project description.
     * @param description
     * provides the description to augment.
     * @param command
     * provides the new configuration to add.
     */
    private static void
        addCommandToDescription(@NotNull final IProjectDescription description, @NotNull final ICommand command)
    {
        final ICommand[] commands = description.getBuildSpec();
        final ICommand[] newCommands = new ICommand[commands.length + 1];
        newCommands[0] = command;
        System.arraycopy(commands, 0, newCommands, 1, commands.length);
        description.setBuildSpec(newCommands);
    }

    /**
     * Parse a command string to separate the portion that invokes an
     * executable or script from the "arguments".  The command may be
     * quoted and the arguments may be quoted or not.
     * @param command
     * provides the raw string that specifies a command description to split into a command
     * component and an arguments component.
     * @return a pair with two parts. If there is no command, both the first and
     * second components of the Pair will be provided with an empty string.
     * If there is a command with no arguments, the second component of the Pair will be an
     * empty string.
     */
    private static CyPair<String, String> parseCommand(@NotNull final String command)
    {
        final String trimmed = command.trim();
        final CyPair<String, String> ret;

        if(trimmed.startsWith(CyStringUtils.DBL_QUOTE))
        {
            int closingQuoteIdx = trimmed.indexOf(CyStringUtils.DBL_QUOTE, 1);

            if(closingQuoteIdx > 0)
            {
                ret =
                      new CyPair<>(trimmed.substring(0, closingQuoteIdx + 1), trimmed
                          .substring(Math.min(closingQuoteIdx + 2, trimmed.length())));
            }
            else
            {
                ret = new CyPair<>(trimmed, CyStringUtils.EMPTY);
            }
        }
        else if((trimmed.indexOf(CyStringUtils.SPACE) > 0))
        {
            int idx = trimmed.indexOf(CyStringUtils.SPACE);
            ret =
                  new CyPair<>(trimmed.substring(0, idx), trimmed.substring(idx + 1));
        }
        else
        {
            ret = new CyPair<>(trimmed, CyStringUtils.EMPTY);
        }

        return ret;
    }

    /**
     * Create an external program builder that runs whenever the given project is changed.
     * @param project
     * provides the project that receives the launch configuration.
     * @param name
     * provides the name to use for this build command.
     * @param commandString
     * provides the command to run.
     * @param commandArgs
     * provide the arguments to provide to the command.
     * @return {@linkplain CyRsltOrErr#getValue()} will provide the "archive" entry that
     * points to this commands launch configuration.
     * @throws CoreException
     */
    private static CyRsltOrErr<String> createLaunchConfig(@NotNull final IProject project,
                                                          @NotNull final String name,
                                                          @NotNull final String commandString,
                                                          @NotNull final String commandArgs)
        throws CoreException
    {
        ILaunchConfigurationType type = null;

        for(final ILaunchConfigurationType configType : LAUNCH_MANAGER.getLaunchConfigurationTypes())
        {
            if(("org.eclipse.ui.externaltools.builder".equals(configType.getCategory())) && ("org.eclipse.ui.externaltools.ProgramBuilderLaunchConfigurationType".equals(configType
                                                                                                                            .getIdentifier())))
            {
                type = configType;
                break;
            }
        }

        final CyRsltOrErr<String> rslt;

        if(type == null)
        {
            rslt =
                   new CyRsltOrErr<>(new CyErr(CySharedResources
                       .translate("Cannot create external build command.")));
        }
        else
        {
            final IContainer container = getLaunchConfigContainer(project);
            final ILaunchConfigurationWorkingCopy workingCopy = type.newInstance(container, name);

            // The launch configuration needs to have an attribute ATTR_REFRESH_SCOPE set to
            // specify the resource(s) which should be refreshed

            final IResource[] resources = new IResource[] { project };
            workingCopy.setAttribute(RefreshUtil.ATTR_REFRESH_SCOPE, RefreshUtil.toMemento(resources));
            workingCopy.setAttribute("org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND", false); //$NON-NLS-1$
            workingCopy.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", commandString); //$NON-NLS-1$

            workingCopy.setAttribute("org.eclipse.ui.externaltools.ATTR_RUN_BUILD_KINDS", String //$NON-NLS-1$
                .format(CySharedResources.verbatim("%1$s,%2$s,"), //$NON-NLS-1$
                        "full", //$NON-NLS-1$
                        "incremental")); //$NON-NLS-1$

            workingCopy.setAttribute("org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS", commandArgs); //$NON-NLS-1$
            workingCopy.setAttribute("org.eclipse.ui.externaltools.ATTR_TRIGGERS_CONFIGURED", true); //$NON-NLS-1$
            workingCopy.setAttribute("org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY", //$NON-NLS-1$
                                     String.format(CySharedResources.verbatim("${workspace_loc:/%1$s}"), //$NON-NLS-1$
                                                   project.getName()));

            final ILaunchConfiguration config = workingCopy.doSave();

            final StringBuilder sb = new StringBuilder();
            sb.append("<project>"); //$NON-NLS-1$
            sb.append('/').append(config.getFile().getFullPath().removeFirstSegments(1));

            rslt = new CyRsltOrErr<>(sb.toString());
        }

        return rslt;
    }

    /**
     * Obtain the container that shall house external tool configurations.
     * @param project
     * provides the project that will house the launch configuration.
     * @return the folder that shall house the launch configuration.
     */
    private static IContainer getLaunchConfigContainer(@NotNull final IProject project)
        throws CoreException
    {
        final IFolder container =
                                  project.getFolder(".externalToolBuilders"); //$NON-NLS-1$

        if(!container.exists())
        {
            container.create(true, true, new NullProgressMonitor());
        }

        return container;
    }
}
