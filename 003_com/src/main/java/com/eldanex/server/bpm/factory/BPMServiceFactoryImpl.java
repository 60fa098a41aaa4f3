package com.eldanex.server.bpm.factory;

import com.eldanex.bpm.EldanexBpmException;
import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.BPMServiceFactory;
import com.eldanex.bpm.BPMServicePlugin;
import com.eldanex.bpm.BpmAuthenticationException;
import com.eldanex.bpm.BpmConnectionException;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.encryption.encryption.BPMLoginDataReader;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A BPM factory for obtaining BPMService instances
 */
public class BPMServiceFactoryImpl  implements BPMServiceFactory  {
	public static final String BPM_CONCRETE_CLASS = "BPM_CONCRETE_CLASS";
	public static final String DEFAULT_BPM_SERVICE = "com.weldero.mediamanager.bpm.plugin.server.OpenTextBPMService";

	/**
	 * Created eagerly at class load, so getInstance always returns the same factory.
	 */
	private static BPMServiceFactoryImpl _instance = new BPMServiceFactoryImpl();
	
	private static final Log log = LogFactory.getLog(BPMServiceFactoryImpl.class);
	
	/**
	 * Gets an instance of the BPMService factory
	 * 
	 * @return the factory instance
	 */
	public static BPMServiceFactoryImpl getInstance() {
		return _instance;
	}

	
	/**
	 * The class name comes from the BPM/SERVER preferences, defaulting to DEFAULT_BPM_SERVICE;
	 * overridable by subclasses.
	 */
	protected String getBpmServiceClassName() {
		String bpmConcreteClass = Preferences.getPreference("BPM", "SERVER",
				BPM_CONCRETE_CLASS,
				DEFAULT_BPM_SERVICE);
		return bpmConcreteClass;
	}
	
	/**
	 * Gets the BPMService object for a given user
	 * 
	 * @param loginUserId 		the application user's login id, required
	 * @param securitySesssion the security session
	 * @return the BPMService used to interact with the BPM framework
	 * @throws EldanexBpmException
	 * @throws BpmAuthenticationException
	 * @throws BpmConnectionException 
	 */
	public BPMService getBPMService( String loginUserId, SecuritySession securitySesssion)
	throws EldanexBpmException, BpmAuthenticationException, BpmConnectionException   {
		
        String bpmConcreteClass = getBpmServiceClassName();
        
        // Cached plugins are stored per security session, keyed by the session id, so each session
        // gets its own delegate; all entries share the one key "BPM_PROCESS".
        String sessionCacheCategory = Integer.toString(securitySesssion.getId());
        String key = "BPM_PROCESS";
        // Lookup the cache to check if we have delegate associated
        Object objectInCache;
        BPMServicePlugin bpmServicePlugin = null;
        objectInCache = CacheManager.getInstance().getCachedObject(sessionCacheCategory, key);
        if(objectInCache != null) {
        	bpmServicePlugin = (BPMServicePlugin) objectInCache;
        	// Verify that we have the same bpm delegate class as the property indicates, 
        	// the property could be changed during a session
        	if(!bpmServicePlugin.getClass().getName().equals(bpmConcreteClass)) {
        		bpmServicePlugin = null;
        	}
        	else
        		log.debug("Retrieved BPM delegate from cache.");	  		
        }

        // No delegate found in the cache, construct the new delegate 
        if(bpmServicePlugin == null) {
        	log.info("No BPM delegate cached or bpm configuration changed, constructing new delegate for the user:" + loginUserId);
        	log.debug("BPM Server Concerete Implementation: " + bpmConcreteClass);
            Class bpmServicePluginClass = null;
            try {
            	bpmServicePluginClass = Class.forName(bpmConcreteClass);
            }
            catch (ClassNotFoundException e) {
            	throw new EldanexBpmException(
            			"message.error.bpm.cannot-connect-process-server",
            			"Unable to locate BPMServicePlugin :" + bpmConcreteClass, e);
            }
    
            // Checked before instantiating so a misconfigured class fails with a clear error
            // rather than a ClassCastException on the cast.
            if (!BPMServicePlugin.class.isAssignableFrom(bpmServicePluginClass)) {
            	throw new EldanexBpmException(
            			"message.error.bpm.must-implement-bpmserviceplugin",
            			"BPM Service class must implement BPMServicePlugin. [" + bpmConcreteClass + "]");
            }
    
            try {
            	// Requires a public no-argument constructor; otherwise InstantiationException or
            	// IllegalAccessException is raised and rethrown as a connection error.
            	bpmServicePlugin = (BPMServicePlugin) bpmServicePluginClass.newInstance();
          	if (bpmServicePlugin != null) {
            		// append domain name to login name if needed
            		StringBuffer domainLoginName = new StringBuffer(loginUserId);
             		if (securitySesssion.getDomainName() != null) {
             			
             			// if no @ in the name then always postfix domain name
             			if(loginUserId.indexOf('@') == -1) {
             				// A login without '@' always gets the session's domain appended, e.g.
             				// "jsmith" with domain "corp" becomes "jsmith@corp".
             				domainLoginName = domainLoginName.append('@').append(securitySesssion.getDomainName());
            			}
            			
            			// Handle case where user provides domain
            			// with the user name but in wrong case.
            			// Only add @domain if login id doesnt already have domain
            			// on the end
           				else if(!loginUserId.toLowerCase().endsWith(
           						"@" +securitySesssion.getDomainName().toLowerCase())){
           					domainLoginName = domainLoginName.append('@').append(securitySesssion.getDomainName());
           				}
                    	bpmServicePlugin.initialize(domainLoginName.toString(), securitySesssion.getOtdsValidatedOTMMTicket());
             		}
              		else 
              		{
                    	// With no session domain the login id is passed unchanged.
                    	bpmServicePlugin.initialize(domainLoginName.toString(), securitySesssion.getOtdsValidatedOTMMTicket());
              		}
            	}
            	
            	// Don't cache objects for internal BPM configuration users
            	if(!BPMLoginDataReader.isUserBPMInternal(loginUserId))
            		CacheManager.getInstance().setCachedObject(sessionCacheCategory, key, bpmServicePlugin);
            }
            catch (InstantiationException e) {
            	throw new EldanexBpmException(
            			"message.error.bpm.cannot-connect-process-server",
    					"Unable to Connect Process Instance", e);
            }
            catch (IllegalAccessException e) {
            	throw new EldanexBpmException(
            			"message.error.bpm.cannot-connect-process-server",
    					"Unable to Connect Process Instance", e);
            }
        }

        return bpmServicePlugin;
	}
	
}
