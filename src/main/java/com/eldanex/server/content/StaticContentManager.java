package com.eldanex.server.content;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.IOByteUtils;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.server.common.plugin.ServerPluginResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An EldanexContentManager implementation that returns byte array data independently
 * of the passed in content reference. This array of data is derived by reading the 
 * content path relative to a root storage path passed in at initialization time,
 * or $TEAMS_HOME if no storage root path is specified.
 * 
 * <p> Content is cached internally in a memory map so that disk access is only
 * performed once per path (for static content, what is the point otherwise?).
 * 
 * @plugin.uid static.content.manager.plugin
 * @plugin.type content.manager
 * @plugin.implementation StaticContentManager
 * @plugin.displayName Static Content Manager
 * 
 * @plugin.property.topLevel storage.root path Static content manager will search path given with content 
 *                                        path for files. If no storage root path is set at initialization time
 *                                        the value $TEAMS_HOME is used.
 */
public final class StaticContentManager extends BaseContentManager implements EldanexContentManager
{
    /** Handle wrapper for logging using commons logging */
    private static final Log log = LogFactory.getLog(StaticContentManager.class);

   /**
    * Path relative to which file names in the content path will be loaded. This is specified
    * by the storage.root property and defaults to $TEAMS_HOME.
    */
    private File _rootPath;
    
    /**
     * Map used to hold content content, key is content path, value is byte array of the 
     * loaded content at that path.
     */
    private Map<String, byte[]> _contentPathToByteMap;

    /**
     * Initalize the content manager with the given attributes and storage root path.
     * @param attributesMap Map<String,String> of attributes used to initialize this
     * manager, see the class level documentation for required attributes.
     * @param storageRoot String root path used to store content relative to this storage manager.
     * @throws BaseTeamsException on error.
     */
    @Override
    public void initialize(final Map<String, String> attributesMap, final String storageRoot) throws BaseTeamsException
    {
    	log.trace(">>initialize()");
    	if (storageRoot != null && storageRoot.length() > 0)
    	{
    		// The given storage root is used whether or not it exists; existence is only logged,
    		// so a missing root shows up on the first read.
    		_rootPath = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(storageRoot));
			if (log.isDebugEnabled())
    		{
			    log.debug("Storage root set to " + _rootPath.getAbsolutePath() + " and exists = " + _rootPath.exists());
			}
    	}
   		else
    	{
    		// Null or empty storageRoot falls back to the TEAMS_HOME directory.
    		_rootPath = TeamsConstants.TEAMS_HOME_DIR;
    		log.debug("No storage root set, using $TEAMS_HOME");
    	}
    	// The cache is created fresh on every initialize, so reinitializing drops all cached
    	// content.
    	_contentPathToByteMap = Collections.synchronizedMap(new HashMap<String, byte[]>());
    	log.trace("<<initialize()");
    }

	/**
	 * Read the content. A cached copy will be consulted before loading the new content.
	 * @param contentToRead ContentInfo holding the content to read.
	 * @param request ContentDataRequest object holding details of the request.
	 * @param requestedFormat ContentDataSource the user requested format.
	 * @param resources ServerPluginResources used for accessing system components.
	 * @return ContentData object containing the data read from the content reference.
	 * @throws BaseTeamsException on content storage error.
	 * @throws IOException on internal I/O error.
	 */
	@Override
	public ContentData readContent(final ContentInfo contentToRead, final ContentDataRequest request, 
					final ContentData.ContentDataSource requestedFormat, final ServerPluginResources resources) throws BaseTeamsException, IOException
    {
    	log.trace(">>readContent()");
    	byte[] contentBytes = null;
    	String path = contentToRead.getContentPath();

		// The cache key is the raw content path, not the resolved file, so the same file reached
		// by two spellings is loaded and held twice. A read before initialize fails here because
		// the map is still null.
		if (_contentPathToByteMap.containsKey(path))
    	{
    		contentBytes = _contentPathToByteMap.get(path);
    	}
		else
		{
			// The content path is joined under the root and checked for traversal, so a path
			// leaving the root is refused.
			File f = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_rootPath),
                    FilenameConflictUtils.validateFilenameForPathTraversal(path));
            if (log.isDebugEnabled())
            {
                log.debug("Data not cached loading content for path " + f.getAbsolutePath());
            }
            FileInputStream in = new FileInputStream(f);
			// The stream is closed even when reading fails, and on failure nothing is put in the
			// cache.
			try
			{
				contentBytes = IOByteUtils.extractBytesFromStream(in);
			}
			finally
			{
				in.close();
			}
            log.debug("Data loaded.");
            // Entries are never evicted or refreshed, so later changes to a file on disk are not
            // seen until reinitialize. The map is synchronized per call only, so concurrent readers may
            // both load the same path.
            _contentPathToByteMap.put(path, contentBytes);
		}
		// A new ContentData is built on each call whatever requestedFormat asks for, but its byte
		// array is the cached one, so a caller changing it changes what later reads return.
		ContentData data = new ContentData();
		data.setContentBytes(contentBytes);
		log.trace("<<readContent()");

		return data;
	}

    /**
     * Always returns ContentDataSource.BYTE_ARRAY as the preferred data source.
     * @param existingSource ContentDataSource of the data that is already stored.
     * @return ContentDataSource the DataSource that should be preferred when
     * storing content.
     */
	@Override
	public ContentData.ContentDataSource getPreferredStorageDataSource(final ContentData.ContentDataSource existingSource)
	{
		// Bytes are the only form this manager returns, so BYTE_ARRAY is reported whatever source
		// is passed in.
		return ContentData.ContentDataSource.BYTE_ARRAY;
	}

    /**
	 * Unused for this storage manager, if called throws a BaseTeamsException.
	 * @param contentToStore ContentInfo holding the content to store.
	 * @param request ContentDataRequest object holding details of the request.
     * @param resources ServerPluginResources used for accessing system components.
	 * @exception BaseTeamsException always.
	 * @throws IOException on internal I/O error.
	 */
	@Override
	public ContentInfo storeContent(final ContentInfo contentToStore, final ContentDataRequest request, final ServerPluginResources resources) 
							throws BaseTeamsException, IOException
    {
        // This manager is read only; store always fails so static content cannot be changed
        // through it.
        throw new BaseTeamsException("message.error.common.unsupported.operation", "storing content is not allowed for this manager");
    }

	/**
	 * Unused for this storage manager, if called throws a BaseTeamsException.
	 * @param ref ContentInfo holding the content to delete.
	 * @param request ContentDataRequest object holding details of the request.
     * @param resources ServerPluginResources used for accessing system components.
     * @exception BaseTeamsException always.
	 * @throws IOException on internal I/O error.
	 */
	@Override
	public void deleteContent(final ContentInfo ref, final ContentDataRequest request, final ServerPluginResources resources) 
								throws BaseTeamsException, IOException
    {
        // Delete always fails for the same reason; cached and on-disk content stay as they are.
        throw new BaseTeamsException("message.error.common.unsupported.operation", "deleting content is not allowed for this manager");
    }

    /** Content here cannot be renamed; always fails. */
    public ContentInfo renameContent(String newUuid, ContentInfo contentInfo, ServerPluginResources resources) throws BaseTeamsException
    {
        throw new BaseTeamsException("message.error.common.unsupported.operation", "renaming content is not allowed for this manager");
    }

    /** The connection counts as valid when the root path exists. */
    public boolean validateConnection()
    {
        return _rootPath != null && _rootPath.exists();
    }
}
