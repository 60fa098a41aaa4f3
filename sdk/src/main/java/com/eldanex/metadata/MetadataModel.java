package com.eldanex.metadata;

import java.util.ArrayList;
import java.util.List;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A metadata model: the ordered categories (and through them the fields and tables) that an object
 * of its type (asset, folder, ...) carries.
 */
public class MetadataModel extends MetadataCollection {

	private static final long serialVersionUID = 1L;

	/** Object types a model describes. */
	public enum MODEL_OBJECT_TYPES {
		ASSET, FOLDER
	}

	private String _objectType;
	private boolean _hasMultilingualFields;

	public MetadataModel() {
	}

	public MetadataModel(TeamsIdentifier id, String name) {
		super(id, name);
	}

	/** Name of the object type the model describes (one of MODEL_OBJECT_TYPES); null for any. */
	public String getObjectType() {
		return _objectType;
	}

	public void setObjectType(String objectType) {
		checkMutable();
		_objectType = objectType;
	}

	public boolean getHasMultilingualFields() {
		return _hasMultilingualFields;
	}

	public void setHasMultilingualFields(boolean hasMultilingualFields) {
		checkMutable();
		_hasMultilingualFields = hasMultilingualFields;
	}

	/** The categories of the model, in order. */
	public MetadataCategory[] getCategories() {
		List<MetadataCategory> categories = new ArrayList<MetadataCategory>();
		for (MetadataElement e : getMetadataElementList()) {
			if (e instanceof MetadataCategory) {
				categories.add((MetadataCategory) e);
			}
		}
		return categories.toArray(new MetadataCategory[categories.size()]);
	}

	/** Replaces the model's elements by the categories. */
	public void setCategories(List<MetadataCategory> categories) {
		setMetadataElements(categories);
	}

	/** Replaces the model's elements by the categories. */
	public void setCategories(MetadataCategory[] categories) {
		List<MetadataCategory> list = new ArrayList<MetadataCategory>();
		if (categories != null) {
			for (MetadataCategory c : categories) {
				list.add(c);
			}
		}
		setMetadataElements(list);
	}
}
