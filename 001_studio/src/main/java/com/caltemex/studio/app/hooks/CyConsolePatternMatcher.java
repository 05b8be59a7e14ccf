/*
 * Turns matched console lines into clickable links that launch a file. The console framework calls
 * connect to hand over the console, matchFound for each matched region and disconnect at the end.
 * matchFound first runs findErrorsInConsoleState on the stored console. It then wraps the text
 * after the first colon in a CyLogLink, whose activation launches that path through
 * CyProgramUtils.
 */
package com.caltemex.studio.app.hooks;

import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.CyProgramUtils;
import com.caltemex.studio.app.CyVeryEarlyState;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.ui.console.IHyperlink;
import org.eclipse.ui.console.IPatternMatchListenerDelegate;
import org.eclipse.ui.console.PatternMatchEvent;
import org.eclipse.ui.console.TextConsole;

public class CyConsolePatternMatcher implements IPatternMatchListenerDelegate {
    /**
     * Null before connect and after disconnect; findErrorsInConsoleState reports that case instead
     * of matchFound dereferencing it.
     */
    private TextConsole mConsole;

    @Override
    public void connect(TextConsole console) {
        mConsole = console;
    }

    @Override
    public void disconnect() {
        mConsole = null;
    }

    @Override
    public void matchFound(PatternMatchEvent event) {
        int offset = event.getOffset();
        int length = event.getLength();
        try {
            String error = findErrorsInConsoleState(offset, length);

            if (error == CyStringUtils.EMPTY) {
                String line = mConsole.getDocument().get(offset, length);
                // The path starts two characters past the first colon, skipping the colon and one
                // space. In "Log: /a/b.txt" the colon is at 3, descLen is 5, and the link covers
                // "/a/b.txt".
                int descLen = line.indexOf(':') + 2;
                String pathString = line.substring(descLen);
                CyLogLink hyperlink = new CyLogLink(pathString);
                // The link region is shifted by descLen and shortened by the same amount, so it
                // spans only the path within the matched text.
                mConsole.addHyperlink(hyperlink, offset + descLen, length - descLen);
            } else {
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, error);
            }
        } catch (BadLocationException e) {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, e);
        } catch (Exception e) {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, e);
        }
    }

    /**
     * Each check runs only while no earlier one has set an error, so later checks never touch a
     * null console or document. It returns the first failure found, or the empty string when all
     * checks pass.
     */
    private String findErrorsInConsoleState(int offset, int length) throws BadLocationException {
        String error = CyStringUtils.EMPTY;

        if (mConsole == null) {
            error = CySharedResources.verbatim("The console is null");
        }
        if (error == CyStringUtils.EMPTY && mConsole.getDocument() == null) {
            error = CySharedResources.verbatim("Got a null document from the console");
        }

        if (error == CyStringUtils.EMPTY && mConsole.getDocument().get(offset, length) == null) {
            error = CySharedResources.verbatim("Returned a null line from the console log get method");
        }

        if (error == CyStringUtils.EMPTY && CyVeryEarlyState.LOG_DESCRIPTION.length() > length) {
            error = CySharedResources.verbatim("The description length is longer than the console line.");
        }

        return error;
    }

    private static class CyLogLink implements IHyperlink {

        private final Path mPath;

        public CyLogLink(String path) {
            mPath = Paths.get(path);
        }

        @Override
        public void linkActivated() {
            CyProgramUtils.launch(mPath.toString());
        }

        @Override
        public void linkEntered() {
            // No explicit action is performed on link enter/exit.
        }

        @Override
        public void linkExited() {
            // No explicit action is performed on link enter/exit.
        }

    }
}
