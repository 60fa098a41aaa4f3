/*
 * A stateless EJB, exposed through both a local and a remote interface, that administers content
 * settings: file extensions, MIME types, asset content types, content managers, storage providers
 * and storage types, and asset checksums. Every public method follows the same path. It wraps its
 * arguments in a matching task object, passes that task and the caller's security session to the
 * inherited executeTask, and, for reads, casts the task's result object to the declared return
 * type. The bean keeps no per-call state, only a static logger, so calls are independent of each
 * other. Any exception raised by a task propagates unchanged to the caller.
 */
package com.eldanex.server.content.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.AssetContentType;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.content.ContentStorageProvider;
import com.eldanex.content.ContentStorageType;
import com.eldanex.content.FileExtension;
import com.eldanex.content.MimeType;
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
import com.eldanex.server.content.task.CreateAssetContentTypeTask;
import com.eldanex.server.content.task.CreateFileExtensionTask;
import com.eldanex.server.content.task.CreateMimeTypeTask;
import com.eldanex.server.content.task.CreateOrUpdateContentManagerTask;
import com.eldanex.server.content.task.DeleteAssetContentTypeTask;
import com.eldanex.server.content.task.DeleteContentManagerTask;
import com.eldanex.server.content.task.DeleteFileExtensionTask;
import com.eldanex.server.content.task.DeleteMimeTypeTask;
import com.eldanex.server.content.task.GetNamedContentAreasMapTask;
import com.eldanex.server.content.task.RetrieveAllFileExtensionsTask;
import com.eldanex.server.content.task.RetrieveAllMimeTypesTask;
import com.eldanex.server.content.task.RetrieveAssetContentTypeDetailsTask;
import com.eldanex.server.content.task.RetrieveContentManagerInfoMapTask;
import com.eldanex.server.content.task.RetrieveExtensionsForMimeTypeTask;
import com.eldanex.server.content.task.RetrieveFileExtensionForMimeTypeTask;
import com.eldanex.server.content.task.RetrieveMimeTypeByNameTask;
import com.eldanex.server.content.task.RetrieveMimeTypeListTask;
import com.eldanex.server.content.task.RetrieveStorageProviderTask;
import com.eldanex.server.content.task.RetrieveStorageTypeTask;
import com.eldanex.server.content.task.SearchContentTypeTask;
import com.eldanex.server.content.task.SearchMimeTypeTask;
import com.eldanex.server.content.task.UpdateAssetContentTypeTask;
import com.eldanex.server.content.task.UpdateFileExtensionTask;
import com.eldanex.server.content.task.UpdateMimeTypeTask;
import com.eldanex.server.content.task.ValidateContentManagerConnectionTask;

import java.util.ArrayList;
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

/*****
 * ContentBean is responsible for all content related functionality
 */
@Stateless
@Local(ContentServiceLocal.class)
@Remote(ContentService.class)
@Resources(
		{
		 // Binds the teamsdb data source, the XA JMS connection factory and the event destination
		 // into this bean's component environment under the given names, each mapped to its
		 // server-wide JNDI name through lookup.
		 @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		 @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
		 @Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events") 		 
		}	
		)
public class ContentBean extends TeamsSessionBean 
{

	// One logger shared by all instances; methods write entry and exit markers at trace or debug
	// level.
	private static final Log log = LogFactory.getLog(ContentBean.class);
    

	// Sends the whole list to a single create task rather than one task per extension. If
	// executeTask throws, the exception leaves the method and the closing trace line is not
	// written.
	public void createFileExtension(List<FileExtension> fileExtList, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>createFileExtension");

		TeamsTask task = new CreateFileExtensionTask(fileExtList);
		executeTask(task, session);

		log.trace(">>>createFileExtension");
	}

	// Same shape as create: the full list goes to one update task in one executeTask call.
	public void updateFileExtension(List<FileExtension> fileExtList, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>updateFileExtension");

		TeamsTask task = new UpdateFileExtensionTask(fileExtList);
		executeTask(task, session);

		log.trace(">>>updateFileExtension");
	}

	// Deletion takes extension strings rather than FileExtension objects, so callers pass only the
	// keys to remove.
	public void deleteFileExtension(List<String> extList, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>deleteFileExtension");

		TeamsTask task = new DeleteFileExtensionTask(extList);
		executeTask(task, session);

		log.trace(">>>deleteFileExtension");
	}

	// Hands the complete MIME type list to one create task, run under the caller's session.
	public void createMimeType(List<MimeType> mimeList, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>createMimeType");

		TeamsTask task = new CreateMimeTypeTask(mimeList);
		executeTask(task, session);

		log.trace(">>>createMimeType");
	}

	// Updates MIME types by passing the full list to a single update task.
	public void updateMimeType(List<MimeType> mimeList, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>updateMimeType");

		TeamsTask task = new UpdateMimeTypeTask(mimeList);
		executeTask(task, session);

		log.trace(">>>updateMimeType");
	}

	// MIME types are deleted by name strings, mirroring deleteFileExtension.
	public void deleteMimeType(List<String> mimeList, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>deleteMimeType");

		TeamsTask task = new DeleteMimeTypeTask(mimeList);
		executeTask(task, session);

		log.trace(">>>deleteMimeType");
	}


	// The cast to List<FileExtension> is unchecked: only the List type is verified at run time. If
	// the task stored a list of another element type, the ClassCastException appears later, where
	// the caller reads an element.
	public List<FileExtension> retrieveFileExtensionListForMimeType(String mimeTypeName, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>retrieveFileExtensionListForMimeType");
		TeamsTask task = new RetrieveFileExtensionForMimeTypeTask(mimeTypeName);
		TaskResult taskResult = executeTask(task, session);
		log.trace(">>>retrieveFileExtensionListForMimeType");
		return (List<FileExtension>)taskResult.getResultObject();

	}
	
	 // Takes no filter. Whatever list the task stored is returned as is, including null if it
	 // stored none.
	 public List<MimeType> retrieveMimeTypeList(SecuritySession session) throws BaseTeamsException
	    {
			log.trace(">>>retrieveMimeTypeList");
			TeamsTask task = new RetrieveMimeTypeListTask();
			TaskResult taskResult = executeTask(task, session);
			log.trace(">>>retrieveMimeTypeList");
			return (List<MimeType>)taskResult.getResultObject();

	    }

	 // Returns the single MimeType the task produced for the given name; the cast fails only if
	 // the stored object is not a MimeType.
	 public com.eldanex.content.MimeType retrieveMimeTypeByName(String mimeTypeName, SecuritySession session) throws BaseTeamsException
	    {
			log.trace(">>>retrieveMimeTypeByName");
			TeamsTask task = new RetrieveMimeTypeByNameTask(mimeTypeName);
			TaskResult taskResult = executeTask(task, session);
			log.trace(">>>retrieveMimeTypeByName");
			return (com.eldanex.content.MimeType)taskResult.getResultObject();

	    }

	    // Returns a map from String keys to FileExtension values, exactly as the task built it.
	    public Map<String, FileExtension> retrieveAllFileExtensions(SecuritySession session) throws BaseTeamsException
	    {
	        log.trace(">>>RetrieveAllFileExtensions");
	        TeamsTask task = new RetrieveAllFileExtensionsTask();
	        TaskResult result = executeTask(task, session);
	        log.trace("<<<RetrieveAllFileExtensions");
	        return (Map<String, FileExtension>)result.getResultObject();
	    }

	    // Unlike retrieveFileExtensionListForMimeType, this returns plain extension strings for
	    // the MIME type, not FileExtension objects.
	    public List<String> retrieveExtensionsForMimeType(String mimeType, SecuritySession session) throws BaseTeamsException
	    {
	        log.trace(">>>RetrieveAllFileExtensions");
	        TeamsTask task = new RetrieveExtensionsForMimeTypeTask(mimeType);
	        TaskResult result = executeTask(task, session);
	        log.trace("<<<RetrieveAllFileExtensions");
	        return (List<String>)result.getResultObject();
	    }

	    // The result is a MimeTypes container object rather than a list or map, cast directly from
	    // the task's result.
	    public MimeTypes retrieveAllMimeTypes(SecuritySession session) throws BaseTeamsException
	    {
	        log.trace(">>>RetrieveAllMimeTypes");
	        TeamsTask task = new RetrieveAllMimeTypesTask();
	        TaskResult result = executeTask(task, session);
	        log.trace("<<<RetrieveAllMimeTypes");
	        return (MimeTypes)result.getResultObject();
	    }
    	// Creates asset content types in bulk. The list is handed to one task, and nothing is
    	// returned on success.
    	public void createAssetContentType(List<AssetContentType> contentTypeList, SecuritySession session) throws BaseTeamsException
	    {
	        log.trace(">>>createAssetContentType");

	        TeamsTask task = new CreateAssetContentTypeTask(contentTypeList);
	        executeTask(task, session);

	        log.trace(">>>createAssetContentType");
	    }

	    // Updates content types through one task carrying the full list.
	    public void updateAssetContentType(List<AssetContentType> contentTypeList, SecuritySession session) throws BaseTeamsException
	    {
	        log.trace(">>>updateAssetContentType");

	        TeamsTask task = new UpdateAssetContentTypeTask(contentTypeList);
	        executeTask(task, session);

	        log.trace(">>>updateAssetContentType");
	    }

	    // Content types are removed by their code strings, not by passing AssetContentType
	    // objects.
	    public void deleteAssetContentType(List<String> codeList, SecuritySession session) throws BaseTeamsException
	    {
	        log.trace(">>>deleteAssetContentType");

	        TeamsTask task = new DeleteAssetContentTypeTask(codeList);
	        executeTask(task, session);

	        log.trace(">>>deleteAssetContentType");
	    }

	    // The task result is declared as TaskResult<AssetContentType>, so no explicit cast is
	    // needed on return. The assignment from a raw TeamsTask result is unchecked, though, so a
	    // wrong stored type fails at this return.
	    public AssetContentType retrieveAssetContentType(String code, SecuritySession session) throws BaseTeamsException
	    {
	        log.trace(">>>retrieveAssetContentDetails");

	        TeamsTask task = new RetrieveAssetContentTypeDetailsTask(code);
	        TaskResult<AssetContentType> taskResult = executeTask(task, session);

	        log.trace(">>>retrieveAssetContentDetails");

	        return taskResult.getResultObject();
	    }

		// Calls the base-class executeTask explicitly through super. This class does not override
		// executeTask, so the behaviour is the same as in the other methods.
		public Map<String, String> retrieveNamedContentAreas(SecuritySession session) throws BaseTeamsException
		{
			log.trace(">>retrieveNamedContentAreas()");

			TeamsTask task = new GetNamedContentAreasMapTask();

			TaskResult result = super.executeTask(task, session);

			log.trace("<<retrieveNamedContentAreas()");

			return (Map<String, String>)result.getResultObject();
		}

		/*****
		 * computeAssetChecksumAndStore computes a checksum for the provided assets and stores it
		 * @param assetIds
		 * @param session
		 * @throws BaseTeamsException
		 */
	    public void computeAssetChecksumAndStore(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException
	    {
	        // Passes the whole asset identifier array to one task and returns nothing; callers
	        // learn of failure only through the thrown exception.
	        log.trace(">>>computeAssetChecksumAndStore");
	        TeamsTask task = new ComputeAssetChecksumAndStoreTask(assetIds);
	        executeTask(task, session);
	        log.trace("<<<computeAssetChecksumAndStore");
	    }

	    /*****
		 * computeAllAssetChecksumAndStore computes a checksum for all assets, in batches
		 * of the given size, and stores it
		 * @param batchSize
		 * @param session
		 * @throws BaseTeamsException
		 */
	    public void computeAllAssetChecksumAndStore(Integer batchSize, SecuritySession session) throws BaseTeamsException
	    {
	        log.trace(">>>computeAllAssetChecksumAndStore");
	        // batchSize is passed to the task unchanged, including null; this method does not
	        // check its range.
	        TeamsTask task = new ComputeAllAssetChecksumAndStoreTask(batchSize);
	        executeTask(task, session);
	        log.trace("<<<computeAllAssetChecksumAndStore");
	    }

	    // The no-argument task constructor asks for every content manager, returned as a map keyed
	    // by identifier.
	    public Map<TeamsIdentifier, ContentManagerInfo> retrieveContentManagerInfoMap(SecuritySession session) 
	    throws BaseTeamsException
        {
            log.trace(">>>retrieveContentManagerInfo");
            TeamsTask task = new RetrieveContentManagerInfoMapTask();
            TaskResult result = executeTask(task, session);
            log.trace("<<<retrieveContentManagerInfo");
            return (Map<TeamsIdentifier, ContentManagerInfo>)result.getResultObject();
        }

        public ContentManagerInfo retrieveContentManagerInfoById(TeamsIdentifier contentManagerId, 
                SecuritySession session) 
        throws BaseTeamsException
        {
            log.trace(">>>retrieveContentManagerInfoMapById");
            // Reuses the map task with the id passed in, then picks that id out of the returned
            // map. If the map has no entry for the id, the method returns null. If the task stored
            // no map at all, map.get throws a NullPointerException.
            TeamsTask task = new RetrieveContentManagerInfoMapTask(contentManagerId);
            TaskResult result = executeTask(task, session);
            Map<TeamsIdentifier, ContentManagerInfo> map = 
                    (Map<TeamsIdentifier, ContentManagerInfo>)result.getResultObject();
            ContentManagerInfo contentManagerInfo = map.get(contentManagerId);
            log.trace("<<<retrieveContentManagerInfoMapById");
            return contentManagerInfo;
        }

        public void createContentManager(List<ContentManagerInfo> contentManagerInfoList, 
                SecuritySession session) 
        throws BaseTeamsException
        {
            log.trace(">>>createContentManager");
            // Create and update share one task class; the second constructor argument, false here
            // and true in updateContentManager, is the only thing that tells them apart.
            TeamsTask task = new CreateOrUpdateContentManagerTask(contentManagerInfoList, false);
            executeTask(task, session);
            log.trace("<<<createContentManager");
        }

        public void updateContentManager(List<ContentManagerInfo> contentManagerInfoList, 
                SecuritySession session) 
        throws BaseTeamsException
        {
            log.trace(">>>updateContentManager");
            // Same task as createContentManager, but with the flag set to true.
            TeamsTask task = new CreateOrUpdateContentManagerTask(contentManagerInfoList, true);
            executeTask(task, session);
            log.trace("<<<updateContentManager");
        }

        public void deleteContentManager(TeamsIdentifier contentManagerId, SecuritySession session) 
                throws BaseTeamsException
        {
            log.trace(">>>deleteContentManager");
            // Unlike the other deletes, this removes one content manager by identifier rather than
            // a list.
            TeamsTask task = new DeleteContentManagerTask(contentManagerId);
            executeTask(task, session);
            log.trace("<<<deleteContentManager");
        }
        
        public List<ContentStorageProvider> retrieveAllContentStorageProviders(final SecuritySession session) 
                throws BaseTeamsException
        {
            log.debug(">>retrieveAllContentStorageProviders()");
            // The no-argument task returns every storage provider as a list.
            TeamsTask task = new RetrieveStorageProviderTask();
            TaskResult result = super.executeTask(task, session);
            log.debug("<<retrieveAllContentStorageProviders()");
            
            return (List<ContentStorageProvider>)result.getResultObject();
        }
        
        public ContentStorageProvider retrieveContentStorageProviderById(TeamsIdentifier contentStorageProviderId, 
                final SecuritySession session)
        throws BaseTeamsException
        {
            log.debug(">>retrieveContentStorageProviderById()");
            ContentStorageProvider csp = null;
            // The id-filtered task still returns a list, so only element 0 is used. A null or
            // empty list gives null; with two matches, the second is ignored.
            TeamsTask task = new RetrieveStorageProviderTask(contentStorageProviderId);
            TaskResult result = super.executeTask(task, session);
            log.debug("<<retrieveAllContentStorageProviders()");
            List<ContentStorageProvider> list = (List<ContentStorageProvider>)result.getResultObject();
            if (list != null && list.size() > 0)
                csp = list.get(0);
            return csp;
        }
        
        public List<ContentStorageType> retrieveAllContentStorageTypes(final SecuritySession session) 
                throws BaseTeamsException
        {
            log.debug(">>retrieveAllContentStorageTypes()");
            // Returns all storage types as the list the task produced.
            TeamsTask task = new RetrieveStorageTypeTask();
            TaskResult result = super.executeTask(task, session);
            log.debug("<<retrieveAllContentStorageTypes()");
            
            return (List<ContentStorageType>)result.getResultObject();
        }
        
        public ContentStorageType retrieveContentStorageTypeById(TeamsIdentifier storageTypeId, 
                final SecuritySession session)
        throws BaseTeamsException
        {
            log.debug(">>retrieveContentStorageTypeById()");
            // Same pattern as retrieveContentStorageProviderById. The filtered task yields a list,
            // the first element is returned, and a null or empty list returns null.
            TeamsTask task = new RetrieveStorageTypeTask(storageTypeId);
            TaskResult result = super.executeTask(task, session);
            ContentStorageType storageType = null;
            List<ContentStorageType> storageTypeList = (List<ContentStorageType>)result.getResultObject();
            if (storageTypeList != null && storageTypeList.size() > 0)
                storageType = storageTypeList.get(0);
            log.debug("<<retrieveContentStorageTypeById()");
            return storageType;
        }

        public Boolean validateContentManagerConnection(ContentManagerInfo contentManagerInfo, 
                SecuritySession session) 
        throws BaseTeamsException
        {
            log.debug(">>validateContentManagerConnection()");
            // The initial false is overwritten by the task's result before return. The caller
            // therefore receives whatever Boolean the task stored, which can be null if it stored
            // nothing.
            Boolean connectionStatus = new Boolean(false);
            Object[] params = {contentManagerInfo, session};
            // Only contentManagerInfo goes into the task; the session is passed separately to
            // executeTask.
            TeamsTask task = new ValidateContentManagerConnectionTask(contentManagerInfo);
            TaskResult result = super.executeTask(task, session);
            connectionStatus = (Boolean)result.getResultObject();
            log.debug("<<validateContentManagerConnection()");
            return connectionStatus;
        }

		// Searches MIME types using the caller's search string.
		public List<MimeType> searchMimeType(String mimeTypeSearchString, SecuritySession session) throws BaseTeamsException  
	   {
			log.trace(">>searchMimeType()");
			// The empty list is replaced by the task's result on the next step. An empty result is
			// therefore only returned if the task itself produced one, and null can be returned
			// instead.
			List<MimeType> mimeTypeSearchResult = new ArrayList<MimeType>();
			SearchMimeTypeTask searchMimeTypeTask = new SearchMimeTypeTask(mimeTypeSearchString);
			// getResultObject is generic here, so its return type is inferred from the assignment
			// target and no explicit cast is written.
			mimeTypeSearchResult = super.executeTask(searchMimeTypeTask, session).getResultObject();
			log.trace("<<searchMimeType()");
			return mimeTypeSearchResult;
	   }
		
		/**********************************
		 * searchContentType searches the content types
		 * @param searchString
		 * @param session
		 * @return List of content type which matches the provided search String
		 * @throws BaseTeamsException
		 */
		public List<AssetContentType> searchContentType(String searchString, SecuritySession session) throws BaseTeamsException  {
			// Logs under the task's name rather than the method's name.
			log.trace(">>SearchContentTypeTask()");
			// Starts as null and is assigned the task's result, so a task that stores nothing
			// makes this method return null.
			List<AssetContentType> result = null;
			SearchContentTypeTask searchAssetContentTask = new SearchContentTypeTask(searchString);
			result = super.executeTask(searchAssetContentTask, session).getResultObject();
			log.trace("<<SearchContentTypeTask()");
			return result;
		}
		
}
