/*
 * Holds one activity form for transfer: its id, name and label, its fields and actions, and two
 * timestamps, behind plain accessors.
 */
package com.weldero.activity;

import com.eldanex.entity.TeamsIdentifier;
import com.weldero.job.task.FormAction;
import com.weldero.job.task.FormField;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * ActivityForm value type of the activity area, carried between the server and its clients.
 */
public class ActivityForm implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Same identifier type as an activity definition's activityFormId.
	 */
	private TeamsIdentifier id;
	/**
	 * Both lists are kept as given: they are null until set and returned without a copy, so
	 * changes by a caller show in this object.
	 */
	private List<FormField> formFields;
	private List<FormAction> formActions;
	private String label;
	/**
	 * The dates are mutable Date objects shared with whoever set or read them.
	 */
	private Date lastUpdated;
	private String name;
	private Date createTime;

	public TeamsIdentifier getId() {
		return id;
	}

	public void setId(TeamsIdentifier id) {
		this.id = id;
	}

	public List<FormField> getFormFields() {
		return formFields;
	}

	public void setFormFields(List<FormField> formFields) {
		this.formFields = formFields;
	}

	public List<FormAction> getFormActions() {
		return formActions;
	}

	public void setFormActions(List<FormAction> formActions) {
		this.formActions = formActions;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}


}
