package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task retrieves the system back end status and details.
 * 
 */
public class RetrieveSystemDetailsTask extends TeamsTask<Map<String, String>> {
    private static final Log log = LogFactory
            .getLog(RetrieveSystemDetailsTask.class);
    
    /**
     * Stays null if the static block fails, so retrieveBuildProperties would then throw a
     * BaseTeamsException on every call rather than at class load.
     */
    private static Properties buildProperties = null;
    
    /**
     * These preference values are read once, when the class loads; later preference changes are
     * not seen until the class is reloaded.
     */
    private static String OTMM_RESOURCE_ID = Preferences.getPreference(
            "OTDS", "GENERAL", "OTMM_RESOURCE_ID",
            "");

    private static String OTDS_BASE_URL = Preferences.getPreference(
            "OTDS", "GENERAL", "OTDS_BASE_URL",
            "");
    
    private static String OTDS_LOGIN_PAGE_ENABLED = Preferences.getPreference(
            "SECURITY", "SERVER", "OTDS_LOGIN_PAGE_ENABLED",
            "false");
    
    private static String ALLOW_REMOTE_USER_LOGIN = Preferences.getPreference(
            "SECURITY", "SERVER", "ALLOW_REMOTE_USER_LOGIN",
            "N");
    
    private static String NO_SESSION_URL = Preferences.getPreference(
            "SECURITY", "SERVER", "NO_SESSION_URL",
            "");
    
    //Load the build properties; failures are only logged
    static
    {
        // Any failure, including a missing TEAMS_HOME, is only logged so that class loading still
        // succeeds.
        try
        {
          //Load the system build properties
            String configPath = get( "TEAMS_HOME") + "/data/cs/global/build.properties";
            
            File buildPropertyFile = new File(configPath);
            
            InputStream inStream = null;
            // The stream is never closed here, so each class load holds the file open until
            // garbage collection.
            inStream = new FileInputStream(buildPropertyFile);
        
            buildProperties = new java.util.Properties();
            buildProperties.load(inStream);
        }
        catch(Exception e)
        {
           log.error(e);
        }
        
        
        
    }
    

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        // Null object - no required fields with no parameters.
    }

    /**
     * This retrieves the information.
     */
    @Override
    protected TaskResult<Map<String ,String >> executeTask(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.debug(">>RetrieveSystemDetailsTask");
        TaskResult<Map<String ,String >> propertiesResult = new TaskResult<Map<String ,String >>();
        //Map of Properties
        Map<String, String> propertiesMap = new HashMap <String,String>();
        
        
        //Retrieve System Build Properties Information
        Map <String,String> buildPropertiesMap = retrieveBuildProperties();
        // Build values and preference values share one flat map, so a key name must stay unique
        // across both sources.
        propertiesMap.putAll(buildPropertiesMap);
        
        propertiesResult.setResultObject(propertiesMap);
        
        log.debug("<<RetrieveSystemDetailsTask");
        return propertiesResult;
    }

    /**
     * Retrieves System Build Properties Information    
     * 
     */
    private static Map<String, String> retrieveBuildProperties() throws BaseTeamsException
    {
        log.debug(">>retrieveBuildProperties");
        Map<String, String> buildPropertiesMap = new HashMap <String,String>();
        if(buildProperties == null)
        {
            throw new BaseTeamsException("message.error.system.settings.retrieval.failed", "Unable to load the system build properties") ;
        }
     
        // A key absent from the file is stored with a null value rather than omitted.
        buildPropertiesMap.put("BUILD_NUMBER", buildProperties.getProperty("BUILD_NUMBER"));
        buildPropertiesMap.put("BUILD_VERSION", buildProperties.getProperty("BUILD_VERSION"));
        buildPropertiesMap.put("BUILD_DATE_STRING", buildProperties.getProperty("BUILD_DATE_STRING"));
        buildPropertiesMap.put("PATCH_VERSION", buildProperties.getProperty("PATCH_VERSION"));
        buildPropertiesMap.put("OTMM_RESOURCE_ID", OTMM_RESOURCE_ID);
        buildPropertiesMap.put("OTDS_BASE_URL", OTDS_BASE_URL);
        buildPropertiesMap.put("OTDS_LOGIN_PAGE_ENABLED", OTDS_LOGIN_PAGE_ENABLED);
        buildPropertiesMap.put("ALLOW_REMOTE_USER_LOGIN", ALLOW_REMOTE_USER_LOGIN);
        buildPropertiesMap.put("NO_SESSION_URL", NO_SESSION_URL);
        
        log.debug("<<retrieveBuildProperties");
        return buildPropertiesMap;
    }
    
    
    
    /**
     * Gets a system path.
     * 
     * @param name
     *            the name of the path property, e.g. DATA_HOME, TEAMS_HOME,
     *            etc.
     *            
     * @return the value associated with the name, or throws the relavant exception
     * if it is not set or empty.
     */
    private static String get(String name) throws BaseTeamsException
    {
        String value = System.getProperty(name);
        // An empty value is treated like an unset one; with TEAMS_HOME set to "/opt/teams" the
        // file read is "/opt/teams/data/cs/global/build.properties".
        if(value == null || value.isEmpty() == true)
        {
            throw new BaseTeamsException("message.error.system.settings.retrieval.failed", "Unable to retrieve the system property name=[" + name + "]") ;
        } 
        else 
        {
            return value;
        }
    }
}
