/*
 * Carries a transformer list plus four include switches as one serializable value; the getters and
 * setters store and return exactly what they are given, with no checking of one field against
 * another.
 */
package com.eldanex.export;

import com.eldanex.transformer.TransformerArguments;

import java.io.Serializable;
import java.util.List;

/**
 * The export transformers to apply to assets, and which of the assets' content (original, sub files, preview, thumbnail) goes out with them.
 */
public class TransformerMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; the setter keeps the caller's list itself rather than a copy, so later
	 * changes to that list show through here.
	 */
	private List<TransformerArguments> transArguments;
	/**
	 * All four include flags default to false, so each kind of content is off until its setter is
	 * called.
	 */
	private boolean includeOriginal;
	private boolean includePreview;
	private boolean includeSubFiles;
	private boolean includeThumbnail;

	public List<TransformerArguments> getTransArguments()
	{
		return transArguments;
	}

	public void setTransArguments(List<TransformerArguments> transArguments)
	{
		this.transArguments = transArguments;
	}

	public boolean isIncludeOriginal()
	{
		return includeOriginal;
	}

	public void setIncludeOriginal(boolean includeOriginal)
	{
		this.includeOriginal = includeOriginal;
	}

	public boolean isIncludePreview()
	{
		return includePreview;
	}

	public void setIncludePreview(boolean includePreview)
	{
		this.includePreview = includePreview;
	}

	public boolean isIncludeSubFiles()
	{
		return includeSubFiles;
	}

	public void setIncludeSubFiles(boolean includeSubFiles)
	{
		this.includeSubFiles = includeSubFiles;
	}

	public boolean isIncludeThumbnail()
	{
		return includeThumbnail;
	}

	public void setIncludeThumbnail(boolean includeThumbnail)
	{
		this.includeThumbnail = includeThumbnail;
	}
}
