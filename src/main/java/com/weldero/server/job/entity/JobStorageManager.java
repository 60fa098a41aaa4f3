/*
 * Hibernate data access for jobs, their asset rows, sub-jobs and review comments, reached through
 * one shared instance. Each data method takes its Hibernate session from the caller's
 * StorageContext, and none of them commits, so the caller owns the transaction. Single-job lookups
 * evict what they load, so edits to it are only written through createOrUpdateJob. Several queries
 * are named queries looked up by the key constants below, and most id-list queries bind the list
 * through HibernateUtil helpers.
 */
package com.weldero.server.job.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;
import com.weldero.job.task.TaskStatus;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

public class JobStorageManager {
	
	/**
	 * The class keeps no per-call state, so this one instance can serve every caller.
	 */
	private static final JobStorageManager instance = new JobStorageManager();
	
	/**
	 * Keys of named queries kept in the Hibernate mapping; getNamedQuery throws at run time if a
	 * key has no mapped query.
	 */
	private static final String RETRIEVE_JOBS_BY_JOB_INSTANCE_IDS = "com.weldero.server.job.entity.JobStorageManager.RETRIEVE_JOBS_BY_JOB_INSTANCE_IDS";
	
	private static final String DELETE_JOB_ASSETS_BY_ASSET_IDS = "com.weldero.server.job.entity.JobStorageManager.DELETE_JOB_ASSETS_BY_ASSET_IDS";
	
	private static final String RETRIEVE_JOB_DATA_BY_JOB_IDS = "com.weldero.server.job.entity.JobStorageManager.RETRIEVE_JOB_DATA_BY_JOB_IDS";

	private static final String RETRIEVE_JOB_INSTANCE_IDS_BY_JOB_IDS = "com.weldero.server.job.entity.JobStorageManager.RETRIEVE_JOB_INSTANCE_IDS_BY_JOB_IDS";
	
	private static final String DELETE_JOBS_BY_JOB_INSTANCE_IDS = "com.weldero.server.job.entity.JobStorageManager.DELETE_JOBS_BY_JOB_INSTANCE_IDS";

	/**
	 * Private so that getInstance is the only way to get the manager.
	 */
	private JobStorageManager(){
		
	}
	
	public static final JobStorageManager getInstance(){
		return instance;
	}
	
    /**
     * saveOrUpdate inserts a transient entity or reattaches and updates a detached one, such as
     * one returned by getJobEntity. The flush sends the SQL at once, so the id read below is set
     * and constraint errors surface here rather than at commit.
     */
    public Long createOrUpdateJob( JobEntity jobEntity, StorageContext storageContext ) throws BaseTeamsException{
        Session session = storageContext.getHibernateSession();     
        session.saveOrUpdate( jobEntity );
        session.flush();
        
        return jobEntity.getJobId();
    }
	
    
    /**
     * Returns null when no row has this id. The result is evicted, so changes to it are not
     * flushed automatically.
     */
    public JobEntity getJobEntity( Long jobId , StorageContext storageContext) throws BaseTeamsException{
        JobEntity jobEntity = null;
        Session session = storageContext.getHibernateSession();
        jobEntity = session.get( JobEntity.class, jobId );
        
        if(jobEntity != null) {
        	session.evict(jobEntity);
        }
        
        return jobEntity;
    }
    
    /**
     * uniqueResult returns null when no job matches and throws when more than one job shares the
     * instance id; a found job is evicted like in getJobEntity.
     */
    public JobEntity getJobEntityByJobInstanceId( Long jobInstanceId , StorageContext storageContext ) throws BaseTeamsException {

        JobEntity jobEntity = null;
        Session session = storageContext.getHibernateSession();
        
        Criteria criteria = session.createCriteria( JobEntity.class );
        criteria.add(Restrictions.eq("jobInstanceId",jobInstanceId) );        

        jobEntity = (JobEntity) criteria.uniqueResult();
        
        if(jobEntity != null) {
        	session.evict(jobEntity);
        }

        return jobEntity;

    }
    
    /**
     * Rows are sorted by assetId so that pages do not overlap; for example offset 20 and limit 10
     * give the 21st to 30th rows. A null or non-positive offset or limit is ignored, so both null
     * return every row.
     */
    public List<JobAssetsEntity> getJobAssetsEntities( Long jobId, Integer offset, Integer limit, StorageContext storageContext ) throws BaseTeamsException {
        Session session = storageContext.getHibernateSession();
        
        Criteria criteria = session.createCriteria( JobAssetsEntity.class );
        criteria.add(Restrictions.eq("jobId",jobId) );
        criteria.addOrder(Order.asc("assetId"));
        
        if(offset != null && offset > 0) {
        	criteria.setFirstResult(offset);
        }
        
        if(limit != null && limit > 0) {
        	criteria.setMaxResults(limit);
        }
        
        @SuppressWarnings("unchecked")
		List<JobAssetsEntity> result = criteria.list();
        
        return result;

    }
    
    /**
     * The rowCount projection makes the database count the rows instead of loading them.
     */
    public Long getJobAssetsEntitiesCount( Long jobId, StorageContext storageContext ) throws BaseTeamsException {

        Session session = storageContext.getHibernateSession();

        Criteria criteria = session.createCriteria( JobAssetsEntity.class );
        criteria.add(Restrictions.eq("jobId",jobId) );
        criteria.setProjection(Projections.rowCount());

        Long count = (Long)criteria.uniqueResult();

        // clear detaches every entity in the shared session, not only this query's, and drops any
        // pending changes that were not flushed, so callers must flush before calling this.
        session.clear(); // clear previous objects to free up memory
        
        return count;

    }
    
	/**
	 * The named query's text is run as native SQL, and each row comes back as {jobId Long, assetId
	 * String, assetCount Long} in that order; assetIdsLimit is bound to the cnt parameter.
	 */
	public List<Object[]> getJobAssets(List<Long> jobIds, int assetIdsLimit, StorageContext storageContext) throws BaseTeamsException{
		
        Session session = storageContext.getHibernateSession();
        
        Query q = session.
        		createSQLQuery(session.getNamedQuery(RETRIEVE_JOB_DATA_BY_JOB_IDS).getQueryString()).
        		addScalar("jobId", LongType.INSTANCE).
        		addScalar("assetId", StringType.INSTANCE).
        		addScalar("assetCount", LongType.INSTANCE);
        q.setParameter("cnt", assetIdsLimit);
        
        @SuppressWarnings("unchecked")
		List<Object[]> result = HibernateUtil.executeBatchableQueryWithParamList(q, "jobIds", jobIds);
		
		return result;
	}
	
	public List<JobEntity> getJobEntities(List<Long> jobInstanceIds, StorageContext storageContext) throws BaseTeamsException{
        Session hiberSession = storageContext.getHibernateSession();

        Query query = hiberSession.getNamedQuery(RETRIEVE_JOBS_BY_JOB_INSTANCE_IDS);

        @SuppressWarnings("unchecked")
		List<JobEntity> result = HibernateUtil.executeBatchableQueryWithParamList( query, "jobInstanceIds", jobInstanceIds );

		return result;
	}
	
	public void saveJobAssets(List<JobAssetsEntity> jobAssetsEntities, StorageContext storageContext) throws BaseTeamsException {
        Session hiberSession = storageContext.getHibernateSession();
        
        HibernateUtil.batchSaveEntities( jobAssetsEntities, hiberSession );
	}
	
	/**
	 * The whole list is bound in one statement. A bulk delete bypasses the session, so
	 * JobAssetsEntity objects already loaded stay in it.
	 */
	public void deleteJobAssets(List<AssetIdentifier> assetIds, StorageContext storageContext) throws BaseTeamsException {
        Session hiberSession = storageContext.getHibernateSession();
        
        Query query = hiberSession.getNamedQuery( DELETE_JOB_ASSETS_BY_ASSET_IDS );
		query.setParameterList( "assetIds", assetIds );

		query.executeUpdate();
	}
	
	/**
	 * Same as the method above but limited to one job, so the same asset held by other jobs keeps
	 * its rows.
	 */
	public void deleteJobAssets(Long jobId, List<AssetIdentifier> assetIds, StorageContext storageContext) throws BaseTeamsException {
        Session hiberSession = storageContext.getHibernateSession();
        
        Query query = hiberSession.createQuery( "delete from JobAssetsEntity a where a.jobId = :jobId and a.assetId in (:assetIds)" );
		query.setParameter( "jobId", jobId );
		query.setParameterList( "assetIds", assetIds );

		query.executeUpdate();
	}
	
	/**
	 * Unlike the other list methods, this one also passes the StorageContext to the helper.
	 */
	public void deleteJobsByJobInstanceIds(List<Long> jobInstanceIds, StorageContext storageContext) throws BaseTeamsException {
        Session hiberSession = storageContext.getHibernateSession();
        
        Query query = hiberSession.getNamedQuery( DELETE_JOBS_BY_JOB_INSTANCE_IDS );
		HibernateUtil.executeUpdateWithParamList(query, jobInstanceIds, storageContext, "jobInstanceIds");
	}
	
	public List<Long> getJobInstanceIdsByJobIds(List<Long> jobIds, StorageContext storageContext) throws BaseTeamsException {
        Session hiberSession = storageContext.getHibernateSession();
        
        Query query = hiberSession.getNamedQuery( RETRIEVE_JOB_INSTANCE_IDS_BY_JOB_IDS );
        
        @SuppressWarnings("unchecked")
        List<Long> result = HibernateUtil.executeBatchableQueryWithParamList( query, "jobIds", jobIds );
        return result;
	}
	
	public void saveSubJobs(List<SubJobEntity> subJobEntities, StorageContext storageContext) throws BaseTeamsException {
		
        Session hiberSession = storageContext.getHibernateSession();
        
        HibernateUtil.batchSaveEntities(subJobEntities, hiberSession);
	}

	/**
	 * @return the review comments made in any task of the job, oldest first
	 */
	public List<AssetReviewCommentEntity> getAssetReviewCommentsByJobId(Long jobId, StorageContext storageContext) throws BaseTeamsException {
		// Results are ordered by the comment date held in the nested assetReviewComment.
		Query query = storageContext.getHibernateSession().createQuery(
				"from AssetReviewCommentEntity c where c.assetReviewComment.jobId = :jobId order by c.assetReviewComment.commentDate");
		query.setParameter("jobId", jobId);
		return query.list();
	}

	/**
	 * @return the jobs among the given ones that have a task in progress, or null when none has
	 */
	public List<JobEntity> getJobsByInprogressTasks(List<Long> jobIds, StorageContext storageContext) throws BaseTeamsException {
		// A null or empty list returns null without a query, and so does a query with no matches;
		// for jobs [5, 7] where only job 7 has a task in progress the result is [job 7]. Callers
		// must check for null, not for an empty list.
		if (jobIds == null || jobIds.isEmpty()) {
			return null;
		}
		Query query = storageContext.getHibernateSession().createQuery("select j from JobEntity j where j.jobId in (:jobIds)"
				+ " and exists (select t.id from TaskEntity t where t.jobId = j.jobId and t.status = :status)");
		// The status is bound as the TaskStatus enum, so it must be mapped the same way in
		// TaskEntity.
		query.setParameter("status", TaskStatus.INPROGRESS);
		@SuppressWarnings("unchecked")
		List<JobEntity> result = HibernateUtil.executeBatchableQueryWithParamList(query, "jobIds", jobIds);
		return result == null || result.isEmpty() ? null : result;
	}

	/**
	 * @return the asset rows of the given jobs
	 */
	public List<JobAssetsEntity> getJobAssetsByJobIds(List<Long> jobIds, StorageContext storageContext) throws BaseTeamsException {
		// Unlike getJobsByInprogressTasks, no ids gives an empty list, not null.
		if (jobIds == null || jobIds.isEmpty()) {
			return new ArrayList<JobAssetsEntity>();
		}
		Query query = storageContext.getHibernateSession().createQuery("from JobAssetsEntity a where a.jobId in (:jobIds)");
		@SuppressWarnings("unchecked")
		List<JobAssetsEntity> result = HibernateUtil.executeBatchableQueryWithParamList(query, "jobIds", jobIds);
		return result;
	}

	/**
	 * Stores the job asset rows: new ones are inserted, loaded ones updated.
	 */
	public void saveOrUpdateJobAssets(List<JobAssetsEntity> jobAssetsEntities, StorageContext storageContext) throws BaseTeamsException {
		// A null or empty list does nothing.
		if (jobAssetsEntities != null && !jobAssetsEntities.isEmpty()) {
			HibernateUtil.batchSaveOrUpdateEntities(jobAssetsEntities, storageContext.getHibernateSession());
		}
	}

	/**
	 * @return {job instance id, job type} of the job, or null when there is no such job
	 */
	public Object[] getJobDataByJobId(Long jobId, StorageContext storageContext) throws BaseTeamsException {
		// uniqueResult gives a two-element array, or null when no job has this id.
		Query query = storageContext.getHibernateSession().createQuery("select j.jobInstanceId, j.jobType from JobEntity j where j.jobId = :jobId");
		query.setParameter("jobId", jobId);
		return (Object[]) query.uniqueResult();
	}

	/**
	 * @return {job instance id, asset id} of every job that holds one of the given assets
	 */
	public List<Object[]> getJobInstancesByJobAssets(List<AssetIdentifier> assetIds, StorageContext storageContext) throws BaseTeamsException {
		// A job holding several of the assets gives one row per asset; a job instance 9 holding
		// assets A and B gives {9, A} and {9, B}.
		if (assetIds == null || assetIds.isEmpty()) {
			return new ArrayList<Object[]>();
		}
		Query query = storageContext.getHibernateSession().createQuery(
				"select j.jobInstanceId, a.assetId from JobEntity j, JobAssetsEntity a where a.jobId = j.jobId and a.assetId in (:assetIds)");
		@SuppressWarnings("unchecked")
		List<Object[]> result = HibernateUtil.executeBatchableQueryWithParamList(query, "assetIds", assetIds);
		return result;
	}
}
