package com.caltemex.studio.app;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CySystemInfo;
import com.caltemex.shared.ICyLogger;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Checks if the end user possibly needs to agree on
 * EULA file. If so the file gets opened. 
 */
final public class CyEulaChecker
{   
    /** Key for saving the agreed stated. */
    private static final @CyConst String EULA_AGREED = CySharedResources.verbatim("eulaAgreed");
    
    /** Value for TRUE */
    private static final @CyConst String TRUE = CySharedResources.verbatim("true");
    
    /** Value for FALSE */
    private static final @CyConst String FALSE = CySharedResources.verbatim("false");
    
    /** user's choice */
    private boolean mAgreed;
    
    /** Prevent instantiation. */
    private CyEulaChecker()
    {
    }
    
    /** 
     * All dialog code has to be executed within SWT UI thread.
     * @return true, user agreed to EULA or was already checked before
     */
    public static boolean checkEula()
    {
        boolean agreed = true;
        final IEclipsePreferences preferences;

        if (!CySystemInfo.isIntegrationTest() 
            && ((preferences = ConfigurationScope.INSTANCE.getNode(
            CyStudioEclipseIds.MODUS_CONFIG_QUALIFIER)) != null)
            && FALSE.equals(preferences.get(EULA_AGREED, FALSE))) {
            /* -- The preferences says EULA was NOT agreed -- */
            CyEulaChecker checker = new CyEulaChecker();
            final IWorkbench workbench = PlatformUI.getWorkbench();
            workbench.getDisplay().syncExec(() -> {
                final IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
                if (window != null) {
                    checker.mAgreed = showDialog(window);
                    if (checker.mAgreed) {
                        storePref(preferences);
                    } else {
                        PlatformUI.getWorkbench().close();
                    }
                }
            });
            agreed = checker.mAgreed;
            
        }
        return agreed;
    }

    /** Shows the dialog
     * @param window where the dialoge is to be shown
     * @return true, if user agreed, on decline return false
     */
    private static boolean showDialog(IWorkbenchWindow window)
    {
        CyEulaDialog dialog = new CyEulaDialog(window.getShell(), getEulaText());
        dialog.create();
        dialog.open();
        
        if(dialog.getReturnCode() == 0) {
            return true;
        }
        return false;
    }
    
    /** Stores the agreement information in preferences
     * @param preferences
     */
    private static void storePref(IEclipsePreferences preferences)
    {
            preferences.put(EULA_AGREED, TRUE);
            try {
                preferences.flush();
            } catch (BackingStoreException e) {
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.WARNING, e);
            }
    }
    
    /** Reads EULA file content into string
     * @return check file content as one big string or an empty string
     * in case of read errors
     */
    private static String getEulaText()
    {
        StringBuilder sb = new StringBuilder();
        try (InputStream strm = CyEulaChecker.class.getResourceAsStream(
                CySharedResources.verbatim("resources/eula.txt")))
        {
            try {
                int character;
                while (-1 != (character = strm.read())) {
                    sb.append((char)character);
                }
            } catch (IOException e) {
                int len = sb.length();
                sb.delete(0, (len > 0) ? len : 0);
            }
        } catch (IOException e) {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,e);
        }
        return sb.toString();
    }
    
    /** EULA simple dialog */
    private static class CyEulaDialog extends Dialog 
    {
        private final String mEulaText;

        /**
         * Creates an instance of an Dialog
         * @param parentShell its parent shell
         * @param eulaText the file content
         */
        public CyEulaDialog(Shell parentShell, String eulaText) 
        {
            super(parentShell);
            mEulaText = eulaText;
        }

        @Override
        protected Control createDialogArea(Composite parent)
        {
            final @CyConst int border = 0;
            Composite container = (Composite) super.createDialogArea(parent);

            Label label = new Label(container, SWT.WRAP);
            GridDataFactory.fillDefaults().grab(true, false).applyTo(label);
            label.setText(CySharedResources.translate(
                "Please read the following License Agreement. You must accept the terms of this agreement before continuing to use ModusToolbox\u2122."));

            Text text = new Text(container, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
            GridDataFactory.fillDefaults().grab(true, true).applyTo(text);
            
            text.setText(mEulaText);
            text.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
            return container;        
        }

        // override method to use "Accept" for the OK button label
        @Override
        protected void createButtonsForButtonBar(final Composite parent)
        {
            super.createButtonsForButtonBar(parent);
            final Button ok = getButton(IDialogConstants.OK_ID);
            ok.setText(CySharedResources.translate("Accept"));
            setButtonLayoutData(ok);
            final Button cancel = getButton(IDialogConstants.CANCEL_ID);
            cancel.setText(CySharedResources.translate("Decline"));
            setButtonLayoutData(cancel);
        }

        // override method to set the EULA title for the dialog
        @Override
        protected void configureShell(Shell newShell) 
        {
            super.configureShell(newShell);
            newShell.setText(CySharedResources.translate("Cypress End User License Agreement"));
        }

        @Override
        protected Point getInitialSize() 
        {
            final @CyConst int dialgWidth = 720;
            final @CyConst int dialgHeight = 640;
            return new Point(dialgWidth, dialgHeight);
        }
        
        @Override
        protected boolean isResizable ()
        {
            return true;
        }
    }
}
