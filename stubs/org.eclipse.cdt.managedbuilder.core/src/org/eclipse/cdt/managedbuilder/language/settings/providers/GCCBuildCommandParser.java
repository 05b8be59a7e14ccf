/* Stand-in for Eclipse CDT (not served here): the GCC build output parser (settings only, no parsing). */
package org.eclipse.cdt.managedbuilder.language.settings.providers;

public class GCCBuildCommandParser extends AbstractBuildCommandParser {
    public GCCBuildCommandParser() {
        setCompilerPattern("(.*gcc)|(.*[gc]\\+\\+)|(clang)");
    }
}
