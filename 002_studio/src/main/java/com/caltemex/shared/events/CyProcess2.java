package com.caltemex.shared.events;

import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * A process started in the background and polled: {@link #start()}, then
 * {@link #isProcessStarted()} / {@link #isProcessAlive()}, then {@link #getStdOut()}.
 * Empty command entries (flags left out) are not passed to the program.
 */
public class CyProcess2 {

    private final CyProcess mProcess;
    private volatile boolean mStarted;

    /**
     * Describes the process.
     *
     * @param commands the program and its arguments; empty entries are dropped
     * @param env the whole environment as "NAME=value" entries, or null to inherit this one
     * @param workingDir the working directory, or null for the current one
     */
    public CyProcess2(String[] commands, String[] env, File workingDir) {
        mProcess = new CyProcess(
            Arrays.stream(commands).filter(c -> c != null && !c.isEmpty()).toArray(String[]::new),
            env, workingDir);
    }

    /**
     * Starts the process; a failure to start is logged and leaves it not started.
     */
    public void start() {
        try {
            mProcess.run();
            mStarted = true;
        } catch (IOException e) {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,
                CySharedResources.verbatim("Unable to start process: %1$s"), e.getLocalizedMessage());
        }
    }

    /** @return true once the process has been started */
    public boolean isProcessStarted() {
        return mStarted;
    }

    /** @return true while the process runs */
    public boolean isProcessAlive() {
        return mProcess.isAlive();
    }

    /**
     * @return the standard output; once the process has ended, all of it
     */
    public String getStdOut() {
        if (mStarted && !mProcess.isAlive()) {
            try {
                mProcess.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return mProcess.getStdOut();
    }
}
