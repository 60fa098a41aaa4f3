/*
 * Serializable request naming a source value, the link types to follow and a number of levels.
 */
package evsara.uoi.engine.link;

import java.io.Serializable;

/**
 * The linked items request of evsara.uoi.engine.link (the members its callers use).
 */
public class LinkedItemsRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String srcValue;
	private String[] linkTypes;
	/**
	 * The level count is kept as a String and not parsed here, so non-numeric text is accepted as
	 * is.
	 */
	private String numLevels;

	public String getSrcValue()
	{
		return srcValue;
	}

	public void setSrcValue(String srcValue)
	{
		this.srcValue = srcValue;
	}

	public String[] getLinkTypes()
	{
		return linkTypes;
	}

	public void setLinkTypes(String[] linkTypes)
	{
		this.linkTypes = linkTypes;
	}

	public String getNumLevels()
	{
		return numLevels;
	}

	public void setNumLevels(String numLevels)
	{
		this.numLevels = numLevels;
	}

}
