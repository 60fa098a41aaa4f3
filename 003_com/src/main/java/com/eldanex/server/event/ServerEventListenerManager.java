/*
 * Builds the list of server event listeners named in the comma-separated
 * SERVER/EVENTS/EVENT_LISTENERS preference, creating each class by reflection through its public
 * no-argument constructor. The list is kept in the CacheManager under the EVENT_INFO region, so
 * later calls reuse the same listener instances for as long as that cache entry lives.
 */
package com.eldanex.server.event;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Responsible for providing the cached lists of Eldanex 
 * event listeners available to the server.
 *
 */
public class ServerEventListenerManager 
{
    private static final Log log = LogFactory.getLog(ServerEventListenerManager.class);
	    
    /**
     * Cache key for the listener list, paired with the EVENT_INFO region both when reading and
     * when writing.
     */
    private static final String SERVER_EVENT_LISTENERS_KEY = "ServerEventListenerManager.SERVER_EVENT_LISTENERS_KEY";
    
    
	public static List<EldanexEventListener> getListeners() throws BaseTeamsException
	{
		List<EldanexEventListener> listeners = null;
		listeners = (List<EldanexEventListener>)CacheManager.getInstance().getCachedObject("EVENT_INFO",
				                                                                           SERVER_EVENT_LISTENERS_KEY);
		
    	// A cache miss rebuilds the list; if any class fails to load, nothing is stored, so the
    	// next call tries again.
    	if(listeners == null) 
    	{
    		log.debug("Loading event listeners...");
            String classesString = Preferences.getPreference("SERVER", 
                                                             "EVENTS", 
                                                             "EVENT_LISTENERS", 
                                                             true);
    		// An absent or empty preference still caches an empty list, so the preference is not
    		// read again on later calls.
    		if(classesString != null && classesString.length() != 0) 
    		{
    			boolean debug = log.isDebugEnabled();
    			// Commons-lang split treats adjacent commas as one, so "a.B, c.D" yields two
    			// names, which are trimmed below and added in that order.
    			String[] listenerClasses = StringUtils.split(classesString, ',');
    			listeners = new ArrayList<EldanexEventListener>(listenerClasses.length);
    			for(int i = 0; i < listenerClasses.length; ++i) 
    			{
    				String clazz = listenerClasses[i].trim();
    				if(debug) 
    				{
    					log.debug("Creating listener class " + clazz);
    				}
    				try 
    				{
    					listeners.add((EldanexEventListener)(Class.forName(clazz).newInstance()));
    				}
    				catch(Exception e) 
    				{
    					// A bad class name, a missing constructor or a class that is not an
    					// EldanexEventListener all end the whole load with this configuration
    					// error.
    					throw new BaseTeamsException("message.error.common.invalid-configuration",
    							                     "Invalid event listener configuration. Cannot instantiate class " + clazz + ':' + e, 
    							                     e);
    				}
    			}
    		} 
    		else 
    		{
    			log.info("No eldanex server event listeners specified");
    			listeners = new ArrayList<EldanexEventListener>(0);
    		}
    		log.debug("Listeners cached.");
            CacheManager.getInstance().setCachedObject("EVENT_INFO",
                                                       SERVER_EVENT_LISTENERS_KEY,
                                                       listeners);    		
    	}
    	return listeners;
    }    
}
