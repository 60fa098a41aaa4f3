/*
 * Serializable description of one mime type: its name, an alternate id string, a content type, a
 * flag, several maps and a list of transformer ids. ContentService creates, updates, lists and
 * searches these, and MimeTypes indexes them by name. No field is checked or copied, and every
 * getter returns the stored object.
 */
package com.eldanex.content;

import java.io.Serializable;
import com.eldanex.entity.TeamsIdentifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The mime type of com.eldanex.content (the members its callers use).
 */
public class MimeType implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ArrayList<TeamsIdentifier> importTransformerIds;
	/**
	 * Declared as HashMap rather than Map, so the setter accepts only a HashMap or a subclass of
	 * it.
	 */
	private HashMap<String,String> contentPreProcessMap;
	private Map<String, String> transformerTypeMap;
	/**
	 * Values are boxed Integers, so a caller that unboxes the result of a lookup for a missing key
	 * gets a NullPointerException.
	 */
	private Map<String, Integer> sequenceNumberMap;
	/**
	 * MimeTypes files each instance under this name in lower case. When the name is null, the type
	 * stays in the list but cannot be found by name.
	 */
	private String mimeTypeName;
	private String legacyId;
	private String contentType;
	private boolean generatesFpo;

	public ArrayList<TeamsIdentifier> getImportTransformerIds()
	{
		return importTransformerIds;
	}

	public void setImportTransformerIds(ArrayList<TeamsIdentifier> importTransformerIds)
	{
		this.importTransformerIds = importTransformerIds;
	}

	public HashMap<String,String> getContentPreProcessMap()
	{
		return contentPreProcessMap;
	}

	public void setContentPreProcessMap(HashMap<String,String> contentPreProcessMap)
	{
		this.contentPreProcessMap = contentPreProcessMap;
	}

	public Map<String, String> getTransformerTypeMap()
	{
		return transformerTypeMap;
	}

	public void setTransformerTypeMap(Map<String, String> transformerTypeMap)
	{
		this.transformerTypeMap = transformerTypeMap;
	}

	public Map<String, Integer> getSequenceNumberMap()
	{
		return sequenceNumberMap;
	}

	public void setSequenceNumberMap(Map<String, Integer> sequenceNumberMap)
	{
		this.sequenceNumberMap = sequenceNumberMap;
	}

	public String getMimeTypeName()
	{
		return mimeTypeName;
	}

	public void setMimeTypeName(String mimeTypeName)
	{
		this.mimeTypeName = mimeTypeName;
	}

	public String getLegacyId()
	{
		return legacyId;
	}

	public void setLegacyId(String legacyId)
	{
		this.legacyId = legacyId;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public boolean getGeneratesFpo()
	{
		return generatesFpo;
	}

	public void setGeneratesFpo(boolean generatesFpo)
	{
		this.generatesFpo = generatesFpo;
	}

}
