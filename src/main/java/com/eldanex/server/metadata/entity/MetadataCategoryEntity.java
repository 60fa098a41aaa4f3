/*
 * Wraps a MetadataCategory with a trimmed string id, a sequence number and a set of field ids,
 * pushing the id into the category whichever setter runs first.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.Set;

public final class MetadataCategoryEntity implements TeamsEntity, Cloneable {

	private String _id;
	
	private MetadataCategory _category;
	
	private int _sequence;

	private Set _fieldIdSet;
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
	 */
	public TeamsIdentifier getEntityId() {		
		return _category.getId();
	}

	/**
	 * Object.clone copies field references, so the copy shares the same category and field id set;
	 * the catch cannot trigger because the class implements Cloneable.
	 */
	public Object clone(){

		try {
	        return super.clone();
	    } catch (CloneNotSupportedException e) {
	        e.printStackTrace();
	        return null;
	    }
	}

	
	
	/**
	 * @return the category
	 */
	public MetadataCategory getCategory() {
		return _category;
	}
	
	public void setId(String id) {
		// Trimming means " cat1 " is stored and pushed to the category as "cat1"; a null id throws
		// NullPointerException.
		_id = id.trim();
		if (_category != null) {
			_category.setId(new TeamsIdentifier(_id));
		}
	}
	
	protected String getId() {
		return _id;
	}

	protected Set getFieldIdSet() {
		return _fieldIdSet;
	}

	protected void setFieldIdSet(Set set) {
		_fieldIdSet = set;
	}
	
	/**
	 * @param category the category to set
	 */
	public void setCategory(MetadataCategory category) {
		_category = category;
		// A null category is rejected with IllegalArgumentException.
		if (_category == null) {
			throw new IllegalArgumentException("Category argument cannot be null");
		}	
		if (_id != null) {
			_category.setId(new TeamsIdentifier(_id));
		}
	}
	
	/**
	 * @return the _sequence
	 */
	public int getSequence() {
		return _sequence;
	}

	/**
	 * @param _sequence the _sequence to set
	 */
	public void setSequence(int _sequence) {
		this._sequence = _sequence;
	}
	

}
