/* Stand-in for Eclipse CDT (not served here): a managed build tool chain. */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain {
    String getId();
}
