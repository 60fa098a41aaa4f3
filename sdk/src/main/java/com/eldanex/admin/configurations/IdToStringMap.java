package com.eldanex.admin.configurations;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A map from ids to strings (e.g. branding id to branding name) passed with an administration import.
 */
public class IdToStringMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<TeamsIdentifier, String> _idToStringMap = new HashMap<TeamsIdentifier, String>();

	public IdToStringMap() {
	}

	public Map<TeamsIdentifier, String> getIdToStringMap() {
		return _idToStringMap;
	}

	public void setIdToStringMap(Map<TeamsIdentifier, String> idToStringMap) {
		_idToStringMap = idToStringMap;
	}
}
