/*
 * Gets project information for a directory by running an external query and turning its standard
 * output into a CyProjectInfo. The public getPrjInfo first runs make get_app_info; if that fails
 * or reports type NOT_PROVIDED, it asks the query runner instead and returns that second result,
 * success or error. Failures come back as CyRsltOrErr errors, not exceptions.
 */
package com.caltemex.studio.app;

import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.events.CyProcess;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.projmgmt.CyMakeRunner;
import com.caltemex.studio.app.projmgmt.CyQueryRunner;

import java.io.File;
import java.io.IOException;

public final class CyPrjInfoGenerator {
    public static CyRsltOrErr<CyProjectInfo> getPrjInfo(final File workingDirectory) {
        CyRsltOrErr<CyProjectInfo> info = getPrjInfo(workingDirectory, InfoSource.GET_APP_INFO);
        // isNotOk is tested first, so getValue is only read from a successful result.
        if (info.isNotOk() || info.getValue().getType() == CyProjectInfo.MtbType.NOT_PROVIDED) {
            info = getPrjInfo(workingDirectory, InfoSource.MTBQUERY);
        }
        return info;
    }

    private static CyRsltOrErr<CyProjectInfo> getPrjInfo(
            final File workingDirectory,
            final InfoSource source)
    {
        final String basicError = String.format(
                CySharedResources.translate("Unable to run make get_app_info in %1$s"),
                workingDirectory
        );
        // This default error is what gets returned when the directory is null or does not exist,
        // since no process is run then.
        CyRsltOrErr<CyProjectInfo> rv = new CyRsltOrErr<>(new CyErr(
                basicError
        ));
        if (workingDirectory != null && workingDirectory.exists()) {

            // If canonicalization throws, this stays empty and the empty string is handed to
            // CyProjectInfo.
            String workingDirString = CyStringUtils.EMPTY;
            try {
                workingDirString = workingDirectory.getCanonicalPath();
            }
            catch (final IOException e) {
                // Swallow the exception here.
            }

            final CyRsltOrErr<CyProcess> processRoE = gatherInfo(workingDirectory, source);
            if (processRoE.isOk()) {
                final CyProcess process = processRoE.getValue();
                final String output = process.getStdOut();
                // Only standard output is given to the parser.
                final CyProjectInfo appInfo = new CyProjectInfo(output, workingDirString);
                rv = new CyRsltOrErr<>(appInfo);
            }
            else {

                // The process error replaces the default message; it is logged and also returned
                // to the caller.
                final String errorString = processRoE.getError().getMessage();
                ICyLogger.getDefaultInstance().log(
                        ICyLogger.Level.ERROR,
                        errorString
                );
                final CyErr err = new CyErr(errorString);
                rv = new CyRsltOrErr<>(err);
            }
        }
        return rv;
    }

    private static CyRsltOrErr<CyProcess> gatherInfo(
            final File workingDirectory,
            final InfoSource source)
    {
        final CyRsltOrErr<CyProcess> rv;
        switch (source) {
            case GET_APP_INFO:
                // MTB_QUERY=1 is the environment passed to the make run.
                final String[] env = new String[] {
                        CySharedResources.verbatim("MTB_QUERY=1")
                };
                rv = CyMakeRunner.runMake(
                        CySharedResources.verbatim("get_app_info"),
                        env,
                        workingDirectory
                );
                break;
            case MTBQUERY:
                rv = CyQueryRunner.runQuery(workingDirectory);
                break;
            // Reached only if InfoSource gains a constant with no case here; it yields an error
            // naming that source.
            default:
                final String errorMessage = String.format(
                    CySharedResources.translate(
                            "Unknown application information source '%1$s' requested."
                    ),
                    source.toString()
                );
                final CyErr err = new CyErr(errorMessage);
                rv = new CyRsltOrErr<>(err);
                break;
        }

        return rv;
    }

    private CyPrjInfoGenerator() { }

    public enum InfoSource {
        GET_APP_INFO,
        MTBQUERY
    }
}
