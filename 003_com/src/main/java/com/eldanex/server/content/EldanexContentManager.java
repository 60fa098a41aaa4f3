package com.eldanex.server.content;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.server.common.plugin.ServerPluginResources;

import java.io.IOException;
import java.util.Map;

/**
 * Eldanex content manager plugin interface. Content managers are responsible for storing and retrieving an asset's
 * content.
 */
public interface EldanexContentManager
{
	/**
	 * Initializes the implementation with the resources it requires.
	 *
	 * @param attributesMap map of attribute values (attribute key -> value)
	 * @param storageRoot - Root of where the files root is located
	 * @throws BaseTeamsException
	 */
	public void initialize(Map<String, String> attributesMap, String storageRoot) throws BaseTeamsException;

	/**
	 * Retrieve content in the form of a <code>ContentData</code> object for a given content reference and content data request.
	 * <p/>
	 * The request can be used to pass arbitrary parameters through from the client
	 * to the content manager. Implementations can look for specific type of requests, based on the params instance making
	 * up the request.
	 *
	 * @param ref The reference object with which the stream is associated with
	 * @param request The request object
	 * @param requestedFormat Requested content format from the request. The implementation
	 * can attempt to use the hint if possible. <code>null</code> means no preference.
	 * @param resources contains map and attribute key
	 * @return Content data retrieved from repository
	 * @throws com.eldanex.common.exception.BaseTeamsException
	 * @throws java.io.IOException
	 */
	public ContentData readContent(ContentInfo ref, ContentDataRequest request, ContentData.ContentDataSource requestedFormat,
								   ServerPluginResources resources)
                                throws BaseTeamsException, IOException;

    /**
     * Store the content carried by the given content reference.
     * <p/>
     * The request can be used to pass arbitrary parameters through from the client
     * to the content manager.
     *
     * @param ref Reference object holding the content data to store
     * @param request The request object passed by client
     * @param resources contains map and attribute key
     *
     * @return A content reference representing the stored content
     *
     * @throws com.eldanex.common.exception.BaseTeamsException
     * @throws java.io.IOException
     */
	public ContentInfo storeContent(ContentInfo ref, ContentDataRequest request, ServerPluginResources resources)
                            throws BaseTeamsException, IOException;

    /**
     * Returns the data source type in which this content manager prefers to receive content for storing.
     *
     * @param suggestedSource Indication of source given in client's storeContent request
     * @return Data source type for which the client should pass content in the store call
     */
    public ContentData.ContentDataSource getPreferredStorageDataSource(ContentData.ContentDataSource suggestedSource);

    /**
     * Delete the stream of content associated with a given reference.
     *
     * @param ref Reference object with which the stream is associated with
     * @param request The request object
     * @param resources resources contains map and attribute key
     *
	 * @throws com.eldanex.common.exception.BaseTeamsException
	 * @throws java.io.IOException
     */
    public void deleteContent(ContentInfo ref, ContentDataRequest request, ServerPluginResources resources)
                                    throws BaseTeamsException, IOException;
}
