package com.weldero.job.task;

/**
 * A numeric input of a task form.
 */
public class NumericTextFormField extends FormField {

	private static final long serialVersionUID = 1L;

	private Double value;

	@Override
	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}
}
