package com.caltemex.shared.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * An {@link ICyPathMapper} working from three maps of text to replace to its replacement.
 * Longer keys are replaced first, so a path is not broken up by a shorter one it starts with.
 */
public abstract class CyBasePathMapper implements ICyPathMapper {

    private final List<Map.Entry<String, String>> mPathSubstitutions;
    private final List<Map.Entry<String, String>> mFileMacros;
    private final List<Map.Entry<String, String>> mLinkMacros;

    /**
     * @param pathSubstitutions standardized path to its replacement
     * @param fileMacros file macro to its value
     * @param linkMacros link target text to its replacement
     */
    protected CyBasePathMapper(Map<String, String> pathSubstitutions, Map<String, String> fileMacros,
        Map<String, String> linkMacros) {
        mPathSubstitutions = longestFirst(pathSubstitutions);
        mFileMacros = longestFirst(fileMacros);
        mLinkMacros = longestFirst(linkMacros);
    }

    private static List<Map.Entry<String, String>> longestFirst(Map<String, String> map) {
        final List<Map.Entry<String, String>> entries = new ArrayList<>(map.entrySet());
        entries.sort(Comparator.comparingInt((Map.Entry<String, String> e) -> e.getKey().length()).reversed());
        return entries;
    }

    private static String replaceAll(String text, List<Map.Entry<String, String>> substitutions) {
        String result = text;
        for (Map.Entry<String, String> subst : substitutions) {
            result = result.replace(subst.getKey(), subst.getValue());
        }
        return result;
    }

    /**
     * Brings a path into the one form the maps use: forward slashes.
     *
     * @param path a path
     * @return the standardized path
     */
    public static String standardizePath(String path) {
        return CyPathUtils.convertToForwardSlash(path);
    }

    @Override
    public String applyFileMacroSubstitutions(String text) {
        return replaceAll(text, mFileMacros);
    }

    @Override
    public String applyPathSubstitutions(String text) {
        return replaceAll(standardizePath(text), mPathSubstitutions);
    }

    @Override
    public String applyLinkMacroSubstitutions(String text) {
        return replaceAll(standardizePath(text), mLinkMacros);
    }
}
