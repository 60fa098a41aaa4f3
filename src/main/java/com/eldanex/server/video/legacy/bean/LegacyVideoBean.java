/*
 * Stateless EJB exposing the same two read operations through a local and a remote interface,
 * which it only forwards to server tasks. Each method wraps its argument in a task and runs it
 * through the inherited executeTask with the caller's security session. It then casts the task's
 * result object to the expected array type. The class-level annotations declare a database source,
 * a JMS connection factory and an event destination under component names, each mapped to a server
 * lookup name.
 */
package com.eldanex.server.video.legacy.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.video.legacy.task.LegacyRetrievePlayerInfoTask;
import com.eldanex.server.video.legacy.task.LegacyRetrievePlayerMapInfoTask;
import com.eldanex.video.legacy.interfaces.LegacyVideoService;
import com.eldanex.video.legacy.interfaces.LegacyVideoServiceLocal;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.fielded.data.PlayerInfo;
import evsara.fielded.data.PlayerMapInfo;

@Stateless
@Local(LegacyVideoServiceLocal.class)
@Remote(LegacyVideoService.class)
@Resources({
		// Each entry binds a component-local name to a global lookup name, so code resolving the
		// local name reaches the server resource.
		@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, lookup = "java:jboss/jms/JmsXA"),
		@Resource(name = "jms/eldanex/EventDest", type = Destination.class, lookup = "java:global/jms/TEAMS/events") })
public class LegacyVideoBean extends TeamsSessionBean
	{
	
	private static final Log log = LogFactory.getLog(LegacyVideoBean.class);
	
	// The grouping fields array is handed to the task unchanged, with no check here for null or
	// empty input.
	public PlayerInfo[] retrievePlayerInfo(String[] goupingFields,SecuritySession ss) throws BaseTeamsException {
		log.trace(">>retrievePlayerInfo()");
		LegacyRetrievePlayerInfoTask requestTask = new LegacyRetrievePlayerInfoTask(goupingFields);
		TaskResult result = super.executeTask(requestTask, ss);
		// The cast requires the task's result object to be a PlayerInfo array or null; any other
		// type throws ClassCastException.
		PlayerInfo[] playerinfos = (PlayerInfo[])result.getResultObject();
		log.trace("<<retrievePlayerInfo()");
		
		return playerinfos;
		}
	
	
	public PlayerMapInfo[] retrievePlayerMapInfo(int index,SecuritySession ss) throws BaseTeamsException {
		log.trace(">>retrievePlayerMapInfo()");
		LegacyRetrievePlayerMapInfoTask requestTask = new LegacyRetrievePlayerMapInfoTask(index);
		TaskResult result = super.executeTask(requestTask, ss);
		// Same contract as above: the index goes to the task unchanged and the result object must
		// be a PlayerMapInfo array or null.
		PlayerMapInfo[] mapinfos = (PlayerMapInfo[])result.getResultObject();
		log.trace("<<retrievePlayerMapInfo()");
		
		return mapinfos;
		}
	
	}
