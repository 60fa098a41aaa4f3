package com.eldanex.export;

import java.io.Serializable;

/**
 * TODO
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
