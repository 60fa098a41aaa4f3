/*
 * Exposes Hightail operations as a stateless session bean that can be reached through both a local
 * and a remote interface. Every public method follows the same path: it wraps its arguments in its
 * own task object and passes that task, with the caller's SecuritySession, to the inherited
 * executeTask. It then returns the payload of the task result, or nothing for the two void
 * methods. Apart from the static logger the bean holds no state of its own, so no call depends on
 * an earlier one.
 */
package com.eldanex.server.hightail.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.hightail.HightailSpace;
import com.eldanex.hightail.TokenValidation;
import com.eldanex.hightail.UserContact;
import com.eldanex.hightail.interfaces.HightailService;
import com.eldanex.hightail.interfaces.HightailServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.hightail.tasks.CreateSpaceTask;
import com.eldanex.server.hightail.tasks.GenerateTokensTask;
import com.eldanex.server.hightail.tasks.LogoutTokensTask;
import com.eldanex.server.hightail.tasks.RetrieveClientIdTask;
import com.eldanex.server.hightail.tasks.RetrieveContactsTask;
import com.eldanex.server.hightail.tasks.UpdateCredentialsTask;
import com.eldanex.server.hightail.tasks.ValidateTokenTask;
import com.weldero.collaboration.CollaborationCredentials;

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
 * The Class HightailBean.
 */
@Stateless
@Local(HightailServiceLocal.class)
@Remote(HightailService.class)
@Resources({
        // Binds the database, the XA JMS connection factory and the event destination into the
        // bean's component environment under the given names. Each name is mapped to its
        // server-side JNDI lookup name.
        @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
        @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
        @Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")

    } )
public class HightailBean extends TeamsSessionBean
{

    /** The Constant log. */
    private static final Log log = LogFactory.getLog(HightailBean.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.hightail.interfaces.HightailService#createSpace(com
     * .eldanex.hightail.HightailSpace.SpaceType, java.lang.String,
     * java.lang.String, com.eldanex.security.SecuritySession)
     */
    public HightailSpace createSpace(HightailSpace.SpaceType spaceType, String name, String description, SecuritySession securitySession) throws BaseTeamsException
    {
        // The entry and exit trace lines bracket the task; if executeTask throws, the exception
        // propagates and the exit line is never logged, which holds for every method here.
        log.trace(">>>createSpace");

        // The task carries only the request arguments; the security session is supplied separately
        // when the task is executed.
        CreateSpaceTask task = new CreateSpaceTask(spaceType, name, description);

        // Running the task through the superclass ties it to the caller's SecuritySession, and the
        // result is typed by the task's generic parameter, here the created space.
        TaskResult<HightailSpace> result = super.executeTask(task, securitySession);

        log.trace("<<<createSpace");

        // Returns whatever payload the task stored in its result, with no further checks in this
        // bean.
        return result.getResultObject();
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.hightail.interfaces.HightailService#getContacts(java.lang.String
     * , com.eldanex.entity.TeamsIdentifier, int, com.eldanex.security.SecuritySession)
     */
    public List<UserContact> getContacts(String criteria, TeamsIdentifier fetId, int limit, SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>getContacts");

        // criteria, fetId and limit are passed through unchanged, so how a zero or negative limit
        // or a null criteria is handled is decided by the task, not here.
        RetrieveContactsTask task = new RetrieveContactsTask(criteria, fetId, limit);

        TaskResult<List<UserContact>> result = super.executeTask(task, securitySession);

        log.trace("<<<getContacts");

        return result.getResultObject();
    }    
    
    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.hightail.interfaces.HightailService#validateTokens(com.eldanex
     * .security.SecuritySession)
     */
    public TokenValidation validateTokens(SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>validateTokens");

        // The task takes no constructor arguments, so its only per-call input is the
        // SecuritySession passed to executeTask.
        ValidateTokenTask task = new ValidateTokenTask();

        TaskResult<TokenValidation> result = super.executeTask(task, securitySession);

        log.trace("<<<validateTokens");

        return result.getResultObject();
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.hightail.interfaces.HightailService#generateTokens(java.lang.String
     * , com.eldanex.security.SecuritySession)
     */
    public void generateTokens(String code, SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>generateTokens");

        // The code is handed to the task unchanged and is its only input besides the session.
        GenerateTokensTask task = new GenerateTokensTask(code);

        // The TaskResult is discarded; success is signalled only by returning without a
        // BaseTeamsException.
        super.executeTask(task, securitySession);       

        log.trace("<<<generateTokens");

    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.hightail.interfaces.HightailService#updateCredentials(com
     * .opentext.collaboration.CollaborationCredentials,
     * com.eldanex.security.SecuritySession)
     */
    public void updateCredentials(CollaborationCredentials credentials, SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>updateCredentials");

        // The credentials object is passed through as given, with no null check in this bean.
        UpdateCredentialsTask task = new UpdateCredentialsTask(credentials);

        // As with generateTokens, the result is ignored and only an exception reports failure.
        super.executeTask(task, securitySession);       

        log.trace("<<<updateCredentials");

    }

    
    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.hightail.interfaces.HightailService#retrieveClientId(com.eldanex
     * .security.SecuritySession)
     */
    public String retrieveClientId(SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>retrieveClientId");

        RetrieveClientIdTask task = new RetrieveClientIdTask();

        // The String payload of the task result is returned as the client id.
        TaskResult<String> result = super.executeTask(task, securitySession);

        log.trace("<<<retrieveClientId");

        return result.getResultObject();
    }    
    
  
    
    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.hightail.interfaces.HightailService#logoutTokens(com.eldanex
     * .security.SecuritySession)
     */
    public boolean logoutTokens(SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>>logoutTokens");

        LogoutTokensTask task = new LogoutTokensTask();

        // The Boolean payload is auto-unboxed on return, so a null result object would raise
        // NullPointerException rather than yield false.
        TaskResult<Boolean> result = super.executeTask(task, securitySession);

        log.trace("<<<logoutTokens");

        return result.getResultObject();
    }
}
