package com.eldanex.admin.configurations;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * A map from numeric ids to strings (e.g. user group id to user group path) passed with an administration import.
 */
public class NumericIdToStringMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<TeamsNumberIdentifier, String> _idToStringMap = new HashMap<TeamsNumberIdentifier, String>();

	public NumericIdToStringMap() {
	}

	public Map<TeamsNumberIdentifier, String> getIdToStringMap() {
		return _idToStringMap;
	}

	public void setIdToStringMap(Map<TeamsNumberIdentifier, String> idToStringMap) {
		_idToStringMap = idToStringMap;
	}
}
