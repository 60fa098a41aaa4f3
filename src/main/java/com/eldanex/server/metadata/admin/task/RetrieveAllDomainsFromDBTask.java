package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Executes a task to retrieve the lookup domains from the DB.
 *
 */
public class RetrieveAllDomainsFromDBTask extends TeamsTask<LookupDomain[]>
{
	/** The logger for this class */
    private static final Log log = LogFactory.getLog(RetrieveAllDomainsFromDBTask.class);

    /** Indicates whether domain values are to be loaded or not */
	private boolean _loadDomainValues = true;
    
    /**
     * Default constructor for RetrieveAllDomainsFromDBTask
     */
    public RetrieveAllDomainsFromDBTask()
    {
      // Empty
    }
    
    /**
     * Parameterized constructor for RetrieveAllDomainsFromDBTask
     */
    public RetrieveAllDomainsFromDBTask(boolean loadDomainValues)
    {
      this._loadDomainValues = loadDomainValues;
    }
    
    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected TaskResult<LookupDomain[]> executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
    	// Caches are cleared in the finally block even when loading throws, so entities do not
    	// persist past this task.
    	log.trace(">>executeTask()");
    	
    	try
    	{
	        LookupDomain[] domains = null;
	        // The loadDomainValues flag is passed on unchanged; the default constructor sets it to
	        // true.
	        domains = loadDomains(request, session, _loadDomainValues);	
	
	    	if (log.isDebugEnabled())
	    	{
	    		// Serialization runs only with debug logging on; domains may be null here.
	    		String xmlString = JaxbSerializationUtil.serializeObjectArrayToString(domains, "LookupDomains");
	    		log.debug("MetadataLookupDomains XML = " + xmlString);
	    	}
	
	        TaskResult<LookupDomain[]> result = new TaskResult<LookupDomain[]>();
	        result.setResultObject(domains);
	
	    	log.trace("<<executeTask()");
	    	
	        return result;
    	}
    	finally
    	{
    		// Clear local store/cache
    		MetadataEntityStorageManager.getInstance().clearLocalCache();
    		// Both storage managers are cleared, since the lookup may fill either cache.
    		MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();
    	}
    	
    }
    
    /**
     * The method to load the lookup domains
     * 
     * @param request The <code>TaskRequest</code>
     * @param session The <code>SecuritySession</code>
     * @param loadDomainValues True to load domain values
     * @return An array of lookup domains, or null if none were returned
     * @throws BaseTeamsException If any error occurs while loading the domains
     */
    private LookupDomain[] loadDomains(TaskRequest request, SecuritySession session, boolean loadDomainValues)
            throws BaseTeamsException
    {
    	// The first argument is always true here; the second controls whether domain values are
    	// loaded.
    	RetrieveLookupDomainsTask retrieveLookupDomainsTask = new RetrieveLookupDomainsTask(true, loadDomainValues);
    	// getResultObject is assumed non-null on the returned result; a null result from execute
    	// would throw NullPointerException.
    	List<LookupDomain> domains = (List<LookupDomain>)retrieveLookupDomainsTask.execute(request, session).getResultObject();    	
    	// A null list maps to a null array, while an empty list gives an empty array, so callers
    	// must handle both.
    	if (domains != null)
    		return domains.toArray(new LookupDomain[domains.size()]);
    	else
    		return null;
        
    }

    /**
     * Method to fetch the version of the metadata configuration 
     * 
     * @param storageContext The <code>StorageContext</code>
     * @return The version string
     * @throws BaseTeamsException If any error occurs while loading version info
     */
    private String retrieveVersionInfo(StorageContext storageContext) throws BaseTeamsException {
        // Builds "major.minor" from the METADATA version row; a missing row gives "null.null".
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
            // Only the statement and result set are closed; the connection stays with the storage
            // context.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(versionStatement, resultSet);
        }

        version.append(majorVersion).append(".").append(minorVersion);
        return version.toString();
    }

    /**
     * Always throws; the original SQLException is kept as the cause under a fixed message id.
     */
    private void throwSQLException(SQLException e, String debugMsg) throws BaseTeamsException {
        String msgId = "message.error.user.sql.exception";
        BaseTeamsException bte = new BaseTeamsException(msgId,debugMsg);
        bte.initCause(e);
        throw bte;
    }
    
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// Empty
	}

}
