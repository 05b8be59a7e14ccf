package com.caltemex.studio.app.projmgmt.shared;

import com.caltemex.shared.utils.CyStringUtils;

/**
 * <br>
 * Enumerator representing the valid project natures for the IDE
 */
public enum CyProjectNature
{

	/** The c. */
	C("org.eclipse.cdt.core.cnature"),
	
	/** The cpp. */
	CPP("org.eclipse.cdt.core.ccnature"),
	
	/** The modus. */
	MODUS(CyModusNature.NATURE_ID),
	
	/** The unknown. */
	UNKNOWN(CyStringUtils.EMPTY);
	
	/** The m id. */
	private final String mId;
	
	/**
	 * Instantiates a new cy project nature.
	 *
	 * @param id the id
	 */
	private CyProjectNature(String id)
	{
		mId = id;
	}
	
	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public String getId()
	{
		return mId;
	}
}
