package com.eldanex.server.content;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.server.common.plugin.ServerPluginResources;

import java.io.IOException;
import java.util.Map;

/**
 * Manages content, specifically being able to read and write content to a store
 *
 */
public interface EldanexContentManager {

  /**
   * Initialize the content storage bucket.
   *
   * @param props Property object for the specific content reader/writer implementation.
   * @param overrideStoreName The store to use, if this overrides any present in @param props
   * @throws BaseTeamsException
   */
  void initialize(Map<String, String> props, String overrideStoreName) throws BaseTeamsException;

  /**
   * Read the content from the content store.
   * @param contentInfo the content info for which to load the data
   * @param contentDataRequest the request for the content data represented by the content info
   * @param source source for implementations that support multiple storage sources (e.g. the filesystem manager)
   * @param pluginResources the server plugin resources
   * @return The ContentData
   * @throws BaseTeamsException
   * @throws IOException
   */
  ContentData readContent(ContentInfo contentInfo, ContentDataRequest contentDataRequest, ContentData.ContentDataSource source, ServerPluginResources pluginResources)
          throws BaseTeamsException, IOException;

  /**
   * Get a signed URL to point to the content in the backing store
   * @param contentInfo the content info of the content
   * @param pluginResources the server plugin resources
   * @return the signed URL
   * @throws BaseTeamsException
   */
  String getSignedUrl(ContentInfo contentInfo, ServerPluginResources pluginResources) throws BaseTeamsException;

  /**
   * Rename the file specified by contentInfo.
   * @param newName The new file name.
   * @param contentInfo The ContentInfo used to rename the stored object.
   * @param pluginResources The server plugin resources.
   * @return ContentInfo (with the updated name information) to be persisted in the db.
   */
  ContentInfo renameContent(String newName,
                 ContentInfo contentInfo, ServerPluginResources pluginResources) throws BaseTeamsException, IOException;

  /**
   * Stores the given content into the storage bucket.
   * @param contentInfo The ContentInfo describing the content to store.
   * @param pluginResources The server plugin resources.
   * @return ContentInfo of the content stored.
   * @throws BaseTeamsException thrown for any problems in storing the content.
   */
  ContentInfo storeContent(ContentInfo contentInfo, ContentDataRequest contentDataRequest, ServerPluginResources pluginResources)
      throws BaseTeamsException, IOException;


  /**
   * Request a preferred data source for storage with this content manager.
   */
  ContentData.ContentDataSource getPreferredStorageDataSource(ContentData.ContentDataSource dataSource);

  /**
   * Delete the content described by the given content info from the store.
   */
  void deleteContent(ContentInfo contentInfo, ContentDataRequest contentDataRequest, ServerPluginResources pluginResources) throws BaseTeamsException, IOException;
  /**
   * Reports, as a boolean, whether the store connection is usable; failure is reported through the
   * return value instead of a declared checked exception.
   */
  boolean validateConnection();
}
