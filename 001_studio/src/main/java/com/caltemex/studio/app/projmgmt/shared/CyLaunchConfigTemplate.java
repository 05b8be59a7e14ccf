package com.caltemex.studio.app.projmgmt.shared;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CySharedResources;

import java.util.Collections;
import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * The Class CyLaunchConfigTemplate.
 */
@CyImmutable
public class CyLaunchConfigTemplate
{
	/**
	 * Represents the type of the parameter, such as boolean, integer or string.
	 *
	 */
	public enum Type
	{
		
		/** The boolean. */
		BOOLEAN,
		
		/** The integer. */
		INTEGER,
		
		/** The string. */
		STRING,
		
		/** The unknown. */
		UNKNOWN;
		
		/**
		 * Parses the.
		 *
		 * @param value the value
		 * @return the type
		 */
		public static Type parse(@NotNull String value)
		{
			Type t;
			
			if (value.equalsIgnoreCase(CySharedResources.verbatim("boolean")))
			{
				t = Type.BOOLEAN;
			}
			else if (value.equalsIgnoreCase(CySharedResources.verbatim("integer")))
			{
				t = Type.INTEGER;
			}
			else if (value.equalsIgnoreCase(CySharedResources.verbatim("string")))
			{
				t = Type.STRING;
			}
			else
			{
				t = Type.UNKNOWN;
			}
			
			return t;
		}
	}
	
	/** The Name. */
	@CyConst
	public final String Name;
	
	/** The Id. */
	@CyConst
	public final String Id;
	
	/** The Params. */
	@CyConst
	public final Map<String, CyPair<String, Type>> Params;
	
	/**
	 * Instantiates a new cy launch config template.
	 *
	 * @param name the name
	 * @param id the id
	 * @param params the params
	 */
	public CyLaunchConfigTemplate(@NotNull String name, @NotNull String id,
		@NotNull Map<String, CyPair<String, Type>> params)
	{
		Name = name;
		Id = id;
		Params = Collections.unmodifiableMap(params);
	}
}
