package com.eldanex.search;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A condition handed as XML to an external asset index plug-in.
 */
public class SearchExternalIndexCondition extends SearchCondition {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier assetIndexPluginId;
	private String xmlData;
	private String creationType;

	/** Returns the assetIndexPluginId. */
	public TeamsIdentifier getAssetIndexPluginId() {
		return assetIndexPluginId;
	}

	/** Sets the assetIndexPluginId. */
	public void setAssetIndexPluginId(TeamsIdentifier assetIndexPluginId) {
		this.assetIndexPluginId = assetIndexPluginId;
	}

	/** Returns the xmlData. */
	public String getXmlData() {
		return xmlData;
	}

	/** Sets the xmlData. */
	public void setXmlData(String xmlData) {
		this.xmlData = xmlData;
	}

	/** Returns the creationType. */
	public String getCreationType() {
		return creationType;
	}

	/** Sets the creationType. */
	public void setCreationType(String creationType) {
		this.creationType = creationType;
	}

}
