package com.weldero.mediamanager.operationaltasks;

import java.io.Serializable;

/**
 * ServerInfo value type of the mediamanager.operationaltasks area, carried between the server and its clients.
 */
public class ServerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private Object protocol;
	private Object port;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Object getProtocol() {
		return protocol;
	}

	public void setProtocol(Object protocol) {
		this.protocol = protocol;
	}

	public Object getPort() {
		return port;
	}

	public void setPort(Object port) {
		this.port = port;
	}


}
