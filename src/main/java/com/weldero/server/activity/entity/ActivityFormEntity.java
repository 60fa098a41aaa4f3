/*
 * Holds one persisted activity form: its identifier, a form data string alongside the ActivityForm
 * object, and the users who created and updated it, all through plain accessors. Unlike the action
 * and definition entities, it does not implement Serializable.
 */
package com.weldero.server.activity.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;
import com.weldero.activity.ActivityForm;

/**
 * DB entity used for persisting a activity form settings.
 *
 */
public class ActivityFormEntity implements TeamsEntity {
	
	private TeamsIdentifier id;
	private String formData;
	private ActivityForm activityForm;
	private UserIdentifier createdByUserId;
	private UserIdentifier updatedByUserId;

	public TeamsIdentifier getId() {
		return id;
	}

	public void setId(TeamsIdentifier id) {
		this.id = id;
	}

	public String getFormData() {
		return formData;
	}

	public void setFormData(String formData) {
		this.formData = formData;
	}

	public ActivityForm getActivityForm() {
		return activityForm;
	}

	public void setActivityForm(ActivityForm activityForm) {
		this.activityForm = activityForm;
	}

	public UserIdentifier getCreatedByUserId() {
		return createdByUserId;
	}

	public void setCreatedByUserId(UserIdentifier createdByUserId) {
		this.createdByUserId = createdByUserId;
	}

	public UserIdentifier getUpdatedByUserId() {
		return updatedByUserId;
	}

	public void setUpdatedByUserId(UserIdentifier updatedByUserId) {
		this.updatedByUserId = updatedByUserId;
	}

	/**
	 * Returns the id field itself, so getId and getEntityId always agree and both stay null until
	 * setId is called.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return this.id;
	}

}
