package com.caltemex.shared.utils;

/**
 * Rewrites text for the IDE: file macros, paths and link targets.
 */
public interface ICyPathMapper {

    /**
     * @param text text that may hold file macros
     * @return the text with the file macros replaced
     */
    String applyFileMacroSubstitutions(String text);

    /**
     * @param text text that may hold known paths
     * @return the text, with forward slashes, with the known paths replaced
     */
    String applyPathSubstitutions(String text);

    /**
     * @param text a link target
     * @return the target, with forward slashes, with the link macros applied
     */
    String applyLinkMacroSubstitutions(String text);
}
