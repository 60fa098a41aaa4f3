/*
 * Serializable holder for search threshold data: conditions keyed by string, a list of threshold
 * ids, and metadata fields keyed by TeamsIdentifier. All three start null and are set through
 * plain setters, so readers must check for null before use.
 */
package com.weldero.server.mediaanalysis;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.search.SearchTabularFieldCondition;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MediaAnalysisSearchThreshold implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private Map<String,SearchTabularFieldCondition> thresholdMap = null;
	private List<String> thresholdIdList = null;
	/**
	 * The three collections are set one by one, and nothing here keeps their keys or ids
	 * consistent with each other.
	 */
	private Map<TeamsIdentifier, MetadataField> thresholdFieldMap = null;
	
	public Map<String, SearchTabularFieldCondition> getThresholdMap() {
		return thresholdMap;
	}
	public void setThresholdMap(Map<String, SearchTabularFieldCondition> thresholdMap) {
		this.thresholdMap = thresholdMap;
	}
	public List<String> getThresholdIdList() {
		return thresholdIdList;
	}
	public void setThresholdIdList(List<String> thresholdIdList) {
		this.thresholdIdList = thresholdIdList;
	}
	public Map<TeamsIdentifier, MetadataField> getThresholdFieldMap() {
		return thresholdFieldMap;
	}
	public void setThresholdFieldMap(Map<TeamsIdentifier, MetadataField> thresholdFieldMap) {
		this.thresholdFieldMap = thresholdFieldMap;
	}
	
	
}
