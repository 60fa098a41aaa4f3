package com.eldanex.server.content.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.content.FileExtension;
import com.eldanex.content.MimeTypes;
import com.eldanex.content.interfaces.ContentService;
import com.eldanex.content.interfaces.ContentServiceLocal;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.task.ComputeAllAssetChecksumAndStoreTask;
import com.eldanex.server.content.task.ComputeAssetChecksumAndStoreTask;
import com.eldanex.server.content.task.GetNamedContentAreasMapTask;
import com.eldanex.server.content.task.RetrieveAllFileExtensionsTask;
import com.eldanex.server.content.task.RetrieveAllMimeTypesTask;
import com.eldanex.server.content.task.RetrieveContentManagerInfoMapTask;
import com.eldanex.server.content.task.RetrieveExtensionsForMimeTypeTask;

import java.util.List;
import java.util.Map;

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

/**
 * Session bean for content operations: file extensions, mime types, named content
 * areas, asset checksums and content manager information. Each operation is
 * executed as a task.
 */
@Stateless	
@Local(ContentServiceLocal.class)
@Remote(ContentService.class)
@Resources( {
        // These resource names are the lookups the session bean and its tasks use for the
        // database, JMS connections and event destination; renaming one means changing it wherever
        // it is looked up.
        @Resource(type = DataSource.class, name="jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
        // Set the JMS connection factory
        @Resource(type = ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
        // Set the event destination
        @Resource(type = Destination.class, name="jms/eldanex/EventDest", mappedName = "TEAMS/events")
       })
@Clustered
public class ContentBean extends TeamsSessionBean
{
    private static final Log log = LogFactory.getLog(ContentBean.class);

    /**
     * Retrieve all file extensions
     *
     * @param securitySession security session
     */
    public Map<String,FileExtension> retrieveAllFileExtensions(final SecuritySession securitySession) throws BaseTeamsException
    {
    	log.trace(">>>RetrieveAllFileExtensions");
    	TeamsTask task = new RetrieveAllFileExtensionsTask();
    	TaskResult taskResult = executeTask(task, securitySession);
    	log.trace("<<<RetrieveAllFileExtensions");
    	// The unchecked cast relies on the task's result object being a map of extension keys to
    	// FileExtension values; another type fails only at the caller.
    	return (Map) taskResult.getResultObject();
    }
    /**
     * Retrieve file extensions for mime type
     *
     * @param mimeType Specific mime type to be retrieved
     * @param securitySession security session
     */
    public List<String> retrieveExtensionsForMimeType(final String mimeType, 
                                                      final SecuritySession securitySession) 
                   throws BaseTeamsException
    {
      // The trace labels are those of retrieveAllFileExtensions, so log lines from this method
      // carry that name.
      log.trace(">>>RetrieveAllFileExtensions");
      TeamsTask task = new RetrieveExtensionsForMimeTypeTask(mimeType);
      TaskResult taskResult = executeTask(task, securitySession);
      log.trace("<<<RetrieveAllFileExtensions");
      // The result is cast unchecked to a list of extension strings.
      return (List) taskResult.getResultObject();       
    }

    /**
     * Retrieve all mime types
     *
     * @param securitySession security session
     */
    public MimeTypes retrieveAllMimeTypes(final SecuritySession securitySession) throws BaseTeamsException
    {
    	log.trace(">>>RetrieveAllMimeTypes");
    	  TeamsTask task = new RetrieveAllMimeTypesTask();
    	  TaskResult taskResult = executeTask(task, securitySession);
     	  log.trace("<<<RetrieveAllMimeTypes");
     	  return (MimeTypes) taskResult.getResultObject();
    }

    /**
     * Given a security session, retrieves the map of named content area attribute ids and names.
     *
     * @param securitySession object identifying the user that is logged into the system.
     * @return the map of named content areas current in the database.
     * @exception BaseTeamsException
     */
    public Map<String, String> retrieveNamedContentAreas(SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>retrieveNamedContentAreas()");

        TeamsTask task = new GetNamedContentAreasMapTask();
        // Each call runs the task again against the database; nothing is cached in this stateless
        // bean.
        TaskResult taskResult = executeTask(task, securitySession);

        log.trace("<<retrieveNamedContentAreas()");
        return (Map) taskResult.getResultObject();
    }

    /**
     * Triggers a checksum computation and storing of the checksum in the asset attribute.
     *
     * @param assetIds array of assets for which to compute the checksums and store in the database.
     * @exception BaseTeamsException exception thrown during task execution in called method.
     */
    public void computeAssetChecksumAndStore(final AssetIdentifier[] assetIds, final SecuritySession securitySession)
            throws BaseTeamsException
    {
        log.trace(">>>computeAssetChecksumAndStore");

        // The asset id array is passed to the task as is; its handling of null or empty arrays
        // decides what this call does.
        TeamsTask task = new ComputeAssetChecksumAndStoreTask(assetIds);
        // The task result is dropped; failures reach the caller only as a thrown
        // BaseTeamsException.
        executeTask(task, securitySession);

        log.trace("<<<computeAssetChecksumAndStore");
    }

    /**
     * Fills the asset table checksum field with computed checksums.
     *
     * @param batchSize number of checksums to compute and store during each database call
     * @exception BaseTeamsException exception thrown during task execution in called method.
     */
    public void computeAllAssetChecksumAndStore(final Integer batchSize, final SecuritySession securitySession)
            throws BaseTeamsException
    {
        log.trace(">>>computeAllAssetChecksumAndStore");

        // The batch size is passed unchecked, so null or non-positive values are left to the task.
        TeamsTask task = new ComputeAllAssetChecksumAndStoreTask(batchSize);
        executeTask(task, securitySession);

        log.trace("<<<computeAllAssetChecksumAndStore");
    }
    /**
     * Retrieves the content manager map.
     *
     * @return Map<TeamsIdentifier, ContentManagerInfo> of the content manager map in the system.
     * @exception BaseTeamsException exception thrown during task execution in called method.
     */
    public Map<TeamsIdentifier, ContentManagerInfo> retrieveContentManagerInfoMap(SecuritySession securitySession)
            throws BaseTeamsException
    {
        log.trace(">>>retrieveContentManagerInfo");

        TeamsTask task = new RetrieveContentManagerInfoMapTask();
        TaskResult taskResult = executeTask(task, securitySession);

        log.trace("<<<retrieveContentManagerInfo");
        // The result is cast unchecked to a map keyed by TeamsIdentifier.
        return (Map) taskResult.getResultObject();
    }

}// end of class
