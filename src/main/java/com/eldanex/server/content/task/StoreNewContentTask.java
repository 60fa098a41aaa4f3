/*
 * Stores a batch of new content items through their content managers, then creates database
 * entities for them. validateRequestAndParameters requires a non-empty list in which every item
 * has a name, a content kind, and a content manager id, either on the item itself or on the shared
 * ContentDataRequest. executeTask fills in each item's missing id, unit of size, mime type, size
 * and path, and passes it to storeContent, which converts its data to the source the manager
 * prefers. Each stored item is recorded in _savedContentInfo, and entities are then created from
 * the whole list. If the task fails, taskFailed asks each recorded item's manager to delete what
 * it stored.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentData.ContentDataSource;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.content.EldanexContentManager;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;
import com.eldanex.server.content.util.ContentUtils;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class StoreNewContentTask extends TeamsTask<List <ContentInfoEntity>> {

	private static final String DEFAULT_UNIT_OF_SIZE = "BYTES";

	private static final Log log = LogFactory.getLog(StoreNewContentTask.class);

	/**
	 * Items are changed in place during executeTask (id, mime type, size, content data, path), and
	 * this same list is what entities are created from at the end.
	 */
	private List<ContentInfo> _contentInfo ;


	private ContentDataRequest _contentDataRequest;

	/**
	 * Rebuilt at the start of every executeTask, and an item is appended only after its
	 * storeContent returns. If an item fails, the list therefore holds only the items stored
	 * before it, which is the set taskFailed rolls back.
	 */
	private List<ContentInfo> _savedContentInfo;


	public StoreNewContentTask() {
	}

	public StoreNewContentTask(ContentInfo[] contentInfo, ContentDataRequest dataRequest) {
		setContentInfo(contentInfo);
		setContentDataRequest(dataRequest);
	}

	public StoreNewContentTask(List<ContentInfo> contentInfo, ContentDataRequest dataRequest) {
		setContentInfo(contentInfo);
		setContentDataRequest(dataRequest);

	}


	protected TaskResult <List <ContentInfoEntity>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.trace(">>executeTask()");

		boolean debug = log.isDebugEnabled();

		// The manager is looked up again only when the id differs from the previous item's. With
		// ids A, A, B, A, the second A reuses the cached manager, while B and the final A each
		// trigger a fresh lookup.
		TeamsIdentifier lastContentManagerId = null;
		EldanexContentManager contentManager = null;
		ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);

		try {
			_savedContentInfo = new ArrayList<ContentInfo>(_contentInfo.size());

			for ( Iterator<ContentInfo> infos = _contentInfo.iterator() ; infos.hasNext() ; ) {
				ContentInfo info = infos.next();

				// if the content info has an CMId, use that, otherwise use the info in the ContentDataRequest
				TeamsIdentifier cmId = info.getContentManagerId(); 
                 if (cmId == null) {
                     // validateRequestAndParameters rejects any item without its own manager id
                     // when the request or the request's manager id is null, so this holds once
                     // validation has passed. Java assertions are only checked when enabled with
                     // -ea.
                     assert _contentDataRequest != null : "ContentDataRequest failed null check - should have been checked in validate method";
                     cmId = _contentDataRequest.getContentManagerId(); 
                 }

				if ( ! cmId.equalsId(lastContentManagerId)) {
					log.debug("Loading content manager...");
					contentManager = ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityWithId(cmId, request.getStorageContext()).getEldanexContentManager();
					lastContentManagerId = cmId;
				}

				if (debug) {
					log.debug("Storing content: " + info);
				}

				// Caller-supplied ids are kept, and a new unique id is generated only when none is
				// set.
				if (info.getId() == null) {
					info.setId(TeamsIdUtil.generateUniqueId());
				}

				if (info.getUnitOfSize() == null) {
					info.setUnitOfSize(DEFAULT_UNIT_OF_SIZE);
				}

				// The attached file's name takes priority over the item name for the extension
				// lookup. For example, a file "scan.pdf" on an item named "Report" is looked up by
				// "scan.pdf". If neither name yields a type, the default octet-stream type is
				// used.
				if (info.getMimeType() == null) {
					String name;
                     if (info.getFile() != null) {
                         name = info.getFile().getName();
                     } else {
                         name = info.getName();
                     }

                     if (name != null) {
                         info.setMimeType(ContentUtils.getMimeTypeByFileExtension(name, request));

                         if (info.getMimeType() == null) {
                             log.warn("No registered file extension found for file name " + name);
                         }
                     }

					// still null
					if (info.getMimeType() == null) {
						log.warn("Unable to determine mime type - setting default mime type");
						info.setMimeType("application/octet-stream");
					}
				}

				// The size is taken from the file only when none was given; items with byte-array
				// or stream data keep whatever size they arrived with.
				if (info.getContentSize() == null && info.getFile() != null) {
					info.setContentSize(info.getFile().length());
				}


				storeContent(contentManager, info, _contentDataRequest, resources);
				log.debug("Content stored.");

				// A path is generated only when the manager left it unset. For an id whose
				// asString() is "abc", the path is "data" + File.separator + "abc", such as
				// "data/abc" on Unix.
				if (info.getContentPath() == null) {
					info.setContentPath("data" + File.separator + info.getId().asString());
					if (log.isDebugEnabled())
                        log.debug("Content manager did not set a path - generated a path of " + info.getContentPath());
				}

				_savedContentInfo.add(info);
			}
		} catch (IOException e) {
			// An IOException from any item stops the loop, and the cause is kept in the new
			// exception. Items already stored stay in _savedContentInfo for rollback.
			throw new BaseTeamsException("message.error.content.store-content-failed", "io error: " + e, e);
		}

		log.debug("Creating entities...");
		// Entities are built from the input list, whose objects now carry the ids, types, sizes
		// and paths filled in above.
		List <ContentInfoEntity> entities = ContentInfoEntityStorageManager.getInstance().createContentInfoEntities(_contentInfo, request.getStorageContext());

		TaskResult<List <ContentInfoEntity>> result = new TaskResult<List <ContentInfoEntity>>();
		result.setResultObject(entities);

		log.trace("<<executeTask()");

		return ContainerUtils.createTaskResult(entities);
	}

	/**
	 * Converts the item's data to the source kind the manager prefers, then calls the manager and
	 * cleans up what was created. For example, byte-array data for a manager that prefers FILE is
	 * written to a temp file, and file data for a manager that prefers INPUTSTREAM is opened as a
	 * FileInputStream. A preferred kind other than FILE or INPUTSTREAM raises
	 * unsupported-storage-type.
	 */
	private void storeContent(EldanexContentManager contentManager, ContentInfo info, ContentDataRequest contentDataRequest, ServerPluginResources resources) throws IOException, BaseTeamsException {
		log.trace(">>storeContent()");

 		File tempFile = null;
 		InputStream tempStream = null;

 		ContentData.ContentDataSource existingSource = info.getContentData().getDataSource();

 		//now determine what input type storeContent() would prefer given the current definitions for contentdata
 		ContentDataSource cmSource = contentManager.getPreferredStorageDataSource(existingSource);

 		ContentData cd;

 		if (existingSource != cmSource) { //we have to convert
 			if (cmSource == ContentDataSource.FILE) {
 				log.debug("Creating file source");
 				 // Reached only when the sources differ, so the existing source here is not FILE.
 				 // writeContentToTempFile accepts BYTE_ARRAY and INPUTSTREAM and throws for
 				 // anything else.
 				 tempFile = writeContentToTempFile(info);
 				//construct new contentdata with the tempfile
 				cd = new ContentData();
 				cd.setFile(tempFile);
 				// The temp-file flag is set on the replacement data, because this file is deleted
 				// again in the finally block below.
 				cd.setTempFile(true);
 			} else if (cmSource == ContentDataSource.INPUTSTREAM) {
 				log.debug("Creating inputstream source");
 				cd = new ContentData();
 				if (existingSource == ContentDataSource.BYTE_ARRAY) {
 					tempStream = new ByteArrayInputStream(info.getContentBytes());
 					cd.setInputStream(tempStream);
 				} else if (existingSource == ContentDataSource.FILE) {
 					tempStream = new FileInputStream(info.getFile());
 					cd.setInputStream(tempStream);
 				} else {
 					throw new BaseTeamsException("message.error.content.unsupported-storage-type",
 							"Unexpected storage source type: " + existingSource);
 				}
 			} else {
 				throw new BaseTeamsException("message.error.content.unsupported-storage-type", "Unsupported value returned from getPreferredStorageDataSource: " + cmSource +
 									" - only FILE or INPUTSTREAM are currently supported");
 			}
 		} else {
 			 log.debug("Existing source and CM source match");
 			 cd = info.getContentData();
 		}

 		// The item's ContentData is replaced before the manager is called, so the manager is given
 		// the converted source.
 		info.setContentData(cd);

 		try {
 			contentManager.storeContent(info, contentDataRequest, resources);

 			// set width/height to "indeterminate" if they could not be set by storeContent
 			if (info.getWidth() == null) {
 				info.setWidth(ContentInfo.INDETERMINABLE_RESOLUTION);
 			}
 			if (info.getHeight() == null) {
 				info.setHeight(ContentInfo.INDETERMINABLE_RESOLUTION);
 			}
 		} finally {
 			//make sure we delete the temp file
 			if (tempFile != null && ! tempFile.delete()) {
 				log.warn("Unable to delete temp file " + tempFile.getAbsolutePath());
 			}
 			if (tempStream != null) {
 				IOUtils.closeQuietly(tempStream);
 			}
 		}

		log.trace("<<storeContent()");
	}

	private File writeContentToTempFile(ContentInfo info) throws IOException, BaseTeamsException {
		log.trace(">>writeContentToTempFile()");

		// The directory comes from the CONTENT/STORAGE/TEMP_DIR setting, with a "temp" folder
		// under the user's home directory as the fallback. It is created if missing, and an
		// IOException is thrown if that fails.
		File tempContentDir = new File(SystemSettingTaskHelper.getSystemSetting("CONTENT", "STORAGE",
								"TEMP_DIR", System.getProperty("user.home") + "/temp"));
		if (! tempContentDir.exists() && ! tempContentDir.mkdirs()) {
			throw new IOException("Unable to create directory " + tempContentDir.getAbsolutePath());
		}

		String name = info.getName();
		// createTempFile needs a prefix of at least three characters, so an empty or shorter name
		// is replaced.
		if (name == null || name.length() < 3) {
			name = "notspecified";
		}

		// The file is named from the prefix plus generated characters and ".dat", for example
		// "report12345.dat", inside the chosen directory.
		File f = File.createTempFile(name, ".dat", tempContentDir);
		if (log.isDebugEnabled()) {
			log.debug("Saving temp file " + f.getAbsolutePath());
		}

		//setup streams
		InputStream is = null;

		try {
			ContentDataSource src = info.getContentData().getDataSource();
			// FILE never arrives here, because storeContent converts to a file only when the
			// existing source differs from FILE.
			if (src == ContentDataSource.BYTE_ARRAY) {
				is = new ByteArrayInputStream(info.getContentBytes());
			} else if (src == ContentDataSource.INPUTSTREAM) {
				is = info.getContentData().getInputStream();
			} else {
				throw new BaseTeamsException("message.error.content.unsupported-storage-type", "Unexpected storage source type: " + src);
			}

			FileUtils.storeFileFromStream(is, f, true);
		} finally {
			// Closes the item's own input stream as well once it has been copied, so that stream
			// cannot be read again afterwards.
			IOUtils.closeQuietly(is);
		}

		log.trace("<<writeContentToTempFile()");
		return f;
	}

	/**
	 * Override method in base class so we can clean up content that was already saved
	 */
	protected void taskFailed(TaskRequest request, SecuritySession session) {
		log.info("Task failed. Rolling back content saves...");

		// Each deletion failure is logged and skipped so the remaining items are still removed,
		// and the base taskFailed always runs afterwards.
		if (_savedContentInfo != null && !_savedContentInfo.isEmpty()) {
			ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);

			for (Iterator<ContentInfo> infos = _savedContentInfo.iterator(); infos.hasNext() ;) {
				ContentInfo info = infos.next();

				try {
					deleteContent(info, request, resources);
				} catch (Exception e) {
					log.error("Unable to delete content " + info + ": " + e, e);
				}
			}
		}

		super.taskFailed(request, session);
	}

	private void deleteContent(ContentInfo info, TaskRequest request, ServerPluginResources resources) throws BaseTeamsException, IOException {
		log.info("Deleting content " + info);

		// Uses the info's own manager id, falling back to the one in the ContentDataRequest.
		TeamsIdentifier cmId = info.getContentManagerId();
		if (cmId == null) {
			cmId = _contentDataRequest.getContentManagerId();
		}
		// Unlike executeTask, this looks up the manager again for every item, with no caching.
		EldanexContentManager contentManager = ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityWithId(
				cmId, request.getStorageContext()).getEldanexContentManager();
		contentManager.deleteContent(info, _contentDataRequest, resources);
	}


	public void setContentDataRequest(ContentDataRequest contentDataRequest) {
		_contentDataRequest = contentDataRequest;
	}

	public void setContentInfo(ContentInfo[] contentInfo) {
		// Arrays.asList gives a fixed-size list backed by the caller's array.
		_contentInfo = Arrays.asList(contentInfo);
	}

	public void setContentInfo(List<ContentInfo> contentInfo) {
		_contentInfo = contentInfo;
	}


	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>validateRequestAndParameters()");

		// Checked first, because the loop below would fail on a null list.
		super.assertParameter("contentInfo",
				_contentInfo != null && ! _contentInfo.isEmpty(),
				"contentInfo cannot be null/empty");

		// Checks stop at the first failing item and run in this order: manager id, then name, then
		// content kind. For example, an item with the name "" fails the name check even if its
		// kind is also missing.
		for (Iterator<ContentInfo> content = _contentInfo.iterator(); content.hasNext() ; ) {
			ContentInfo c = content.next();
			// The request-level id counts only when both the request and its manager id are
			// present.
			if (c.getContentManagerId() == null && (_contentDataRequest == null || _contentDataRequest.getContentManagerId() == null)) {
				throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
						"No ContentManagerId set. The ContentManagerId must be set for every ContentInfo object or set in the ContentDataRequest");
			}
			if (c.getName() == null || c.getName().length() == 0) {
				throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
						"No name set. The name must be set for every ContentInfo object");

			}

			if (c.getContentKind() == null || c.getContentKind().length() == 0) {
				throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
						"No contentKind set. The contentKind must be set for every ContentInfo object");
			}
		}

		log.trace("<<validateRequestAndParameters()");
	}
}
