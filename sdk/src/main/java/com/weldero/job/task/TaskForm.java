package com.weldero.job.task;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The form of a user task (stored as XML): its fields, its actions (buttons) and, once filled in, the action the user
 * chose.
 */
@XmlRootElement(name = "taskForm")
public class TaskForm implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private List<FormField> formFields;
	private List<FormAction> formActions;
	private String userAction;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "formField")
	public List<FormField> getFormFields() {
		return formFields;
	}

	public void setFormFields(List<FormField> formFields) {
		this.formFields = formFields;
	}

	@XmlElement(name = "formAction")
	public List<FormAction> getformActions() {
		return formActions;
	}

	public void setformActions(List<FormAction> formActions) {
		this.formActions = formActions;
	}

	public String getUserAction() {
		return userAction;
	}

	public void setUserAction(String userAction) {
		this.userAction = userAction;
	}

	/**
	 * @return a shallow copy of the form (the field and action lists are shared), or null when it cannot be copied
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
