/*
 * Declares the reading, updating and deleting of server node records (ServerInfo), either all at
 * once or one at a time by a string id. Every call takes the caller's security session and may
 * fail with BaseTeamsException.
 */
package com.weldero.mediamanager.operationaltasks.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.mediamanager.operationaltasks.ServerInfo;
import java.util.List;

/**
 * Remote business methods of OperationalBean, as the bean declares them.
 */
public interface OperationalService {

	List<ServerInfo> getAllServerNodesInfo(SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * The node is named by the same serverId string that deleteServerNodeInfo takes.
	 */
	ServerInfo getServerNodeInfoById(String serverId, SecuritySession securitySession) throws BaseTeamsException;

	void updateServerNodeInfo(ServerInfo serverInfo, SecuritySession session) throws BaseTeamsException;

	void deleteServerNodeInfo(String serverId, SecuritySession session) throws BaseTeamsException;
}
