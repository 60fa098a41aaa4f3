package com.weldero.mediaanalysis;

import com.eldanex.metadata.MetadataValue;
import java.io.Serializable;
import java.util.List;

/**
 * TagTableMetadataValues value type of the mediaanalysis area, carried between the server and its clients.
 */
public class TagTableMetadataValues implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<MetadataValue> tagValues;
	private List<MetadataValue> tagTypeValues;
	private List<MetadataValue> tagAssociatedByValues;
	private List<MetadataValue> tagConfidenceValues;

	public List<MetadataValue> getTagValues() {
		return tagValues;
	}

	public void setTagValues(List<MetadataValue> tagValues) {
		this.tagValues = tagValues;
	}

	public List<MetadataValue> getTagTypeValues() {
		return tagTypeValues;
	}

	public void setTagTypeValues(List<MetadataValue> tagTypeValues) {
		this.tagTypeValues = tagTypeValues;
	}

	public List<MetadataValue> getTagAssociatedByValues() {
		return tagAssociatedByValues;
	}

	public void setTagAssociatedByValues(List<MetadataValue> tagAssociatedByValues) {
		this.tagAssociatedByValues = tagAssociatedByValues;
	}

	public List<MetadataValue> getTagConfidenceValues() {
		return tagConfidenceValues;
	}

	public void setTagConfidenceValues(List<MetadataValue> tagConfidenceValues) {
		this.tagConfidenceValues = tagConfidenceValues;
	}


}
