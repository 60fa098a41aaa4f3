package com.eldanex.embedded.metadata;

import java.io.Serializable;

/**
 * The xmpcustom embedded metadata configuration of com.eldanex.embedded.metadata (the members its callers use).
 */
public class XMPCustomEmbeddedMetadataConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String tagName;

	public String getTagName()
	{
		return tagName;
	}

	public void setTagName(String tagName)
	{
		this.tagName = tagName;
	}

}
