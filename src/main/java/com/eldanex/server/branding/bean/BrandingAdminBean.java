/*
 * Administers brandings and their assignment to user groups as a stateless session bean. Every
 * public method follows one pattern: build a single branding task from the arguments, run it
 * through the inherited executeTask with the caller's SecuritySession, and return the task
 * result's object if there is one. No method here inspects the result's success flag or throws on
 * its own, so nothing in this class turns a failed result into an exception.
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

/**
 * Local and remote views of the same stateless bean; the resource annotations bind the database,
 * XA JMS connection factory and event destination component names to their server lookups.
 */
@Stateless
@Local(BrandingAdminServiceLocal.class)
@Remote(BrandingAdminService.class)
@Resources({ @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		     @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
	         @Resource(type = Destination.class, name = "jms/eldanex/EventDest",lookup = "java:global/jms/TEAMS/events") })
public class BrandingAdminBean extends TeamsSessionBean
{
	private static final Log	log	= LogFactory.getLog(BrandingAdminBean.class);

	// Returns the list exactly as the task result holds it, and the bean applies no filtering of
	// its own.
	public List<Branding> retrieveAllBrandings(SecuritySession securitySession) throws BaseTeamsException {

		log.trace(">>>RetrieveBranding");
        RetrieveAllBrandConfigurationTask retrieveBrandingTask = new RetrieveAllBrandConfigurationTask();
		TaskResult<List<Branding>> result = super.executeTask(retrieveBrandingTask, securitySession);

		List<Branding> brandingList = result.getResultObject();

		log.trace("<<<RetrieveBranding");

		return brandingList;
	}
	// Looks a branding up by its TeamsIdentifier and returns whatever the task left as the result
	// object, unchanged.
	public Branding retrieveBrandingById(TeamsIdentifier brandingId, SecuritySession securitySession) throws BaseTeamsException {

		log.trace(">>>retrieveBrandingById");
		RetrieveBrandConfigurationByIdTask retrieveBrandingTask = new RetrieveBrandConfigurationByIdTask(brandingId);
		TaskResult<Branding> result = super.executeTask(retrieveBrandingTask, securitySession);

		Branding branding = result.getResultObject();

		log.trace("<<<retrieveBrandingById");

		return branding;

	}

	// Stores a new branding and returns the identifier the task produced for it, which is the kind
	// of id that retrieveBrandingById, deleteBranding and the user-group methods take.
	public TeamsIdentifier addBranding(Branding branding,  SecuritySession securitySession) throws BaseTeamsException{
		log.trace(">>>AddBranding");

		AddBrandConfiugrationTask task = new AddBrandConfiugrationTask(branding);
		TaskResult<TeamsIdentifier> result = super.executeTask(task, securitySession);
		TeamsIdentifier brandingId = result.getResultObject();

		log.trace("<<<AddBranding");
		return brandingId;

	}

	// The task result is discarded, so this method reports nothing back beyond returning normally
	// or letting a BaseTeamsException from executeTask through.
	public void updateBranding(Branding branding, SecuritySession securitySession) throws BaseTeamsException {

		log.trace(">>>updateBranding");

		UpdateBrandConfigurationTask task = new UpdateBrandConfigurationTask(branding);
		 super.executeTask(task, securitySession);

		log.trace("<<<updateBranding");
	}

	// Deletes by identifier alone, so the caller does not need to load the branding first.
	public void deleteBranding(TeamsIdentifier brandingId, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>DeleteBranding");

        DeleteBrandConfigurationTask deleteBrandingTask = new DeleteBrandConfigurationTask(brandingId);
		super.executeTask(deleteBrandingTask, securitySession);

		log.trace("<<<DeleteBranding");

	}

	// Links a user group, identified by a TeamsNumberIdentifier rather than a TeamsIdentifier, to
	// a branding. This method and its delete counterpart log the ids at debug level, whereas the
	// other methods trace only entry and exit.
	public void addUserGroupBranding(TeamsNumberIdentifier userGroupId, TeamsIdentifier brandingId,SecuritySession securitySession) throws BaseTeamsException {
		log.debug(">>>addUserGroupBranding " + userGroupId + " brandingId " + brandingId);

		AddUserGroupBrandingTask task = new AddUserGroupBrandingTask(userGroupId,brandingId);
		super.executeTask(task, securitySession);

		log.debug("<<<addUserGroupBranding");

	}

	  // Single-branding lookup keyed by user group, the read side of addUserGroupBranding.
	  public Branding retrieveBrandingForUserGroup(TeamsNumberIdentifier userGroupId,SecuritySession securitySession) throws BaseTeamsException
	  {

	    log.trace(">>>retrieveBrandingForUserGroup");
        RetrieveBrandConfByUserGroupIdTask retrieveBrandingTask = new RetrieveBrandConfByUserGroupIdTask(userGroupId);
	    TaskResult<Branding> result = super.executeTask(retrieveBrandingTask,
	                                                    securitySession);

	    Branding branding = result.getResultObject();

	    log.trace("<<<retrieveBrandingForUserGroup");

	    return branding;
	  }

	  // The task takes no constructor arguments, so which brandings come back depends only on the
	  // task and the SecuritySession handed to executeTask.
	  public List<Branding> retrieveBrandingsForCurrentUser(SecuritySession securitySession) throws BaseTeamsException
	  {

	    log.trace(">>>retrieveBrandingsForCurrentUser");

        RetrieveBrandConfsOnCurrentSessionTask retrieveBrandingTask = new RetrieveBrandConfsOnCurrentSessionTask();

	    TaskResult<List<Branding>> result = super.executeTask(retrieveBrandingTask,
	                                                          securitySession);

	    List<Branding> brandingList = result.getResultObject();

	    log.trace("<<<retrieveBrandingsForCurrentUser");

	    return brandingList;

	  }

	  // Same session-driven lookup as retrieveBrandingsForCurrentUser, but it returns the
	  // UserGroupBranding link records rather than the brandings themselves.
	  public List<UserGroupBranding> retrieveUserGroupBrandingsForCurrentUser(SecuritySession securitySession) throws BaseTeamsException
	  {

	    log.trace(">>>retrieveUserGroupBrandingsForCurrentUser");

	    RetrieveUserGroupBrandingsOnCurrentSessionTask retrieveBrandingTask = new RetrieveUserGroupBrandingsOnCurrentSessionTask();

	    TaskResult<List<UserGroupBranding>> result = super.executeTask(retrieveBrandingTask, securitySession);

	    List<UserGroupBranding> brandingList = result.getResultObject();

	    log.trace("<<<retrieveUserGroupBrandingsForCurrentUser");

	    return brandingList;

	  }

	  // Undoes addUserGroupBranding for the given group and branding pair, and the task result is
	  // discarded.
	  public void deleteUserGroupBranding(TeamsNumberIdentifier userGroupId,TeamsIdentifier brandingId,SecuritySession securitySession) throws BaseTeamsException {
	    log.debug(">>>deleteUserGroupBranding " + userGroupId + " brandingId " + brandingId);

	    DeleteUserGroupBrandingTask task = new DeleteUserGroupBrandingTask(userGroupId,brandingId);
	    super.executeTask(task, securitySession);

	    log.trace("<<<addUserGroupBranding");

	  }

}
