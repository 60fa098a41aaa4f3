/*
 * Carries five parallel lists, one per tag table column, where index i of each list is the same
 * row. MediaAnalysisMetadataHelper.filterAITagTableValues fills all five lists row by row.
 * updateTagTableValues writes them back, padding any list shorter than the tag list.
 */
package com.weldero.mediaanalysis;

import com.eldanex.metadata.MetadataValue;
import java.io.Serializable;
import java.util.List;

/**
 * The rows of an asset's tag table kept across a media analysis (the tags not added by analysis),
 * column by column: tag, tag type, associated by, confidence and associated date.
 */
public class TagTableMetadataValues implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The size of this list sets the row count on write back. The other lists are padded up to it,
	 * and their entries beyond it are dropped.
	 */
	private List<MetadataValue> tagValues;
	private List<MetadataValue> tagTypeValues;
	private List<MetadataValue> tagAssociatedByValues;
	private List<MetadataValue> tagConfidenceValues;
	/**
	 * Rows missing here are filled with the current date on write back rather than left empty.
	 */
	private List<MetadataValue> tagAssociatedDateValues;

	public List<MetadataValue> getTagValues() {
		return tagValues;
	}

	/**
	 * Each setter stores the list it is given, not a copy, so later changes to that list show
	 * through this bean.
	 */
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

	public List<MetadataValue> getTagAssociatedDateValues() {
		return tagAssociatedDateValues;
	}

	public void setTagAssociatedDateValues(List<MetadataValue> tagAssociatedDateValues) {
		this.tagAssociatedDateValues = tagAssociatedDateValues;
	}
}
