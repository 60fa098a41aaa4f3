package com.eldanex.asset.bulk.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;
import com.weldero.mediamanager.asset.AssetImporterJob;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Root;

import org.hibernate.Session;

/**
 * The asset import job storage manager class permit to manage import job entries in DB.
 * 
 *
 */
public class AssetImporterJobsStorageManager implements TeamsStorageManager {

	/**
	 * Eagerly created stateless singleton. All state comes from the StorageContext passed into
	 * each method.
	 */
	private static final AssetImporterJobsStorageManager manager = new AssetImporterJobsStorageManager();

	private AssetImporterJobsStorageManager() {
	}

	public static AssetImporterJobsStorageManager getInstance() {
		return manager;
	}

	/**
	 * Creates and/or updates asset import job entries in database
	 *
	 * @param entity AssetImporterJobEntity object
	 * @param storageContext
	 * @return String jobId
	 * @throws BaseTeamsException
	 */
	public String createOrUpdateAssetImporterJob(AssetImporterJobEntity entity, StorageContext storageContext)
			throws BaseTeamsException {

		Session session = storageContext.getHibernateSession();
		// save is used for both create and update. The flush pushes the write to the database now,
		// so constraint errors surface inside this call.
		session.save(entity);
		session.flush();
		// Returns the id held by the entity after the save.
		return entity.getId();
	}

	/**
	 * Delete asset import job entry in the DB
	 *
	 * @param jobId
	 * @param storageContext
	 * @return true if job deleted
	 * @throws BaseTeamsException
	 */
	public boolean deleteAssetImporterJob(String jobId, StorageContext storageContext) throws BaseTeamsException {
		Session session = storageContext.getHibernateSession();
		// load may return a proxy without hitting the database, so a missing job surfaces on the
		// delete or flush, not here. When no exception is thrown the method always returns true.
		AssetImporterJobEntity entity = retrieveAssetImporterJob(jobId, storageContext);
		session.delete(entity);
		session.flush();
		return true;
	}

	/**
	 * Retrieves asset import job entry from database
	 *
	 * @param jobId
	 * @param storageContext
	 * @return the job entity
	 * @throws BaseTeamsException
	 */
	public AssetImporterJobEntity retrieveAssetImporterJob(String jobId, StorageContext storageContext)
			throws BaseTeamsException {
		Session session = storageContext.getHibernateSession();
		// load returns a possibly uninitialised proxy. A nonexistent id fails only when the proxy
		// is first accessed.
		AssetImporterJobEntity entity = session.load(AssetImporterJobEntity.class, jobId);
		return entity;

	}

	/**
	 * Retrieves asset import job entries from database
	 *
	 * @param storageContext
	 * @return the jobs ordered by start time, or null if there are none
	 * @throws BaseTeamsException
	 */
	public List<AssetImporterJob> retrieveAssetImporterJobs(StorageContext storageContext) throws BaseTeamsException {
		List<AssetImporterJob> jobs = null;
		Session session = storageContext.getHibernateSession();

		CriteriaQuery<AssetImporterJobEntity> criteria = HibernateUtil.buildJpaCriteriaForEntity(session,
				AssetImporterJobEntity.class, "startTime", true);
		// Ordered by startTime ascending through the helper's flag.
		List<AssetImporterJobEntity> listOfEntities = session.createQuery(criteria).list();

		if (listOfEntities != null && !listOfEntities.isEmpty()) {
			jobs = new ArrayList<>();
			for (AssetImporterJobEntity entity : listOfEntities) {
				// getAssetImporterJob builds a new object on each call, so this setId acts on a
				// discarded copy. The copy added next already carries the id from the entity.
				entity.getAssetImporterJob().setId(entity.getId());
				jobs.add(entity.getAssetImporterJob());
			}
		}

		return jobs;

	}

	/**
	 * Retrieves asset import job entries from database which needs to be aborted
	 *
	 * @param storageContext
	 * @param startDateBefore
	 * @return the new or in-progress jobs started at or before the given date, or null if there are none
	 * @throws BaseTeamsException
	 */
	public List<AssetImporterJob> retrieveAssetImporterJobsToAbort(StorageContext storageContext, Date startDateBefore)
			throws BaseTeamsException {
		List<AssetImporterJob> jobs = null;
		Session session = storageContext.getHibernateSession();

		CriteriaBuilder criteriaBuilder = session.getCriteriaBuilder();
		CriteriaQuery<AssetImporterJobEntity> cQuery = criteriaBuilder.createQuery(AssetImporterJobEntity.class);
		Root<AssetImporterJobEntity> entityRoot = cQuery.from(AssetImporterJobEntity.class);
		cQuery.orderBy(new Order[] { criteriaBuilder.asc(entityRoot.get("startTime")) });
		cQuery.select(entityRoot);

		// The status match ignores case, so stored values such as "InProgress" or "new" also
		// qualify. The date bound is inclusive.
		cQuery.where(criteriaBuilder.and(
				criteriaBuilder.lessThanOrEqualTo(entityRoot.get("startTime"), startDateBefore),
				criteriaBuilder.or(
						criteriaBuilder.equal(criteriaBuilder.lower(entityRoot.get("status")),
								AssetImporterJob.Status.NEW.name().toLowerCase()),
						criteriaBuilder.equal(criteriaBuilder.lower(entityRoot.get("status")),
								AssetImporterJob.Status.INPROGRESS.name().toLowerCase()))));

		List<AssetImporterJobEntity> listOfEntities = session.createQuery(cQuery).list();

		if (listOfEntities != null && !listOfEntities.isEmpty()) {
			jobs = new ArrayList<>();
			for (AssetImporterJobEntity entity : listOfEntities) {
				entity.getAssetImporterJob().setId(entity.getId());
				jobs.add(entity.getAssetImporterJob());
			}
		}

		return jobs;

	}

}
