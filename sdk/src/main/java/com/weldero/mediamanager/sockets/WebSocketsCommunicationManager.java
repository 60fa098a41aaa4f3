package com.weldero.mediamanager.sockets;

import java.io.Serializable;

/**
 * WebSocketsCommunicationManager value type of the mediamanager.sockets area, carried between the server and its clients.
 */
public class WebSocketsCommunicationManager implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object instance;

	public Object getInstance() {
		return instance;
	}

	public void setInstance(Object instance) {
		this.instance = instance;
	}


}
