/*
 * Ties an import transformer and a mime type, through its composite key, to a sequence number and
 * the class name of a content pre-process, as a serializable bean set through setters. The class
 * name is kept as text only; nothing here loads it or checks that it names a ContentPreProcess.
 */
package com.eldanex.transformer;

import java.io.Serializable;

/**
 * Which import transformer runs for a mime type, in which order, and the content pre-process that may skip it.
 */
public class ImportTransformerMimeTypeConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ImportTransMimeTypeConfKey importTransformerMimeTypeConfigurationKey;
	/**
	 * Primitive int, so an unset sequence number reads as 0 rather than null.
	 */
	private int sequenceNumber;
	private String contentPreProcessorClassName;

	public ImportTransformerMimeTypeConfiguration()
	{
	}

	public ImportTransMimeTypeConfKey getImportTransformerMimeTypeConfigurationKey()
	{
		return importTransformerMimeTypeConfigurationKey;
	}

	public void setImportTransformerMimeTypeConfigurationKey(ImportTransMimeTypeConfKey importTransformerMimeTypeConfigurationKey)
	{
		this.importTransformerMimeTypeConfigurationKey = importTransformerMimeTypeConfigurationKey;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public String getContentPreProcessorClassName()
	{
		return contentPreProcessorClassName;
	}

	public void setContentPreProcessorClassName(String contentPreProcessorClassName)
	{
		this.contentPreProcessorClassName = contentPreProcessorClassName;
	}
}
