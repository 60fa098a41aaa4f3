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
import org.jboss.ejb3.annotation.Clustered;

/*
* BrandingBean
*
* The bean that implements the brand management-related services. There is one
* and only BrandingStorageManager shared by all instances of this bean.
*/
@Stateless
@Local (BrandingServiceLocal.class)
@Remote (BrandingService.class)
@Resources (
    {@Resource (type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
     @Resource (type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
     @Resource (type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events") }
)
@Clustered
public class BrandingBean extends TeamsSessionBean
{
    // Static so that every pooled instance shares one logger.
    private static final Log log = LogFactory.getLog(BrandingBean.class);
    // Shared by all instances of this bean and created lazily; read and written only inside the
    // class lock in getBrandingStorageManager.
    private static BrandingStorageManagerInterface brandingStorageManager;

    /**
     * Default constructor.
     */
    public BrandingBean()
    {
    }

    // Creates the single shared storage manager on first use. The whole check and create run under
    // the class lock, so two threads cannot each build one, and a thread always sees the instance
    // another thread stored.
    private static BrandingStorageManagerInterface getBrandingStorageManager()
    {
        synchronized(BrandingBean.class)
        {
            if (brandingStorageManager == null)
            {
                brandingStorageManager =  new BrandingStorageManager();
            }
            return brandingStorageManager;
        }
    }

    /**
     * Retrieves the branding for the given user.
     * 
     * @param userIdentifier userIdentifier
     * @param securitySession securitySession
     * @return Branding
     * @throws BaseTeamsException BaseTeamsException
     */
    public Branding retrieveBranding(UserIdentifier userIdentifier, SecuritySession securitySession)
        throws NoBrandingExistsException, BaseTeamsException
    {
        log.trace(">>>RetrieveBranding");
        // Each task is handed the shared storage manager rather than creating its own.
        RetrieveBrandingTask retrieveBrandingTask = new RetrieveBrandingTask(userIdentifier, getBrandingStorageManager());
        TaskResult result = super.executeTask(retrieveBrandingTask, securitySession);
        Branding branding  = (Branding)result.getResultObject();
        log.trace("<<<RetrieveBranding");
        return branding;
    }



    /**
      * Retrieves a branding by id.
      *
      * No security context (or security checks) are required for
     * retrieving a branding via this method.
      * @param brandingId id of the branding
      * @return the Branding object
     * @throws BaseTeamsException BaseTeamsException
     */
    public  Branding retrieveBrandingById(TeamsIdentifier brandingId)
    throws NoBrandingExistsException, BaseTeamsException
    {
        log.trace(">>>retrieveBrandingById");
        RetrieveBrandingByIdTask retrieveBrandingTask = new RetrieveBrandingByIdTask(brandingId, getBrandingStorageManager());
        // Runs with no security session and with both extra flags off, so callers need not be
        // logged in; this is the path used before a session exists.
        TaskResult result = super.executeTask(retrieveBrandingTask, null, false, false);
        Branding branding = (Branding) result.getResultObject();
        log.trace("<<<retrieveBrandingById");
        return branding;
    }

    /**
    * Adds a branding.
    *
    * @param branding the branding to add
    * @param brandingConfiguration brandingConfiguration
    * @param securitySession the security context
     * @throws BaseTeamsException BaseTeamsException
     * @return TeamsIdentifier
     */
    public TeamsIdentifier addBranding(Branding branding, File brandingConfiguration, SecuritySession securitySession)
        throws BaseTeamsException
    {
        log.trace(">>>AddBranding");
        // The brandingConfiguration file parameter is not passed on and plays no part in the add.
        AddBrandingTask addBrandingTask = new AddBrandingTask(branding, getBrandingStorageManager());
        TaskResult result = super.executeTask(addBrandingTask, securitySession);
        TeamsIdentifier brandingId = (TeamsIdentifier)result.getResultObject();
        log.trace("<<<AddBranding");
        return brandingId;
    }

    /**
     * Deletes a branding.
     *
     * @param branding the branding
     * @param securitySession the security context
      * @throws BaseTeamsException BaseTeamsException
      */
    public  void deleteBranding(Branding branding, SecuritySession securitySession)
        throws BaseTeamsException
    {
        log.trace(">>>DeleteBranding");
        // The whole Branding is passed, not only its id; the storage manager later loads the
        // entity by branding.getId().
        DeleteBrandingTask deleteBrandingTask = new DeleteBrandingTask(branding, getBrandingStorageManager());
        super.executeTask(deleteBrandingTask, securitySession);
        log.trace("<<<DeleteBranding");
    }

    /**
     * Sets a branding as the default branding.
     *
     * @param branding the branding
     * @param securitySession the security context
     * @throws BaseTeamsException BaseTeamsException
     */
    public void setDefaultBranding(Branding branding, SecuritySession securitySession)
        throws BaseTeamsException
    {
        log.trace(">>>SetDefaultBranding");
        // Setting the branding that is already the default is a no-op in the storage manager.
        SetDefaultBrandingTask setDefaultBrandingTask = new SetDefaultBrandingTask(branding, getBrandingStorageManager());
        super.executeTask(setDefaultBrandingTask, securitySession);
        log.trace("<<<SetDefaultBranding");
    }

    /**
     * Retrieve the branding for a locale.
     *
     * No security context (or security checks) are required for
     * retrieving a branding via this method.
     *
     * @param locale locale
     * @param brandingType the type of product that is branded
     * @throws com.eldanex.branding.NoBrandingExistsException if the branding can't be found
     * @throws BaseTeamsException BaseTeamsException
     * @return Branding
     */
    public Branding retrieveBrandingForLocale(String locale, String brandingType)
    throws NoBrandingExistsException, BaseTeamsException
    {
        log.trace(">>retrieveBrandingForLocale");
        RetrieveBrandingForLocale retrieveBrandingTask = new RetrieveBrandingForLocale(locale, brandingType, getBrandingStorageManager());
        // Runs without a security session, like retrieveBrandingById, so it can serve a login page
        // before authentication.
        TaskResult result = super.executeTask(retrieveBrandingTask, null, false, false);
        Branding branding = (Branding)result.getResultObject();
        log.trace("<<retrieveBrandingForLocale");
        return branding;
    }
}
