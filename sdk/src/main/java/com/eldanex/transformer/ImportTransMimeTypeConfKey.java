/*
 * Identifies an import transformer mime type configuration by transformer id and mime type. Its
 * value-based equals and hashCode let keys work in hash maps and sets. The transformer id can be
 * read and written under two spellings of its name that share one field.
 */
package com.eldanex.transformer;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;

/**
 * The key of an import transformer mime type configuration: the transformer and the mime type.
 */
public class ImportTransMimeTypeConfKey implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier transformerId;
	private String mimeType;

	public ImportTransMimeTypeConfKey()
	{
	}

	public TeamsIdentifier getTransformerId()
	{
		return transformerId;
	}

	public void setTransformerId(TeamsIdentifier transformerId)
	{
		this.transformerId = transformerId;
	}

	/** The transformer id under the name TransformerMappingStorageManager's criteria sort and filter by. */
	public TeamsIdentifier getTransformerID()
	{
		return transformerId;
	}

	public void setTransformerID(TeamsIdentifier transformerId)
	{
		this.transformerId = transformerId;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	/**
	 * Each field compares null-safely, with two nulls counting as equal; instanceof lets subclass
	 * instances match too.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ImportTransMimeTypeConfKey))
		{
			return false;
		}
		ImportTransMimeTypeConfKey other = (ImportTransMimeTypeConfKey) obj;
		return (transformerId == null ? other.transformerId == null : transformerId.equals(other.transformerId))
				&& (mimeType == null ? other.mimeType == null : mimeType.equals(other.mimeType));
	}

	@Override
	public int hashCode()
	{
		// Agrees with equals, so equal keys give equal hashes; a transformer id hash of 5 and no
		// mime type give 155.
		return (transformerId == null ? 0 : transformerId.hashCode()) * 31 + (mimeType == null ? 0 : mimeType.hashCode());
	}
}
