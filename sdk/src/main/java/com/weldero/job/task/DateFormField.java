package com.weldero.job.task;

import java.io.Serializable;

/**
 * DateFormField value type of the job.task area, carried between the server and its clients.
 */
public class DateFormField extends FormField {

	private static final long serialVersionUID = 1L;
}
