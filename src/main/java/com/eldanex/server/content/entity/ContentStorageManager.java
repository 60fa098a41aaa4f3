/*
 * Stores and reads file extensions, MIME types and asset content types through the Hibernate
 * session and JDBC connection of a StorageContext that the caller passes in, using one shared
 * instance. Create, update and delete methods check each list item against the session, write it,
 * broadcast removal of the CONTENT_INFO cache category and flush. Read methods first look in that
 * same CacheManager category under class-prefixed keys. They run named Hibernate queries only on a
 * miss and store non-empty results back. The caller owns the session and its transaction, and no
 * method here commits or closes anything.
 */
package com.eldanex.server.content.entity;

import com.eldanex.cache.CacheConstants;
import com.eldanex.common.AssetContentType;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.content.FileExtension;
import com.eldanex.content.MimeType;
import com.eldanex.content.MimeTypes;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.export.entity.AssetContentTypeEntity;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Keeps no per-instance state, so the single instance can be shared; all state lives in the
 * session passed to each call and in CacheManager.
 */
public class ContentStorageManager {
	private static final Log log = LogFactory
			.getLog(ContentStorageManager.class);

	/**
	 * Built eagerly when the class loads; the private constructor leaves getInstance as the only
	 * way to obtain it.
	 */
	private static final ContentStorageManager _instance = new ContentStorageManager();

	/**
	 * Cache keys are prefixed with this class's name so its entries in the shared CONTENT_INFO
	 * category do not collide with keys other classes put there; this one holds the MimeTypes
	 * object built by retrieveAllMimeTypes.
	 */
	private static final String MIME_TYPES_CACHE_KEY = ContentStorageManager.class.getName()
			+ '-' + "MIME_TYPES_CACHE_KEY";

	/**
	 * Holds the lower-cased extension to FileExtension map built by retrieveAllFileExtensions.
	 */
	private static final String FILE_EXTENSIONS_CACHE_KEY = ContentStorageManager.class
			.getName() + '-' + "FILE_EXTENSIONS_CACHE_KEY";

	/**
	 * Holds a map from MIME type name to plain extension strings, filled one MIME type at a time
	 * by retrieveExtensionsForMimeType.
	 */
	private static final String FILE_EXTENSIONS_MIME_TYPE_CACHE_KEY = ContentStorageManager.class
			.getName() + '-' + "FILE_EXTENSIONS_MIME_TYPE_CACHE_KEY";

	/**
	 * Holds a map from MIME type name to FileExtension objects, filled one MIME type at a time by
	 * retrieveFileExtensionListForMimeType; it is kept apart from the key above because the value
	 * types differ.
	 */
	private static final String CACHE_KEY_FILE_EXT_MIME_TYPE = ContentStorageManager.class
			.getName() + '-' + "CACHE_KEY_FILE_EXT_MIME_TYPE";

	/**
	 * Holds the full MimeType list built by retrieveMimeTypeList.
	 */
	private static final String CACHE_KEY_MIME_TYPE_LIST_ALL_DETAILS = ContentStorageManager.class
			.getName() + '-' + "CACHE_KEY_MIME_TYPE_LIST_ALL_DETAILS";

	/**
	 * Names of Hibernate named queries defined outside this class; the parameter names bound below
	 * ("mimeType", "mimeTypeName", "code", "name", "description") must match those definitions.
	 */
	private static final String QUERY_ALL_FILE_EXTENSIONS = "com.eldanex.server.content.entity.ContentStorageManager.FILE_EXT_QUERY";

	private static final String QUERY_ALL_MIME_TYPES = "com.eldanex.server.content.entity.ContentStorageManager.MIME_TYPE_QUERY";

	private static final String QUERY_ALL_FILE_EXTENSIONS_FOR_MIMETYPE = "com.eldanex.server.content.entity.ContentStorageManager.FILE_EXTENSIONS_FOR_MIMETYPE_QUERY";

	private static final String QUERY_EXTENSION_LIST_FOR_MIMETYPE = "com.eldanex.server.content.entity.ContentStorageManager.FILE_EXT_LIST_FOR_MIMETYPE_QUERY";

	private static final String QUERY_MIME_TYPE_LIST = "com.eldanex.server.content.entity.ContentStorageManager.LIST_MEDIA_MIMETYPE_QUERY";

	private static final String QUERY_MIME_TYPE_BY_NAME = "com.eldanex.server.content.entity.ContentStorageManager.MEDIA_MIMETYPE_BY_NAME_QUERY";

	/**
	 * Database sequences whose next value, plus a stored offset, becomes the legacy numeric id of
	 * each new row.
	 */
	private static final String SEQ_NAME_FILE_EXTENSION = "OTMM_FILE_EXTENSIONS_SEQ";

	private static final String SEQ_NAME_MIME_TYPE = "OTMM_MIME_TYPE_SEQ";

	/**
	 * Public, and named under ExportListStorageManager, so the named query is looked up under that
	 * name rather than under this class's prefix.
	 */
	public static final String SEARCH_ASSET_CONTENT_TYPES = "com.eldanex.server.export.entity.ExportListStorageManager.SEARCH_ASSET_CONTENT_TYPES";

	// constructor
	private ContentStorageManager() {
	}

	public final static ContentStorageManager getInstance() {
		return (_instance);
	}

	/**
	 * Inserts each extension with its extension string as the entity id, in list order; a null or
	 * empty list only logs a warning and returns.
	 */
	public void createFileExtension(List<FileExtension> fileExtList,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>>createFileExtension");
		Connection connection = context.getJDBCConnection();
		Session session = context.getHibernateSession();

		FileExtEntity fileExtDuplicate = null;
		if (fileExtList != null && !fileExtList.isEmpty()) {
			/**
			 * iterate and insert the files extension into the db
			 */
			try {
				for (FileExtension fileExt : fileExtList) {
					// Because the extension string is the id, a hit means the extension already
					// exists. A duplicate later in the list stops the loop after earlier items
					// were already passed to session.save, and the caller's handling of the
					// session decides what becomes of them.
					fileExtDuplicate = session.get(
							FileExtEntity.class, new TeamsIdentifier(fileExt
									.getExtension()));
					if (fileExtDuplicate != null) {
						throw new BaseTeamsException(
								ErrorCode.CONTENT.ERROR_CREATE_FILE_EXT_DUPLICATE,
								"Error creating file extension, file extension already exists : "
										+ fileExt.getExtension());
					}
					// The legacy id is the sequence's next value plus a stored offset; for
					// example, next value 41 with offset 1000 gives 1041. Both reads use the raw
					// JDBC connection, not Hibernate.
					long seqValue = SequenceUtil.getNextValueInSequence(
							SEQ_NAME_FILE_EXTENSION, connection);
					long offset = SequenceUtil.getOffsetValue(
							"FILE_EXTENSIONS_ID", connection);
					seqValue = seqValue + offset;
					FileExtEntity fileExtEntity = new FileExtEntity();
					fileExtEntity.setId(new TeamsIdentifier(fileExt
							.getExtension()));
					fileExtEntity.setLegacyId(seqValue);
					fileExtEntity.setFileExtension(fileExt);
					session.save(fileExtEntity);
				}

				// Invalidate the cache(s)
				CacheManager
						.getInstance()
						.broadcastRemoveCachedCategory(
								CacheConstants.CACHE_TOPIC_SERVER, "CONTENT_INFO");
				// The cache category is cleared once after the whole loop. The flush then pushes
				// the saved rows to the database, so constraint failures surface inside this try
				// and are rewrapped below.
				session.flush();
			} catch (HibernateException ex) {
				// A HibernateException from get, save or flush is rewrapped with the create error
				// code and its message appended.
				throw new BaseTeamsException(
						ErrorCode.CONTENT.ERROR_CREATE_FILE_EXT,
						"Error creating file extension : "
								+ ex.getLocalizedMessage(), ex);
			}

		} else {
			if (log.isWarnEnabled()) {
				log.warn("Nothing to create as no file extension is provided");
			}
			return;
		}

		log.trace("<<<createFileExtension");
	}

	/**
	 * Each extension must already exist under its extension string; the stored FileExtension is
	 * replaced wholesale by the given one, and then the cache is cleared once and the session
	 * flushed.
	 */
	public void updateFileExtension(List<FileExtension> fileExtList,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>>updateFileExtension");
		FileExtEntity fileExtEntity = null;
		Session session = context.getHibernateSession();

		if (fileExtList != null && !fileExtList.isEmpty()) {
			try {
				for (FileExtension fileExt : fileExtList) {
					fileExtEntity = session.get(
							FileExtEntity.class, new TeamsIdentifier(fileExt
									.getExtension()));
					if (fileExtEntity == null) {
						throw new BaseTeamsException(
								ErrorCode.CONTENT.ERROR_FILE_EXT_NOT_FOUND,
								"The given file extension cannot be located :"
										+ fileExt.getExtension());
					}
					fileExtEntity.setFileExtension(fileExt);
					session.update(fileExtEntity);
				}

				// Invalidate the cache(s)
				CacheManager
						.getInstance()
						.broadcastRemoveCachedCategory(
								CacheConstants.CACHE_TOPIC_SERVER, "CONTENT_INFO");
				session.flush();

			} catch (HibernateException ex) {
				throw new BaseTeamsException(
						ErrorCode.CONTENT.ERROR_UPDATE_FILE_EXT,
						"Error updating file extension : "
								+ ex.getLocalizedMessage(), ex);
			}
		} else {
			if (log.isWarnEnabled())
				log.warn("Nothing to update as no file extension is provided");
			return;
		}
		log.trace("<<<updateFileExtension");
	}

	/**
	 * Deletes by extension string in list order; an unknown name throws ERROR_FILE_EXT_NOT_FOUND
	 * and stops at that item.
	 */
	public void deleteFileExtension(List<String> extList, StorageContext context)
			throws BaseTeamsException {
		log.trace(">>>deleteFileExtension");
		FileExtEntity fileExtEntity = null;
		Session session = context.getHibernateSession();
		if (extList != null && !extList.isEmpty()) {
			try {
				for (String extName : extList) {
					fileExtEntity = session.get(
							FileExtEntity.class, new TeamsIdentifier(extName));
					if (fileExtEntity == null) {
						throw new BaseTeamsException(
								ErrorCode.CONTENT.ERROR_FILE_EXT_NOT_FOUND,
								"The given file extension cannot be located :"
										+ extName);
					}
					session.delete(fileExtEntity);
				}

				// Invalidate the cache(s)
				CacheManager
						.getInstance()
						.broadcastRemoveCachedCategory(
								CacheConstants.CACHE_TOPIC_SERVER, "CONTENT_INFO");
				session.flush();
			} catch (HibernateException ex) {
				throw new BaseTeamsException(
						ErrorCode.CONTENT.ERROR_DELETE_FILE_EXT,
						"Error deleting file extension : "
								+ ex.getLocalizedMessage(), ex);
			}
		} else {
			if (log.isWarnEnabled()) {
				log.warn("Nothing to delete as no file extension is provided");
			}
			return;
		}
		log.trace(">>>deleteFileExtension");
	}

	/**
	 * Mirrors createFileExtension: the MIME type name becomes the id, and the legacy id is the
	 * MIME sequence value plus the MIME_TYPES_ID offset.
	 */
	public void createMimeType(List<MimeType> mimeTypeList,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>>createMimeType");
		Connection connection = context.getJDBCConnection();
		Session session = context.getHibernateSession();

		if (mimeTypeList != null && !mimeTypeList.isEmpty()) {
			try {
				/**
				 * iterate and insert the mime type into the db
				 */
				for (MimeType mimeType : mimeTypeList) {
					long seqValue = SequenceUtil.getNextValueInSequence(
							SEQ_NAME_MIME_TYPE, connection);
					long offset = SequenceUtil.getOffsetValue(
							"MIME_TYPES_ID", connection);
					seqValue = seqValue + offset;
					MimeMediaTypeEntity mimeTypeEntity = new MimeMediaTypeEntity();
					mimeTypeEntity.setLegacyId(seqValue);
					mimeTypeEntity.setId(new TeamsIdentifier(mimeType
							.getMimeTypeName()));
					mimeTypeEntity.setMimeType(mimeType);
					session.save(mimeTypeEntity);
				}
				
				// Invalidate the cache(s)
				CacheManager
						.getInstance()
						.broadcastRemoveCachedCategory(
								CacheConstants.CACHE_TOPIC_SERVER, "CONTENT_INFO");
				session.flush();

			} catch (HibernateException ex) {
				throw new BaseTeamsException(
						ErrorCode.CONTENT.ERROR_CREATE_MIME_TYPE,
						"Error creating mime type : "
								+ ex.getLocalizedMessage(), ex);
			}
		} else {
			if (log.isWarnEnabled()) {
				log.warn("Nothing to create as no mime type information is provided");
			}
			return;
		}
		log.trace(">>>createMimeType");
	}

	/**
	 * Unlike the extension methods, cache clearing and the flush run inside the loop, once per
	 * item, so items before a failing one have already been flushed.
	 */
	public void updateMimeType(List<MimeType> mimeTypeList,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>>updateMimeType");
		MimeMediaTypeEntity mimeTypeEntity = null;
		Session session = context.getHibernateSession();
		if (mimeTypeList != null && !mimeTypeList.isEmpty()) {
			try {
				for (MimeType mimeType : mimeTypeList) {
					mimeTypeEntity = session.get(
							MimeMediaTypeEntity.class, new TeamsIdentifier(
									mimeType.getMimeTypeName()));
					if (mimeTypeEntity == null) {
						throw new BaseTeamsException(
								ErrorCode.CONTENT.ERROR_MIME_TYPE_NOT_FOUND,
								"The given mime type cannot be located :"
										+ mimeType.getMimeTypeName());
					}
					mimeTypeEntity.setMimeType(mimeType);
					session.update(mimeTypeEntity);
					
					// Invalidate the cache(s)
					CacheManager
							.getInstance()
							.broadcastRemoveCachedCategory(
									CacheConstants.CACHE_TOPIC_SERVER, "CONTENT_INFO");
					session.flush();
				}
			} catch (HibernateException ex) {
				throw new BaseTeamsException(
						ErrorCode.CONTENT.ERROR_UPDATE_MIME_TYPE,
						"Error updating mime type : "
								+ ex.getLocalizedMessage(), ex);
			}
		} else {
			if (log.isWarnEnabled()) {
				log.warn("Nothing to update as no mime type information is provided");
			}
			return;
		}
		log.trace("<<<updateMimeType");
	}

	/**
	 * As in updateMimeType, each deletion is flushed and the cache cleared inside the loop, so a
	 * missing name later in the list leaves earlier deletions already flushed.
	 */
	public void deleteMimeType(List<String> mimeList, StorageContext context)
			throws BaseTeamsException {
		log.trace(">>>deleteMimeType");
		MimeMediaTypeEntity mimeTypeEntity = null;
		Session session = context.getHibernateSession();
		if (mimeList != null && !mimeList.isEmpty()) {
			try {
				for (String mimeTypeName : mimeList) {
					mimeTypeEntity = session.get(
							MimeMediaTypeEntity.class, new TeamsIdentifier(
									mimeTypeName));
					if (mimeTypeEntity == null) {
						throw new BaseTeamsException(
								ErrorCode.CONTENT.ERROR_MIME_TYPE_NOT_FOUND,
								"The given mime type cannot be located :"
										+ mimeTypeName);
					}
					session.delete(mimeTypeEntity);
					
					// Invalidate the cache(s)
					CacheManager
							.getInstance()
							.broadcastRemoveCachedCategory(
									CacheConstants.CACHE_TOPIC_SERVER, "CONTENT_INFO");
					session.flush();
				}
			} catch (HibernateException ex) {
				throw new BaseTeamsException(
						ErrorCode.CONTENT.ERROR_DELETE_MIME_TYPE,
						"Error deleting mime type : "
								+ ex.getLocalizedMessage(), ex);
			}
		} else {
			if (log.isWarnEnabled()) {
				log.warn("Nothing to delete as no mime type information is provided");
			}
			return;
		}

		log.trace("<<<deleteMimeType");
	}

	/**
	 * Reads the file extension list for a given mime type. The result is
	 * cached per mime type.
	 */
	@SuppressWarnings("unchecked")
	public List<FileExtension> retrieveFileExtensionListForMimeType(
			String mimeTypeName, StorageContext context)
			throws BaseTeamsException {
		log.trace(">>>retrieveFileExtensionListForMimeType");
		List<FileExtension> fileExtList = Collections.emptyList();
		Session session = context.getHibernateSession();
		// A blank or null name returns the immutable empty list without touching the cache or the
		// database.
		if (StringUtils.isBlank(mimeTypeName)) {
			return fileExtList;
		}
		/**
		 * Getting file extensions per mime type from cache
		 */
		Map<String, List<FileExtension>> extMap = (Map<String, List<FileExtension>>) CacheManager
				.getInstance().getCachedObject("CONTENT_INFO",
						CACHE_KEY_FILE_EXT_MIME_TYPE);
		// A missing cache entry is treated as an empty map so the hit check and the copy below
		// work the same way.
		if (extMap == null) {
			extMap = new HashMap<String, List<FileExtension>>();
		}
		// Only non-null lists count as hits; a MIME type with no extensions is never cached, so it
		// is queried again on each call.
		if (extMap.get(mimeTypeName) != null) {
			return extMap.get(mimeTypeName);
		}

		/**
		 * running the hibernate query for retrieving the file extensions
		 */

		Query hiberQuery = session.getNamedQuery(QUERY_EXTENSION_LIST_FOR_MIMETYPE);
		hiberQuery.setParameter("mimeType", mimeTypeName);
		List<FileExtEntity> fileExtEntityList = hiberQuery.list();
		if (fileExtEntityList != null && !fileExtEntityList.isEmpty()) {
			fileExtList = new ArrayList<FileExtension>();
			for (FileExtEntity fileExtEntity : fileExtEntityList) {
				fileExtList.add(fileExtEntity.getFileExtension());
			}
			/**
			 * Updating cache
			 */
			extMap = new HashMap<String, List<FileExtension>>(extMap);
			// The map was copied on the line above rather than changed in place, so the instance
			// other callers already took from the cache is left unmodified; the copy with the new
			// entry then replaces it.
			extMap.put(mimeTypeName, fileExtList);
			CacheManager.getInstance().setCachedObject(
					"CONTENT_INFO", CACHE_KEY_FILE_EXT_MIME_TYPE, extMap);
			log.trace(">>>retrieveFileExtensionListForMimeType");
			return fileExtList;
		}
		// With no rows this is the shared immutable empty list, so callers must not add to it.
		return fileExtList;
	}

	/**
	 * Reads all mime type information. The result is cached.
	 */
	@SuppressWarnings("unchecked")
	public List<MimeType> retrieveMimeTypeList(StorageContext context)
			throws BaseTeamsException {
		log.trace(">>>retrieveMimeTypeList");
		List<MimeType> mimeTypeList = Collections.emptyList();
		Session session = context.getHibernateSession();
		/**
		 * returning cached data if the cache data is available
		 */
		mimeTypeList = (List<MimeType>) CacheManager.getInstance()
				.getCachedObject("CONTENT_INFO",
						CACHE_KEY_MIME_TYPE_LIST_ALL_DETAILS);
		// Every caller gets this same cached list instance, so changing it changes what later
		// callers see.
		if (mimeTypeList != null) {
			return mimeTypeList;
		}

		/**
		 * running the hibernate query for retrieving the mime type
		 */

		Query hiberQuery = session.getNamedQuery(QUERY_MIME_TYPE_LIST);
		List<MimeMediaTypeEntity> mimeTypeEntity = hiberQuery.list();
		if (mimeTypeEntity != null && !mimeTypeEntity.isEmpty()) {
			mimeTypeList = new ArrayList<MimeType>();
			for (MimeMediaTypeEntity mediaEntity : mimeTypeEntity) {
				mimeTypeList.add(mediaEntity.getMimeType());
			}
			CacheManager.getInstance().setCachedObject(
					"CONTENT_INFO", CACHE_KEY_MIME_TYPE_LIST_ALL_DETAILS,
					mimeTypeList);
			log.trace("<<<retrieveMimeTypeList");
			return mimeTypeList;
		}
		// A fresh empty list is returned and nothing is cached, so an empty table is queried again
		// on each call.
		return Collections.emptyList();
	}

	/**
	 * Reads the mime type with the given name.
	 * 
	 * @return the mime type, or null if none is found
	 */
	@SuppressWarnings("unchecked")
	public MimeType retrieveMimeTypeByName(String mimeTypeName,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>>retrieveMimeTypeByName");
		MimeType mimeType = null;
		try {
			Session session = context.getHibernateSession();
			Query hbmQuery = session.getNamedQuery(QUERY_MIME_TYPE_BY_NAME);
			// Binds the name as-is; whether matching is exact or pattern-based is up to the named
			// query.
			hbmQuery.setString("mimeTypeName", mimeTypeName);
			List<MimeMediaTypeEntity> mimeMediaTypeEntity = hbmQuery.list();
			// If several rows match, only the first is used; no rows gives null.
			if (mimeMediaTypeEntity != null && mimeMediaTypeEntity.size() > 0) {
				mimeType = mimeMediaTypeEntity.get(0).getMimeType();
			}
		} catch (HibernateException hbe) {
			// Wrapped with a message key string rather than an ErrorCode constant.
			throw new BaseTeamsException(
					"message.error.common.database.error",
					"Method Mime Type details failed.", hbe);
		}
		log.trace("<<<retrieveMimeTypeByName");
		return mimeType;
	}

	@SuppressWarnings("unchecked")
	public Map<String, FileExtension> retrieveAllFileExtensions(
			StorageContext context) throws BaseTeamsException {
		log.trace(">>>RetrieveAllFileExtensions");
		Map<String, FileExtension> extensions = (Map<String, FileExtension>) CacheManager
				.getInstance().getCachedObject("CONTENT_INFO",
						FILE_EXTENSIONS_CACHE_KEY);
		if (extensions == null) {
			Session hibersession = context.getHibernateSession();
			try {
				List<FileExtEntity> entityList = hibersession
						.getNamedQuery(QUERY_ALL_FILE_EXTENSIONS).list();
				if (entityList != null && entityList.size() > 0) {
					// Sized to the row count with load factor 1, so every entry fits without the
					// map resizing.
					extensions = new HashMap<String, FileExtension>(
							entityList.size(), 1);
					Iterator<FileExtEntity> exts = entityList.iterator();
					while (exts.hasNext()) {
						FileExtension ext = exts.next().getFileExtension();
						// Keys are lower-cased, so a lookup must lower-case its key too; rows such
						// as "JPG" and "jpg" share a key and the later one wins.
						extensions.put(ext.getExtension().toLowerCase(), ext);
					}

					CacheManager.getInstance().setCachedObject(
							"CONTENT_INFO", FILE_EXTENSIONS_CACHE_KEY, extensions);
				}
			} catch (HibernateException e) {
				throw new BaseTeamsException("message.error.common.database.error", "Method retrieveAllFileExtensions failed.",
						e);
			}
		}
		log.trace("<<<RetrieveAllFileExtensions");
		// Returns null, not an empty map, when the table has no rows, and nothing is cached in
		// that case.
		return extensions;
	}

	@SuppressWarnings("unchecked")
	public List<String> retrieveExtensionsForMimeType(String mimeType,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>>retrieveExtensionsForMimeType");
		List<String> fileExtns = new ArrayList<String>();
		Map<String, List<String>> extensions = (Map<String, List<String>>) CacheManager
				.getInstance().getCachedObject("CONTENT_INFO",
						FILE_EXTENSIONS_MIME_TYPE_CACHE_KEY);
		if (extensions == null) {
			extensions = new HashMap<String, List<String>>();
		}

		// Only a missing or null entry triggers the query; a cached list for this MIME type is
		// returned as is.
		if (extensions.get(mimeType) == null) {
			Session hibersession = context.getHibernateSession();
			try {
				Query hbmQuery = hibersession
						.getNamedQuery(QUERY_ALL_FILE_EXTENSIONS_FOR_MIMETYPE);
				hbmQuery.setParameter("mimeType", mimeType);
				List<FileExtEntity> entityList = hbmQuery.list();
				if (entityList != null && entityList.size() > 0) {
					for (FileExtEntity entity : entityList) {
						// Each row's MIME type must equal the requested name exactly, case
						// included; any mismatch throws before anything is cached.
						if (!entity.getFileExtension().getMimeType().equals(
								mimeType)) {
							throw new BaseTeamsException(
									"message.error.common.invalid-request",
									"Requested and result mime type entries are not matched.");
						}
						fileExtns.add(entity.getFileExtension().getExtension());
					}
					if (fileExtns.size() == 0) {
						log.error("Unable to find file extensions for '"
								+ mimeType + "' mimetype.");
					} else {
						// Copied before the put for the same reason as in
						// retrieveFileExtensionListForMimeType: the cached map others hold stays
						// unchanged.
						extensions = new HashMap<String, List<String>>(extensions);
						extensions.put(mimeType, fileExtns);
					}
					CacheManager.getInstance().setCachedObject(
							"CONTENT_INFO", FILE_EXTENSIONS_MIME_TYPE_CACHE_KEY,
							extensions);
				}
			} catch (HibernateException e) {
				throw new BaseTeamsException("message.error.common.database.error",
						"Method retrieveAllFileExtensions failed.", e);
			}
		}

		log.trace("<<<retrieveExtensionsForMimeType");
		// Returns null when the MIME type has no extensions, because nothing was stored under it.
		return extensions.get(mimeType);

	}

	/**
	 * Maps each asset content type (the content type of a mime type) to the file extensions of its
	 * mime types; extensions whose mime type is unknown or has no content type are left out.
	 */
	public Map<String, List<String>> retrieveContentTypeToFileExtensionMap(StorageContext context)
			throws BaseTeamsException {
		// Content types become keys, and each value lists the extension strings whose MIME type
		// carries that content type.
		Map<String, List<String>> contentTypeToExtensions = new HashMap<String, List<String>>();
		Map<String, FileExtension> extensions = retrieveAllFileExtensions(context);
		MimeTypes mimeTypes = retrieveAllMimeTypes(context);
		// Either source is null when its table is empty; an empty map is returned then.
		if (extensions == null || mimeTypes == null) {
			return contentTypeToExtensions;
		}
		for (FileExtension ext : extensions.values()) {
			// Resolves through the cached MimeTypes by name. For example, if jpg maps to
			// image/jpeg and png to image/png, and both of those have content type IMAGE, the
			// result is {IMAGE=[jpg, png]}, in HashMap iteration order.
			MimeType mimeType = ext.getMimeType() == null ? null : mimeTypes.getMimeTypeByName(ext.getMimeType());
			if (mimeType == null || StringUtils.isBlank(mimeType.getContentType())) {
				continue;
			}
			// Builds the list for a content type on first sight and appends to it afterwards.
			List<String> list = contentTypeToExtensions.get(mimeType.getContentType());
			if (list == null) {
				list = new ArrayList<String>();
				contentTypeToExtensions.put(mimeType.getContentType(), list);
			}
			list.add(ext.getExtension());
		}
		return contentTypeToExtensions;
	}

	@SuppressWarnings("unchecked")
	public MimeTypes retrieveAllMimeTypes(StorageContext context)
			throws BaseTeamsException {
		log.trace(">>>RetrieveAllMimeTypes");
		// Checks the cache first; the query runs only when no MimeTypes object is stored.
		MimeTypes mimeTypes = (MimeTypes) CacheManager.getInstance()
				.getCachedObject("CONTENT_INFO", MIME_TYPES_CACHE_KEY);
		if (mimeTypes == null) {

			Session hibersession = context.getHibernateSession();
			try {
				List<MimeTypeEntity> entityList = hibersession
						.getNamedQuery(QUERY_ALL_MIME_TYPES).list();
				if (entityList != null && entityList.size() > 0) {
					ArrayList<MimeType> mtList = new ArrayList<MimeType>(
							entityList.size());
					for (int i = 0; i < entityList.size(); i++) {

						MimeTypeEntity entity = entityList.get(i);
						// initializeData is called on each entity before its MimeType is read.
						entity.initializeData();
						mtList.add(entity.getMimeType());
					}
					// Wrapped in MimeTypes, which retrieveContentTypeToFileExtensionMap queries by
					// name; returns null if the table is empty, and nothing is cached then.
					mimeTypes = new MimeTypes(mtList);
					CacheManager.getInstance().setCachedObject(
							"CONTENT_INFO", MIME_TYPES_CACHE_KEY, mimeTypes);
				}
			} catch (HibernateException e) {
				throw new BaseTeamsException("message.error.common.database.error",
						"Method retrieveAllMimeTypes failed.", e);
			}
		}
		log.trace("<<<RetrieveAllMimeTypes");
		return mimeTypes;

	}

	@SuppressWarnings("unchecked")
	public List<MimeType> searchMimeType(String mimeTypeSearchString,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>searchMimeType()");
		List<MimeType> mimeTypesSearchResult = new ArrayList<MimeType>();
		Session hibernateSession = null;
		try {
			hibernateSession = context.getHibernateSession();
			Criteria criteria = hibernateSession
					.createCriteria(MimeMediaTypeEntity.class);

			// Create criteria for searching mime type by mime type name and
			// content type
			Criterion criterionMimeType = Restrictions.ilike(
					"mimeType.mimeTypeName", "%" + mimeTypeSearchString + "%");
			Criterion criterionContentType = Restrictions.ilike(
					"mimeType.contentType", "%" + mimeTypeSearchString + "%");
			// A row matches if either its name or its content type contains the text.
			criteria.add(Restrictions.or(criterionMimeType,
					criterionContentType));
			log.debug("Searching for : " + mimeTypeSearchString);
			// Results are sorted by MIME type name ascending; the cache is neither read nor
			// written here.
			criteria.addOrder(Order.asc("mimeType.mimeTypeName"));
			List<MimeMediaTypeEntity> mimeTypeEntity = criteria.list();
			// converting entity to mime type object.
			for (MimeMediaTypeEntity mme : mimeTypeEntity) {
				mimeTypesSearchResult.add(mme.getMimeType());
			}
		} catch (HibernateException hbe) {
			throw new BaseTeamsException(
					ErrorCode.TRANSFORMATIONS.ERROR_RETRIEVING_MIME_TYPE_DETAIL,
					"An error occured while retrieving mime type detail : "
							+ hbe.getLocalizedMessage(), hbe);
		}
		log.trace("<<searchMimeType()");
		return mimeTypesSearchResult;
	}

	@SuppressWarnings("unchecked")
	public List<AssetContentType> searchContentType(String searchString,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>searchContentType()");
		List<AssetContentType> assetContentTypesResult = new ArrayList<AssetContentType>();
		try {
			Session hibernateSession = context.getHibernateSession();
			Query query = null;
			query = hibernateSession
					.getNamedQuery(SEARCH_ASSET_CONTENT_TYPES);
			// The same wrapped pattern is bound to all three parameters; how they combine is
			// defined in the named query.
			query.setString("code", "%" + searchString + "%");
			query.setString("name", "%" + searchString + "%");
			query.setString("description", "%" + searchString + "%");
			log.debug("Performing search on content type based on search string : "
					+ searchString);
			List<AssetContentTypeEntity> assetContentTypeEntitys = query.list();
			// Each entity is converted to its AssetContentType; no rows give an empty mutable
			// list.
			for (AssetContentTypeEntity entity : assetContentTypeEntitys) {
				assetContentTypesResult.add(entity.getAssetContentType());
			}
		} catch (HibernateException e) {
			// Query failures are rewrapped with the content-type retrieval error code.
			throw new BaseTeamsException(
					ErrorCode.CONTENT.ERROR_RETRIEVE_ASSET_CONTENT_TYPE,
					"Error in retrieving asset content type.", e);
		}
		log.trace(">>searchContentType()");
		return assetContentTypesResult;
	}
}
