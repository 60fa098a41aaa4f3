package com.eldanex.search;

import java.util.HashMap;
import java.util.Map;

/**
 * A condition given as name/value pairs that a search plug-in interprets.
 */
public class SearchCustomCondition extends SearchCondition {

	private static final long serialVersionUID = 1L;

	private Map<String,String> customConditionMap;

	/** Returns the customConditionMap. */
	public Map<String,String> getCustomConditionMap() {
		return customConditionMap;
	}

	/** Sets the customConditionMap. */
	public void setCustomConditionMap(Map<String,String> customConditionMap) {
		this.customConditionMap = customConditionMap;
	}

public SearchCustomCondition() {
	this.customConditionMap = new HashMap<String, String>();
}
}
