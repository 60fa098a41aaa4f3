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
	private List<Object> tagTypeValues;
	private List<Object> tagAssociatedByValues;
	private List<Object> tagConfidenceValues;

	public List<MetadataValue> getTagValues() {
		return tagValues;
	}

	public void setTagValues(List<MetadataValue> tagValues) {
		this.tagValues = tagValues;
	}

	public List<Object> getTagTypeValues() {
		return tagTypeValues;
	}

	public void setTagTypeValues(List<Object> tagTypeValues) {
		this.tagTypeValues = tagTypeValues;
	}

	public List<Object> getTagAssociatedByValues() {
		return tagAssociatedByValues;
	}

	public void setTagAssociatedByValues(List<Object> tagAssociatedByValues) {
		this.tagAssociatedByValues = tagAssociatedByValues;
	}

	public List<Object> getTagConfidenceValues() {
		return tagConfidenceValues;
	}

	public void setTagConfidenceValues(List<Object> tagConfidenceValues) {
		this.tagConfidenceValues = tagConfidenceValues;
	}


}
