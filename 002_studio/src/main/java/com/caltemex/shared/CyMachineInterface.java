package com.caltemex.shared;

import com.caltemex.shared.events.CyProcess2;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The machine-interface report a tool (project-creator) prints on its standard output, a JSON object:
 * <pre>
 * {"tool": "project-creator", "version": "2.20.0",
 *  "messages": [{"level": "info", "text": "..."}],
 *  "projects": [{"name": "Hello_World", "location": "/ws/Hello_World", "level": "info"}]}
 * </pre>
 * Levels are {@code debug}, {@code info}, {@code warning} or {@code error}. The report is valid when it
 * parses.
 */
public final class CyMachineInterface {

    /** A project the tool reports. */
    public static final class Project {
        @SerializedName("name")
        private String mName;

        @SerializedName("location")
        private String mLocation;

        @SerializedName("level")
        private String mLevel;

        /** @return the project's name, or null when the report gives none */
        public String getName() {
            return mName;
        }

        /** @return the project's folder, or null when the report gives none */
        public String getLocation() {
            return mLocation;
        }

        /** @return true when the report gives the project's name and folder */
        public boolean isValid() {
            return mName != null && !mName.isEmpty() && mLocation != null && !mLocation.isEmpty();
        }

        /** @return the level of the project's entry; INFO when none is given */
        public ICyLogger.Level getLevel() {
            return toLevel(mLevel);
        }
    }

    /** A message of the report. */
    private static final class Message {
        @SerializedName("level")
        private String mLevel;

        @SerializedName("text")
        private String mText;
    }

    /** The report as printed by the tool. */
    private static final class Report {
        @SerializedName("tool")
        private String mTool;

        @SerializedName("version")
        private String mVersion;

        @SerializedName("messages")
        private List<Message> mMessages;

        @SerializedName("projects")
        private List<Project> mProjects;
    }

    @CyConst
    private final String mToolName;

    @CyConst
    private final Report mReport;

    /**
     * Reads the report from the standard output of a finished tool process.
     *
     * @param process the finished tool process
     * @param toolName the tool's name, for the messages
     */
    public CyMachineInterface(CyProcess2 process, String toolName) {
        mToolName = toolName;
        Report report;
        try {
            report = new Gson().fromJson(process.getStdOut(), Report.class);
        } catch (JsonParseException e) {
            report = null;
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,
                CySharedResources.verbatim("%1$s machine-interface report does not parse: %2$s"), toolName,
                e.getLocalizedMessage());
        }
        mReport = report;
    }

    /** @return true when the report parsed; its caller judges each project by its level */
    public boolean isValid() {
        return mReport != null;
    }

    /** @return the projects the report lists; empty when it lists none */
    public List<Project> getProjects() {
        return (mReport == null || mReport.mProjects == null) ? new ArrayList<>() : mReport.mProjects;
    }

    /**
     * Writes the report's messages, each at its level, prefixed with the tool's name.
     *
     * @param toConsole true to write them on the console (and the log), false for the log only
     */
    public void printInfo(boolean toConsole) {
        if (mReport != null && mReport.mMessages != null) {
            for (Message message : mReport.mMessages) {
                print(toConsole, toLevel(message.mLevel), CySharedResources.verbatim("%1$s: %2$s"),
                    mToolName, message.mText);
            }
        }
    }

    /**
     * Writes the parsed report as JSON.
     *
     * @param toConsole true to write it on the console (and the log), false for the log only
     * @param pretty true for indented JSON, false for one line
     */
    public void printJson(boolean toConsole, boolean pretty) {
        final GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
        final Gson gson = pretty ? builder.setPrettyPrinting().create() : builder.create();
        print(toConsole, ICyLogger.Level.INFO, CySharedResources.verbatim("%1$s report (%2$s %3$s): %4$s"),
            mToolName, mReport == null ? null : mReport.mTool, mReport == null ? null : mReport.mVersion,
            gson.toJson(mReport));
    }

    private static void print(boolean toConsole, ICyLogger.Level level, String format, Object... args) {
        if (toConsole) {
            CyConsole.getInstance().log(level, format, args);
        } else {
            ICyLogger.getDefaultInstance().log(level, format, args);
        }
    }

    /** Maps a report level to a logger level: none is INFO, an unknown one is ERROR. */
    private static ICyLogger.Level toLevel(String level) {
        ICyLogger.Level rv;
        if (level == null) {
            rv = ICyLogger.Level.INFO;
        } else {
            try {
                rv = ICyLogger.Level.valueOf(level.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                rv = ICyLogger.Level.ERROR;
            }
        }
        return rv;
    }
}
