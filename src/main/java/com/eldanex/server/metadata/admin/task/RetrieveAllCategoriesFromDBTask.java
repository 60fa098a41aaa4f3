/*
 * Loads every metadata category from the database through MetadataEntityStorageManager, using the
 * StorageContext carried by the request, and returns the categories as an array in a TaskResult.
 * executeTask delegates to loadCategories, logs the array as XML when debug is enabled, and then
 * calls clearLocalCache() on both metadata storage managers. RetrieveAllCategoriesTask runs this
 * task when it did not get a result from the staging-file task.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataCategoryEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Executes a task to retrieve the metadata categories from the DB.
 *
 */
public class RetrieveAllCategoriesFromDBTask extends TeamsTask<MetadataCategory[]>
{
	/** The logger for this class */
    private static final Log log = LogFactory.getLog(RetrieveAllCategoriesFromDBTask.class);

    
    /**
     * Default constructor for RetrieveAllCategoriesFromDBTask
     */
    public RetrieveAllCategoriesFromDBTask()
    {
      // Empty
    }
    
    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected TaskResult<MetadataCategory[]> executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
    	log.trace(">>executeTask()");
    	
    	// The try/finally makes both clearLocalCache() calls run after the result is built. They
    	// also run when loadCategories or the debug serialization throws, so a failed load does
    	// not skip them.
    	try
    	{    	
	        MetadataCategory[] categories = null;
	    	categories = loadCategories(request);	
	
	    	// The whole array is serialized to an XML string only when debug logging is on, so
	    	// that cost is paid only then.
	    	if (log.isDebugEnabled())
	    	{
	    		String xmlString = JaxbSerializationUtil.serializeObjectArrayToString(categories, "MetadataFieldGroups");
	    		log.debug("MetadataFieldGroups XML = " + xmlString);
	    	}
	
	        TaskResult<MetadataCategory[]> result = new TaskResult<MetadataCategory[]>();
	        result.setResultObject(categories);
	
	    	log.trace("<<executeTask()");
	    	
	        return result;
    	}
    	finally
    	{
    		// Clear local store/cache
    		MetadataEntityStorageManager.getInstance().clearLocalCache();
    		MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();
    	}
    	
    }
    
    /**
     * The method to load the metadata categories
     * 
     * @param request The <code>TaskRequest</code>
     * @return An array of metadata category objects
     * @throws BaseTeamsException If any error occurs while loading the categories
     */
    private MetadataCategory[] loadCategories(TaskRequest request)
            throws BaseTeamsException
    {
    	// Only the map's values, the category entities, are used; its keys are ignored.
    	Map categoryMap = MetadataEntityStorageManager.getInstance().retrieveAllCategoriesWithoutFields(request.getStorageContext());
		Collection categoryCollection = categoryMap.values();
		// toArray fills an array presized to the collection's size, in whatever order the map's
		// values() iterates. An empty map yields a zero-length array.
		MetadataCategoryEntity[] categoryEntities = (MetadataCategoryEntity[]) categoryMap.values().toArray(new MetadataCategoryEntity[categoryCollection.size()]);

		MetadataCategory[] categories = new MetadataCategory[categoryEntities.length];
		
        // Each entity is unwrapped to its MetadataCategory at the same index, so three entities
        // give categories[0] to categories[2] in entity order.
        for(int i = 0; i < categoryEntities.length; i++)
        {
            categories[i] = categoryEntities[i].getCategory();
        }
        
        return categories;
    }

    /**
     * Method to fetch the version of the metadata configuration 
     * 
     * @param storageContext The <code>StorageContext</code>
     * @return The version string
     * @throws BaseTeamsException If any error occurs while loading version info
     */
    private String retrieveVersionInfo(StorageContext storageContext) throws BaseTeamsException {
        String majorVersion = null;
        String minorVersion = null;
        StringBuilder version = new StringBuilder();

        Connection connection = storageContext.getJDBCConnection();
        PreparedStatement versionStatement = null;
        ResultSet resultSet = null;
        try {
            String metadataVersionQuery = "Select major_version, minor_version from eldanex_version_info where component = ? ";
            versionStatement = connection.prepareStatement(metadataVersionQuery);

            versionStatement.setString(1, "METADATA");

            resultSet = versionStatement.executeQuery();

            if (resultSet.next())
            {
                majorVersion = resultSet.getString(1);
                minorVersion = resultSet.getString(2);
            }
            
        } catch (SQLException e) {
            this.throwSQLException(e, "Caught SQL Exception while loading metadata configuration version info.");
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(versionStatement, resultSet);
        }

        version.append(majorVersion).append(".").append(minorVersion);
        return version.toString();
    }

    private void throwSQLException(SQLException e, String debugMsg) throws BaseTeamsException {
        String msgId = "message.error.user.sql.exception";
        BaseTeamsException bte = new BaseTeamsException(msgId,debugMsg);
        bte.initCause(e);
        throw bte;
    }
    
	/**
	 * No request or session checks are made here; the empty body throws nothing.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// Empty
	}

}
