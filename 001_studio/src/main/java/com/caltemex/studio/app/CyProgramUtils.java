package com.caltemex.studio.app;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CySystemInfo;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.shared.utils.CyUtilityCtorException;

import java.io.IOException;

import javax.validation.constraints.NotNull;

import org.eclipse.swt.program.Program;

/**
 * Utility methods that interface with the underlying operating system
 */
public final class CyProgramUtils {
    ///////////////////////////////////////////////////////////////////////////
    // Data Members
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The format used to display the error message
     * when a program cannot display the resource.
     */
    @CyConst
    private static final String ERR_NOT_OPEN = CySharedResources.translate(
            "Could not open document at %1$s"
    );
    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    private CyProgramUtils() throws UnsupportedOperationException{
        throw new CyUtilityCtorException();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Instance Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Gets the generic error from the exit code of xdg-open
     *
     * @param error   The error from the xdg-open function.
     * @param cmdLine The command line arguments that were passed in to trigger
     *                the failed command
     *
     * @return The corresponding error to return
     */
    private static CyErr getXdgOpenError(final int error, final String[] cmdLine) {
        final String filePath = cmdLine[1];

        final int noErr = 0x00;
        final int syntaxErr = 0x01;
        final int fileDoesNotExistErr = 0x02;
        final int toolNotFoundErr = 0x03;
        final int unkwnErr = 0x04;

        final CyErr err;

        switch (error) {
            case noErr:
                err = CyErr.OK;
                break;
            case syntaxErr:
                err = new CyErr(
                        String.format(
                                CySharedResources.translate(
                                        "Error in command line syntax. Command line: %1$s"
                                ),
                                String.join(CyStringUtils.SPACE, cmdLine)
                        )
                );
                break;
            case fileDoesNotExistErr:
                err = new CyErr(
                        String.format(
                                CySharedResources.translate("File does not exist at %1$s."),
                                filePath
                        )
                );
                break;
            case toolNotFoundErr:
                err = new CyErr(
                        String.format(
                                CySharedResources.translate(
                                        "A required tool to open file at %1$s could not be found."
                                ),
                                filePath
                        )
                );
                break;
            default:
            // Covers unkwnErr and any other exit code
                err = new CyErr(
                        String.format(
                                ERR_NOT_OPEN,
                                filePath
                        )
                );
                break;
        }

        return err;
    }

    /**
     * Attempts to launch the thing at the given path.
     * On Linux this uses xdg-open, elsewhere the SWT program launcher.
     *
     * @param filePath The path at which to open the file
     *
     * @return {@code CyErr.OK} if it works, or an error describing what went wrong.
     */
    public static CyErr launch(@NotNull final String filePath) {
        final CySystemInfo sysInfo = CySystemInfo.getInstance();
        CyErr err = CyErr.OK;

        if (sysInfo.isLinux()) {
            final String[] command = {
                    CySharedResources.verbatim("xdg-open"),
                    filePath
            };

            try {
                final Process proc = Runtime.getRuntime().exec(command);
                proc.waitFor();
                err = getXdgOpenError(proc.exitValue(), command);
            }
            catch (IOException | IllegalArgumentException | InterruptedException e) {
                err = new CyErr(
                    e,
                    String.format(
                            CySharedResources.translate(
                                    "Exception occured while opening file: %1$s"
                            ),
                            filePath
                    )
                );
            }
        }
        else {
            final boolean success = Program.launch(filePath);
            if (!success) {
                err = new CyErr(
                        String.format(
                                ERR_NOT_OPEN,
                                filePath
                        )
                );
            }
        }

        return err;
    }
}
