// Stand-in for TM Terminal (not served here): the property names our code uses.
package org.eclipse.tm.terminal.view.core.interfaces.constants;

public interface ITerminalsConnectorConstants {
    String PROP_TITLE = "title";
    String PROP_DELEGATE_ID = "delegateId";
    String PROP_DATA = "data";
    String PROP_PROCESS_PATH = "process.path";
    String PROP_PROCESS_ARGS = "process.args";
    String PROP_PROCESS_WORKING_DIR = "process.working_dir";
    String PROP_PROCESS_ENVIRONMENT = "process.environment";
}
