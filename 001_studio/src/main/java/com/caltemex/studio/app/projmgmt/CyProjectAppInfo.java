/*
 * Holds an application's BSP and project name, bound by Gson to the JSON keys "bsp" and "name".
 * Gson uses the private no-argument constructor, so a key missing from the JSON leaves its field
 * as the empty string.
 */
package com.caltemex.studio.app.projmgmt;

import com.caltemex.shared.utils.CyStringUtils;
import com.google.gson.annotations.SerializedName;

/**
 * Application information: BSP and project name, defaulting to empty strings.
 *
 */
public final class CyProjectAppInfo {
	@SerializedName("bsp")
	private String mBsp = CyStringUtils.EMPTY;
	
	@SerializedName("name")
	private String mProject = CyStringUtils.EMPTY;
	
	private CyProjectAppInfo() {
	}

	public static void doNothing() {
		// Do nothing. 
	}

	public String getBspName() {
		return mBsp;
	}
	
	public void setBspName(String bsp) {
		mBsp = bsp;
	}
	
	public String getProjectName() {
		return mProject;
	}
	
	public void setProjectName(String projectName) {
		mProject = projectName;
	}
}
