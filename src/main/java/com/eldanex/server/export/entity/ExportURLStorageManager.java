/*
 * Stores export URLs and their asset lists through the Hibernate session of a StorageContext, and
 * reads the assets back only while the URL is unexpired. One eagerly built instance from
 * getInstance serves all callers. createExportURL stamps an expiry date, saves the URL row, then
 * saves one asset row per entry, keyed by the URL's generated id. retrieveAssetsForExportURLId
 * loads that row by id, rejects missing or expired ones, and wraps queried asset ids as
 * AssetIdentifier objects.
 */
package com.eldanex.server.export.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportURL;
import com.eldanex.export.ExportURLAssets;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.storage.StorageContext;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class ExportURLStorageManager {

	private static final Log log = LogFactory
			.getLog(ExportURLStorageManager.class);

	/**
	 * The private constructor leaves getInstance as the only way to reach this shared instance.
	 */
	private static final ExportURLStorageManager _instance = new ExportURLStorageManager();

	/**
	 * Named query run with an exportURLId parameter; its results are read as a list of asset id
	 * strings.
	 */
	public static final String GET_EXPORTURL_ASSETS = "com.eldanex.server.export.entity.ExportURLStorageManager."
			+ "GET_EXPORTURL_ASSETS";
	
	public static final String GET_EXPORTURL = "com.eldanex.server.export.entity.ExportURLStorageManager."
		+ "GET_EXPORTURL";

	/**
	 * Preference application, section and key that give how many days an export URL stays valid.
	 */
	public static final String EXPORT = "EXPORT";

	public static final String SERVER = "SERVER";

	public static final String EXPIRY_DURATION = "EMAIL_URL_EXPIRY_DURATION";
	

	private ExportURLStorageManager() {
	}

	public static final ExportURLStorageManager getInstance() {
		log.debug(">>>Get Instance<<<");
		return _instance;
	}

	// save the export url cotanct in the ExportURL table and its assets list in
	// ExportURLAssets table
	@SuppressWarnings("unchecked")
	public TeamsIdentifier createExportURL(ExportURL exportURL,
			StorageContext context, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>createExportURL");

		// Create an Export list Info.
		ExportURLEntity exportURLEntity = null;
		try {
			Session hibernateSession = context.getHibernateSession();

			// create ExportURL record
			log.debug("creating ExportURL record.");

			// Days until expiry, with 30 passed as the fallback value to the preference lookup.
			Integer expiryDuration = Preferences.getIntPreference(EXPORT,
					SERVER, EXPIRY_DURATION, 30);

			// compute and set expiry time
			Calendar expiryCalendarDate = Calendar.getInstance();
			// Adding to Calendar.DATE rolls over month and year ends, so 30 gives the same time of
			// day 30 days from now.
			expiryCalendarDate.add(Calendar.DATE, expiryDuration);

			// The expiry is set on the caller's ExportURL before it is wrapped, so the stored row
			// carries the time that retrieval checks.
			exportURL.setUrlExpiryTime(expiryCalendarDate.getTime());
			
			exportURLEntity = new ExportURLEntity();
			exportURLEntity.setExportURL(exportURL);
			
			hibernateSession.save(exportURLEntity);
			// Flushing writes the URL row before the asset rows that refer to its id are saved.
			hibernateSession.flush();

			log.debug("ExportURL was saved.");

			if (log.isDebugEnabled()) {
				log.debug("Hibernate session generated EL Id? ["
						+ exportURLEntity.getId() + "].");
			}
			
			String exportURLId = exportURLEntity.getId();


			// Create each list item.
			log.debug("Creating ExportURLAssets ...");
			saveExportURLAssets(exportURL.getURLAssetsList(), exportURLId, hibernateSession);

			log.debug("ExportURLAssets was saved.");

		} catch (HibernateException e) {
			throw new BaseTeamsException(
					"message.error.exportlist.database.error",
					"Database error.", e);
		}

		if (log.isDebugEnabled()) {
			log.debug("Saved new ExportURL with Id [" + exportURLEntity.getId()
					+ "].");
		}

		log.trace("<<<createExportURL");

		return new TeamsIdentifier(exportURLEntity.getId());
	}

	/**
	 * Saves one row per entry, copying only its uoi id plus the parent URL id; a null or empty
	 * list saves nothing and skips the flush.
	 */
	private void saveExportURLAssets(List<ExportURLAssets> urlAssets,
			String exportURLId, Session hibernateSession) {

		if ((urlAssets != null) && !urlAssets.isEmpty()) {
			for (ExportURLAssets exportURLAsset : urlAssets) {
				ExportURLAssetsEntity entity = new ExportURLAssetsEntity();
				entity.setUoiId(exportURLAsset.getUoiId());
				entity.setExportURLId(exportURLId);

				hibernateSession.save(entity);
			}

			hibernateSession.flush();
		}
	}

	@SuppressWarnings("unchecked")
	public AssetIdentifier[] retrieveAssetsForExportURLId(
			String urlId, StorageContext context, SecuritySession session)
			throws BaseTeamsException {
		log.trace("<<<RetrieveAssetsForExportURLId");
		Session hibernateSession = context.getHibernateSession();
		AssetIdentifier listArray[] = new AssetIdentifier[0];
		try {
			Query query = hibernateSession
					.getNamedQuery("com.eldanex.server.export.entity.ExportURLStorageManager."
							+ "GET_EXPORTURL");

			Date currDate = new Date();
			// A lookup by primary key, which yields null rather than throwing when no row has this
			// id.
			ExportURLEntity exportURLAssets = hibernateSession.get(ExportURLEntity.class, urlId);

			List<String> assetIdsList = null;
			
			if(exportURLAssets == null)
			{
				throw new BaseTeamsException("message.error.export.url-does-not-exist",
						"The URL is invalid or doesnot exist.");
			}
			
			// A null expiry never expires. These BaseTeamsException throws are not
			// HibernateException, so they leave the method unwrapped.
			if(exportURLAssets.geturlExpiryTime() != null && exportURLAssets.geturlExpiryTime().before(currDate))
			{
				throw new BaseTeamsException("message.error.export.url-expired",
						"The URL has expired.");
			}
			
			{
				query = hibernateSession
				.getNamedQuery("com.eldanex.server.export.entity.ExportURLStorageManager."
						+ "GET_EXPORTURL_ASSETS");
				query.setParameter("exportURLId", urlId);
		
				assetIdsList = query.list();

				// The array is sized to the query rows, so a URL with no assets yields an empty
				// array, not null.
				listArray = new AssetIdentifier[assetIdsList.size()];
				AssetIdentifier assetIdentifier = null;
				for (int i = 0; i < assetIdsList.size(); i++) {
					assetIdentifier = new AssetIdentifier(assetIdsList.get(i));
					listArray[i] = assetIdentifier;
				}
			}
		} catch (HibernateException e) {
			throw new BaseTeamsException(
					"message.error.exportlist.database.error",
					"Database error.", e);
		}
		log.trace("<<<RetrieveAssetsForExportURLId");
		return listArray;
	}
}
