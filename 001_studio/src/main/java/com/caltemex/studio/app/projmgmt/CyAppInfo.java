package com.caltemex.studio.app.projmgmt;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.configurators.CyConfiguratorInfo;
import com.caltemex.studio.configurators.CyDocInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.eclipse.core.runtime.IPath;

/**
 * The information Eclipse records about the application (Makefile) in order
 * to provide a nice UI.
 */
public final class CyAppInfo {
    /** Global configurator scope */
    @CyConst
    public static final String SCOPE_GLOBAL = CySharedResources.verbatim("global"); //$NON-NLS-1$
    /** BSP configurator scope */
    @CyConst
    public static final String SCOPE_BSP = CySharedResources.verbatim("bsp"); //$NON-NLS-1$
    /** Application configurator scope */
    @CyConst
    public static final String SCOPE_APP = CySharedResources.verbatim("app"); //$NON-NLS-1$
    /** Project configurator scope */
    @CyConst
    public static final String SCOPE_PROJECT = CySharedResources.verbatim("project"); //$NON-NLS-1$

    @SerializedName("projects")
    private List<CyProjectAppInfo> mProjectsInfo;

    @SerializedName("configs")
    private List<CyConfiguratorInfo> mConfigs;

    @SerializedName("documentation")
    private List<CyDocInfo> mDocs;

    /**
     * Do not instantiate
     */
    private CyAppInfo() {
    }

    /**
     *
     * @return the project information for all of the projects for this application.
     */
    public List<CyProjectAppInfo> getAllProjectsInfo() {
        return mProjectsInfo;
    }

    /**
     *
     * @return the configurators for this application.
     */
    public List<CyConfiguratorInfo> getAllConfigurators() {
        return mConfigs;
    }

    /**
     *
     * @return the documentation for this application.
     */
    public List<CyDocInfo> getAllDocumentation() {
        return mDocs;
    }

    /**
     * Get the configurators that match the specified scope(s)
     * @param scope - one or more scopes found in the Studio hint file
     * @return a list of configurators sorted in ascending order by display name; never null (perhaps empty though)
     */
    public List<CyConfiguratorInfo> getConfiguratorsByScope(@NotNull String ... scope) {
        List<CyConfiguratorInfo> configs = new ArrayList<>();
        for(CyConfiguratorInfo info : mConfigs) {
            for(String s : scope) {
                if (info.getScope().equals(s) &&
                    !info.getShortName().equals(CySharedResources.verbatim("project-creator"))) { //$NON-NLS-1$
                    configs.add(info);
                }
            }
        }
        // Sort them by display name
        configs.sort( (c1, c2) -> c1.getDisplayName().compareTo(c2.getDisplayName()));
        return configs;
    }

    /**
     * Get the configurator that seems to be key for consideration. The key is the first configurator
     * that has the file extension in its priority list.
     * @param extension - something, like "cy" to be matched.
     *
     * @return The configurator, if there is one; null otherwise.
     */
    private CyConfiguratorInfo findPriorityConfigurator(@NotNull String extension) {
        CyConfiguratorInfo rv = null;

        List<CyConfiguratorInfo> cdList = findAppropriateConfigurators(extension, true);
    	if (!cdList.isEmpty()) {
    		rv = cdList.get(0);
    	}

    	return rv;
    } // findPriorityConfigurator


    /**
     * Find the configurators that would xfer control to a file with the given extension.
     *
     * @param extension - something, like "cy" to be matched.
     * @param returnFirst - true to stop looking when one is found
     *
     * @return the list of configurators, or an empty list if none matched or extension is null or empty
     */
    @NotNull
    public List<CyConfiguratorInfo> findAppropriateConfigurators(String extension, boolean returnFirst) {
    	return findAppropriateConfigurators(null, extension, returnFirst);
    }

    /**
     * Find the configurators that would xfer control to a file with the given extension.
     *
     * @param path - a local file path name or null
     * @param returnFirst - true to stop looking when one is found
     *
     * @return the list of configurators, or an empty list if no matches found or path is null
     */
    @NotNull
    public List<CyConfiguratorInfo> findAppropriateConfigurators(IPath path, boolean returnFirst) {
    	return findAppropriateConfigurators(path, null, returnFirst);
    }
    
    /**
     * Find the configurators that would xfer control to a file with the given extension or to a specific IPath.
     *
     * @param path - a local file path name; its extension is used if fileExtension is null or empty.
     * @param fileExtension - something, like "cy" to be matched
     * @param returnFirst - true to stop looking when one is found
     *
     * @return the list of configurators, or an empty list if no matches found or both parameters are null or empty
     */
    @NotNull
    private List<CyConfiguratorInfo> findAppropriateConfigurators(IPath path, String fileExtension, boolean returnFirst) {
    	boolean validExtension = !CyStringUtils.isNullOrEmpty(fileExtension);
    	boolean validPath = (null != path);
    	if (!validExtension && validPath) fileExtension = path.getFileExtension();
    	
        // priority matches come before ordinary matches
        List<CyConfiguratorInfo> cdPriorityList = new ArrayList<>();
        List<CyConfiguratorInfo> cdList = new ArrayList<>();
        
        if (validExtension || validPath) {
	        for(CyConfiguratorInfo info : mConfigs) {
	        	if ((null == path) || (info.getConfigFile().equals(path.toString()))) {
		            boolean found;
		            if (found = info.getPriorityExtensions().contains(fileExtension)) { // is it in priority list?
		                cdPriorityList.add(info);
		            }
		            else if (found = info.getExtensions().contains(fileExtension)) { // is it in configuration?
		                cdList.add(info);
		            }
	
		            if (found && returnFirst) {
		            	break;
		            }
	        	}
	        		
	        }
        }
        cdPriorityList.addAll(cdList); // prio list will have the files at the top, but if not use all configs in order
    	return cdPriorityList;
    }

     /**
     * @param id - The id of the configurator (a configurator name, not a path).
     * @return the configurator or null.
     */
    public CyConfiguratorInfo getConfiguratorById(@NotNull String id) {
        CyConfiguratorInfo rv = null;
        for(CyConfiguratorInfo info : mConfigs) {
            if (info.getId().equals(id)) {
                rv = info;
            }
        }
        return rv;
    }

    /**
     * Get the documentation details for a project.
     *
     * @param project - the name of the project for which data is desired.
     * @return the list of documentation details.
     */
    @NotNull
    public List<CyDocInfo> getDocumentationForProjectName(@NotNull String project) {
        List<CyDocInfo> docs = new ArrayList<>();
        for(CyDocInfo doc : mDocs) {
            if (doc.getProjectName().equals(project)) {
                docs.add(doc);
            }
        }
        return docs;
    } // getDocumentationForProjectName


    /**
     * Get the name of the active BSP for this application, if there is one.
     * @return the name of the active BSP, or empty string if there are inconsistencies.
     */
    @NotNull
    public String getActiveBspName() {
    	boolean isFirst = true;
    	String bsp = CyStringUtils.EMPTY;

    	if (mProjectsInfo != null) {	// this can happen for example when a non-project directory tree is opened as a project  
        	for (CyProjectAppInfo info : mProjectsInfo) {
        		if (isFirst) {
        			bsp = info.getBspName();
        		} else if (!info.getBspName().equals(bsp)) {
        			bsp = CyStringUtils.EMPTY;
        			break;
        		}
        		isFirst = false;
        	} // foreach         	
    	}

    	return bsp;
    }

    /**
     * Get the name of the active BSP for this application, if there is one.
     * @param projDir 			the project directory to check for.
     * @return the name of the active BSP, or empty string if there is none.
     */
    @NotNull
    public String getActiveBspName(String projDir) {
    	boolean found = false;
    	String bsp = CyStringUtils.EMPTY;

    	if (mProjectsInfo != null) {
        	for (CyProjectAppInfo info : mProjectsInfo) {
        		if (info.getProjectName().equals(projDir)) {
        			found = true;
        			bsp = info.getBspName();
        		}
        	}
    	}
    	if (!found) {
            bsp = getActiveBspName();
    	}
    	return bsp;    	
    }

	/**
     * @return the array of MPNs that the configurator says are compatible with the MTB app's selected "modus-shell" BSP or null.
     */
    public String[] getMpnList() {
        String mpnFlag = CySharedResources.verbatim("--check-mpn-list"); //$NON-NLS-1$
        String[] mpnList = null;
        
    	CyConfiguratorInfo cd = findPriorityConfigurator(CySharedResources.verbatim("modus"));//$NON-NLS-1$ // special case for MPNs
        if (cd != null) {
        	List<String> cmdArgs = cd.getCmdArgs();
        	boolean mpnFlagSeen = false;
        	for (String arg : cmdArgs) {
        		if (mpnFlagSeen) {
        			mpnList = arg.split(CyStringUtils.COMMA);
        			break;
        		} else if (arg.equals(mpnFlag)) {
        			mpnFlagSeen = true;
        		}
        	}
        }
        return mpnList;
    }


    /**
     * Get file extensions from all configurators.
     *
     * @return set of file extensions.
     */
    public Set<String> getAllExtensions() {
        Set<String> rv = new HashSet<>();
        for(CyConfiguratorInfo info : mConfigs) {
            rv.addAll(info.getExtensions());
        }
        return rv;
    } // getAllExtensions

} // CyAppInfo
