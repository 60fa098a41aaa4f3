/*
 * Builds the server's event listener list from a comma-separated system setting of class names,
 * creating each listener with its no-argument constructor, and keeps the list in the shared
 * "EVENT_INFO" cache region so later calls reuse the same instances instead of loading classes
 * again.
 */
package com.eldanex.server.event;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages the loading of Eldanex server event listener classes and allows
 * retrieval of the list.
 */
public class ServerEventListenerManager 
{
  private static final Log log = LogFactory.getLog(ServerEventListenerManager.class);
  
  private static final String SERVER_EVENT_LISTENERS_KEY = "ServerEventListenerManager.SERVER_EVENT_LISTENERS_KEY";
  
  /**
   * Returns registered Eldanex server event listeners.
   * 
   * @return A list of EldanexEventListeners.  Will not return null.
   */
  public static List<EldanexEventListener> getListeners() throws BaseTeamsException {
    // A null here means nothing is cached yet; a cached empty list counts as a hit, so an unset
    // setting is not read again on every call.
    List<EldanexEventListener> listeners = (List<EldanexEventListener>)CacheManager.getInstance().getCachedObject("EVENT_INFO", SERVER_EVENT_LISTENERS_KEY);
    
    if(listeners == null) {
      log.debug("Loading event listeners...");
      String classesString = SystemSettingTaskHelper.getSystemSetting("SERVER", "EVENTS", "EVENT_LISTENERS");
      
      // A null or empty setting yields an empty list, which is still cached below, so callers
      // never receive null.
      if(classesString == null || classesString.length() == 0) {
        log.info("No eldanex server event listeners specified");
        listeners = new ArrayList<EldanexEventListener>(0);
      }
      else {
        boolean debug = log.isDebugEnabled();
        // StringUtils.split drops empty tokens, so "a.B,,c.D" gives two names, and each name is
        // trimmed, so spaces around commas are allowed.
        String[] listenerClasses = StringUtils.split(classesString, ',');
        listeners = new ArrayList<EldanexEventListener>(listenerClasses.length);
        Class clazz;
        for(int i = 0; i < listenerClasses.length; i++) {
          String clStr = listenerClasses[i].trim();
          if(debug) log.debug("Creating listener class " + clStr);
          try {
            clazz = Class.forName(clStr);
            EldanexEventListener listener = (EldanexEventListener)clazz.newInstance();
            listeners.add(listener);
          }
          catch (Exception e) {
            // Any failure to load, cast or construct one class aborts the whole load before
            // caching, so the next call retries from the setting.
            throw new BaseTeamsException("message.error.common.invalid-configuration", 
                                         "Invalid event listener configuration. " +
                                         "Cannot instantiate class " + clStr + ':' + e, 
                                         e);
          }
        }
      }
      log.debug("Listeners cached.");
      CacheManager.getInstance().setCachedObject("EVENT_INFO", SERVER_EVENT_LISTENERS_KEY, listeners);
     }
        return listeners;
  }

}
