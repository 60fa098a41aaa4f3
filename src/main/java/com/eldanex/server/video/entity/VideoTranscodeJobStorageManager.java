package com.eldanex.server.video.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.video.VideoJobRetrievalRequest;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.transcode.helper.VideoJobDetail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Singleton giving create, read, delete and status-update access to transcode jobs keyed by job
 * id, plus paged lookups joined with asset data.
 */
public class VideoTranscodeJobStorageManager
{
	private static final Log log = LogFactory.getLog(VideoTranscodeJobStorageManager.class);

	private static final String UPDATE_VIDEO_JOBS_BY_SATATUS = "com.eldanex.server.video.entity.VideoTranscodeJobEntity.UPDATE_VIDEO_JOBS_BY_SATATUS";
	
	private static final VideoTranscodeJobStorageManager _instance = new VideoTranscodeJobStorageManager();
	
	private VideoTranscodeJobStorageManager()
	{
		// Do not instantiate it anywhere else
	}

	public static final VideoTranscodeJobStorageManager getInstance()
	{
		return _instance;
	}
	
	/**
	 * 
	 * @param job
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public String createOrUpdateTranscodeJob(VideoTranscodeJob job, StorageContext context) throws BaseTeamsException
	{
		log.debug("Create or Update transcode job:" + job.getJobId());
		
		String jobId = job.getJobId();
		
		VideoTranscodeJobEntity transcodeEntity = new VideoTranscodeJobEntity();
		transcodeEntity.setTranscodeJob(job);
		
		// Save or update this object through the hibernate session
		Session session = context.getHibernateSession();
		// saveOrUpdate picks insert or update from the entity's id, so the same call serves new
		// and existing jobs; the flush makes errors appear here.
		session.saveOrUpdate(transcodeEntity);
		session.flush();
		
		return jobId;
	}
	
	/**
	 * 
	 * @param jobId
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public VideoTranscodeJob retrieveTranscodeJob(String jobId, StorageContext context) throws BaseTeamsException
	{
		log.debug("Retrieving transcode job:" + jobId);
		
		// Search the transcode job by id
		Session session = context.getHibernateSession();
		// Returns null rather than throwing when no job has this id.
		VideoTranscodeJobEntity entity = session.get(VideoTranscodeJobEntity.class, jobId);
		
		return (entity != null)? entity.getTranscodeJob() : null;
	}
	
	/**
	 * 
	 * @param jobId
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void deleteTranscodeJob(String jobId, StorageContext context) throws BaseTeamsException
	{
		log.debug("Deleting transcode job:" + jobId);
	
		// Search the transcode job by id
		Session session = context.getHibernateSession();
		VideoTranscodeJobEntity entity = session.get(VideoTranscodeJobEntity.class, jobId);
		
		// Deleting an unknown id is a quiet no-op.
		if (entity != null)
		{
			// Delete the transcode job
			session.delete(entity);
			session.flush();
		}
	}
	
	/**
	 * 
	 * @param assetIdList
	 * @param status
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void updateTranscodeJobStatus(List<AssetIdentifier> assetIdList, String status, StorageContext context) throws BaseTeamsException
	{
		// Update the status by Asset Id 
		Session session = context.getHibernateSession();
		Query query = session.getNamedQuery(UPDATE_VIDEO_JOBS_BY_SATATUS);
		query.setString("status", status);
		query.setParameterList("assetIdList", AssetEntityUtil.createStringIdsFromIdentifiers(assetIdList));
		// Bulk HQL update bypasses the session cache, so job entities already loaded in this
		// session keep their old status.
		query.executeUpdate();
	}
	
	/** returns the jobs that matches given status using pagination concept.
	 * @param request. Filter criteria to retrieve the jobs .
	 * @param startIndex. The starting index to select list of jobs.
	 * @param count
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<VideoJobDetail> retrieveAllTranscodeJobsByStatus(VideoJobRetrievalRequest request,int startIndex, int count, StorageContext context) throws BaseTeamsException
	{
		log.debug("Retrieving transcode job:" + request.getStatus().toString());
		
		List<VideoJobDetail> jobDetailList = null;
				
		StringBuilder stringquery = new StringBuilder();
		String criteria = request.getSearchCriteriaValue();
		
		try {

			Session hibersession = context.getHibernateSession();
			// query frame for getting details from assetEntity and transcodeJobEntity
			stringquery.append("select asset, transcodeJob ");
			stringquery.append("from com.eldanex.server.video.entity.VideoTranscodeJobEntity transcodeJob, ");	
			stringquery.append("com.eldanex.server.uoi.entity.UoiEntity asset where ");
			stringquery.append("transcodeJob.status =:status and asset.id = transcodeJob.assetId ");
			// Only import jobs are listed, whatever the case of the stored job type.
			stringquery.append("and upper(transcodeJob.jobType) = 'IMPORT'");

			//replace * & ? with % & _ respectively
			if (StringUtils.isNotBlank(criteria)) {
				// Only one wildcard kind is translated: with both '*' and '?' present, '?' stays
				// literal.
				if (criteria.contains("*")) {

					criteria = criteria.replace('*', '%');

				} else if (criteria.contains("?")) {
					criteria = criteria.replace('?', '_');
				}
			}
			
			// bound value of the like pattern, if any
			String likeValue = null;

			// check the search criteria is for asset name or importuser
			if( (null != request.getSearchCriteria()) && (request.getSearchCriteria().name().equals(VideoJobRetrievalRequest.CriteriaType.ASSET_NAME.name()))){

				// Checks the raw value, so a blank but non-empty value still adds the filter,
				// which then matches "% %"-style text.
				if((null != request.getSearchCriteriaValue()) && !request.getSearchCriteriaValue().isEmpty()){
					stringquery.append(" AND asset.name like :criteria ");
					// The pattern is bound as a parameter and wrapped in '%', so "clip*" becomes
					// "%clip%%", a contains match.
					likeValue = "%" + criteria + "%";
				}
			}
			else  if( (null != request.getSearchCriteria()) && (request.getSearchCriteria().name().equals(VideoJobRetrievalRequest.CriteriaType.IMPORT_USER.name()))){

				if((null != request.getSearchCriteriaValue()) && !request.getSearchCriteriaValue().isEmpty()){
					stringquery.append(" AND asset.importUserName like :criteria ");
					likeValue = "%" + criteria + "%";
				}
			}
			
			// check the sort criteria is on asset name or dateImported or import user
			if( (null != request.getSortCriteria()) && (request.getSortCriteria().name().equals(VideoJobRetrievalRequest.CriteriaType.ASSET_NAME.name()))){
				
				// The sort order is read without a null check, so a sort criteria given with no
				// order throws.
				if(request.getSortOrder().name().equals(VideoJobRetrievalRequest.SortOrder.ASC.name())){
					
					stringquery.append(" order by asset.name asc ");
					
				} else{
						
					stringquery.append(" order by asset.name desc ");
					
					}
			}
			else  if( (null != request.getSortCriteria()) && (request.getSortCriteria().name().equals(VideoJobRetrievalRequest.CriteriaType.IMPORT_DT.name()))){

				if(request.getSortOrder().name().equals(VideoJobRetrievalRequest.SortOrder.ASC.name())){
					
					stringquery.append(" order by asset.dateImported asc ");
					
				} else{
						
					stringquery.append(" order by asset.dateImported desc ");
					
					}
			}
			else  if( (null != request.getSortCriteria()) && (request.getSortCriteria().name().equals(VideoJobRetrievalRequest.CriteriaType.IMPORT_USER.name()))){

				if(request.getSortOrder().name().equals(VideoJobRetrievalRequest.SortOrder.ASC.name())){
					
					stringquery.append(" order by asset.importUserName asc ");
					
				} else{
						
					stringquery.append(" order by asset.importUserName desc ");
					
					}
			}
			
			
			Query query = hibersession.createQuery(stringquery.toString());
			query.setParameter("status", request.getStatus().name());
			if (likeValue != null) {
				query.setParameter("criteria", likeValue);
			}
			
			// Zero or a negative value means no offset and no row limit; for example startIndex 20
			// with count 10 returns rows 21 to 30.
			if(0 < startIndex){
				query.setFirstResult(startIndex);
			}
			if(0 < count){
				query.setMaxResults(count);
			}
			// if any data available , assign into joblist
			for (Iterator it = query.list().iterator(); it.hasNext();) {
				Object[] row = (Object[])it.next();
				
				AssetEntity asset = (AssetEntity) row[0];
				VideoTranscodeJobEntity job = (VideoTranscodeJobEntity) row[1];
				// creating videoJobdetail object
				VideoJobDetail detail = new VideoJobDetail();
				detail.setAssetId(asset.getAsset().getAssetId());
				detail.setName(asset.getAsset().getName());
				detail.setImportedUser(asset.getAsset().getImportUserName());
				detail.setImportedDate(asset.getAsset().getDateImported());
				
				// The status is copied from the request; it matches the row because the query
				// filtered on it.
				detail.setStatus(request.getStatus());
				detail.setJobId(job.getTranscodeJob().getJobId());
				detail.setErrorDetail(job.getTranscodeJob().getErrorDetail());
				// The list is created only when a row comes back, so an empty result returns null,
				// not an empty list.
				if(null == jobDetailList){
				jobDetailList = new ArrayList<VideoJobDetail>();
				
				}
				jobDetailList.add(detail);
				
			}
	
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		
		return jobDetailList;
	}
	
	
	/** returns the count of jobs retrieved by using given status.
	 * @param request
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public Integer retrieveAllTranscodeJobsByStatusCount(VideoJobRetrievalRequest request,StorageContext context) throws BaseTeamsException {

		log.debug("Retrieving transcode job:" + request.getStatus().toString());
		Long count = new Long(0);

		StringBuilder stringquery = new StringBuilder();
		String criteria = request.getSearchCriteriaValue();

		try {
			
			Session hibersession = context.getHibernateSession();
			// query frame to get count of jobs
			stringquery.append("select count (distinct transcodeJob.assetId)  ");
			stringquery.append("from com.eldanex.server.video.entity.VideoTranscodeJobEntity transcodeJob, ");
			stringquery.append("com.eldanex.server.uoi.entity.UoiEntity asset where ");
			stringquery.append("transcodeJob.status =:status and asset.id = transcodeJob.assetId ");
			stringquery.append("and upper(transcodeJob.jobType) = 'IMPORT'");

			//replace * & ? with % & _ respectively
			if (StringUtils.isNotBlank(criteria)) {

				if (criteria.contains("*")) {
					criteria = criteria.replace('*', '%');
				} else if (criteria.contains("?")) {
					criteria = criteria.replace('?', '_');
				}
			}

			// bound value of the like pattern, if any
			String likeValue = null;

			// check the search criteria is for asset name or importuser
			if ((null != request.getSearchCriteria())
					&& (request.getSearchCriteria().name()
							.equals(VideoJobRetrievalRequest.CriteriaType.ASSET_NAME
							.name()))) {

				if ((null != request.getSearchCriteriaValue())
						&& !request.getSearchCriteriaValue().isEmpty()) {

					stringquery.append(" AND asset.name like :criteria ");
					likeValue = "%" + criteria + "%";
				}
			} else if ((null != request.getSearchCriteria())
					&& (request.getSearchCriteria().name()
							.equals(VideoJobRetrievalRequest.CriteriaType.IMPORT_USER
							.name()))) {

				if ((null != request.getSearchCriteriaValue())
						&& !request.getSearchCriteriaValue().isEmpty()) {

					stringquery.append(" AND asset.importUserName like :criteria ");
					likeValue = "%" + criteria + "%";
				}
			} 
			
			Query query = hibersession.createQuery(stringquery.toString());
			query.setParameter("status", request.getStatus().name());
			if (likeValue != null) {
				query.setParameter("criteria", likeValue);
			}

			//to get the result as count
			count = (Long) query.uniqueResult();
			

		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}

		// Narrowed to int, so a count above Integer.MAX_VALUE would wrap.
		return count.intValue();
	}
	
	/** returns the TranscodejobEntity's by using given assetId and jobType.
	 * @param assetId
	 * @param jobType
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public VideoTranscodeJob retrieveTranscodeJobsByAssetId(AssetIdentifier assetId, String jobType, StorageContext context) throws BaseTeamsException
	{
				
		// Search the transcode job by asset id and job type
		VideoTranscodeJob job = null;
		
		try {
			
			Session hibersession = context.getHibernateSession();
			StringBuilder stringquery = new StringBuilder();
			stringquery.append("from com.eldanex.server.video.entity.VideoTranscodeJobEntity transcodeJob where ");
			// Only the stored type is upper-cased, so the caller must pass jobType in upper case
			// to match.
			stringquery.append("upper(transcodeJob.jobType) =:jobType and transcodeJob.assetId = :assetId ");
						
			Query query = hibersession.createQuery(stringquery.toString());
			query.setParameter("assetId", assetId.asString());
			query.setParameter("jobType", jobType);
			List result = query.list();
			
			if( (null != result) && (result.size() > 0)){
				
				// If several jobs match, the first in unspecified order is returned; none gives
				// null.
				job = ((VideoTranscodeJobEntity) result.get(0)).getTranscodeJob();
			}
			
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}

		return job;
	}
	
}
