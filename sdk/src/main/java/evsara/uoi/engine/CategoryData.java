/*
 * Serializable bean holding a category's name, its legacy id and the array of UoiData under it.
 */
package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The category data of evsara.uoi.engine (the members its callers use).
 */
public class CategoryData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private int legacyId;
	private UoiData[] uoiData;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getLegacyId()
	{
		return legacyId;
	}

	public void setLegacyId(int legacyId)
	{
		this.legacyId = legacyId;
	}

	/**
	 * Returns the array itself, not a copy, so a change made through it shows in this object.
	 */
	public UoiData[] getUoiData()
	{
		return uoiData;
	}

	public void setUoiData(UoiData[] uoiData)
	{
		this.uoiData = uoiData;
	}

}
