package com.eldanex.analytics;

import java.io.Serializable;

/**
 * A metadata field reported to analytics, and whether it has been processed.
 */
public class AnalyticsMetadataField implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String fieldId;
	private boolean processed;

	public AnalyticsMetadataField()
	{
	}

	public String getFieldId()
	{
		return fieldId;
	}

	public void setFieldId(String fieldId)
	{
		this.fieldId = fieldId;
	}

	public boolean isProcessed()
	{
		return processed;
	}

	public void setProcessed(boolean processed)
	{
		this.processed = processed;
	}
}
