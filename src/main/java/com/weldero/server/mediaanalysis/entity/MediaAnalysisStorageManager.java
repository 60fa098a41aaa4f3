/*
 * Stores and reads media analysis data through the Hibernate session that each caller's
 * StorageContext supplies. The data covers analysis queue entries, job details, confidence
 * thresholds, and per-asset video insight rows: faces, brands, sentiments, keywords, labels and
 * speech text. getInstance hands out one shared instance, which has no fields of its own. The only
 * shared mutable state is a CacheManager region: updateAllMediaAnalysisConfidenceThresholds writes
 * the threshold list there, retrieveAllMediaAnalysisConfidenceThresholds reads it and refills it
 * on a miss, and updateMASearchThreshold stores a derived search object beside it. The paged job
 * listing and its count build HQL text from the same request fields, so a page and its total are
 * computed by separate calls.
 */
package com.weldero.server.mediaanalysis.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchTabularFieldCondition;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.search.plugin.helper.SolrCommonHelper;
import com.eldanex.server.storage.StorageContext;
import com.weldero.mediaanalysis.MediaAnalysisConfidenceThreshold;
import com.weldero.mediaanalysis.MediaAnalysisDetails;
import com.weldero.mediaanalysis.MediaAnalysisJobRetrievalRequest;
import com.weldero.mediaanalysis.MediaAnalysisJobType;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;
import com.weldero.mediaanalysis.video.VideoFaceInfo;
import com.weldero.server.mediaanalysis.MediaAnalysisSearchThreshold;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

/**
 * Storage manager class for media analysis entities. This class is used to manage all storage and retrieval of media
 * analysis entities to the database. It uses the hibernate API to perform operations defined in the
 * TeamsStorageManager interface along with some custom methods to meet the requirements of media analysis entity
 * storage.
 */
public class MediaAnalysisStorageManager implements TeamsStorageManager {

	private static final Log log = LogFactory.getLog(MediaAnalysisStorageManager.class);

	/**
	 * Singleton instance property.
	 */
	private static final MediaAnalysisStorageManager instance = new MediaAnalysisStorageManager();

	/**
	 * Named-query keys are prefixed with this class's fully qualified name, so the mapping
	 * definitions must declare their queries under exactly these names; getNamedQuery fails for a
	 * name that was never mapped.
	 */
	private static final String RETRIEVE_MEDIA_ANALYSIS_QUEUE_ASSETS = MediaAnalysisStorageManager.class.getName()
			+ ".RETRIEVE_MEDIA_ANALYSIS_QUEUE_ASSETS";

	private static final String RETRIEVE_MEDIA_ANALYSIS_QUEUE_BY_JOB_ID = MediaAnalysisStorageManager.class.getName()
			+ ".RETRIEVE_MEDIA_ANALYSIS_QUEUE_BY_JOB_ID";

	/**
	 * Shared by the single-asset and the list lookup. The query name ends in ASSET_IDS, and both
	 * callers bind their ids under the parameter name assetIds.
	 */
	private static final String RETRIEVE_MEDIA_ANALYSIS_QUEUE_BY_ASSET_ID = MediaAnalysisStorageManager.class.getName()
			+ ".RETRIEVE_MEDIA_ANALYSIS_QUEUE_BY_ASSET_IDS";

	private static final String RETRIEVE_ALL_MEDIA_ANALYSIS_CONFIDENCE_THRESHOLDS = MediaAnalysisStorageManager.class
			.getName() + ".RETRIEVE_ALL_MEDIA_ANALYSIS_CONFIDENCE_THRESHOLDS";

	/**
	 * Only the text of this named query is used: deleteAssetsFromQueue appends its own where
	 * clause to it, so the mapped query must end where a where clause can follow and must use the
	 * alias ma.
	 */
	private static final String DELETE_MEDIA_ANALYSIS_QUEUE_ASSETS = MediaAnalysisStorageManager.class.getName()
			+ ".DELETE_MEDIA_ANALYSIS_QUEUE_ASSETS";

	/**
	 * Returns the singleton instance of this storage manager.
	 * 
	 * @return The singleton instance of this storage manager.
	 */
	public static final MediaAnalysisStorageManager getInstance() {
		return instance;
	}

	/**
	 * Adds a queue entry to the Media Analysis queue as a new entity.
	 * 
	 * @param queue
	 * @param context
	 * @param securitySession
	 * @throws BaseTeamsException
	 *             if entities cannot be saved
	 */
	public void addAssetstoMediaAnalysisQueue(MediaAnalysisQueue queue, final StorageContext context,
			SecuritySession securitySession) throws BaseTeamsException {

		log.debug(">>>addAssetstoMediaAnalysisQueue");
		final Session session = context.getHibernateSession();
		// The queue is wrapped in a fresh entity and saved as a new row. The flush runs the insert
		// now, so database errors surface inside this call rather than at commit.
		MediaAnalysisQueueEntity entity = new MediaAnalysisQueueEntity();
		entity.setMediaAnalysisQueue(queue);
		
		session.save(entity);
		session.flush();
		log.debug("<<<addAssetstoMediaAnalysisQueue");
	}

	/**
	 * Updates the given queue entries used for Media Analysis.
	 * 
	 * @param queueList
	 * @param context
	 * @throws BaseTeamsException
	 *             if entity cannot be updated
	 */
	public void updateAssetsinMediaAnalysisQueue(List<MediaAnalysisQueue> queueList, final StorageContext context)
			throws BaseTeamsException {

		log.debug(">>>updateAssetsinMediaAnalysisQueue");
		final Session session = context.getHibernateSession();
		MediaAnalysisQueueEntity entity;
		for (MediaAnalysisQueue queue : queueList) {
			// Each queue gets a new entity object carrying the queue's existing id, and update
			// attaches it as the persistent row with that id instead of inserting. A queue whose
			// getId() is null throws NullPointerException here. Hibernate rejects the update if
			// the session already holds another instance with that id.
			entity = new MediaAnalysisQueueEntity();
			entity.setId(queue.getId().asLong());
			entity.setMediaAnalysisQueue(queue);
			session.update(entity);
		}

		// One flush after the loop sends all the updates of the batch together.
		session.flush();
		log.debug("<<<updateAssetsinMediaAnalysisQueue");
	}

	/**
	 * Retrieves the queue entries returned by the Media Analysis queue assets query.
	 * 
	 * @param context
	 * @return the queue entries, empty if none were found
	 * @throws BaseTeamsException
	 *             if entity cannot be retrieved
	 */
	@SuppressWarnings("unchecked")
	public List<MediaAnalysisQueue> retrieveAssetsfromMediaAnalysisQueue(final StorageContext context)
			throws BaseTeamsException {

		log.debug(">>>retrieveAssetsfromMediaAnalysisQueue");
		final Session session = context.getHibernateSession();
		final List<MediaAnalysisQueue> mAQueueList = new ArrayList<MediaAnalysisQueue>();
		Query query = session.getNamedQuery(RETRIEVE_MEDIA_ANALYSIS_QUEUE_ASSETS);

		List<MediaAnalysisQueueEntity> mAQueueEntityList = (List<MediaAnalysisQueueEntity>) query.list();

		// The check only guards the copy: the method returns an empty list when the query finds
		// nothing, never null.
		if (mAQueueEntityList != null && !mAQueueEntityList.isEmpty()) {
			for (MediaAnalysisQueueEntity mAQueueEntity : mAQueueEntityList) {
				mAQueueList.add(mAQueueEntity.getMediaAnalysisQueue());
			}
		}
		log.debug("<<<retrieveAssetsfromMediaAnalysisQueue");
		return mAQueueList;
	}

	/**
	 * Retrieves the MediaAnalysisQueue for a single job that is executed
	 * 
	 * @param jobId
	 * @param context
	 * @return MediaAnalysisQueue
	 * @throws BaseTeamsException
	 */
	public MediaAnalysisQueue retrieveMediaAnalysisQueuebyJobId(String jobId, final StorageContext context)
			throws BaseTeamsException {

		log.debug(">>>retrieveMediaAnalysisQueuebyJobId");
		MediaAnalysisQueue queue = null;
		final Session hibernateSession = context.getHibernateSession();
		Query q = null;
		q = hibernateSession.getNamedQuery(RETRIEVE_MEDIA_ANALYSIS_QUEUE_BY_JOB_ID);
		q.setParameter("jobId", jobId);

		// uniqueResult returns null when no entry has this job id and throws if more than one
		// does, so each job id is expected to appear at most once in the queue.
		MediaAnalysisQueueEntity queueEntity = (MediaAnalysisQueueEntity) q.uniqueResult();
		if (queueEntity != null) {
			queue = queueEntity.getMediaAnalysisQueue();
			// detach the entity so changes to the returned queue are not tracked by this session
			hibernateSession.evict(queueEntity);
		}
		log.debug("<<<retrieveMediaAnalysisQueuebyJobId");

		return queue;
	}

	/**
	 * Retrieve queue info directly based on assetId.
	 * 
	 * @param assetId
	 * @param context
	 * @return the queue entry, or null if none was found
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public MediaAnalysisQueue retrieveMediaAnalysisQueuebyAssetId(final AssetIdentifier assetId,
			final StorageContext context) throws BaseTeamsException {

		log.debug(">>>retrieveMediaAnalysisQueuebyAssetId");
		MediaAnalysisQueue queue = null;
		final Session hibernateSession = context.getHibernateSession();
		Query query = hibernateSession.getNamedQuery(RETRIEVE_MEDIA_ANALYSIS_QUEUE_BY_ASSET_ID);
		// The single id is wrapped in a one-element array so that the list-based query of
		// retrieveMediaAnalysisQueuebyAssetIds can be reused. If several entries match, only the
		// first one the collection's iterator yields is returned.
		Collection<MediaAnalysisQueueEntity> results = HibernateUtil.retrieveEntitiesById(
				new AssetIdentifier[] { assetId }, query, "assetIds");

		if (results.size() > 0) {
			MediaAnalysisQueueEntity entity = results.iterator().next();
			queue = entity.getMediaAnalysisQueue();
		}
		log.debug("<<<retrieveMediaAnalysisQueuebyAssetId");

		return queue;
	}

	/**
	 * Looks up the queue entries for several assets with the same named query as the single-asset
	 * lookup, converting the list to the array that HibernateUtil takes. When nothing matches,
	 * queueList stays null, so callers receive null rather than an empty list. Otherwise the list
	 * holds one queue per returned entity, in iteration order.
	 */
	public List<MediaAnalysisQueue> retrieveMediaAnalysisQueuebyAssetIds(final List<AssetIdentifier> assetIdList,
			final StorageContext context) throws BaseTeamsException {

		log.debug(">>>retrieveMediaAnalysisQueuebyAssetId");
		List<MediaAnalysisQueue> queueList = null;
		final Session hibernateSession = context.getHibernateSession();
		Query query = hibernateSession.getNamedQuery(RETRIEVE_MEDIA_ANALYSIS_QUEUE_BY_ASSET_ID);
		final Collection<MediaAnalysisQueueEntity> results = HibernateUtil.retrieveEntitiesById(
				assetIdList.toArray(new AssetIdentifier[assetIdList.size()]), query, "assetIds");

		if (results.size() > 0) {
			queueList = new ArrayList<MediaAnalysisQueue>(results.size());
			Iterator<MediaAnalysisQueueEntity> itr = results.iterator();
			while (itr.hasNext()) {
				MediaAnalysisQueueEntity entity = itr.next();
				queueList.add(entity.getMediaAnalysisQueue());
			}
		}
		log.debug("<<<retrieveMediaAnalysisQueuebyAssetId");

		return queueList;
	}

	/**
	 * Copies the job id and the details onto a new entity. saveOrUpdate then chooses between
	 * insert and update from the entity's identifier state, and the flush pushes the statement to
	 * the database before the method returns.
	 */
	public void addorUpdateMediaAnalysisDetails(MediaAnalysisDetails mADetails, final StorageContext context)
			throws BaseTeamsException {
		log.debug(">>>addorUpdateMediaAnalysisDetails");
		final Session session = context.getHibernateSession();
		MediaAnalysisDetailsEntity mADetailsEntity = new MediaAnalysisDetailsEntity();
		mADetailsEntity.setJobId(mADetails.getJobId());
		mADetailsEntity.setMediaAnalysisDetails(mADetails);

		session.saveOrUpdate(mADetailsEntity);
		session.flush();
		log.debug("<<<addorUpdateMediaAnalysisDetails");
	}

	/**
	 * Turns each name/value pair of the map into a threshold object, batch-updates those objects
	 * through HibernateUtil, and replaces the cached threshold list with the new list. For
	 * example, a map {face=0.8} becomes one threshold named face with value 0.8. Only the name and
	 * the value are set on each object. The derived search object stored under
	 * MEDIA_ANALYSIS_SEARCH_THRESHOLD_KEY is not touched here.
	 */
	public void updateAllMediaAnalysisConfidenceThresholds(final Map<String, Float> thresholdMap,
			final StorageContext context) throws BaseTeamsException {
		log.debug(">>>updateAllMediaAnalysisConfidenceThresholds");
		List<MediaAnalysisConfidenceThreshold> thresholdList = new ArrayList<MediaAnalysisConfidenceThreshold>();
		final Session session = context.getHibernateSession();
		MediaAnalysisConfidenceThreshold threshold;
		for (String key : thresholdMap.keySet()) {
			threshold = new MediaAnalysisConfidenceThreshold();
			threshold.setConfidenceName(key);
			threshold.setConfidenceValue(thresholdMap.get(key));
			thresholdList.add(threshold);
		}

		HibernateUtil.batchUpdateEntities(thresholdList, session);

		// cache
		CacheManager.getInstance().setCachedObject("MEDIA_ANALYSIS_THRESHOLD_DEFINTIONS",
				"MEDIA_ANALYSIS_THRESHOLD_DEFINTIONS_KEY", thresholdList);

		// The cache is written before the flush, so if the flush throws, the cache already holds
		// the new values.
		session.flush();
		log.debug("<<<updateAllMediaAnalysisConfidenceThresholds");
	}

	/**
	 * Retrieves all confidence thresholds, from the cache or else from the database.
	 * 
	 * @param context
	 * @return the list of MediaAnalysisConfidenceThreshold
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<MediaAnalysisConfidenceThreshold> retrieveAllMediaAnalysisConfidenceThresholds(
			final StorageContext context) throws BaseTeamsException {

		log.debug(">>>retrieveAllMediaAnalysisConfidenceThresholds");
		final Session session = context.getHibernateSession();
		List<MediaAnalysisConfidenceThreshold> thresholdList = (List<MediaAnalysisConfidenceThreshold>) CacheManager
				.getInstance().getCachedObject("MEDIA_ANALYSIS_THRESHOLD_DEFINTIONS",
						"MEDIA_ANALYSIS_THRESHOLD_DEFINTIONS_KEY");

		// An empty cached list counts as a miss as well, so the database is queried again whenever
		// nothing, or an empty list, is cached.
		if (thresholdList == null || thresholdList.size() == 0) {
			// get it from database
			Query q = null;
			q = session.getNamedQuery(RETRIEVE_ALL_MEDIA_ANALYSIS_CONFIDENCE_THRESHOLDS);
			// The named query must return MediaAnalysisConfidenceThreshold objects, since the list
			// is cast without a check.
			thresholdList = q.list();

			// Only a non-empty result is cached and used to rebuild the search threshold object.
			// An empty result is returned as it is and leaves the cache unchanged, so the next
			// call queries again. On a cache hit, the search object is not rebuilt.
			if (thresholdList != null && thresholdList.size() != 0) {
				// lets cache it
				CacheManager.getInstance().setCachedObject("MEDIA_ANALYSIS_THRESHOLD_DEFINTIONS",
						"MEDIA_ANALYSIS_THRESHOLD_DEFINTIONS_KEY", thresholdList);

				// create the media analysis search helper
				updateMASearchThreshold(thresholdList, context);
			}
		}

		log.debug("<<<retrieveAllMediaAnalysisConfidenceThresholds");
		return thresholdList;
	}

	/**
	 * Creates and configures the media analysis search threshold object and caches that.
	 * 
	 * @param thresholdList
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void updateMASearchThreshold(List<MediaAnalysisConfidenceThreshold> thresholdList, StorageContext context)
			throws BaseTeamsException {
		MediaAnalysisSearchThreshold maSearch = new MediaAnalysisSearchThreshold();
		Map<String, SearchTabularFieldCondition> thresholdMap = new HashMap<String, SearchTabularFieldCondition>();
		List<String> thresholdIdList = new ArrayList<String>();
		// The TreeSet keeps the ids sorted and drops duplicates, so two thresholds on the same
		// confidence field lead to a single metadata lookup. TeamsIdentifier must be Comparable
		// for add to succeed.
		Set<TeamsIdentifier> thresholdIdSet = new TreeSet<TeamsIdentifier>();
		Map<TeamsIdentifier, MetadataField> thresholdFieldMap = null;

		// Thresholds whose field id or value cannot form a condition are skipped entirely. They
		// add nothing to the map, the id list or the id set.
		for (MediaAnalysisConfidenceThreshold threshold : thresholdList) {
			SearchTabularFieldCondition maCondition = convertThresholdToSearchCondition(
					threshold.getConfidenceFieldId(), threshold.getConfidenceValue());
			if (maCondition != null) {
				// The condition is keyed by the threshold's field id, even though it was built
				// from the confidence field id. A later threshold with the same field id replaces
				// the earlier condition in the HashMap.
				thresholdMap.put(threshold.getFieldId(), maCondition);
				thresholdIdList.add(threshold.getConfidenceFieldId());
				if (thresholdIdSet == null) {
					thresholdIdSet = new TreeSet<TeamsIdentifier>();
				}
				thresholdIdSet.add(maCondition.getMetadataFieldId());
			}
		}

		// The metadata lookup runs only when at least one condition was built. Otherwise
		// thresholdFieldMap stays null and is set on the search object as null.
		if (!thresholdIdSet.isEmpty()) {
			thresholdFieldMap = SolrCommonHelper.createMetadataFieldIdMap(thresholdIdSet, context);
		}

		maSearch.setThresholdFieldMap(thresholdFieldMap);
		maSearch.setThresholdIdList(thresholdIdList);
		// Once the three collections are set, the object is cached in the same region as the
		// threshold list but under its own key, replacing any earlier one.
		maSearch.setThresholdMap(thresholdMap);

		// lets cache it
		CacheManager.getInstance().setCachedObject("MEDIA_ANALYSIS_THRESHOLD_DEFINTIONS",
				"MEDIA_ANALYSIS_SEARCH_THRESHOLD_KEY", maSearch);
	}

	/**
	 * Returns null when the field id is null or empty, or when the value is null or NaN. Otherwise
	 * it builds a number-is-at-least condition. For example, field id f with value 0.75f gives a
	 * condition that field f is at least "0.75". The value is passed as Float.toString text, and
	 * the condition is marked to combine with others by and.
	 */
	public SearchTabularFieldCondition convertThresholdToSearchCondition(String confidenceFieldId, Float confidenceValue) {
		SearchTabularFieldCondition maCondition = null;
		if (confidenceFieldId != null && !confidenceFieldId.isEmpty() && confidenceValue != null
				&& !confidenceValue.isNaN()) {
			maCondition = new SearchTabularFieldCondition(new TeamsIdentifier(confidenceFieldId),
					SearchConstants.OPERATOR_ID__NUMBER_IS_AT_LEAST, confidenceValue.toString());
			maCondition.setRelationalOperator("and");
		}
		return maCondition;
	}

	/**
	 * Joins queue entries to assets on the asset id and keeps only image and video analysis jobs.
	 * It then adds at most one filter, chosen by the request's search criteria, and at most one
	 * ordering, chosen by its sort criteria. Each row carries the asset name and the queue entity,
	 * and the name is copied onto the queue before the queue is collected. Returns null, not an
	 * empty list, when no row matches.
	 */
	@SuppressWarnings("unchecked")
	public List<MediaAnalysisQueue> retrieveAllJobsByStatus(final MediaAnalysisJobRetrievalRequest request,
			int startIndex, int count, final StorageContext context) throws BaseTeamsException {

		// request.getStatus() is dereferenced here for logging, so a request without a status
		// fails with NullPointerException before any query is built.
		log.debug("Retrieving MA job:" + request.getStatus().toString());
		List<MediaAnalysisQueue> jobDetailList = null;
		StringBuilder stringquery = new StringBuilder();
		String criteria = request.getSearchCriteriaValue();
		String criteriaPattern = null;

		try {
			final Session hibersession = context.getHibernateSession();
			stringquery.append("select asset.name, queueJob ");
			stringquery.append("from com.weldero.server.mediaanalysis.entity.MediaAnalysisQueueEntity queueJob, ");
			stringquery.append("com.eldanex.server.uoi.entity.UoiEntity asset where ");

			stringquery.append("asset.id = queueJob.mediaAnalysisQueue.assetId ");
			// User wildcards are mapped to LIKE wildcards, but only one kind per value: * becomes
			// % whenever any * is present, and ? becomes _ only when there is no *. For example,
			// a*b? becomes a%b?, while ab? becomes ab_.
			if (StringUtils.isNotBlank(criteria)) {
				if (criteria.contains("*")) {
					criteria = criteria.replace('*', '%');
				} else if (criteria.contains("?")) {
					criteria = criteria.replace('?', '_');
				}
			}
			stringquery.append(" AND queueJob.mediaAnalysisQueue.jobType in ('"
					+ MediaAnalysisJobType.IMAGE_ANALYSIS.name() + "','" + MediaAnalysisJobType.VIDEO_ANALYSIS.name()
					+ "' )");
			// The asset id and asset name filters wrap the translated value in % on both sides and
			// bind it as a parameter. The name filter lower-cases both the column and the pattern,
			// so it ignores case; the id filter compares the value as given. For example, name
			// criteria Car* gives the pattern %car%%.
			if (request.getSearchCriteria() != null
					&& request.getSearchCriteria().name()
							.equals(MediaAnalysisJobRetrievalRequest.CriteriaType.ASSET_ID.name())) {
				if (request.getSearchCriteriaValue() != null && !request.getSearchCriteriaValue().isEmpty()) {
					stringquery.append(" AND asset.id like :criteria ");
					criteriaPattern = "%" + criteria + "%";
				}
			} else if (request.getSearchCriteria() != null
					&& request.getSearchCriteria().name()
							.equals(MediaAnalysisJobRetrievalRequest.CriteriaType.ASSET_NAME.name())) {
				if (request.getSearchCriteriaValue() != null && !request.getSearchCriteriaValue().isEmpty()) {
					stringquery.append(" AND lower(asset.name) like :criteria ");
					criteriaPattern = "%" + criteria.toLowerCase() + "%";
				}
			} else if (request.getSearchCriteria() != null
					&& request.getSearchCriteria().name()
							.equals(MediaAnalysisJobRetrievalRequest.CriteriaType.QUEUE_STATUS.name())) {
				// A status filter is added only when the search criteria is QUEUE_STATUS and the
				// status is not ALL. The enum name is written directly into the query text.
				if (request.getStatus() != MediaAnalysisQueueStatus.ALL) {
					stringquery.append(" AND queueJob.mediaAnalysisQueue.status ='" + request.getStatus().name() + "' ");
				}
			}

			// Any sort order other than ASC sorts descending. getSortOrder is read only when a
			// listed sort criteria is set, and it must then be non-null. With no sort criteria, or
			// one not listed here, no order by clause is added and the database decides the row
			// order.
			if (request.getSortCriteria() != null
					&& request.getSortCriteria().name()
							.equals(MediaAnalysisJobRetrievalRequest.CriteriaType.ASSET_ID.name())) {
				if (request.getSortOrder().name().equals(MediaAnalysisJobRetrievalRequest.SortOrder.ASC.name())) {
					stringquery.append(" order by asset.id asc ");
				} else {
					stringquery.append(" order by asset.id desc ");
				}
			} else if (request.getSortCriteria() != null
					&& request.getSortCriteria().name()
							.equals(MediaAnalysisJobRetrievalRequest.CriteriaType.ASSET_NAME.name())) {
				if (request.getSortOrder().name().equals(MediaAnalysisJobRetrievalRequest.SortOrder.ASC.name())) {
					stringquery.append(" order by asset.name asc ");
				} else {
					stringquery.append(" order by asset.name desc ");
				}
			} else if (request.getSortCriteria() != null
					&& request.getSortCriteria().name()
							.equals(MediaAnalysisJobRetrievalRequest.CriteriaType.QUEUED_DT.name())) {
				if (request.getSortOrder().name().equals(MediaAnalysisJobRetrievalRequest.SortOrder.ASC.name())) {
					stringquery.append(" order by queueJob.mediaAnalysisQueue.queuedTime asc ");
				} else {
					stringquery.append(" order by queueJob.mediaAnalysisQueue.queuedTime desc ");
				}
			} else if (request.getSortCriteria() != null
					&& request.getSortCriteria().name()
							.equals(MediaAnalysisJobRetrievalRequest.CriteriaType.START_DT.name())) {
				if (request.getSortOrder().name().equals(MediaAnalysisJobRetrievalRequest.SortOrder.ASC.name())) {
					stringquery.append(" order by queueJob.mediaAnalysisQueue.startTime asc ");
				} else {
					stringquery.append(" order by queueJob.mediaAnalysisQueue.startTime desc ");
				}
			} else if (request.getSortCriteria() != null
					&& request.getSortCriteria().name()
							.equals(MediaAnalysisJobRetrievalRequest.CriteriaType.END_DT.name())) {
				if (request.getSortOrder().name().equals(MediaAnalysisJobRetrievalRequest.SortOrder.ASC.name())) {
					stringquery.append(" order by queueJob.mediaAnalysisQueue.endTime asc ");
				} else {
					stringquery.append(" order by queueJob.mediaAnalysisQueue.endTime desc ");
				}
			} else if (request.getSortCriteria() != null
					&& request.getSortCriteria().name()
							.equals(MediaAnalysisJobRetrievalRequest.CriteriaType.QUEUE_STATUS.name())) {
				if (request.getSortOrder().name().equals(MediaAnalysisJobRetrievalRequest.SortOrder.ASC.name())) {
					stringquery.append(" order by queueJob.mediaAnalysisQueue.status asc ");
				} else {
					stringquery.append(" order by queueJob.mediaAnalysisQueue.status desc ");
				}
			}

			final Query query = hibersession.createQuery(stringquery.toString());
			// The criteria parameter is bound only when one of the like filters put :criteria into
			// the text, which keeps the bindings and the query text in step.
			if (criteriaPattern != null) {
				query.setParameter("criteria", criteriaPattern);
			}

			// A start index or count of zero or less leaves that paging limit off. For example,
			// startIndex 20 and count 10 return rows 21 to 30 of the ordered result.
			if (startIndex > 0) {
				query.setFirstResult(startIndex);
			}
			if (count > 0) {
				query.setMaxResults(count);
			}

			for (Iterator it = query.list().iterator(); it.hasNext();) {
				if (jobDetailList == null)
					jobDetailList = new ArrayList<MediaAnalysisQueue>();
				// Each row is an Object[] whose two elements follow the select order: the asset
				// name, then the queue entity.
				Object[] row = (Object[]) it.next();
				String assetName = (String) row[0];
				MediaAnalysisQueueEntity jobEntity = (MediaAnalysisQueueEntity) row[1];
				MediaAnalysisQueue queue = jobEntity.getMediaAnalysisQueue();
				queue.setAssetName(assetName);
				jobDetailList.add(queue);
			}

		} catch (HibernateException e) {
			// Any HibernateException from building or running the query is wrapped in a
			// BaseTeamsException with the default message key.
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		return jobDetailList;
	}

	/**
	 * Counts distinct asset ids over the same join and job-type restriction as
	 * retrieveAllJobsByStatus, with the same kinds of search filter, so it can supply a total for
	 * the paged listing. An asset with several queued jobs counts once. Here the asset id filter
	 * lower-cases the id and needs a non-blank value. No ordering is added, since ordering cannot
	 * change a count.
	 */
	public Integer retrieveAllMAJobsByStatusCount(MediaAnalysisJobRetrievalRequest request, StorageContext context)
			throws BaseTeamsException {
		log.debug("Retrieving MA job:" + request.getStatus().toString());
		Long count = new Long(0);
		StringBuilder stringquery = new StringBuilder();
		String criteria = request.getSearchCriteriaValue();
		String criteriaPattern = null;

		try {
			final Session hibersession = context.getHibernateSession();

			stringquery.append("select count (distinct queueJob.mediaAnalysisQueue.assetId)  ");
			stringquery.append("from com.weldero.server.mediaanalysis.entity.MediaAnalysisQueueEntity queueJob, ");
			stringquery.append("com.eldanex.server.uoi.entity.UoiEntity asset where ");

			stringquery.append("asset.id = queueJob.mediaAnalysisQueue.assetId ");
			if (StringUtils.isNotBlank(criteria)) {
				if (criteria.contains("*")) {
					criteria = criteria.replace('*', '%');
				} else if (criteria.contains("?")) {
					criteria = criteria.replace('?', '_');
				}
			}
			stringquery.append(" AND queueJob.mediaAnalysisQueue.jobType in ('"
					+ MediaAnalysisJobType.IMAGE_ANALYSIS.name() + "','" + MediaAnalysisJobType.VIDEO_ANALYSIS.name()
					+ "' )");
			if (request.getSearchCriteria() != null
					&& request.getSearchCriteria().name()
							.equals(MediaAnalysisJobRetrievalRequest.CriteriaType.ASSET_NAME.name())) {
				if (request.getSearchCriteriaValue() != null && !request.getSearchCriteriaValue().isEmpty()) {
					stringquery.append(" AND lower(asset.name) like :criteria ");
					criteriaPattern = "%" + criteria.toLowerCase() + "%";
				}
			} else if (request.getSearchCriteria() != null
					&& request.getSearchCriteria().name()
							.equals(MediaAnalysisJobRetrievalRequest.CriteriaType.QUEUE_STATUS.name())) {
				if (request.getStatus() != MediaAnalysisQueueStatus.ALL) {
					stringquery.append(" AND queueJob.mediaAnalysisQueue.status ='" + request.getStatus().name() + "' ");
				}
			} else if (request.getSearchCriteria() != null
					&& StringUtils.equals(request.getSearchCriteria().name(),
							MediaAnalysisJobRetrievalRequest.CriteriaType.ASSET_ID.name())
					&& StringUtils.isNotBlank(request.getSearchCriteriaValue())) {
				stringquery.append(" AND lower(asset.id) like :criteria ");
				criteriaPattern = "%" + criteria.toLowerCase() + "%";
			}

			final Query query = hibersession.createQuery(stringquery.toString());
			if (criteriaPattern != null) {
				query.setParameter("criteria", criteriaPattern);
			}
			// A count query yields a single Long, and intValue truncates a total above
			// Integer.MAX_VALUE.
			count = (Long) query.uniqueResult();

		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		return count.intValue();
	}

	/**
	 * Matches face rows on the string form of the asset id. Criteria.list returns an empty list
	 * when nothing matches, and only HibernateException is wrapped.
	 */
	@SuppressWarnings("unchecked")
	public List<VideoFaceInfoEntity> retrieveVidoFacesInfo(AssetIdentifier assetId, StorageContext context)
			throws BaseTeamsException {
		List<VideoFaceInfoEntity> results;
		try {
			final Session hibernateSession = context.getHibernateSession();
			final Criteria criteria = hibernateSession.createCriteria(VideoFaceInfoEntity.class);
			criteria.add(Restrictions.eq("assetId", assetId.toString()));
			results = criteria.list();
		} catch (HibernateException e) {
			throw new BaseTeamsException("database error", "database error", e);
		}
		return results;
	}

	/**
	 * Finds the face row whose thumbnailObjectId equals the speaker id. The speaker id is compared
	 * as the identifier object, not as a string as in the asset id lookups.
	 */
	@SuppressWarnings("unchecked")
	public AssetIdentifier retrieveAssetIdByVideoSpeakerId(TeamsIdentifier speakerId, StorageContext context)
			throws BaseTeamsException {
		List<VideoFaceInfoEntity> results;
		try {
			final Session hibernateSession = context.getHibernateSession();
			final Criteria criteria = hibernateSession.createCriteria(VideoFaceInfoEntity.class);
			criteria.add(Restrictions.eq("thumbnailObjectId", speakerId));
			results = criteria.list();

			if (results != null && results.size() > 1) {
				// If we have multiple assets that are having the same speaker, then an exception needs to be thrown out.
				throw new BaseTeamsException("message.error.content.multiple-content-references",
						"Found multiple assets referencing with speaker id." + speakerId.toString(), speakerId);
			} else if (results == null || results.isEmpty()) {
				// If we couldn't find any asset associated with the speaker, an exception needs to be thrown out.
				throw new BaseTeamsException("message.error.content.not.found",
						"Found no assets referencing with speaker id." + speakerId.toString(), speakerId);
			}
			// This line is reached only when exactly one row matched.
			return results.get(0).getAssetId();
		} catch (HibernateException e) {
			throw new BaseTeamsException("database error", "database error", e);
		}

	}

	/**
	 * @param videoFaceInfo
	 * @param assetId
	 * @param storageContext
	 * @throws BaseTeamsException
	 * 
	 */
	public void createVideoFaceInfoEntity(VideoFaceInfo videoFaceInfo, AssetIdentifier assetId,
			StorageContext storageContext) throws BaseTeamsException {
		// Builds the entity through the two-argument overload, then saves and flushes at once so
		// the insert runs inside this call.
		log.trace(">>>createVideoFaceInfoEntity");

		// The guard skips building the message when debug logging is off. Face info without
		// thumbnail info is logged with a null object id.
		if (log.isDebugEnabled()) {
			TeamsIdentifier objectId = videoFaceInfo.getThumbnailInfo() != null
					? videoFaceInfo.getThumbnailInfo().getId() : null;
			log.debug("Creating videoFaceInfo Entity - asset Id [" + assetId + "], object id [" + objectId + "]");
		}

		VideoFaceInfoEntity entity = createVideoFaceInfoEntity(videoFaceInfo, assetId);

		storageContext.getHibernateSession().save(entity);
		storageContext.getHibernateSession().flush();
		log.trace("<<<createVideoFaceInfoEntity");

	}

	/**
	 * @param videoFaceInfo
	 * @param assetId
	 * @return
	 * @throws BaseTeamsException
	 */
	public VideoFaceInfoEntity createVideoFaceInfoEntity(VideoFaceInfo videoFaceInfo, AssetIdentifier assetId)
			throws BaseTeamsException {
		// Builds, but does not persist, an entity that holds the face info, the asset id and the
		// face info's own id as the entity id.
		VideoFaceInfoEntity videoFaceInfoEntity = new VideoFaceInfoEntity();
		videoFaceInfoEntity.setVideofaceInfo(videoFaceInfo);
		// Without thumbnail info the thumbnail object id stays unset, so
		// retrieveAssetIdByVideoSpeakerId cannot find this row by a speaker id.
		if (videoFaceInfo.getThumbnailInfo() != null)
			videoFaceInfoEntity.setThumbnailObjectId(videoFaceInfo.getThumbnailInfo().getId());
		videoFaceInfoEntity.setAssetId(assetId);
		videoFaceInfoEntity.setId(videoFaceInfo.getId());

		return videoFaceInfoEntity;
	}

	/**
	 * Brand rows for one asset, matched on the asset id's string form, in the order the database
	 * returns them.
	 */
	@SuppressWarnings("unchecked")
	public List<VideoBrandInfoEntity> retrieveVideoBrandsInfo(AssetIdentifier assetId, StorageContext context)
			throws BaseTeamsException {
		List<VideoBrandInfoEntity> results;
		try {
			final Session hibernateSession = context.getHibernateSession();
			final Criteria criteria = hibernateSession.createCriteria(VideoBrandInfoEntity.class);
			criteria.add(Restrictions.eq("assetId", assetId.toString()));
			results = criteria.list();
		} catch (HibernateException e) {
			throw new BaseTeamsException("database error", "database error", e);
		}
		return results;
	}

	/**
	 * Sentiment rows for one asset, matched on the asset id's string form; the list is empty when
	 * there are none.
	 */
	@SuppressWarnings("unchecked")
	public List<VideoSentimentsEntity> retrieveVideoSentiments(AssetIdentifier assetId, StorageContext context)
			throws BaseTeamsException {
		List<VideoSentimentsEntity> results;
		try {
			final Session hibernateSession = context.getHibernateSession();
			final Criteria criteria = hibernateSession.createCriteria(VideoSentimentsEntity.class);
			criteria.add(Restrictions.eq("assetId", assetId.toString()));
			results = criteria.list();
		} catch (HibernateException e) {
			throw new BaseTeamsException("database error", "database error", e);
		}
		return results;
	}

	/**
	 * Keyword rows for one asset, matched on the asset id's string form; HibernateException is
	 * wrapped in BaseTeamsException.
	 */
	@SuppressWarnings("unchecked")
	public List<VideoKeywordsEntity> retrieveVideoKeywords(AssetIdentifier assetId, StorageContext context)
			throws BaseTeamsException {
		List<VideoKeywordsEntity> results;
		try {
			final Session hibernateSession = context.getHibernateSession();
			final Criteria criteria = hibernateSession.createCriteria(VideoKeywordsEntity.class);
			criteria.add(Restrictions.eq("assetId", assetId.toString()));
			results = criteria.list();
		} catch (HibernateException e) {
			throw new BaseTeamsException("database error", "database error", e);
		}
		return results;
	}

	/**
	 * Label rows for one asset, matched on the asset id's string form, with no ordering applied.
	 */
	@SuppressWarnings("unchecked")
	public List<VideoLabelsEntity> retrieveVideoLabels(AssetIdentifier assetId, StorageContext context)
			throws BaseTeamsException {
		List<VideoLabelsEntity> results;
		try {
			final Session hibernateSession = context.getHibernateSession();
			final Criteria criteria = hibernateSession.createCriteria(VideoLabelsEntity.class);
			criteria.add(Restrictions.eq("assetId", assetId.toString()));
			results = criteria.list();
		} catch (HibernateException e) {
			throw new BaseTeamsException("database error", "database error", e);
		}
		return results;
	}

	@SuppressWarnings("unchecked")
	public List<VideoSpeechTextEntity> retrieveVideoSpeechText(AssetIdentifier assetId, StorageContext context)
			throws BaseTeamsException {
		List<VideoSpeechTextEntity> results;
		try {
			final Session hibernateSession = context.getHibernateSession();
			final Criteria criteria = hibernateSession.createCriteria(VideoSpeechTextEntity.class);
			criteria.add(Restrictions.eq("assetId", assetId.toString()));
			// Speech text segments come back sorted by ascending start time, so callers receive
			// them in playback order.
			criteria.addOrder(Order.asc("startTime"));
			results = criteria.list();
		} catch (HibernateException e) {
			throw new BaseTeamsException("database error", "database error", e);
		}
		return results;
	}

	/**
	 * Saves or updates the given segments as one batch through HibernateUtil. This method does not
	 * flush, so the statements run when the session next flushes.
	 */
	public void updateVideoSpeechText(List<VideoSpeechTextEntity> videoSpeechTextEntities, StorageContext context)
			throws BaseTeamsException {
		try {
			final Session hibernateSession = context.getHibernateSession();
			HibernateUtil.batchSaveOrUpdateEntities(videoSpeechTextEntities, hibernateSession);
		} catch (HibernateException e) {
			throw new BaseTeamsException("database error", "database error", e);
		}
	}

	/**
	 * Deletes the given segments as one batch. Like the update, it does not flush, so the deletes
	 * run at the session's next flush.
	 */
	public void deleteVideoSpeechText(List<VideoSpeechTextEntity> videoSpeechTextEntities, StorageContext context)
			throws BaseTeamsException {
		try {
			final Session hibernateSession = context.getHibernateSession();
			HibernateUtil.batchDeleteEntities(videoSpeechTextEntities, hibernateSession);
		} catch (HibernateException e) {
			throw new BaseTeamsException("database error", "database error", e);
		}
	}

	/**
	 * Searches the speech text entries of an asset for the given text, ordered by start time.
	 * 
	 * @param assetId
	 * @param searchText
	 * @param context
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<VideoSpeechTextEntity> searchVideoSpeechTextInsights(AssetIdentifier assetId, String searchText,
			StorageContext context) throws BaseTeamsException {
		List<VideoSpeechTextEntity> results;
		try {
			final Session hibernateSession = context.getHibernateSession();
			final Criteria criteria = hibernateSession.createCriteria(VideoSpeechTextEntity.class);
			criteria.add(Restrictions.eq("assetId", assetId.toString()));
			// The search text is wrapped in % for a contains match, and any % or _ inside it also
			// act as LIKE wildcards. A null searchText becomes the pattern %null%. Whether the
			// match ignores case depends on the database's collation for the text column.
			criteria.add(Restrictions.like("text", "%" + searchText + "%"));
			criteria.addOrder(Order.asc("startTime"));
			results = criteria.list();
		} catch (HibernateException e) {
			throw new BaseTeamsException("database error", "database error", e);
		}
		return results;
	}

	/**
	 * Delete Assets from Queue. This operation allows user to delete the assets from the queue.
	 * 
	 * @param queueIdentifierList
	 * @param status
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public Integer deleteAssetsFromQueue(final List<TeamsNumberIdentifier> queueIdentifierList,
			MediaAnalysisQueueStatus status, final StorageContext context) throws BaseTeamsException {
		// Takes the text of the named delete, appends a where clause, and runs it as a bulk HQL
		// delete. It returns the number of queue rows removed.
		log.trace(">>deleteAssetsFromQueue()");
		final Session session = context.getHibernateSession();
		StringBuilder stringQuery = new StringBuilder(session.getNamedQuery(DELETE_MEDIA_ANALYSIS_QUEUE_ASSETS)
				.getQueryString());

		stringQuery.append(" where ");
		// When ids are given, the id filter is joined by and to the status filter. With no ids,
		// every entry in the selected status is deleted.
		if (queueIdentifierList != null && !queueIdentifierList.isEmpty())
			stringQuery.append("ma.mediaAnalysisQueue.id in (:queueIds) and ");
		// With no status given, only ERROR and COMPLETED entries are deleted, and those enum
		// values are written into the text through toString. For example, ids [5, 7] with a null
		// status delete entries 5 and 7 only if each is in ERROR or COMPLETED.
		if (status != null) {
			log.debug("Deleting Assets with status: " + status);
			stringQuery.append("ma.mediaAnalysisQueue.status = :status");
		} else {
			stringQuery.append("(ma.mediaAnalysisQueue.status = '");
			stringQuery.append(MediaAnalysisQueueStatus.ERROR);
			stringQuery.append("' or ma.mediaAnalysisQueue.status = '");
			stringQuery.append(MediaAnalysisQueueStatus.COMPLETED);
			stringQuery.append("')");
		}
		Query query = session.createQuery(stringQuery.toString());
		// Parameters are bound under the same conditions that added them to the text, since
		// binding a name the query does not contain fails.
		if (queueIdentifierList != null && !queueIdentifierList.isEmpty())
			query.setParameterList("queueIds", queueIdentifierList);
		if (status != null)
			query.setParameter("status", status);
		log.trace("<<deleteAssetsFromQueue()");
		// The bulk delete bypasses the session's cached entities, so queue entities already loaded
		// in this session are not removed from it.
		return query.executeUpdate();
	}

}
