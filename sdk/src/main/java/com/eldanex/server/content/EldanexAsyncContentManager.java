package com.eldanex.server.content;

import java.io.File;
import java.io.IOException;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.ContentStatus;
import com.eldanex.server.common.plugin.ServerPluginResources;

/**
 * A content manager whose content is restored asynchronously (e.g. from tape or cold storage): a
 * restore is started, its status polled, and the content read once it is available.
 */
public interface EldanexAsyncContentManager extends EldanexContentManager
{
	/**
	 * Starts restoring the content; the object returned is handed back unchanged to the status and
	 * read calls of this restore.
	 *
	 * @throws IOException when the content cannot be read from its store
	 */
	public Object restoreContent(ContentInfo contentInfo, ContentDataRequest contentDataRequest,
			ContentData.ContentDataSource requestedFormat, File destinationFile, ServerPluginResources resources)
			throws BaseTeamsException, IOException;

	/**
	 * The status of a restore started with {@link #restoreContent}; null when unknown.
	 */
	public ContentStatus getContentStatus(ContentInfo contentInfo, ContentDataRequest contentDataRequest,
			ContentData.ContentDataSource requestedFormat, File destinationFile, ServerPluginResources resources,
			Object additionalInfo) throws BaseTeamsException;

	/**
	 * The content of a restore that has completed.
	 */
	public ContentData getRestoredContent(ContentInfo contentInfo, ContentDataRequest contentDataRequest,
			ContentData.ContentDataSource requestedFormat, File destinationFile, ServerPluginResources resources,
			Object additionalInfo) throws BaseTeamsException;
}
