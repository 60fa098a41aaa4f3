package com.eldanex.server.metadata;

import java.io.Serializable;

import com.eldanex.entity.TeamsIdentifier;

/**
 * What an external metadata data source answers to a search condition: the field whose values
 * identify the matching assets, and those values (none: nothing matches).
 */
public class ExternalMetadataCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier _metadataFieldId;
	private Object[] _values;

	public ExternalMetadataCriteria() {
	}

	/** Field (of the asset metadata) that the values are matched against. */
	public TeamsIdentifier getMetadataFieldId() {
		return _metadataFieldId;
	}

	public void setMetadataFieldId(TeamsIdentifier metadataFieldId) {
		_metadataFieldId = metadataFieldId;
	}

	/** Values of that field the matching assets have. */
	public Object[] getValues() {
		return _values;
	}

	public void setValues(Object[] values) {
		_values = values;
	}
}
