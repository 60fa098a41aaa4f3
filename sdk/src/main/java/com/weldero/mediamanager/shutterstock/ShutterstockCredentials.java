package com.weldero.mediamanager.shutterstock;

import java.io.Serializable;

/**
 * ShutterstockCredentials value type of the mediamanager.shutterstock area, carried between the server and its clients.
 */
public class ShutterstockCredentials implements Serializable {

	private static final long serialVersionUID = 1L;

	private String clientId;
	private String clientSecret;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}


}
