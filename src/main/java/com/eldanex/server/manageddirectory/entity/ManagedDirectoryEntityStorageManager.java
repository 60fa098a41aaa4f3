/*
 * Singleton storage manager that moves ManagedDirectory values to and from ManagedDirectoryEntity
 * rows through the Hibernate session of a caller-supplied StorageContext. Writes wrap the
 * directory in a fresh entity, call refreshEntityId, then save, merge or delete, and flush at
 * once. Reads evict the loaded entities, so callers get directories detached from the session.
 * Lookups that take a user match rows whose userId is null or equals that user; the job-id queries
 * bind the user to named queries instead. Most methods rethrow HibernateException as
 * BaseTeamsException with the database-error key. The class neither opens nor commits
 * transactions, so the context's session must already be in the state the caller wants.
 */
package com.eldanex.server.manageddirectory.entity;

import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class ManagedDirectoryEntityStorageManager {

	private static final Log log = LogFactory.getLog(ManagedDirectoryEntityStorageManager.class);
	/**
	 * The single instance is created eagerly, and the private constructor blocks any other
	 * instances.
	 */
	private static final ManagedDirectoryEntityStorageManager _instance =
												new ManagedDirectoryEntityStorageManager();

	/**
	 * These are fully qualified names of named queries fetched with getNamedQuery. They must match
	 * the names registered with Hibernate for the lookups to succeed.
	 */
	private static final String RETRIEVE_MANAGED_DIRECTORY_BY_JOB_ID =
			"com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager.RETRIEVE_MANAGED_DIRECTORY_BY_JOB_ID";
	
	private static final String RETRIEVE_MANAGED_DIRECTORIES_BY_JOB_IDS =
			"com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager.RETRIEVE_MANAGED_DIRECTORIES_BY_JOB_IDS";
	
	private ManagedDirectoryEntityStorageManager()
	{
	}

	public static final ManagedDirectoryEntityStorageManager getInstance()
	{
		return _instance;
	}
	
	public TeamsIdentifier saveManagedDirectory( ManagedDirectory managedDirectory,
			StorageContext storageContext ) throws BaseTeamsException 
	{
		Session hiberSession = storageContext.getHibernateSession();
		// The directory is attached before refreshEntityId, so whatever that call computes can
		// read the directory. Both steps happen before save.
		ManagedDirectoryEntity managedDirectoryEntity = new ManagedDirectoryEntity();
		managedDirectoryEntity.setManagedDirectory(managedDirectory);
		managedDirectoryEntity.refreshEntityId();			
		try
		{
			hiberSession.save(managedDirectoryEntity);
			// Flushing forces the insert now, so constraint or SQL errors are raised inside this
			// try and wrapped, not deferred to commit.
			hiberSession.flush();
			log.debug("saveManagedDirectory>>  managedDirectory " + managedDirectory.getManagedDirectoryId().asString());
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.set.database.error",
                    "Database error.", e);
		}
		
		return managedDirectoryEntity.getEntityId();
	}
	
	public ManagedDirectory retrieveManagedDirectory(TeamsIdentifier managedDirectoryId,
			StorageContext storageContext) throws BaseTeamsException 
	{
		ManagedDirectory managedDirectory = null;
		try
		{
			Session hiberSession = storageContext.getHibernateSession();
			// This is a primary-key get on the id's string form. It applies no user filter and
			// returns null when no row exists.
			ManagedDirectoryEntity managedDirectoryEntity =
							hiberSession.get(ManagedDirectoryEntity.class, managedDirectoryId.asString());
			if (managedDirectoryEntity != null)
			{
				managedDirectory = managedDirectoryEntity.getManagedDirectory();
				// Eviction detaches the entity, so later changes to the returned directory are not
				// flushed back by this session.
				hiberSession.evict(managedDirectoryEntity);
				log.debug("retrieveManagedDirectory>>  managedDirectory " + managedDirectory.getManagedDirectoryId().asString());
			}
			return managedDirectory;
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.set.database.error", "Database error.", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public ManagedDirectory retrieveManagedDirectory(TeamsIdentifier managedDirectoryId, UserIdentifier  userId,
			StorageContext storageContext) throws BaseTeamsException {
		ManagedDirectory managedDirectory = null;
		try {
			Session hiberSession = storageContext.getHibernateSession();
			Criteria queryCriteria = hiberSession.createCriteria(ManagedDirectoryEntity.class);
			
			// This matches the directory id and either an unowned row or one owned by userId.
			// uniqueResult throws if more than one row matches, and that exception is wrapped
			// below.
			queryCriteria.add(Restrictions.and(Restrictions.eq("managedDirectory.managedDirectoryId", managedDirectoryId), 
											   Restrictions.or(Restrictions.isNull("managedDirectory.userId"),
                                                         	   Restrictions.eq("managedDirectory.userId", userId))));
			ManagedDirectoryEntity managedDirectoryEntity = (ManagedDirectoryEntity) queryCriteria.uniqueResult();
			
			if (managedDirectoryEntity != null) {
				managedDirectory = managedDirectoryEntity.getManagedDirectory();
				hiberSession.evict(managedDirectoryEntity);
				log.debug("retrieveManagedDirectory>>  managedDirectory " + managedDirectory.getManagedDirectoryId().asString());
			}
			
			return managedDirectory;
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.set.database.error", "Database error.", e);
		}
	}
	

	public void updateManagedDirectory(ManagedDirectory managedDirectory, StorageContext storageContext) throws BaseTeamsException 
	{
		Session hiberSession = storageContext.getHibernateSession();
		
		ManagedDirectoryEntity managedDirectoryEntity = new ManagedDirectoryEntity();
		managedDirectoryEntity.setManagedDirectory(managedDirectory);
		managedDirectoryEntity.refreshEntityId();	
		
		try
		{
			// merge copies the fresh entity's state onto the row with the same id and returns the
			// managed copy. That copy, not the local entity, is the one evicted after the flush.
			managedDirectoryEntity = (ManagedDirectoryEntity) hiberSession.merge(managedDirectoryEntity);	
			hiberSession.flush();
			hiberSession.evict(managedDirectoryEntity);
			log.debug("updateManagedDirectory>>  managedDirectory " + managedDirectory.getManagedDirectoryId().asString());
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.set.database.error", "Database error.", he);
		}
	}

	public void updateContentStaged(TeamsIdentifier managedDirectoryId, UserIdentifier userId,
			StorageContext storageContext) throws BaseTeamsException {
		Session hiberSession = storageContext.getHibernateSession();
		
		try {
			// The lookup applies the same user filter as above. The write only happens while
			// contentStaged is false, so repeat calls after the first change nothing.
			ManagedDirectory managedDirectory = retrieveManagedDirectory(managedDirectoryId, userId, storageContext);
			if (!managedDirectory.isContentStaged()) {
				log.info("Updating content staged to true for the managed directory:"+managedDirectoryId.toString());
				managedDirectory.setContentStaged(true);
				ManagedDirectoryEntity managedDirectoryEntity = new ManagedDirectoryEntity();
				managedDirectoryEntity.setManagedDirectory(managedDirectory);
				managedDirectoryEntity.refreshEntityId();
				hiberSession.merge(managedDirectoryEntity);
				hiberSession.flush();
				log.debug("updateContentStaged>>  managedDirectory " + managedDirectory.getManagedDirectoryId().asString());
			}
		} catch (HibernateException he) {
			throw new BaseTeamsException("message.error.set.database.error", "Database error.", he);
		}
	}
	
	public void deleteManagedDirectory(TeamsIdentifier managedDirectoryId, StorageContext storageContext) throws BaseTeamsException 
	{
		Session session = storageContext.getHibernateSession();
        // load returns without querying the database. A missing row shows up as a Hibernate
        // exception at the id access, the delete or the flush. This method does not wrap it.
        ManagedDirectoryEntity managedDirectoryEntity =
        						session.load(ManagedDirectoryEntity.class, managedDirectoryId.asString());
        log.debug("deleteManagedDirectory>>  managedDirectory " + managedDirectoryEntity.getId());
        session.delete(managedDirectoryEntity);
        session.flush();
        session.evict(managedDirectoryEntity);             
	}
	
	@SuppressWarnings("unchecked")
	public List<ManagedDirectory> retrieveManagedDirectoryByExpirationTime( int recordsToFetch, boolean contentCleanup,
			StorageContext context) throws BaseTeamsException {
		ManagedDirectory managedDirectory = null;
		List<ManagedDirectory> workingDirCleanupList = null;
		try {
			Session session = context.getHibernateSession();
			Criteria queryCriteria = session.createCriteria(ManagedDirectoryEntity.class);
			// The contentCleanup flag must match exactly. The expiry test treats a null expiration
			// as already expired, alongside any time at or before now.
			queryCriteria.add( Restrictions.eq( "managedDirectory.contentCleanup", contentCleanup ) );

			queryCriteria.add(Restrictions.or(
					Restrictions.le("managedDirectory.expiration",
							Calendar.getInstance()),
					Restrictions.isNull("managedDirectory.expiration")));

			// A negative recordsToFetch means no limit. For example, 50 caps the list at 50 rows,
			// while -1 returns every match.
			if (recordsToFetch >= 0 ) {
				queryCriteria.setMaxResults(recordsToFetch);
			}

			final List<ManagedDirectoryEntity> workingDirEntityList = queryCriteria.list();

			// When nothing matches, the method returns null, not an empty list, so callers must
			// check for null.
			if (workingDirEntityList != null && workingDirEntityList.size() > 0) {
				workingDirCleanupList = new ArrayList<ManagedDirectory>();
				for (ManagedDirectoryEntity managedDirectoryEntity : workingDirEntityList) {
					if (managedDirectoryEntity != null) {
						managedDirectory = managedDirectoryEntity.getManagedDirectory();
						workingDirCleanupList.add(managedDirectory);
					}
					// Each entity is evicted as it is read, so none stay managed once the list is
					// returned.
					session.evict(managedDirectoryEntity);
				}
			}
			return workingDirCleanupList;
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error.", e);
		}
	}

	@SuppressWarnings("unchecked")
	public ManagedDirectory retrieveManagedDirectoryByJobId( Long jobId,
			UserIdentifier  userId, StorageContext context)
			throws BaseTeamsException {
		ManagedDirectory managedDirectory = null;
		try {
			Session hiberSession = context.getHibernateSession();

			// The named query takes both jobId and userId. Only its first row is used, so which
			// directory wins among several depends on that query's ordering.
			Query query = hiberSession.getNamedQuery(RETRIEVE_MANAGED_DIRECTORY_BY_JOB_ID);
			query.setParameter("jobId", jobId);
			query.setParameter("userId", userId);
			
			List<ManagedDirectoryEntity> managedDirectoryEntities = query.list();
			
			if (managedDirectoryEntities != null && managedDirectoryEntities.size() > 0) {

				managedDirectory = managedDirectoryEntities.get(0) 
						.getManagedDirectory();
				hiberSession.evict(managedDirectoryEntities.get(0));
			}
			
			return managedDirectory;
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error.", e);
		}
	}
    
	   public List<ManagedDirectory> retrieveManagedDirectoriesByJobIds( final List<Long> jobIds, 
	   																  final UserIdentifier  userId, 
	   																  final StorageContext context)
	      throws BaseTeamsException {
	
		log.trace(">>retrieveManagedDirectoriesByJobIds()");
		List<ManagedDirectory> managedDirectories = null;
	
	      try {
	          Session hiberSession = context.getHibernateSession();
	       
	          Query query = hiberSession.getNamedQuery( RETRIEVE_MANAGED_DIRECTORIES_BY_JOB_IDS );
	          query.setParameter("userId", userId);
	          // The job id list is bound to the "jobIds" parameter through HibernateUtil rather
	          // than with setParameterList on the query directly.
	          final List<ManagedDirectoryEntity> managedDirectoryEntities = 
	          																HibernateUtil.executeBatchableQueryWithParamList(
          																					query, "jobIds", jobIds );
	          
	          // As with the expiration lookup, no matches give null rather than an empty list.
	          if (managedDirectoryEntities != null && managedDirectoryEntities.size() > 0) 
	          {
	        	  managedDirectories = new ArrayList<ManagedDirectory>();
	        	  for(final ManagedDirectoryEntity managedDirectoryEntity: managedDirectoryEntities)
	        	  {
	        		  final ManagedDirectory managedDirectory = managedDirectoryEntity.getManagedDirectory();	  
	        		  managedDirectories.add(managedDirectory);
	        		  hiberSession.evict(managedDirectoryEntity);
	        	  }
	          }
	      } catch (HibernateException e) {
	          throw new BaseTeamsException("message.error.set.database.error",
	                  "Database error.", e);
	      }
	      log.trace("<<retrieveManagedDirectoriesByJobIds()");
	      return managedDirectories;
	  }

	/**
	 * The directory of the given process that belongs to the session's user or to no one; null when
	 * there is none.
	 */
	public ManagedDirectory retrieveManagedDirectoryByProcessId(ProcessInstanceId processInstanceId,
			StorageContext storageContext, SecuritySession session) throws BaseTeamsException {
		try {
			Session hiberSession = storageContext.getHibernateSession();
			Criteria queryCriteria = hiberSession.createCriteria(ManagedDirectoryEntity.class);
			// The user comes from the security session. uniqueResult throws if the process has
			// more than one matching directory, and that exception is wrapped below.
			queryCriteria.add(Restrictions.and(Restrictions.eq("managedDirectory.processInstanceId", processInstanceId),
					Restrictions.or(Restrictions.isNull("managedDirectory.userId"),
							Restrictions.eq("managedDirectory.userId", session.getUserId()))));
			ManagedDirectoryEntity managedDirectoryEntity = (ManagedDirectoryEntity) queryCriteria.uniqueResult();
			if (managedDirectoryEntity == null) {
				return null;
			}
			// The entity is evicted before its directory is read, so the returned object is
			// already detached.
			hiberSession.evict(managedDirectoryEntity);
			return managedDirectoryEntity.getManagedDirectory();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.set.database.error", "Database error.", e);
		}
	}

	/**
	 * Deletes the directories of the given jobs.
	 */
	@SuppressWarnings("unchecked")
	public void deleteManagedDirectoriesByJobIds(List<Long> jobIds, StorageContext storageContext) throws BaseTeamsException {
		// Returning early on a null or empty list avoids running a query with an empty IN clause.
		if (jobIds == null || jobIds.isEmpty()) {
			return;
		}
		try {
			Session hiberSession = storageContext.getHibernateSession();
			Criteria queryCriteria = hiberSession.createCriteria(ManagedDirectoryEntity.class);
			// No user filter applies here, so every directory row for the listed jobs is loaded
			// and deleted.
			queryCriteria.add(Restrictions.in("managedDirectory.jobId", jobIds));
			for (ManagedDirectoryEntity managedDirectoryEntity : (List<ManagedDirectoryEntity>) queryCriteria.list()) {
				hiberSession.delete(managedDirectoryEntity);
			}
			// One flush after the loop sends all the deletes to the database together, inside the
			// try so their errors are wrapped.
			hiberSession.flush();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.set.database.error", "Database error.", e);
		}
	}
}
