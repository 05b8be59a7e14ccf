/*
 * Checks and cleans project names against one rule set: only letters, digits, '.', '_' and '-',
 * and a length from 1 to MAX_LENGTH. validateProjectName returns a CyErr naming the first rule
 * that fails, or CyErr.OK. normalizeProjectName rewrites a name to fit that character set and
 * length cap.
 */
package com.caltemex.studio.design;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyUtilityCtorException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

public final class CyProjectNameValidator {

    @CyConst
    public static final Pattern NAME_REGEXP =
        Pattern.compile(CySharedResources.verbatim("[0-9a-zA-Z._-]+"));

    @CyConst
    public static final String ILLEGAL_SPAN =
        CySharedResources.verbatim("[^0-9a-zA-Z._-]+");

    @CyConst
    public static final int MAX_LENGTH = 255;

    private CyProjectNameValidator() {
        throw new CyUtilityCtorException();
    }

    public static CyErr validateProjectName(@NotNull final String projName) {
        CyErr err = null;
        // Length is checked before characters, so an empty or overlong name gets the length error
        // even when its characters are also invalid.
        if ((1 > projName.length()) || (projName.length() > MAX_LENGTH)) {
            err = new CyErr(
                    CySharedResources.translate(
                            "Project name must be between 1-%1$d characters in length."),
                    MAX_LENGTH);
        }
        else {
            Matcher matcher = NAME_REGEXP.matcher(projName);
            if (!matcher.matches()) {
                err = new CyErr(
                        CySharedResources.translate(
                                "Invalid project name '%1$s'. Only letters, numbers, '.', '_', and '-' are allowed."),
                        projName);
            }
            else {
                err = CyErr.OK;
            }
        }
        return err;
    }

    public static String normalizeProjectName(final String incomingName) {
        // Each run of illegal characters becomes a single underscore, so "my project!!" becomes
        // "my_project_"; an empty input stays empty and would still fail validation.
        String normalized = incomingName.replaceAll(ILLEGAL_SPAN, CySharedResources.verbatim("_"));
        if (normalized.length() > MAX_LENGTH) {
            // Only the first MAX_LENGTH characters are kept.
            normalized = normalized.substring(0, MAX_LENGTH);
        }

        return normalized;
    }
}
