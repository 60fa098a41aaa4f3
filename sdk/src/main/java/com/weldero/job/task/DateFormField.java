package com.weldero.job.task;

import java.util.Date;

/**
 * A date input of a task form.
 */
public class DateFormField extends FormField {

	private static final long serialVersionUID = 1L;

	private Date value;

	@Override
	public Date getValue() {
		return value;
	}

	public void setValue(Date value) {
		this.value = value;
	}
}
