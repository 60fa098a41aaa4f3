package com.weldero.job.task;

import java.io.Serializable;

/**
 * NumericTextFormField value type of the job.task area, carried between the server and its clients.
 */
public class NumericTextFormField extends FormField {

	private static final long serialVersionUID = 1L;
}
