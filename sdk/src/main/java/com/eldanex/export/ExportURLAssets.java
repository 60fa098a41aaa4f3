package com.eldanex.export;

import java.io.Serializable;

/**
 * One asset of an export URL, by its UOI id.
 */
public class ExportURLAssets implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String uoiId;

	public String getUoiId()
	{
		return uoiId;
	}

	public void setUoiId(String uoiId)
	{
		this.uoiId = uoiId;
	}
}
