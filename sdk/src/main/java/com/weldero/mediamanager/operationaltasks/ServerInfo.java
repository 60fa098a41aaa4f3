package com.weldero.mediamanager.operationaltasks;

import java.io.Serializable;

/**
 * ServerInfo value type of the mediamanager.operationaltasks area, carried between the server and its clients.
 */
public class ServerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String protocol;
	private String port;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}


}
