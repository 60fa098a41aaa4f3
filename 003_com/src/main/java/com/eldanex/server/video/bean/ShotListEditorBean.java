package com.eldanex.server.video.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.task.GetNextShotIdTask;
import com.eldanex.server.video.task.GetNextShotListIdTask;
import com.eldanex.video.interfaces.ShotListEditorService;
import com.eldanex.video.interfaces.ShotListEditorServiceLocal;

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
import org.jboss.ejb3.annotation.Clustered;

/**
 * Provides session services used by the Shot List Editor.
 *
 */
@Stateless
@Local(ShotListEditorServiceLocal.class)
@Remote(ShotListEditorService.class)
@Resources({
    @Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName= "java:/jdbc/teamsdb"),
    @Resource( type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName= "java:/JmsXA" ),
	@Resource( type = Destination.class, name = "jms/eldanex/EventDest", mappedName="TEAMS/events" )
} )
@Clustered
public class ShotListEditorBean extends TeamsSessionBean {

	private static final Log log = LogFactory.getLog(ShotListEditorBean.class);

	
	/**
	 * Obtain the next available shot list id, for adding shot list to asset 
	 * @param securitySession Security session of the calling user; must not be null
	 * @return id of next shot list
	 * @throws BaseTeamsException
	 */
	public Long getNextShotListId(SecuritySession securitySession)  throws BaseTeamsException {

		log.trace(">>getNextShotListId()");
		
		if(securitySession == null){
			throw new IllegalArgumentException("security session argument cannot be null");
		}
		
		TeamsTask task = new GetNextShotListIdTask();
		TaskResult result =   super.executeTask(task, securitySession);
		
		log.trace("<<getNextShotListId()");

		return (Long)result.getResultObject();

	}
	

	/**
	 * Obtain the next available shot id, for adding shots to shot list
	 * @param securitySession Security session of the calling user; must not be null
	 * @return id of next shot
	 * @throws BaseTeamsException
	 */
	public Long getNextShotId(SecuritySession securitySession) throws BaseTeamsException {

		log.trace(">>getNextShotId()");
		
		if(securitySession == null){
			throw new IllegalArgumentException("security session argument cannot be null");
		}
		
		TeamsTask task = new GetNextShotIdTask();
		TaskResult result =   super.executeTask(task, securitySession);
		
		log.trace("<<getNextShotId()");

		return (Long)result.getResultObject();
	
	}

}
