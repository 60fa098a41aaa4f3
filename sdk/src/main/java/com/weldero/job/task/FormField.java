package com.weldero.job.task;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * A field of a task form: its id (the job context key its value is stored under), label and position; the value
 * and its type belong to each kind of field.
 */
@XmlSeeAlso({ TextFormField.class, NumericTextFormField.class, DateFormField.class, CheckBoxFormField.class,
		ComboFormField.class, ListFormField.class, RadioButtonFormField.class })
public abstract class FormField implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String label;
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

	/**
	 * @return the position of the field on the form (fields are shown in index order)
	 */
	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	/**
	 * @return the value entered in the field
	 */
	public abstract Object getValue();

	/**
	 * @return a shallow copy of the field, or null when it cannot be copied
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
