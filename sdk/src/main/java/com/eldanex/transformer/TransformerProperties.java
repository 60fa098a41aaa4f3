/*
 * Collects the filters for a lookup by property and is passed to the service's
 * retrieve-by-property methods. A fresh object has only the detail level set, to FULL. The type,
 * public flag and content types stay null, the mask stays 0 and every boolean stays false, so a
 * caller sets just the filters it needs.
 */
package com.eldanex.transformer;

import java.io.Serializable;

/**
 * What transformers a lookup wants: type, public flag, content types, filter mask, and how much detail to load.
 */
public class TransformerProperties implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TransformerConstants.TRANSFORMER_TYPE transformerType;
	private TransformerConstants.PUBLIC_FLAG publicFlag;
	private TransformerConstants.TRANSFORMER_DETAIL levelOfDetail = TransformerConstants.TRANSFORMER_DETAIL.FULL;
	/**
	 * The setter keeps the caller's array, not a copy, so later changes to that array alter this
	 * object.
	 */
	private String[] contentTypes;
	/**
	 * This is a primitive int, unlike the nullable Integer mask on TransformerInfo. Two masks
	 * share bits when their AND is non-zero. For example, a request of 6 and a transformer mask of
	 * 4 give 6 & 4 = 4 and share a bit, while a mask of 1 gives 6 & 1 = 0 and shares none.
	 */
	private int filterMask;
	private boolean exportTransformerOnly;
	private boolean importTransformerOnly;
	private boolean resolveTemplateArgumentValues;

	public TransformerProperties()
	{
	}

	public TransformerConstants.TRANSFORMER_TYPE getTransformerType()
	{
		return transformerType;
	}

	public void setTransformerType(TransformerConstants.TRANSFORMER_TYPE transformerType)
	{
		this.transformerType = transformerType;
	}

	public TransformerConstants.PUBLIC_FLAG getPublicFlag()
	{
		return publicFlag;
	}

	public void setPublicFlag(TransformerConstants.PUBLIC_FLAG publicFlag)
	{
		this.publicFlag = publicFlag;
	}

	public TransformerConstants.TRANSFORMER_DETAIL getLevelOfDetail()
	{
		return levelOfDetail;
	}

	public void setLevelOfDetail(TransformerConstants.TRANSFORMER_DETAIL levelOfDetail)
	{
		this.levelOfDetail = levelOfDetail;
	}

	public String[] getContentTypes()
	{
		return contentTypes;
	}

	public void setContentTypes(String[] contentTypes)
	{
		this.contentTypes = contentTypes;
	}

	/**
	 * @return the bits a transformer's filter mask must share; 0 selects all
	 */
	public int getFilterMask()
	{
		return filterMask;
	}

	public void setFilterMask(int filterMask)
	{
		this.filterMask = filterMask;
	}

	public boolean isExportTransformerOnly()
	{
		return exportTransformerOnly;
	}

	public void setExportTransformerOnly(boolean exportTransformerOnly)
	{
		this.exportTransformerOnly = exportTransformerOnly;
	}

	public boolean isImportTransformerOnly()
	{
		return importTransformerOnly;
	}

	public void setImportTransformerOnly(boolean importTransformerOnly)
	{
		this.importTransformerOnly = importTransformerOnly;
	}

	/**
	 * @return whether template argument values are resolved (e.g. the user's e-mail address)
	 */
	public boolean isResolveTemplateArgumentValues()
	{
		return resolveTemplateArgumentValues;
	}

	public void setResolveTemplateArgumentValues(boolean resolveTemplateArgumentValues)
	{
		this.resolveTemplateArgumentValues = resolveTemplateArgumentValues;
	}
}
