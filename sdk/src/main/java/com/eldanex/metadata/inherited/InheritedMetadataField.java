package com.eldanex.metadata.inherited;

import java.io.Serializable;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CategoryFieldMapId;
import com.eldanex.metadata.ModelCategoryMapId;

/**
 * A field that folders of a container type pass on to what they contain: which field (category-field
 * map entry of which model category), for which container type, and how far down it is inherited.
 */
public class InheritedMetadataField implements Serializable {

	private static final long serialVersionUID = 1L;

	/** How far down the folder tree a value is inherited. */
	public enum InheritanceType {
		/** To the direct children only. */
		ONE_LEVEL,
		/** To everything below. */
		ALL_LEVELS
	}

	private TeamsIdentifier _id;
	private TeamsIdentifier _containerTypeId;
	private ModelCategoryMapId _modelCategoryMapId;
	private CategoryFieldMapId _categoryFieldMapId;
	private String _inheritanceType = InheritanceType.ALL_LEVELS.name();

	public TeamsIdentifier getId() {
		return _id;
	}

	public void setId(TeamsIdentifier id) {
		_id = id;
	}

	/** Container type whose folders pass the field on. */
	public TeamsIdentifier getContainerTypeId() {
		return _containerTypeId;
	}

	public void setContainerTypeId(TeamsIdentifier containerTypeId) {
		_containerTypeId = containerTypeId;
	}

	/** Model and category the field stands in. */
	public ModelCategoryMapId getModelCategoryMapId() {
		return _modelCategoryMapId;
	}

	public void setModelCategoryMapId(ModelCategoryMapId modelCategoryMapId) {
		_modelCategoryMapId = modelCategoryMapId;
	}

	/** Category and field. */
	public CategoryFieldMapId getCategoryFieldMapId() {
		return _categoryFieldMapId;
	}

	public void setCategoryFieldMapId(CategoryFieldMapId categoryFieldMapId) {
		_categoryFieldMapId = categoryFieldMapId;
	}

	/** The inheritance type as stored (the name of an InheritanceType). */
	public String getInheritanceType() {
		return _inheritanceType;
	}

	public void setInheritanceType(String inheritanceType) {
		_inheritanceType = inheritanceType;
	}

	public void setInheritanceType(InheritanceType inheritanceType) {
		_inheritanceType = inheritanceType == null ? null : inheritanceType.name();
	}

	/** The inheritance type; null when none is stored. */
	public InheritanceType getInheritanceTypeEnum() {
		return _inheritanceType == null ? null : InheritanceType.valueOf(_inheritanceType.trim().toUpperCase());
	}
}
