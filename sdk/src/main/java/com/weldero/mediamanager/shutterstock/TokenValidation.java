package com.weldero.mediamanager.shutterstock;

import java.io.Serializable;

/**
 * TokenValidation value type of the mediamanager.shutterstock area, carried between the server and its clients.
 */
public class TokenValidation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String providerInfo;

	public String getProviderInfo() {
		return providerInfo;
	}

	public void setProviderInfo(String providerInfo) {
		this.providerInfo = providerInfo;
	}

	private String clientId;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}


}
