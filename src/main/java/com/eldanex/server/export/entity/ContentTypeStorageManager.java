/*
 * Creates, updates, deletes and reads asset content type rows through the Hibernate session of the
 * StorageContext passed in, by way of a single eagerly created instance. Each method treats a null
 * or empty input as nothing to do, logging a warning and returning without touching the session's
 * entities. A HibernateException is wrapped in a BaseTeamsException carrying an operation-specific
 * error code. The three writing methods loop over their input and then flush the session once;
 * none of the methods begins or commits a transaction itself.
 */
package com.eldanex.server.export.entity;

import com.eldanex.common.AssetContentType;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * This class is used for asset content type related database operations
 * 
 */
public class ContentTypeStorageManager {

	private Log log = LogFactory.getLog(ContentTypeStorageManager.class);

	/**
	 * Created at class load; with the private constructor, getInstance() always returns this one
	 * object.
	 */
	private static ContentTypeStorageManager _instance = new ContentTypeStorageManager();

	private ContentTypeStorageManager() {

	}

	public static ContentTypeStorageManager getInstance() {
		return _instance;
	}

	/**
	 * This is used for storing the asset content type into database
	 * 
	 * @param contentTypeList
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void createAssetContentType(List<AssetContentType> contentTypeList, StorageContext context) throws BaseTeamsException {
		log.trace(">>>createAssetContentType");
		AssetContentTypeEntity contentTypeEntity = null;
		try {
			Session session = context.getHibernateSession();

			if (contentTypeList == null || contentTypeList.isEmpty()) {
				if (log.isWarnEnabled()) {
					log.warn("No asset content type details provided, silently exiting with out creating any entry into database");
				}
				log.trace("<<<createAssetContentType");
				return;
			}

			// A fresh entity is created and saved for each entry; the flush after the loop pushes
			// all pending inserts before the method returns.
			for (AssetContentType contentType : contentTypeList) {
				contentTypeEntity = new AssetContentTypeEntity();
				contentTypeEntity.setAssetContentType(contentType);
				session.save(contentTypeEntity);
			}
			session.flush();

		} catch (HibernateException ex) {
			throw new BaseTeamsException(ErrorCode.CONTENT.ERROR_CREATE_ASSET_CONTENT_TYPE, "Error updating content type : "
					+ ex.getLocalizedMessage(), ex);
		}
		log.trace("<<<createAssetContentType");

	}

	/**
	 * This is used for updating the asset content type into database
	 * 
	 * @param contentTypeList
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void updateAssetContentType(List<AssetContentType> contentTypeList, StorageContext context) throws BaseTeamsException {
		log.trace(">>>updateAssetContentType");
		AssetContentTypeEntity contentTypeEntity = null;
		try {
			Session session = context.getHibernateSession();
			if (contentTypeList == null || contentTypeList.isEmpty()) {
				if (log.isWarnEnabled()) {
					log.warn("No asset content type details provided, silently exiting with out updating any entry in database");
				}
				log.trace("<<<updateAssetContentType");
				return;
			}
			for (AssetContentType contentType : contentTypeList) {
				// Each entry is looked up by its code; an unknown code throws not found partway
				// through the list, after earlier entries were already passed to session.update
				// and before this method's flush.
				contentTypeEntity = session.get(AssetContentTypeEntity.class, contentType.getCode());
				if (contentTypeEntity == null) {
					throw new BaseTeamsException(ErrorCode.CONTENT.ERROR_ASSET_CONTENT_TYPE_NOT_FOUND,
							"The given content type cannot be located :" + contentType.getCode());
				}
				contentTypeEntity.setAssetContentType(contentType);
				session.update(contentTypeEntity);
			}

			session.flush();

		} catch (HibernateException ex) {
			throw new BaseTeamsException(ErrorCode.CONTENT.ERROR_UPDATE_ASSET_CONTENT_TYPE, "Error updating content type : "
					+ ex.getLocalizedMessage(), ex);
		}
		log.trace("<<<updateAssetContentType");

	}

	/**
	 * This is used for deleting the asset content type from database
	 * 
	 * @param codeList
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void deleteAssetContentType(List<String> codeList, StorageContext context) throws BaseTeamsException {
		log.trace(">>>deleteAssetContentType");
		AssetEntityStorageManager assetEntityStorageManager = AssetEntityStorageManager.getInstance();
		AssetContentTypeEntity contentTypeEntity = null;
		long assetCount = 0;
		try {
			Session session = context.getHibernateSession();
			if (codeList == null || codeList.isEmpty()) {
				if (log.isWarnEnabled()) {
					log.warn("No asset content type details provided, silently exiting with out deleting any entry in database");
				}
				log.trace("<<<deleteAssetContentType");
				return;
			}
			for (String code : codeList) {
				// Dependencies are checked before the row lookup, so a code still used by any
				// asset fails with the dependency error even when it has no content type row;
				// codes earlier in the list have already been passed to session.delete when a
				// later one throws.
				assetCount = assetEntityStorageManager.getAssetCountByContentType(code, context);
				if (assetCount > 0) {
					throw new BaseTeamsException(ErrorCode.CONTENT.ERROR_DELETE_ASSET_CONTENT_TYPE_DEPENDENCY,
							"Error deleting asset content type, found some related assets");
				}
				contentTypeEntity = session.get(AssetContentTypeEntity.class, code);
				if (contentTypeEntity == null) {
					throw new BaseTeamsException(ErrorCode.CONTENT.ERROR_ASSET_CONTENT_TYPE_NOT_FOUND,
							"The given content type cannot be located :" + code);
				}
				session.delete(contentTypeEntity);
			}
			session.flush();

		} catch (HibernateException ex) {
			throw new BaseTeamsException(ErrorCode.CONTENT.ERROR_DELETE_ASSET_CONTENT_TYPE, "Error deleting content type : "
					+ ex.getLocalizedMessage(), ex);
		}
		log.trace("<<<deleteAssetContentType");

	}

	/**
	 * This is used for retrieving the asset content type details from database
	 * 
	 * @param code
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public AssetContentType retrieveAssetContentTypeDetails(String code, StorageContext context) throws BaseTeamsException {
		log.trace(">>>retrieveAssetContentTypeDetails");
		AssetContentTypeEntity contentTypeEntity = null;
		AssetContentType contentType = null;
		try {
			Session session = context.getHibernateSession();
			// A null code returns null, while an unknown non-null code throws the not-found error
			// instead of returning null.
			if (code == null) {
				if (log.isWarnEnabled()) {
					log.warn("Nothing to retrieve, no content type provided");
				}
				log.trace("<<<retrieveAssetContentTypeDetails");
				return null;
			}
			contentTypeEntity = session.get(AssetContentTypeEntity.class, code);
			if (contentTypeEntity == null) {
				throw new BaseTeamsException(ErrorCode.CONTENT.ERROR_ASSET_CONTENT_TYPE_NOT_FOUND, "The given content type cannot be located :"
						+ code);
			}
			contentType = contentTypeEntity.getAssetContentType();

		} catch (HibernateException ex) {
			throw new BaseTeamsException(ErrorCode.CONTENT.ERROR_RETRIEVE_ASSET_CONTENT_TYPE, "Error retrieving content type details - " + code + ":"
					+ ex.getLocalizedMessage(), ex);
		}
		log.trace("<<<retrieveAssetContentTypeDetails");
		return contentType;
	}

}
