/*
 * Keeps a shared pool of BPMService connections that act as an internal server user rather than as
 * the calling user. getInstance creates the single pool on first use, with default sizes
 * overridden by BPM/SERVER preferences. The base ObjectPool calls createObject whenever it needs a
 * new connection. Each new connection first logs in a server user, then asks the BPM service
 * factory for a service bound to the configured login and domain.
 */
package com.eldanex.server.bpm.pool;

import com.eldanex.bpm.BPMService;
import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.BPMLoginCredentials;
import com.eldanex.common.encryption.encryption.BPMLoginDataReader;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.LoginServerUserTask;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BpmInternalUserConnectionPool extends ObjectPool<BPMService>
{	
	
	private  static final Log log = LogFactory.getLog(BpmInternalUserConnectionPool.class);
	/**
	 * Set by getInstance on its first call and returned to every later caller.
	 */
	private static BpmInternalUserConnectionPool pool = null;
	
	/*
	 * Defaults for pool sizes if no preference exists
	 */
	private static Integer PROCESS_SERVICE_PROXY_MIN_POOL_SIZE = 4;  
	private static Integer PROCESS_SERVICE_PROXY_MAX_POOL_SIZE = 10; 
	private static Integer PROCESS_SERVICE_PROXY_CLEANUP_TIME = 60;
	
	/**
	 * Runs once at class load, before any pool is built, so getInstance sees the preference
	 * values; only the maximum size and cleanup time are read here, so the minimum stays at its
	 * default of 4.
	 */
	static
	{
		// read the preferences, falling back to the defaults if they are not set
		PROCESS_SERVICE_PROXY_MAX_POOL_SIZE = Preferences.getIntPreference("BPM", "SERVER",
					"PROCESS_SERVICE_PROXY_MAX_POOL_SIZE", PROCESS_SERVICE_PROXY_MAX_POOL_SIZE);
		PROCESS_SERVICE_PROXY_CLEANUP_TIME = Preferences.getIntPreference("BPM", "SERVER",
				"PROCESS_SERVICE_PROXY_CLEANUP_TIME", PROCESS_SERVICE_PROXY_CLEANUP_TIME);
	}
	
	public static BpmInternalUserConnectionPool getInstance() throws BaseTeamsException
	{
		if(pool == null)
		{		
			// The cleanup time is handed to the base pool as its validation interval.
			pool = new BpmInternalUserConnectionPool(PROCESS_SERVICE_PROXY_MIN_POOL_SIZE, 
													 PROCESS_SERVICE_PROXY_MAX_POOL_SIZE, 
													 PROCESS_SERVICE_PROXY_CLEANUP_TIME);
		}
		
		return pool;
	}
	
	/**
     * Creates the initial pool
     * @throws BaseTeamsException 
     */
    private BpmInternalUserConnectionPool(int minObjects, int maxObjects, long validationInterval) throws BaseTeamsException
    {
        super(minObjects, maxObjects, validationInterval);
    }
	
	@Override
	protected BPMService createObject() throws BaseTeamsException
	{
		try 
		{
			// get the BPM login credentials
			BPMLoginCredentials bpmCredentials = BPMLoginDataReader.getBPMLoginData();
			// Built as login name, an at sign, then domain, e.g. name "svc" and domain "corp" give
			// svc@corp; the BPM service is requested under this name.
			String loginDomainName = bpmCredentials.getLoginName() + "@" + bpmCredentials.getDomain();
			
			// log in as an internal server user instead of a regular logon
			TaskRequest taskRequest = new TaskRequest();
	        SecuritySession internalSecuritySession = null;
	        try
	        {
	        	internalSecuritySession = new LoginServerUserTask("bpm.route.active.step.cache")
						        							.execute(taskRequest,null).getResultObject();
	        }
	        finally
	        {
	            try 
	            {
	            	// The request's storage context is closed whether or not the login succeeded;
	            	// a failure to close is only debug-logged, so it cannot replace the login
	            	// result or its exception.
	            	taskRequest.getStorageContext().close();
				} 
	            catch (BaseTeamsException e) 
				{
					log.debug("caught BaseTeamsException :" + e);
				}
	        }
			
			return BPMServiceFactoryImpl.getInstance().getBPMService(loginDomainName, internalSecuritySession);
		}
		catch (EncryptionException encEx)
		{
			// Credential read failures are rethrown as BaseTeamsException, the only checked
			// exception createObject declares.
			throw new BaseTeamsException("Error decrypting the BPM Details", encEx.getMessage(), encEx);
		}
		catch (IOException ioEx)
		{
			throw new BaseTeamsException("Error reading the BPM Details", ioEx.getMessage(), ioEx);
		}
	}	
}
