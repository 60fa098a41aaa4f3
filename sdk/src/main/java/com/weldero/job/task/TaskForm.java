package com.weldero.job.task;

import java.io.Serializable;
import java.util.List;

/**
 * TaskForm value type of the job.task area, carried between the server and its clients.
 */
public class TaskForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<FormField> formFields;
	private Object id;
	private Object name;
	private String userAction;

	public List<FormField> getFormFields() {
		return formFields;
	}

	public void setFormFields(List<FormField> formFields) {
		this.formFields = formFields;
	}

	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}

	public Object getName() {
		return name;
	}

	public void setName(Object name) {
		this.name = name;
	}

	public String getUserAction() {
		return userAction;
	}

	public void setUserAction(String userAction) {
		this.userAction = userAction;
	}


}
