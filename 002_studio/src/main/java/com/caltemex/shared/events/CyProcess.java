package com.caltemex.shared.events;

import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * An operating-system process. {@link #run()} starts it; its standard output and error are read
 * on their own threads as it runs, so it never blocks on a full pipe.
 */
public class CyProcess {

    private final String[] mArgs;
    private final String[] mEnv;
    private final File mWorkingDir;
    private final String mName;

    private final StringBuffer mStdOut = new StringBuffer();
    private final StringBuffer mStdErr = new StringBuffer();

    private Process mProcess;
    private Thread mOutReader;
    private Thread mErrReader;
    private volatile int mExitCode = -1;

    /**
     * Describes a process named after its program.
     *
     * @param args the program and its arguments
     * @param env the whole environment as "NAME=value" entries, or null to inherit this one
     * @param workingDir the working directory, or null for the current one
     */
    public CyProcess(String[] args, String[] env, File workingDir) {
        this(args, env, workingDir, args[0]);
    }

    /**
     * Describes a process.
     *
     * @param args the program and its arguments
     * @param env the whole environment as "NAME=value" entries, or null to inherit this one
     * @param workingDir the working directory, or null for the current one
     * @param name name used in messages
     */
    public CyProcess(String[] args, String[] env, File workingDir, String name) {
        mArgs = args.clone();
        mEnv = env;
        mWorkingDir = workingDir;
        mName = name;
    }

    /**
     * Starts the process and the readers of its output; its input is closed.
     *
     * @throws IOException if the process cannot be started
     */
    public void run() throws IOException {
        final ProcessBuilder builder = new ProcessBuilder(mArgs).directory(mWorkingDir);
        if (mEnv != null) {
            final Map<String, String> env = builder.environment();
            env.clear();
            for (String entry : mEnv) {
                final int eq = entry.indexOf('=');
                if (eq > 0) {
                    env.put(entry.substring(0, eq), entry.substring(eq + 1));
                }
            }
        }
        mProcess = builder.start();
        mProcess.getOutputStream().close();
        mOutReader = drain(mProcess.getInputStream(), mStdOut, CySharedResources.verbatim("stdout"));
        mErrReader = drain(mProcess.getErrorStream(), mStdErr, CySharedResources.verbatim("stderr"));
    }

    private Thread drain(InputStream stream, StringBuffer sink, String what) {
        final Thread reader = new Thread(() -> {
            final char[] buf = new char[8192];
            try (Reader in = new InputStreamReader(stream)) {
                for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                    sink.append(buf, 0, n);
                }
            } catch (IOException e) {
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.WARNING, e);
            }
        }, CySharedResources.verbatim("%1$s %2$s", mName, what));
        reader.setDaemon(true);
        reader.start();
        return reader;
    }

    /**
     * Waits until the process has ended and all its output is read.
     *
     * @throws InterruptedException if the wait is interrupted
     */
    public void waitFor() throws InterruptedException {
        final int exitCode = mProcess.waitFor();
        mOutReader.join();
        mErrReader.join();
        mExitCode = exitCode;
    }

    /** @return true while the started process runs */
    boolean isAlive() {
        return mProcess != null && mProcess.isAlive();
    }

    /** @return the standard output read so far (all of it after {@link #waitFor()}) */
    public String getStdOut() {
        return mStdOut.toString();
    }

    /** @return the standard error read so far (all of it after {@link #waitFor()}) */
    public String getStdErr() {
        return mStdErr.toString();
    }

    /** @return the exit code once {@link #waitFor()} has returned; -1 before */
    public int getExitCode() {
        return mExitCode;
    }

    /**
     * Waits (on the thread that runs it) for a process to end, logs the outcome and keeps it as
     * a result: the process when it exited with 0, otherwise an error with its exit code and
     * standard error.
     */
    public class PostProcess implements Runnable {

        private final CyProcess mTarget;
        private final CountDownLatch mDone = new CountDownLatch(1);
        private volatile CyRsltOrErr<CyProcess> mResult;

        /**
         * Follows the enclosing process.
         */
        public PostProcess() {
            this(CyProcess.this);
        }

        /**
         * Follows the given process.
         *
         * @param process the process to wait for
         */
        public PostProcess(CyProcess process) {
            mTarget = process;
        }

        @Override
        public void run() {
            try {
                mTarget.waitFor();
                if (mTarget.getExitCode() == 0) {
                    ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
                        CySharedResources.verbatim("%1$s finished."), mTarget.mName);
                    mResult = new CyRsltOrErr<>(mTarget);
                } else {
                    final CyErr err = new CyErr(
                        CySharedResources.translate("%1$s failed with exit code %2$d. %3$s"),
                        mTarget.mName, mTarget.getExitCode(), mTarget.getStdErr().trim());
                    ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, err.getMessage());
                    mResult = new CyRsltOrErr<>(err);
                }
            } catch (InterruptedException e) {
                mResult = new CyRsltOrErr<>(new CyErr(e, e.getLocalizedMessage()));
                Thread.currentThread().interrupt();
            } finally {
                mDone.countDown();
            }
        }

        /**
         * Waits until {@link #run()} has finished.
         *
         * @return the process, or the error it ended with
         * @throws InterruptedException if the wait is interrupted
         */
        public CyRsltOrErr<CyProcess> get() throws InterruptedException {
            mDone.await();
            return mResult;
        }
    }
}
