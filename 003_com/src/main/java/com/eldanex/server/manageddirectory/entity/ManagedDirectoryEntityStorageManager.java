/*
 * Keeps ManagedDirectory domain objects in the database through ManagedDirectoryEntity wrappers,
 * using the Hibernate session that each caller's StorageContext supplies. Writes wrap the given
 * object in a new entity and call refreshEntityId, then save or merge it and flush; reads pull the
 * domain object out and evict the entity, so callers get detached objects whose later changes are
 * not flushed on their own. Before a save, update or batch update,
 * ensureOnlyOneManagedDirectoryPerProcess clears the process link on every other stored directory
 * tied to the same process. All methods except deleteManagedDirectory turn HibernateException into
 * BaseTeamsException with the key message.error.set.database.error.
 */
package com.eldanex.server.manageddirectory.entity;

import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;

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

  /**
   * Shared by all instances; used only for debug and info tracing of the ids handled.
   */
  private static final Log log = LogFactory.getLog(ManagedDirectoryEntityStorageManager.class);
  /**
   * Single shared instance returned by getInstance; the class keeps no per-instance state, so
   * concurrent callers share nothing but what their own sessions hold.
   */
  private static final ManagedDirectoryEntityStorageManager _instance = new ManagedDirectoryEntityStorageManager();

  /**
   * Name of a mapped named query that takes one parameter, processInstanceId, bound to
   * ProcessInstanceId.getId(); used both for lookup and for the one-directory-per-process check.
   */
  private static final String RETRIEVE_BY_PROCESSINSTANCE_ID = 
      "com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager.RETRIEVE_BY_PROCESSINSTANCE_ID";
  /**
   * Name of a mapped named query that takes one boolean parameter, contentCleanup.
   */
  private static final String RETRIEVE_BY_CONTENT_CLEANUP = 
      "com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager.RETRIEVE_BY_CONTENT_CLEANUP";

  /**
   * Private so the only instance is _instance.
   */
  private ManagedDirectoryEntityStorageManager() { }

  public static final ManagedDirectoryEntityStorageManager getInstance() {
    return _instance;
  }

  public TeamsIdentifier saveManagedDirectory(ManagedDirectory managedDirectory,
      StorageContext storageContext) throws BaseTeamsException {

    Session hiberSession = storageContext.getHibernateSession();
    ManagedDirectoryEntity managedDirectoryEntity = new ManagedDirectoryEntity();
    managedDirectoryEntity.setManagedDirectory(managedDirectory);

    // Must run before the uniqueness check, which leaves other directories alone when the entity
    // id is null, and before save, whose generated key is read back through getEntityId.
    managedDirectoryEntity.refreshEntityId();
    
    try {

      ensureOnlyOneManagedDirectoryPerProcess(managedDirectoryEntity, storageContext);
      hiberSession.save(managedDirectoryEntity);
      // Flushing here sends the insert, and any process links cleared by the check above, inside
      // the try block, so database failures surface now and are wrapped rather than at a later
      // flush elsewhere.
      hiberSession.flush();
      log.debug("saveManagedDirectory>>  managedDirectory " + managedDirectory.getManagedDirectoryId().asString() + " "
          + managedDirectory.getProcessInstanceId());
    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.set.database.error", "Database error.", e);
    }

    return managedDirectoryEntity.getEntityId();
  }

  public ManagedDirectory retrieveManagedDirectory(TeamsIdentifier managedDirectoryId,
      StorageContext storageContext) throws BaseTeamsException {

    ManagedDirectory managedDirectory = null;

    try {
      
      Session hiberSession = storageContext.getHibernateSession();
      // get looks up by the string form of the id and returns null when no row exists, so an
      // unknown id yields a null result rather than an exception.
      ManagedDirectoryEntity managedDirectoryEntity = (ManagedDirectoryEntity) hiberSession.get(ManagedDirectoryEntity.class, managedDirectoryId.asString());

      if (managedDirectoryEntity != null) {
        managedDirectory = managedDirectoryEntity.getManagedDirectory();
        // Detaching means later changes to the returned object are not written by this session;
        // they must go back through updateManagedDirectory or a batch update.
        hiberSession.evict(managedDirectoryEntity);
        log.debug("retrieveManagedDirectory>>  managedDirectory " + managedDirectory.getManagedDirectoryId().asString() + " "
            + managedDirectory.getProcessInstanceId()); 
      }

      return managedDirectory;

    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.set.database.error", "Database error.", e);
    }
  }

  public ManagedDirectory retrieveManagedDirectoryByProcessId(
      ProcessInstanceId processInstanceId, StorageContext storageContext) throws BaseTeamsException {

    ManagedDirectory managedDirectory = null;

    try {
      
      Session hiberSession = storageContext.getHibernateSession();
      org.hibernate.Query query = hiberSession.getNamedQuery(RETRIEVE_BY_PROCESSINSTANCE_ID);
      query.setParameter("processInstanceId", processInstanceId.getId());
      
      // uniqueResult returns null for no match and throws a HibernateException, wrapped below,
      // when more than one row matches the process id.
      ManagedDirectoryEntity managedDirectoryEntity = (ManagedDirectoryEntity) query.uniqueResult();

      if (managedDirectoryEntity != null) {
        managedDirectory = managedDirectoryEntity.getManagedDirectory();
        hiberSession.evict(managedDirectoryEntity);
        log.debug("retrieveManagedDirectoryByProcessId>>  managedDirectory " + managedDirectory.getManagedDirectoryId().asString() + " "
            + managedDirectory.getProcessInstanceId()); 
      }
      
      return managedDirectory;

    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.set.database.error", "Database error.", e);
    }
  }

  public void updateManagedDirectory(ManagedDirectory managedDirectory, StorageContext storageContext)
      throws BaseTeamsException {

    Session hiberSession = storageContext.getHibernateSession();
    
    // FOR NOW UPDATE IS DOING A REPLACE //

    ManagedDirectoryEntity managedDirectoryEntity = new ManagedDirectoryEntity();
    managedDirectoryEntity.setManagedDirectory(managedDirectory);

    // The entity must carry the same id as the stored row, because merge below matches on that id
    // to decide which row is replaced.
    managedDirectoryEntity.refreshEntityId();

    // Ensure that no more than one managed directory points to this process.
    ensureOnlyOneManagedDirectoryPerProcess(managedDirectoryEntity, storageContext);

    try {

      // merge copies every field of the detached entity onto the persistent instance with that id,
      // or inserts one if none exists; the returned managed copy, not the argument, is the one
      // flushed and then evicted.
      managedDirectoryEntity = (ManagedDirectoryEntity) hiberSession.merge(managedDirectoryEntity);
      hiberSession.flush();
      hiberSession.evict(managedDirectoryEntity);
      log.debug("updateManagedDirectory>>  managedDirectory " + managedDirectory.getManagedDirectoryId().asString() + " "
          + managedDirectory.getProcessInstanceId());      
    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.set.database.error", "Database error.", e);
    }
  }
  
  public void updateContentStaged(TeamsIdentifier managedDirectoryId, StorageContext storageContext) 
  throws BaseTeamsException {

    Session hiberSession = storageContext.getHibernateSession();
    try {              
      // The directory is expected to exist: the result is used without a null check.
      ManagedDirectory managedDirectory = retrieveManagedDirectory(managedDirectoryId, storageContext);
      // Skips the merge and flush when the flag is already set, so repeated calls write nothing
      // after the first.
      if (!managedDirectory.isContentStaged())
      {
        log.info("Updating content staged to true for the managed directory:" + managedDirectoryId.toString()) ;
        managedDirectory.setContentStaged(true);
        ManagedDirectoryEntity managedDirectoryEntity = new ManagedDirectoryEntity();
        managedDirectoryEntity.setManagedDirectory(managedDirectory);
        managedDirectoryEntity.refreshEntityId();      
        // The merged copy is not evicted here, unlike updateManagedDirectory, so it stays attached
        // to the session after the flush.
        hiberSession.merge(managedDirectoryEntity);
        hiberSession.flush();
        log.debug("updateContentStaged>>  managedDirectory " + managedDirectory.getManagedDirectoryId().asString() + " "
            + managedDirectory.getProcessInstanceId());      
      }
    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.set.database.error", "Database error.", e);
    }
  }  
  
  public void updateContentStagedByProcessId(ProcessInstanceId processInstanceId, StorageContext storageContext) 
  throws BaseTeamsException {
    Session hiberSession = storageContext.getHibernateSession();
    
    try {
      // Unlike updateContentStaged, this sets and merges the flag even when it is already true,
      // and it runs no uniqueness check.
      ManagedDirectory managedDirectory = retrieveManagedDirectoryByProcessId(processInstanceId, storageContext);
      managedDirectory.setContentStaged(true);
      ManagedDirectoryEntity managedDirectoryEntity = new ManagedDirectoryEntity();
      managedDirectoryEntity.setManagedDirectory(managedDirectory);
      managedDirectoryEntity.refreshEntityId();      
      hiberSession.merge(managedDirectoryEntity);    
      hiberSession.flush();
      log.debug("updateContentStagedByProcessId>>  managedDirectory " + managedDirectory.getManagedDirectoryId().asString() + " ProcessInstanceId "
          + managedDirectory.getProcessInstanceId());      
    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.set.database.error", "Database error.", e);
    }
  } 

  @SuppressWarnings("unchecked")
  public List<ManagedDirectory> retrieveManagedDirectoryByStatus(boolean contentCleanup,
      StorageContext storageContext)
      throws BaseTeamsException {

    ManagedDirectory managedDirectory = null;    
    List<ManagedDirectory> workingDirCleanupList = null;

    try {
            
      Session session = storageContext.getHibernateSession();
      org.hibernate.Query query = session.getNamedQuery(RETRIEVE_BY_CONTENT_CLEANUP);
      query.setParameter("contentCleanup", contentCleanup);
      // Results come back detached; when nothing matches, the helper returns an empty list rather
      // than null.
      workingDirCleanupList = retrieveManagedDirectories(query, session);
      
      return workingDirCleanupList;

    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.set.database.error", "Database error.", e);
    }
  }
  
  @SuppressWarnings("unchecked")
  private List<ManagedDirectory> retrieveManagedDirectories(org.hibernate.Query query,
      Session hiberSession) {
      
    // Starts as an empty list so a null result from query.list() still gives callers an empty
    // list.
    List<ManagedDirectory> workingDirCleanupList = new ArrayList<ManagedDirectory>();
    
    List <ManagedDirectoryEntity> workingDirEntityList = query.list();
    log.debug("Execute Query Complete");
    if (workingDirEntityList != null) {
      workingDirCleanupList = new ArrayList<ManagedDirectory>();
      for (ManagedDirectoryEntity managedDirectoryEntity : workingDirEntityList) {
        if (managedDirectoryEntity != null)
        {
          ManagedDirectory managedDirectory = managedDirectoryEntity.getManagedDirectory();
          workingDirCleanupList.add(managedDirectory);
        }
        // Each entity is evicted after its domain object is taken, so none stay in the session
        // cache after this loop.
        hiberSession.evict(managedDirectoryEntity);        
      }
    }
      
    return workingDirCleanupList;

  }   
  
  @SuppressWarnings("unchecked")
  public void updateManagedDirectoryBatch(
      List<ManagedDirectory> updateWorkingDirList,
      StorageContext storageContext) throws BaseTeamsException
  {
    List<ManagedDirectoryEntity> workingDirEntityCollection = null;
    // A null list does nothing; each entry becomes a new entity and goes through the uniqueness
    // check one by one before the whole collection is handed to HibernateUtil.batchUpdateEntities.
    if (updateWorkingDirList != null) {
      workingDirEntityCollection = new ArrayList<ManagedDirectoryEntity>();
      Session session = storageContext.getHibernateSession();
      for (ManagedDirectory managedDirectory : updateWorkingDirList) {
        ManagedDirectoryEntity managedDirectoryEntity = new ManagedDirectoryEntity();
        managedDirectoryEntity.setManagedDirectory(managedDirectory);
        managedDirectoryEntity.refreshEntityId();
        // Each check queries the database as it stands, so two entries in the same list that share
        // a process are not compared with each other here.
        ensureOnlyOneManagedDirectoryPerProcess(managedDirectoryEntity, storageContext);
        workingDirEntityCollection.add(managedDirectoryEntity);
      }
      HibernateUtil.batchUpdateEntities(workingDirEntityCollection, session);      
    }
  }

  public void deleteManagedDirectory(TeamsIdentifier managedDirectoryId,
      StorageContext context) throws BaseTeamsException {

    Session session = context.getHibernateSession();
    // load returns a reference without requiring a read first; an id with no row fails only when
    // the reference is used, and that HibernateException is not wrapped, unlike the other methods.
    ManagedDirectoryEntity managedDirectoryEntity = (ManagedDirectoryEntity) session.load(ManagedDirectoryEntity.class, managedDirectoryId.asString());
    log.debug("deleteManagedDirectory>>  managedDirectory " + managedDirectoryEntity.getId());  
    session.delete(managedDirectoryEntity);
    // Flushing makes the delete run now; evict then drops the removed instance from the session
    // cache.
    session.flush();
    session.evict(managedDirectoryEntity);      
  }

  private void ensureOnlyOneManagedDirectoryPerProcess(ManagedDirectoryEntity managedDirectoryEntity,
      StorageContext storageContext) throws BaseTeamsException {

    try {

      // Get the process instance id.
      if (managedDirectoryEntity != null  && 
          managedDirectoryEntity.getManagedDirectory() != null && 
          managedDirectoryEntity.getManagedDirectory().getProcessInstanceId() != null) {

        ProcessInstanceId processInstanceId = managedDirectoryEntity.getManagedDirectory().getProcessInstanceId();

        Session hiberSession = storageContext.getHibernateSession();
        log.debug("ensureOnlyOneManagedDirectoryPerProcess>>  managedDirectory " + managedDirectoryEntity.getId() 
            + " processInstanceId " + processInstanceId.getId());        
        org.hibernate.Query query = hiberSession.getNamedQuery(RETRIEVE_BY_PROCESSINSTANCE_ID);
        query.setParameter("processInstanceId", processInstanceId.getId());
        
        // Every stored directory linked to this process, possibly including the one being written.
        List<ManagedDirectoryEntity> managedDirectoryEntities = (List<ManagedDirectoryEntity>) query.list();

        if (managedDirectoryEntities != null) {

          // Detach every other managed directory from this process.
          for (ManagedDirectoryEntity managedDirectoryEntity2 : managedDirectoryEntities) {

            // With a null id the caller's entity cannot be told apart from stored rows, so no link
            // is cleared in that case.
            if (managedDirectoryEntity.getId() != null) {                  
              if (!managedDirectoryEntity.getId().equals(managedDirectoryEntity2.getId())) {
                // Entities returned by the query are attached to the session, so this cleared link
                // is written at the session's next flush, such as the one in saveManagedDirectory
                // or updateManagedDirectory. Example: directories A and B both point at process 7
                // and A is saved again, so B's process id becomes null and only A keeps process 7.
                managedDirectoryEntity2.getManagedDirectory().setProcessInstanceId(null);
              }
            }

          }
        }
      }

    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.set.database.error", "Database error.", e);
    }
  }

  @SuppressWarnings("unchecked")
  public List<ManagedDirectory> retrieveManagedDirectoryByExpirationTime(int recordsToFetch, boolean contentCleanup,
      StorageContext context) throws BaseTeamsException {

    ManagedDirectory managedDirectory = null;    
    List<ManagedDirectory> workingDirCleanupList = null;

    try {
            
      Session session = context.getHibernateSession();
      Criteria queryCriteria = session.createCriteria(ManagedDirectoryEntity.class);
      queryCriteria.add(Restrictions.eq("managedDirectory.contentCleanup", contentCleanup));
      // Matches directories whose expiration is at or before the current time, or that have no
      // expiration at all, so undated rows are always treated as expired.
      queryCriteria.add(
          Restrictions.or(
          Restrictions.le("managedDirectory.expiration", Calendar.getInstance()),
          Restrictions.isNull("managedDirectory.expiration")));
      
      // A negative count means no limit. Example: with 80 matching rows, 50 returns the first 50
      // and -1 returns all 80.
      if (recordsToFetch >= 0) {
        queryCriteria.setMaxResults(recordsToFetch);
      }
      List<ManagedDirectoryEntity> workingDirEntityList = queryCriteria.list();
      if ((workingDirEntityList != null) && (workingDirEntityList.size() > 0)) {
        workingDirCleanupList = new ArrayList<ManagedDirectory>();
        for (ManagedDirectoryEntity managedDirectoryEntity : workingDirEntityList) {
          if (managedDirectoryEntity != null)
          {
            managedDirectory = managedDirectoryEntity.getManagedDirectory();
            workingDirCleanupList.add(managedDirectory);
          }
          session.evict(managedDirectoryEntity);
        }
      }
    
      // Returns null, not an empty list, when no rows match, so callers must check for null,
      // unlike retrieveManagedDirectoryByStatus.
      return workingDirCleanupList;

    } catch (HibernateException e) {
      throw new BaseTeamsException("message.error.set.database.error", "Database error.", e);
    }
  }
}
