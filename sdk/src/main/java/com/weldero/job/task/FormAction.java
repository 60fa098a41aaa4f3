package com.weldero.job.task;

import java.io.Serializable;

/**
 * FormAction value type of the job.task area, carried between the server and its clients.
 */
public class FormAction implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;
	private boolean value;
	private Object id;
	private Object index;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}

	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}

	public Object getIndex() {
		return index;
	}

	public void setIndex(Object index) {
		this.index = index;
	}


}
