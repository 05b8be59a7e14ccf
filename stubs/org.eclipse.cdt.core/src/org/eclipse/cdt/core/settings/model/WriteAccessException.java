/* Stand-in for Eclipse CDT (not served here): thrown on writes to a read-only description (unchecked). */
package org.eclipse.cdt.core.settings.model;

public class WriteAccessException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
