/*
 * Serves branding records, including lookups by user, id and locale, as a stateless session bean.
 * Every operation builds a task that receives the same storage manager. That manager is held in
 * one static field and created on first use under a class lock, so all instances of the bean in
 * this class loader share it. Most methods run their task with the caller's SecuritySession. The
 * lookups by id and by locale take no session and call the four-argument executeTask with null and
 * two false flags.
 */
package com.eldanex.server.branding.bean;

import com.eldanex.branding.Branding;
import com.eldanex.branding.NoBrandingExistsException;
import com.eldanex.branding.interfaces.BrandingService;
import com.eldanex.branding.interfaces.BrandingServiceLocal;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandingStorageManagerInterface;
import com.eldanex.server.branding.task.AddBrandingTask;
import com.eldanex.server.branding.task.DeleteBrandingTask;
import com.eldanex.server.branding.task.RetrieveBrandingByIdTask;
import com.eldanex.server.branding.task.RetrieveBrandingForLocale;
import com.eldanex.server.branding.task.RetrieveBrandingTask;
import com.eldanex.server.branding.task.SetDefaultBrandingTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.user.UserIdentifier;

import java.io.File;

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

@Stateless
@Local(BrandingServiceLocal.class)
@Remote(BrandingService.class)
@Resources({ @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		     @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
	         @Resource(type = Destination.class, name = "jms/eldanex/EventDest",lookup = "java:global/jms/TEAMS/events") })
public class BrandingBean extends TeamsSessionBean
{
	private static final Log	log	= LogFactory.getLog(BrandingBean.class);

	// Shared across every bean instance, and read and written only inside the synchronized block
	// of getBrandingStorageManager.
	private static BrandingStorageManagerInterface brandingStorageManager;

	/**
	 * Lazy load the BrandingStorageManager.
	 */
	private static BrandingStorageManagerInterface getBrandingStorageManager()
	{
	  // Locking on the class for both the null check and the assignment means concurrent first
	  // calls create only one manager; every later call still takes the lock before returning it.
	  synchronized(BrandingBean.class)
	  {
	    if (brandingStorageManager==null)
	    {
	      brandingStorageManager = new BrandingStorageManager();
	    }
	    return brandingStorageManager;
	  }
	}

	public Branding retrieveBranding(UserIdentifier userIdentifier, SecuritySession securitySession)
					throws NoBrandingExistsException, BaseTeamsException {

		log.trace(">>>RetrieveBranding");
		// Branding chosen for the given user identifier; the raw TaskResult means the result
		// object is cast to Branding here, so a task returning another type would fail with
		// ClassCastException.
		RetrieveBrandingTask retrieveBrandingTask = new RetrieveBrandingTask(userIdentifier,getBrandingStorageManager());
		TaskResult result = super.executeTask(retrieveBrandingTask, securitySession);

		Branding branding = (Branding) result.getResultObject();

		log.trace("<<<RetrieveBranding");

		return branding;
	}
	public Branding retrieveBrandingById(TeamsIdentifier brandingId) throws NoBrandingExistsException, BaseTeamsException {

		log.trace(">>>retrieveBrandingById");
		RetrieveBrandingByIdTask retrieveBrandingTask = new RetrieveBrandingByIdTask(brandingId,getBrandingStorageManager());
		// No SecuritySession is supplied, so this lookup can be called without one; the two false
		// arguments go to the inherited four-argument executeTask.
		TaskResult result = super.executeTask(retrieveBrandingTask, null, false, false);

		Branding branding = (Branding) result.getResultObject();

		log.trace("<<<retrieveBrandingById");

		return branding;

	}

	public TeamsIdentifier addBranding(Branding branding, File brandingConfiguration, SecuritySession securitySession) throws BaseTeamsException{
		log.trace(">>>AddBranding");

		// The task gets the branding and the shared manager, and its result object is cast to the
		// new branding's TeamsIdentifier.
		AddBrandingTask addBrandingTask = new AddBrandingTask(branding,getBrandingStorageManager());
		TaskResult result = super.executeTask(addBrandingTask, securitySession);
		TeamsIdentifier brandingId = (TeamsIdentifier) result.getResultObject();

		log.trace("<<<AddBranding");
		return brandingId;

	}

	public void deleteBranding(Branding branding, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>DeleteBranding");

		// Takes the whole Branding object, unlike the delete in BrandingAdminBean, which takes
		// only an identifier.
		DeleteBrandingTask deleteBrandingTask = new DeleteBrandingTask(branding,getBrandingStorageManager());
		super.executeTask(deleteBrandingTask, securitySession);

		log.trace("<<<DeleteBranding");

	}

	public void setDefaultBranding(Branding branding,SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>SetDefaultBranding");

		// The task receives the branding to make default plus the shared manager, and its result
		// is discarded.
		SetDefaultBrandingTask setDefaultBrandingTask = new SetDefaultBrandingTask(branding,getBrandingStorageManager());
		super.executeTask(setDefaultBrandingTask, securitySession);

		log.trace("<<<SetDefaultBranding");

	}

	public Branding retrieveBrandingForLocale(String locale, String brandingType)
					throws NoBrandingExistsException, BaseTeamsException {

	    log.trace(">>retrieveBrandingForLocale");
	    RetrieveBrandingForLocale retrieveBrandingTask = new RetrieveBrandingForLocale(locale, brandingType, getBrandingStorageManager());
		// Like retrieveBrandingById, this runs with a null session and both flags false; locale
		// and brandingType are passed to the task as given, with no checks here.
		TaskResult result = super.executeTask(retrieveBrandingTask, null, false, false);

		Branding branding = (Branding) result.getResultObject();

		log.trace("<<retrieveBrandingForLocale");

		return branding;
	}


}
