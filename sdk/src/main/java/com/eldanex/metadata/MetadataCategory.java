package com.eldanex.metadata;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A category of a metadata model: a named, ordered group of fields and tables.
 */
public class MetadataCategory extends MetadataCollection {

	private static final long serialVersionUID = 1L;

	public MetadataCategory() {
	}

	public MetadataCategory(TeamsIdentifier id, String name) {
		super(id, name);
	}
}
