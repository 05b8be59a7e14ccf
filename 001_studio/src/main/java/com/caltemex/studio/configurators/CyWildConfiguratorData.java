package com.caltemex.studio.configurators;

import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.utils.CyStringUtils;

/**
 * Placeholder configurator that uses its id as display name and executable,
 * with no icon and no arguments.
 */
public class CyWildConfiguratorData extends CyConfiguratorData {

	public CyWildConfiguratorData(String id) {
		super(id, false, id, id, CyStringUtils.EMPTY, CyStringUtils.EMPTY);
		ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
				CySharedResources.verbatim("Creating Wild Configurator %1$s"), id);
	}
}
