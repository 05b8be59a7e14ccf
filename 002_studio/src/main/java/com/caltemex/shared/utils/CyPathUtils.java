package com.caltemex.shared.utils;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Path helpers.
 */
public final class CyPathUtils {

    private CyPathUtils() {
        throw new CyUtilityCtorException();
    }

    /**
     * @param path a path
     * @return the path with every backslash turned into a forward slash
     */
    public static String convertToForwardSlash(String path) {
        return path.replace('\\', '/');
    }

    /**
     * @param uri a file URI, or null
     * @return the path of the URI, or null when there is no URI
     */
    public static Path uriToPath(URI uri) {
        return uri == null ? null : Paths.get(uri);
    }

    /**
     * Deletes a folder with everything in it.
     *
     * @param folder the folder
     * @return true if the folder no longer exists
     */
    public static boolean deleteFolder(File folder) {
        final File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !java.nio.file.Files.isSymbolicLink(child.toPath())) {
                    deleteFolder(child);
                } else {
                    child.delete();
                }
            }
        }
        folder.delete();
        return !folder.exists();
    }
}
