package com.weldero.job.notification;

import java.io.Serializable;

/**
 * JobCallbackNotifier value type of the job.notification area, carried between the server and its clients.
 */
public class JobCallbackNotifier implements Serializable {

	private static final long serialVersionUID = 1L;


}
