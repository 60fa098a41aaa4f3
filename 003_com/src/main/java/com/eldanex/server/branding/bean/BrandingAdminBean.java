/*
 * Exposes branding administration as a stateless, clustered EJB with local and remote views, and
 * declares a data source, a JMS connection factory and an event destination as its resources.
 * Every public method follows the same path: it builds one task object from its arguments and
 * passes it, with the caller's SecuritySession, to the inherited executeTask. Methods that return
 * a value then unwrap it from the TaskResult. The bean holds no per-call state beyond the static
 * logger, so its methods need no particular call order.
 */
package com.eldanex.server.branding.bean;

import com.eldanex.branding.Branding;
import com.eldanex.branding.interfaces.BrandingAdminService;
import com.eldanex.branding.interfaces.BrandingAdminServiceLocal;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroupBranding;
import com.eldanex.server.branding.task.AddBrandConfiugrationTask;
import com.eldanex.server.branding.task.AddUserGroupBrandingTask;
import com.eldanex.server.branding.task.DeleteBrandConfigurationTask;
import com.eldanex.server.branding.task.DeleteUserGroupBrandingTask;
import com.eldanex.server.branding.task.RetrieveAllBrandConfigurationTask;
import com.eldanex.server.branding.task.RetrieveBrandConfByUserGroupIdTask;
import com.eldanex.server.branding.task.RetrieveBrandConfigurationByIdTask;
import com.eldanex.server.branding.task.RetrieveBrandConfsOnCurrentSessionTask;
import com.eldanex.server.branding.task.RetrieveUserGroupBrandingsOnCurrentSessionTask;
import com.eldanex.server.branding.task.UpdateBrandConfigurationTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;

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
import org.jboss.ejb3.annotation.Clustered;

/**
 * Bean that implements the BrandingAdminService interface
 */
@Stateless
@Local (BrandingAdminServiceLocal.class)
@Remote (BrandingAdminService.class)
@Resources (
        {@Resource (type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
         @Resource (type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
         @Resource (type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events") }
)
@Clustered
public class BrandingAdminBean extends TeamsSessionBean
{
    // Shared by all bean instances. Entry and exit messages are marked with >>> and <<<, and most
    // of them log at trace level.
    private static final Log log = LogFactory.getLog(BrandingAdminBean.class);
    // The container needs this public no-argument constructor to create pooled stateless
    // instances. Add no state here, because any instance may serve any caller.
    public BrandingAdminBean()
    {
    }

    // Builds the task without arguments, so the selection of brandings depends only on the task
    // and on the session passed to executeTask.
    public List<Branding> retrieveAllBrandings(SecuritySession securitySession)
        throws BaseTeamsException
    {
        log.trace(">>>RetrieveBranding");
        RetrieveAllBrandConfigurationTask retrieveBrandingTask = new RetrieveAllBrandConfigurationTask();
        // There is no try/finally, so a BaseTeamsException thrown by executeTask reaches the
        // caller directly and the exit trace is never logged; the same holds for every method
        // below.
        TaskResult<List<Branding>> result = super.executeTask(retrieveBrandingTask, securitySession);
        List<Branding> brandingList = (List<Branding>)result.getResultObject();
        log.trace("<<<RetrieveBranding");
        return brandingList;
    }

    // Returns whatever the task stored in the result; this method does not check it for null.
    public Branding retrieveBrandingById(TeamsIdentifier brandingId,
        SecuritySession securitySession)
        throws BaseTeamsException
    {
        log.trace(">>>retrieveBrandingById");
        RetrieveBrandConfigurationByIdTask retrieveBrandingTask = new RetrieveBrandConfigurationByIdTask(brandingId);
        TaskResult<Branding> result = super.executeTask(retrieveBrandingTask, securitySession);
        Branding branding = result.getResultObject();
        log.trace("<<<retrieveBrandingById");
        return branding;
    }

    // The identifier is not read from the given Branding here; it comes back only through the
    // task's result.
    public  TeamsIdentifier addBranding(Branding branding,
        SecuritySession securitySession)
        throws BaseTeamsException
    {
        log.trace(">>>AddBranding");
        AddBrandConfiugrationTask task = new AddBrandConfiugrationTask (branding);
        TaskResult<TeamsIdentifier> result = super.executeTask(task, securitySession);
        // Cast only; the value is whatever object the task put into the TaskResult.
        TeamsIdentifier brandingId = (TeamsIdentifier) result.getResultObject();
        log.trace("<<<AddBranding");
        return brandingId;
    }
    
    // Nothing is returned, so a normal return is the only sign that the update went through.
    public  void updateBranding(Branding branding,
            SecuritySession securitySession)
            throws BaseTeamsException
        {
        log.trace(">>>updateBranding");
        UpdateBrandConfigurationTask task = new UpdateBrandConfigurationTask (branding);
        // The TaskResult is discarded, because only completion without an exception matters here.
        super.executeTask(task, securitySession);
        log.trace("<<<updateBranding");
        }

    // Takes only the identifier, not a Branding object, and passes it unchanged to the task.
    public void deleteBranding(TeamsIdentifier brandingId,
        SecuritySession securitySession)
        throws BaseTeamsException
    {
        log.trace(">>>DeleteBranding");
        DeleteBrandConfigurationTask deleteBrandingTask = new DeleteBrandConfigurationTask(brandingId);
        super.executeTask(deleteBrandingTask, securitySession);
        log.trace("<<<DeleteBranding");
    }

    // The user group is a TeamsNumberIdentifier while the branding is a general TeamsIdentifier,
    // and both go to the task in this order. deleteUserGroupBranding uses the same order.
    public void addUserGroupBranding(TeamsNumberIdentifier userGroupId,
        TeamsIdentifier brandingId,
        SecuritySession securitySession)
        throws BaseTeamsException
    {
        // The message is concatenated before log.debug is called, so both identifiers are turned
        // into strings even when debug logging is off.
        log.debug(">>>addUserGroupBranding " + userGroupId + " brandingId " + brandingId);
        AddUserGroupBrandingTask task  = new AddUserGroupBrandingTask (userGroupId, brandingId);
        super.executeTask(task, securitySession); 
        log.debug("<<<addUserGroupBranding");  
    }
    
    // Looks up by user group rather than by branding id. The single Branding comes from the task
    // result and is returned without checks.
    public  Branding  retrieveBrandingForUserGroup(TeamsNumberIdentifier userGroupId, 
        SecuritySession securitySession)
        throws BaseTeamsException
    {
        log.trace(">>>retrieveBrandingForUserGroup");
        RetrieveBrandConfByUserGroupIdTask retrieveBrandingTask = new RetrieveBrandConfByUserGroupIdTask(userGroupId);
        TaskResult<Branding> result = super.executeTask(retrieveBrandingTask, securitySession);
        Branding branding = (Branding)result.getResultObject();
        log.trace("<<<retrieveBrandingForUserGroup");
        return branding;
    }
    
    // No identifier is passed, so the session handed to executeTask is the only input that depends
    // on the caller.
    public  List<Branding> retrieveBrandingsForCurrentUser(SecuritySession securitySession) 
    throws BaseTeamsException
    {
        log.trace(">>>retrieveBrandingsForCurrentUser");
        RetrieveBrandConfsOnCurrentSessionTask retrieveBrandingTask = new RetrieveBrandConfsOnCurrentSessionTask();
        TaskResult<List<Branding>>  result = super.executeTask(retrieveBrandingTask, securitySession);
        List<Branding> brandingList = (List<Branding>)result.getResultObject();
        log.trace("<<<retrieveBrandingsForCurrentUser");
        return brandingList;
    }
    
    // Works like retrieveBrandingsForCurrentUser, but the result holds UserGroupBranding entries
    // rather than Branding objects.
    public  List<UserGroupBranding> retrieveUserGroupBrandingsForCurrentUser(SecuritySession securitySession) 
    throws BaseTeamsException
    {
        log.trace(">>>retrieveUserGroupBrandingsForCurrentUser");
        RetrieveUserGroupBrandingsOnCurrentSessionTask retrieveBrandingTask = new RetrieveUserGroupBrandingsOnCurrentSessionTask();
        TaskResult<List<UserGroupBranding>>  result = super.executeTask(retrieveBrandingTask, securitySession);
        List<UserGroupBranding> brandingList = (List<UserGroupBranding>)result.getResultObject();
        log.trace("<<<retrieveUserGroupBrandingsForCurrentUser");
        return brandingList;
    }
    
    // Takes the same pair as addUserGroupBranding and returns nothing, so a normal return is the
    // only confirmation of success.
    public void deleteUserGroupBranding(TeamsNumberIdentifier userGroupId,
        TeamsIdentifier brandingId,
        SecuritySession securitySession)
        throws BaseTeamsException
    {
        log.debug(">>>deleteUserGroupBranding " + userGroupId + " brandingId " + brandingId);
        DeleteUserGroupBrandingTask task  = new DeleteUserGroupBrandingTask (userGroupId, brandingId);
        super.executeTask(task, securitySession); 
        log.trace("<<<addUserGroupBranding");              
    }
    
}
