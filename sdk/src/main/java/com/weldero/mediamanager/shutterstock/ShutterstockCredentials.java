package com.weldero.mediamanager.shutterstock;

import java.io.Serializable;

/**
 * ShutterstockCredentials value type of the mediamanager.shutterstock area, carried between the server and its clients.
 */
public class ShutterstockCredentials implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object clientId;
	private String clientSecret;

	public Object getClientId() {
		return clientId;
	}

	public void setClientId(Object clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}


}
