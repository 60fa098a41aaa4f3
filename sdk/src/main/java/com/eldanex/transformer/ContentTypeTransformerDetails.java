/*
 * Holds one mapping of a content type to an export transformer id, together with its sequence
 * number, as a serializable bean. It is filled either through the three-argument constructor or
 * through the setters. No field is validated, so duplicate or missing sequence numbers are not
 * caught here.
 */
package com.eldanex.transformer;

import java.io.Serializable;

/**
 * An export transformer mapped to a content type, with its place in the order of that content type's transformers.
 */
public class ContentTypeTransformerDetails implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String contentType;
	private String transformerId;
	/**
	 * Boxed, so it may be null when no order has been set.
	 */
	private Integer sequenceNumber;

	public ContentTypeTransformerDetails()
	{
	}

	public ContentTypeTransformerDetails(String contentType, String transformerId, Integer sequenceNumber)
	{
		this.contentType = contentType;
		this.transformerId = transformerId;
		this.sequenceNumber = sequenceNumber;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getTransformerId()
	{
		return transformerId;
	}

	public void setTransformerId(String transformerId)
	{
		this.transformerId = transformerId;
	}

	public Integer getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(Integer sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}
}
