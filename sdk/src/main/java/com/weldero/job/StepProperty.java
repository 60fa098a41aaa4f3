package com.weldero.job;

import java.io.Serializable;

/**
 * StepProperty value type of the job area, carried between the server and its clients.
 */
public class StepProperty implements Serializable {

	private static final long serialVersionUID = 1L;
}
