package com.eldanex.server.usertype.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.usertype.task.RetrieveUserTypeTask;
import com.eldanex.usertype.UserType;
import com.eldanex.usertype.interfaces.UserTypeService;
import com.eldanex.usertype.interfaces.UserTypeServiceLocal;

import java.util.List;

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

/**
 * The Session bean implementation for UserType interface. It provides the
 * methods to retrieve a single UserType or all UserType information.
 */
@Stateless
@Local(value=UserTypeServiceLocal.class)
@Remote(value=UserTypeService.class)
@Resources(
		{ @Resource(type=DataSource.class,  name="jdbc/teamsdb",        lookup="java:jboss/jdbc/teamsdb"),
             @Resource(type=ConnectionFactory.class,     name="jms/eldanex/XAConnectionFactory", lookup="java:jboss/jms/JmsXA"),
            @Resource(type=Destination.class,            name="jms/eldanex/EventDest", lookup="java:global/jms/TEAMS/events")
            }
)

public class UserTypeBean extends TeamsSessionBean {

    private static final Log log = LogFactory.getLog(UserTypeBean.class);
    
    /**
     * This method is used to retrieve the list of all UserType associated with
     * this Teams Installation.
     * 
     * @param session The SecuritySession
     * @return List of {@link com.eldanex.usertype.UserType} object
     * @throws BaseTeamsException thrown by system to indicate any error condition
     */
    public List<UserType> retrieveAllUserType(SecuritySession session) throws BaseTeamsException {
		log.debug(">>retrieveAllUserType");
		
		// construct task
		TeamsTask task = new RetrieveUserTypeTask();
		// execute task
		TaskResult result = executeTask(task, session);

		log.debug("<<retrieveAllUserType");
	    // The cast is unchecked; the result object is taken to be a list of UserType, and a
	    // different type fails later where elements are read, not here.
	    return (List<UserType>)result.getResultObject();
	}
    
    /**
     * Retrieve UserType for the given id
     * 
     * @param id The id of UserType
     * @param session The SecuritySession
     * @return {@link com.eldanex.usertype.UserType} object, or null if the task returned no list
     * @throws BaseTeamsException thrown by system to indicate any error condition
     */
    public UserType retrieveUserTypeById(Long id, SecuritySession session) throws BaseTeamsException {
		log.debug(">>retrieveUserTypeById");
		// construct task
		TeamsTask task = new RetrieveUserTypeTask(id);
		// execute task
		TaskResult result = executeTask(task, session);
		// The task returns a list even for a single-id lookup, so the first element is taken as
		// the match.
		List<UserType> userType = (List<UserType>)result.getResultObject();

		log.debug("<<retrieveUserTypeById");
		if (userType != null)
		{
			// Only null is handled; an empty list makes get(0) throw IndexOutOfBoundsException
			// rather than return null.
			return userType.get(0);
		}
		else
		{
			return null;
		}
	}
    
    /**
     * Retrieve UserType for the given name
     * 
     * @param name The name of UserType
     * @param session The SecuritySession
     * @return {@link com.eldanex.usertype.UserType} object, or null if the task returned no list
     * @throws BaseTeamsException thrown by system to indicate any error condition
     */
    public UserType retrieveUserTypeByName(String name, SecuritySession session) throws BaseTeamsException {
		log.debug(">>retrieveUserTypeByName");
		// construct task
		TeamsTask task = new RetrieveUserTypeTask(name);
		// execute task
		TaskResult result = executeTask(task, session);
		// Same list-shaped result as the id lookup, here filtered by name.
		List<UserType> userType = (List<UserType>)result.getResultObject();

		log.debug("<<retrieveUserTypeByName");
		if (userType != null)
		{
			// An empty list throws here instead of returning null; only the first entry is used if
			// several match.
			return userType.get(0);
		}
		else
		{
			return null;
		}
	}
}
