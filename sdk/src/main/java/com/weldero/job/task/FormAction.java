package com.weldero.job.task;

import java.io.Serializable;

/**
 * An action (button) of a task form: when the user's action equals its value, the value is stored in the job context
 * under the action's id.
 */
public class FormAction implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String label;
	private String value;
	private Integer index;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the position of the action on the form (actions are shown in index order)
	 */
	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	/**
	 * @return a shallow copy of the action, or null when it cannot be copied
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
