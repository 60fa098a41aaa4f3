/*
 * Wraps a FieldRestriction with a Long database id and keeps the wrapped restriction's
 * TeamsNumberIdentifier in step with that id, whichever setter runs last.
 */
package com.eldanex.server.security.field.entity;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.field.FieldRestriction;

/**
 * 
 *         This entity bean represent FieldRestrction info.
 */
public class FieldRestrictionEntity {

	private Long id;
	private FieldRestriction fieldRestriction;

	protected Long getId() {
		return id;
	}

	protected void setId(Long id) {
		this.id = id;
		if (fieldRestriction != null) {
			fieldRestriction.setId(new TeamsNumberIdentifier(id));
		}
	}
	   /**
	    * Reads the id from the wrapped restriction rather than from the id field, so it returns
	    * null until a restriction has been set.
	    */
	   public TeamsNumberIdentifier getEntityId() {
	        if(fieldRestriction!=null){
		      return fieldRestriction.getId();}
	        return null;
	    }

	public FieldRestriction getFieldRestriction() {
		return fieldRestriction;
	}

	public void setFieldRestriction(FieldRestriction fieldRestriction) {
		this.fieldRestriction = fieldRestriction;
		if (id != null) {
			fieldRestriction.setId(new TeamsNumberIdentifier(id));
		}
	}

}
