/*
 * Holds one project documentation entry deserialized from JSON by Gson: location, a list of path
 * strings, project, title, and the "type" key, stored as a MIME type. Fields start as empty
 * strings and lists, so keys missing from the JSON read as empty.
 */
package com.caltemex.studio.configurators;

import com.caltemex.shared.utils.CyStringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** Helper class for deserialization of JSON retrieved for project documentation */
public final class CyDocInfo {

	@SerializedName("location")
	private String mLocation = CyStringUtils.EMPTY;

	/**
	 * Kept as a list of strings exactly as given under the "path" key.
	 */
	@SerializedName("path")
	private List<String> mPath = new ArrayList<>();

	@SerializedName("project")
	private String mProject = CyStringUtils.EMPTY;

	@SerializedName("title")
	private String mTitle = CyStringUtils.EMPTY;

	/**
	 * Filled from the JSON "type" key and exposed through getMimeType and setMimeType.
	 */
	@SerializedName("type")
	private String mMimeType = CyStringUtils.EMPTY;

	/**
	 * Private; Gson creates instances through it by reflection, which runs the field initializers.
	 */
	private CyDocInfo() {
	}
	
	public static void doNothing() 
	{
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String location) {
		this.mLocation = location;
	}

	public List<String> getPath() {
		return mPath;
	}

	public void setPath(List<String> path) {
		this.mPath = path;
	}

	public String getProjectName() {
		return mProject;
	}

	public void setProjectName(String projectName) {
		this.mProject = projectName;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public void setMimeType(String type) {
		this.mMimeType = type;
	}
}
