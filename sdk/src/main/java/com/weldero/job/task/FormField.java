package com.weldero.job.task;

import java.io.Serializable;
import java.util.List;

/**
 * FormField value type of the job.task area, carried between the server and its clients.
 */
public class FormField implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;
	private String id;
	private List<Object> value;
	private Object index;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Object> getValue() {
		return value;
	}

	public void setValue(List<Object> value) {
		this.value = value;
	}

	public Object getIndex() {
		return index;
	}

	public void setIndex(Object index) {
		this.index = index;
	}


}
