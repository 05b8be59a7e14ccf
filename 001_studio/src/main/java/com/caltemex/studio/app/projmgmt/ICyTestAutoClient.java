/*
 * Declares what a test-automation client of the project manager provides: version reporting,
 * startup, console logging and output redirection, project creation, lookup of application
 * projects under a path, and folder deletion.
 */
package com.caltemex.studio.app.projmgmt;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.eclipse.core.resources.IProject;

/**
 * Interface for test automation clients of the project manager
 *
 */

public interface ICyTestAutoClient {
    @CyConst
    public static final int INTERFACE_VERSION = 1; 
           
    public int version();
    public void startup();
    
    public void setConsoleOutput(PrintStream desiredOutput) throws FileNotFoundException;
    public void logErrorToConsole(String format, Object... args);
    public void logMessageToConsole(String format, Object... args);
    
    /**
     * Failure is reported through the returned CyErr rather than a declared exception.
     */
    public CyErr createProjects(String appGroup, String appName, String bsp, String mpn,
                                String boardPath, String toolchainVer, String libVer,
                                Path destPath);
    
    public Collection<IProject> getApplicationProjects(@NotNull String path);
    public boolean deleteFolder(File target);
}
