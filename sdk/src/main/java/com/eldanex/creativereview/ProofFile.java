package com.eldanex.creativereview;

import java.io.Serializable;

/**
 * A file of a review session (proof) as the review viewer reports it: its external id and revision.
 */
public class ProofFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String externalId;
	private int revision;

	public String getExternalId()
	{
		return externalId;
	}

	public void setExternalId(String externalId)
	{
		this.externalId = externalId;
	}

	public int getRevision()
	{
		return revision;
	}

	public void setRevision(int revision)
	{
		this.revision = revision;
	}
}
