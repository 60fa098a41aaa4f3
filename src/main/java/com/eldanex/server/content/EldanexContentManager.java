package com.eldanex.server.content;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.server.common.plugin.ServerPluginResources;

import java.io.IOException;
import java.util.Map;

/**
 * The <code>EldanexContentManager</code> defines the APIs an external content
 * manager should implement in order to be used in Eldanex. This includes simple
 * item operations as CRUD operations. At the heart of this API is the
 * <code>ContentData</code>. This is essentially the digital content of which
 * the real bits and bytes are associated with a file. This behavior is supplied
 * throughout the <code>ContentInfo</code> and <code>ContentData</code> objects.
 * These should be fully initialized within the client system calling this
 * API.
 */
public interface EldanexContentManager
{
	/**
	 * This will initialize the instance specific content manager implementation.
	 * It will take in the connection parameters and servletContextPath as a
	 * String.
	 *
	 * @param connectionParams
	 * @param servletContextPath
	 * @throws BaseTeamsException
	 */
	public abstract void initialize(Map<String, String> connectionParams, String servletContextPath) throws BaseTeamsException;

	/**
	 * This operation will be used to retrieve content based upon a ContentData
	 * object that will only be capable of returning the type of data that
	 * should be returned.
	 *
	 * @param contentInfo
	 * @param contentDataRequest
	 * @param returnedDataType
	 * @param resources
	 * @throws BaseTeamsException
	 * @throws IOException
	 */
	public abstract ContentData readContent(ContentInfo contentInfo, ContentDataRequest contentDataRequest, ContentData.ContentDataSource returnedDataType, ServerPluginResources resources) throws BaseTeamsException, IOException;

	/**
	 * Renames the stored content to the given UUID.
	 * @param newUuid
	 * @param contentInfo
	 * @param resources
	 * @throws BaseTeamsException
	 * @throws IOException
	 */
	public abstract ContentInfo renameContent(String newUuid, ContentInfo contentInfo, ServerPluginResources resources) throws BaseTeamsException, IOException;

	/**
	 * This will allow us to store the content to whatever location you choose.
	 * @param contentInfo
	 * @param contentDataRequest
	 * @param resources
	 * @throws BaseTeamsException
	 * @throws IOException
	 */
	public abstract ContentInfo storeContent(ContentInfo contentInfo, ContentDataRequest contentDataRequest, ServerPluginResources resources) throws BaseTeamsException, IOException;

	/**
	 * This anticipates the ability to change data source type from the native
	 * type that is available.
	 * @param dataSourceType
	 */
	public abstract ContentData.ContentDataSource getPreferredStorageDataSource(ContentData.ContentDataSource dataSourceType);

	/**
	 * Delete content from the content repository.
	 *
	 * @param contentInfo
	 *            Content Info object to delete content from.
	 * @param contentDataRequest
	 *            Content Data Request object with additional information to use
	 *            for determing storage location.
	 */
	public abstract void deleteContent(ContentInfo contentInfo, ContentDataRequest contentDataRequest, ServerPluginResources resources) throws BaseTeamsException, IOException;

	/**
	 * Perform verification on the configuration to determine whether or not
	 * the connection is valid.
	 */
	public abstract boolean validateConnection();
}
