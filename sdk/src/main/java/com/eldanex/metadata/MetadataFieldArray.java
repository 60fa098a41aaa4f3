package com.eldanex.metadata;

import java.io.Serializable;

/**
 * A serializable holder of an array of metadata fields.
 */
public class MetadataFieldArray implements Serializable {

	private static final long serialVersionUID = 1L;

	private MetadataField[] _metadataFields;

	public MetadataFieldArray() {
	}

	public MetadataField[] getMetadataFields() {
		return _metadataFields;
	}

	public void setMetadataFields(MetadataField[] metadataFields) {
		_metadataFields = metadataFields;
	}

}
