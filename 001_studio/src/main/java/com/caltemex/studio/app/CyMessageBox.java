/*
 * Shows a modal SWT message box with a title, message and style flags, and returns the code of the
 * button the user pressed. The constructor stores the three values, and display() opens the box
 * synchronously on the default display's UI thread, so the caller blocks until the user answers.
 */
package com.caltemex.studio.app;

import com.caltemex.shared.CyConst;

import java.util.concurrent.atomic.AtomicInteger;

import javax.validation.constraints.NotNull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;

public class CyMessageBox
{
    /**
     * YES, NO and CANCEL equal the SWT button codes, so callers can compare display()'s result
     * without importing SWT.
     */
    @CyConst
    public static final int YES = SWT.YES;

    @CyConst
    public static final int NO = SWT.NO;

    @CyConst
    public static final int CANCEL = SWT.CANCEL;
    
    final private String mTitle;
    final private String mMessage;
    final private int mFlags;

    public CyMessageBox(@NotNull String title, @NotNull String message, int flags) {
        mTitle = title;
        mMessage = message;
        mFlags = flags;
               
    }
    
    public Integer display () {
        Display disp = Display.getDefault();
        // The runnable cannot assign a local, so the reply travels back through this holder.
        final AtomicInteger resultAtomicInteger = new AtomicInteger();
        disp.syncExec(new Runnable() {
            
            @Override
            public void run() {
                MessageBox mb = new MessageBox (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), mFlags);
                mb.setText (mTitle);
                mb.setMessage (mMessage);
                int reply = mb.open();
                resultAtomicInteger.set(reply);
            }
        });
        return resultAtomicInteger.get();
    }

}
