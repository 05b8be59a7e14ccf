/*
 * Runs at workbench early startup: when the EULA check returns true, it creates the normal
 * application state from the options held by the very early state.
 */
package com.caltemex.studio.app.hooks;

import com.caltemex.studio.app.CyEulaChecker;
import com.caltemex.studio.app.CyNormalState;
import com.caltemex.studio.app.CyVeryEarlyState;

import org.eclipse.ui.IStartup;

public final class CyStartupHook implements IStartup {

    /**
     * Hooks the earlyStartup of Eclipse.
     * @see org.eclipse.ui.IStartup#earlyStartup()
     */
    @Override
    public void earlyStartup() {
        if (CyEulaChecker.checkEula()) CyNormalState.create(CyVeryEarlyState.getInstance().Options);
    }
}
