/*
 * Failure raised by the gateway configuration tool, carrying a flag that tells its handler whether
 * to point the user at the application server log; the flag defaults to true.
 */
package com.eldanex.server.tools.gateway;

import com.eldanex.common.exception.BaseTeamsException;

public class ConfigureForGatewayAppException extends BaseTeamsException {

	private boolean checkAppserverLog = true;

	public ConfigureForGatewayAppException(String messageId, String debugMessage) {
		super(messageId, debugMessage);
	}

	public ConfigureForGatewayAppException(String messageId, String debugMessage, boolean checkAppserverLog) {
		super(messageId, debugMessage);
		this.checkAppserverLog = checkAppserverLog;
	}

	public boolean getCheckAppserverLog() {
		return checkAppserverLog;
	}
}
