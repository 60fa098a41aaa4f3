/*
 * Bundles six independent on/off switches for the descriptor, each a plain boolean with its own
 * getter and setter and no checks between them; an ExportRequest carries one through
 * setExportResultDataFilter or holds none, and being Serializable lets it travel with that
 * request.
 */
package com.eldanex.export;

import java.io.Serializable;

/**
 * What an export leaves out of its descriptor (XML/CSV).
 */
public class ExportResultDataFilter implements Serializable
{
	/**
	 * Held constant so the serialized form's version id does not shift when the class is
	 * recompiled.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every flag starts false, so a filter made with the no-argument constructor suppresses
	 * nothing until a setter turns its flag on.
	 */
	private boolean suppressAssetDescriptorData;
	private boolean suppressMetadata;
	private boolean suppressLinkCollectionData;
	private boolean suppressRenditionContentInfo;
	private boolean suppressSecurityPolicyInfo;
	private boolean suppressVocabTermsInfo;

	public ExportResultDataFilter()
	{
	}

	public boolean isSuppressAssetDescriptorData()
	{
		return suppressAssetDescriptorData;
	}

	public void setSuppressAssetDescriptorData(boolean suppressAssetDescriptorData)
	{
		this.suppressAssetDescriptorData = suppressAssetDescriptorData;
	}

	public boolean isSuppressMetadata()
	{
		return suppressMetadata;
	}

	public void setSuppressMetadata(boolean suppressMetadata)
	{
		this.suppressMetadata = suppressMetadata;
	}

	public boolean isSuppressLinkCollectionData()
	{
		return suppressLinkCollectionData;
	}

	public void setSuppressLinkCollectionData(boolean suppressLinkCollectionData)
	{
		this.suppressLinkCollectionData = suppressLinkCollectionData;
	}

	public boolean isSuppressRenditionContentInfo()
	{
		return suppressRenditionContentInfo;
	}

	public void setSuppressRenditionContentInfo(boolean suppressRenditionContentInfo)
	{
		this.suppressRenditionContentInfo = suppressRenditionContentInfo;
	}

	public boolean isSuppressSecurityPolicyInfo()
	{
		return suppressSecurityPolicyInfo;
	}

	public void setSuppressSecurityPolicyInfo(boolean suppressSecurityPolicyInfo)
	{
		this.suppressSecurityPolicyInfo = suppressSecurityPolicyInfo;
	}

	public boolean isSuppressVocabTermsInfo()
	{
		return suppressVocabTermsInfo;
	}

	public void setSuppressVocabTermsInfo(boolean suppressVocabTermsInfo)
	{
		this.suppressVocabTermsInfo = suppressVocabTermsInfo;
	}
}
