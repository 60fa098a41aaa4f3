package com.weldero.mediamanager.operationaltasks.entity;

import java.io.Serializable;

import com.weldero.mediamanager.operationaltasks.ServerInfo;

/**
 * Persistent ServerInfoEntity record of the mediamanager.operationaltasks.entity area, with the members the storage code uses.
 */
public class ServerInfoEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private ServerInfo serverInfo;

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}


}
