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

	private TeamsIdentifier id;
	private List<FormField> formFields;
	private Object formActions;
	private Object label;
	private Date lastUpdated;
	private Object name;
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

	public Object getFormActions() {
		return formActions;
	}

	public void setFormActions(Object formActions) {
		this.formActions = formActions;
	}

	public Object getLabel() {
		return label;
	}

	public void setLabel(Object label) {
		this.label = label;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public Object getName() {
		return name;
	}

	public void setName(Object name) {
		this.name = name;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}


}
