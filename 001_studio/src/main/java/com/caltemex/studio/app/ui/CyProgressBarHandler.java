/*
 * Runs a long action under a modal progress dialog, started from a short-priority UIJob so it
 * begins on the UI thread after the caller returns. The dialog runs the action in a forked thread
 * with no cancel button, and the CyErr it returns, or one built from a thrown exception, becomes
 * the job's IStatus.
 */
package com.caltemex.studio.app.ui;

import com.caltemex.shared.CyErr;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.functional.ICyFunc1;
import com.caltemex.shared.utils.CyUtilityCtorException;
import com.caltemex.studio.app.CyStudioEclipseIds;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public final class CyProgressBarHandler {

    private CyProgressBarHandler() throws CyUtilityCtorException {
        throw new CyUtilityCtorException();
    }

    public static void run(final String title, final ICyFunc1<IProgressMonitor, CyErr> action,
                           final String errorMessageFormat) {
        // Needs an active workbench window at call time, because its shell is used without a null
        // check as the dialog parent.
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        Shell shell = window.getShell();
        ProgressMonitorDialog pmd = new ProgressMonitorDialog(shell);

        UIJob job = new UIJob(title) {

            // A field rather than a local, because the lambda runs on another thread and must
            // store its result for runInUIThread.
            private CyErr mErr;

            @Override
            public IStatus runInUIThread(IProgressMonitor mon) {

                try {
                    // fork=true runs the action off the UI thread while the dialog keeps the UI
                    // responsive, and cancelable=false hides the cancel button.
                    pmd.run(true, false, monitor -> {
                        mErr = action.run(monitor);
                    });
                } catch (InvocationTargetException | InterruptedException e) {
                    ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, e);
                    // Builds the error from errorMessageFormat with the exception's localized
                    // message as its first argument.
                    mErr = new CyErr(e, errorMessageFormat, e.getLocalizedMessage());
                }

                pmd.close();
                mon.done();

                // An ok CyErr maps to OK_STATUS; any other becomes an ERROR status under the
                // studio plugin id carrying its message.
                return mErr.isOk() ? Status.OK_STATUS : new Status(IStatus.ERROR,
                                                             CyStudioEclipseIds.CYSTUDIO_PLUGIN_ID, mErr.getMessage());
            }
        };
        job.setPriority(Job.SHORT);
        job.schedule();
    }
}
