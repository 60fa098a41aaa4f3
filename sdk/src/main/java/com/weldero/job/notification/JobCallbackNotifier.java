package com.weldero.job.notification;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * A custom job callback: the class named by the JOB/CONFIG setting of a callback's callbackClientId
 * (callbackauthscheme=CUSTOM) is instantiated and given the callback URL.
 */
public interface JobCallbackNotifier {

	/**
	 * Notifies the callback URL (its query parameters included) that the job finished.
	 */
	void callback(String url) throws BaseTeamsException;
}
