package com.eldanex.export.youtube;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;

/**
 * The YouTube account authorisation kept for one YouTube delivery transformer instance.
 */
public class YouTubeAuthCredentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier transformerInstanceId;

	public TeamsIdentifier getTransformerInstanceId()
	{
		return transformerInstanceId;
	}

	public void setTransformerInstanceId(TeamsIdentifier transformerInstanceId)
	{
		this.transformerInstanceId = transformerInstanceId;
	}
}
