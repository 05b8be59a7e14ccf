/* Stand-in for Eclipse CDT (not served here): Codan's preference store (an instance-scope node). */
package org.eclipse.cdt.codan.core;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class CodanCorePlugin {
    private static final CodanCorePlugin INSTANCE = new CodanCorePlugin();

    public static CodanCorePlugin getDefault() {
        return INSTANCE;
    }

    public IEclipsePreferences getStorePreferences() {
        return InstanceScope.INSTANCE.getNode("org.eclipse.cdt.codan.core");
    }
}
