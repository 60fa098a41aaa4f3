/*
 * Stores and loads collaboration-tool records, their field mappings, per-user OAuth tokens,
 * workspaces, workspace files and workspace sync states through the Hibernate session that each
 * caller passes in a StorageContext. One shared instance is reached through getInstance. It keeps
 * no state of its own, so the session and transaction scope always come from the caller's context.
 * Single-entity writes flush at once so the SQL runs before the method returns, while list writes
 * go to HibernateUtil batch helpers. Most reads evict what they load, so callers get detached
 * objects whose later edits are not written back unless passed to an update method.
 */
package com.weldero.server.collaboration.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;
import com.weldero.collaboration.SyncStatus;
import com.weldero.collaboration.SyncType;
import com.weldero.collaboration.WorkspaceSyncStatus;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;

public class CollaborationStorageManager {

    private static final Log log = LogFactory.getLog(CollaborationStorageManager.class);
    
    /**
     * Created eagerly when the class loads; the private constructor stops other code from making
     * more instances.
     */
    private final static CollaborationStorageManager instance = new CollaborationStorageManager();

    /**
     * Resolved by name from the queries registered with the session factory; the query must
     * declare a toolid parameter and yield ExtCollToolMetaMappingEntity rows.
     */
    private static final String RETRIEVE_COLL_METADATA_BY_TOOL_ID =
        "com.weldero.server.collaboration.entity.CollaborationStorageManager.RETRIEVE_COLLABORATION_METADATA";
    
    /**
     * Only the SQL text of this named query is used, run as a native query by getJobIdsByToolId,
     * so it must return a job_id column and take a toolid parameter.
     */
    private static final String RETRIEVE_WORKSPACE_INPROGRESS_JOB = "com.weldero.server.collaboration.entity.CollaborationStorageManager.RETRIEVE_ECS_JOB";

    private CollaborationStorageManager() {
        super();
    }

    public final static CollaborationStorageManager getInstance() {
        return instance;
    }

    /**
     * Inserts a new tool with save, which assigns the generated identifier to the passed object.
     * The flush sends the insert before the method returns, and the same instance comes back so
     * the caller can read its id.
     */
    public ExternalCollaborationToolEntity registerExternalCollaborationTool(ExternalCollaborationToolEntity externalCollaborationToolEntity, StorageContext storageContext)
    throws BaseTeamsException {
        log.trace(">>registerExternalCollaborationTool()");
        Session session = storageContext.getHibernateSession();
        session.save(externalCollaborationToolEntity);
        session.flush();
        log.trace("<<registerExternalCollaborationTool()");
        return externalCollaborationToolEntity;
    }

    /**
     * Reattaches a detached tool, such as one from the retrieve methods below, and flushes the
     * change at once. Hibernate's update throws if the session already holds a different instance
     * with the same id.
     */
    public void updateExternalCollaborationTool(ExternalCollaborationToolEntity externalCollaborationToolEntity, StorageContext storageContext) 
            throws BaseTeamsException {
        log.trace(">>updateExternalCollaborationTool()");
        Session session = storageContext.getHibernateSession();
        session.update(externalCollaborationToolEntity);
        session.flush();
        log.trace(">>updateExternalCollaborationTool()");
    }

    /**
     * Loads by primary key first because delete needs a persistent instance; an unknown id is
     * ignored without error and nothing is flushed.
     */
    public void deleteExternalCollaborationTool(Long id, StorageContext storageContext) 
            throws BaseTeamsException {
        log.trace(">>deleteExternalCollaborationTool()");
        Session session = storageContext.getHibernateSession();
        ExternalCollaborationToolEntity externalCollaborationToolEntity = session.get(ExternalCollaborationToolEntity.class, id);
        if (externalCollaborationToolEntity != null) {
            session.delete(externalCollaborationToolEntity);            
            session.flush();
        }
        log.trace("<<deleteExternalCollaborationTool()");
    }

    /**
     * Returns every registered tool. Each one is evicted, so edits to the returned objects stay in
     * memory until they are passed to updateExternalCollaborationTool.
     */
    public List<ExternalCollaborationToolEntity> retrieveExternalCollaborationTools(StorageContext storageContext)
            throws BaseTeamsException {
        log.trace(">>retrieveExternalCollaborationTools()");
        Session session = storageContext.getHibernateSession();
        Criteria criteria = session.createCriteria(ExternalCollaborationToolEntity.class);
        List<ExternalCollaborationToolEntity> externalCollaborationToolEntities = criteria.list();
        if (externalCollaborationToolEntities != null) {
            for (ExternalCollaborationToolEntity externalCollaborationToolEntity : externalCollaborationToolEntities) {
                session.evict(externalCollaborationToolEntity);
            }
        }
        log.trace("<<retrieveExternalCollaborationTools()");
        return externalCollaborationToolEntities;
    }

    /**
     * Returns null for an unknown id; a found tool is evicted so it behaves like the list results.
     */
    public ExternalCollaborationToolEntity retrieveExternalCollaborationToolById(Long id, StorageContext storageContext) 
            throws BaseTeamsException {
        log.trace(">>retrieveExternalCollaborationToolById()");
        Session session = storageContext.getHibernateSession();
        ExternalCollaborationToolEntity externalCollaborationToolEntity = session.get(ExternalCollaborationToolEntity.class, id);
        if (externalCollaborationToolEntity != null) {
            session.evict(externalCollaborationToolEntity);
        }
        log.trace("<<retrieveExternalCollaborationToolById()");
        return externalCollaborationToolEntity;
    }

    /**
     * Binds the tool id to the toolid parameter of the named metadata query. Unlike most reads
     * here, the results are not evicted and stay attached to the caller's session.
     */
    public List<ExtCollToolMetaMappingEntity> retrieveCollaborationMetadataById(Long id, StorageContext storageContext) 
            throws BaseTeamsException {
        log.trace(">>retrieveCollaborationMetadataById()");
        Session session = storageContext.getHibernateSession();
        Query query = session.getNamedQuery(RETRIEVE_COLL_METADATA_BY_TOOL_ID);        
        query.setParameter("toolid", id);
        List<ExtCollToolMetaMappingEntity> externalCollaborationToolEntities = query.list();
        log.trace("<<retrieveCollaborationMetadataById()");
        return externalCollaborationToolEntities;
    }
    
    /**
     * Returns the tools whose embedded name equals the given name, ignoring case, so callers test
     * the list for emptiness; for example "Alpha" matches a stored "ALPHA".
     */
    public List<ExternalCollaborationToolEntity> isDuplicateCollaborationTool(String name, StorageContext storageContext) 
            throws BaseTeamsException {
        log.trace(">>isDuplicateCollaborationTool()");
        Session session = storageContext.getHibernateSession();
        Criteria crit = session.createCriteria(ExternalCollaborationToolEntity.class);
        // The dotted path reaches into the ExternalCollaborationTool value held by the entity.
        crit.add(Restrictions.eq("externalCollaborationTool.name", name).ignoreCase());
        List<ExternalCollaborationToolEntity> externalCollaborationToolEntities = crit.list();
        if (externalCollaborationToolEntities != null) {
            for (ExternalCollaborationToolEntity externalCollaborationToolEntity : externalCollaborationToolEntities) {
                session.evict(externalCollaborationToolEntity);
            }
        }
        log.trace("<<isDuplicateCollaborationTool()");
        return externalCollaborationToolEntities;
    }
    
    /**
     * Loads the field mappings of all tools in one query and detaches each of them.
     */
    public List<ExtCollToolMetaMappingEntity> getExtCollToolMetaMappings(StorageContext storageContext) 
            throws BaseTeamsException {
        log.trace(">>getExtCollToolMetaMappings()");
        Session session = storageContext.getHibernateSession();
        Criteria criteria = session.createCriteria(ExtCollToolMetaMappingEntity.class);
        List<ExtCollToolMetaMappingEntity> extCollToolMetaMappingEntities = criteria.list();
        if (extCollToolMetaMappingEntities != null) {
            for (ExtCollToolMetaMappingEntity extCollToolMapMappingEntity : extCollToolMetaMappingEntities) {
                session.evict(extCollToolMapMappingEntity);
            }
        }
        log.trace(">>getExtCollToolMetaMappings()");
        return extCollToolMetaMappingEntities;
    }
    
    /**
     * Same as getExtCollToolMetaMappings but restricted to one tool through the toolId property;
     * the results are detached.
     */
    public List<ExtCollToolMetaMappingEntity> getExtCollToolMetaMappingsById(Long externalCollaborationToolId, StorageContext storageContext) 
            throws BaseTeamsException {
        log.trace(">>getExtCollToolMetaMappingsById()");
        Session session = storageContext.getHibernateSession();
        Criteria criteria = session.createCriteria(ExtCollToolMetaMappingEntity.class);
        criteria.add(Restrictions.eq("toolId", externalCollaborationToolId));
        List<ExtCollToolMetaMappingEntity> extCollToolMetaMappingEntities = criteria.list();
        if (extCollToolMetaMappingEntities != null) {
            for (ExtCollToolMetaMappingEntity extCollToolMetaMappingEntity : extCollToolMetaMappingEntities) {
                session.evict(extCollToolMetaMappingEntity);
            }
        }
        log.trace("<<getExtCollToolMetaMappingsById()");
        return extCollToolMetaMappingEntities;
    }
    
    /**
     * Hands the whole list and the caller's session to HibernateUtil. Unlike the single-entity
     * writes, this method issues no flush itself.
     */
    public void saveOrUpdateExtCollToolMetaMappings(List<ExtCollToolMetaMappingEntity> collToolMetaMappingEntities, StorageContext storageContext) 
            throws BaseTeamsException {
        log.trace(">>saveOrUpdateExtCollToolMetaMappings()");
        Session session = storageContext.getHibernateSession();
        HibernateUtil.batchSaveOrUpdateEntities(collToolMetaMappingEntities,session);
        log.trace("<<saveOrUpdateExtCollToolMetaMappings()");
    }
    
    /**
     * Batch counterpart of the single deletes; this method issues no flush, and the entities go to
     * HibernateUtil as they are passed.
     */
    public void deleteExtCollToolMetaMappings(List<ExtCollToolMetaMappingEntity> collToolMetaMappingEntities, StorageContext storageContext)
            throws BaseTeamsException {
        log.trace(">>deleteExtCollToolMetaMappings()");
        Session session = storageContext.getHibernateSession();
        HibernateUtil.batchDeleteEntities(collToolMetaMappingEntities, session);
        log.trace("<<deleteExtCollToolMetaMappings()");
    }

    /**
     * Inserts or updates the token row for one tool and user. saveOrUpdate picks between the two
     * from the entity's identifier state, and the flush writes the row immediately.
     */
    public void saveOrUpdateOauthToken(OauthTokensEntity oauthTokensEntity, StorageContext storageContext) 
            throws BaseTeamsException {
        log.trace(">>saveOauthToken()");
        Session session = storageContext.getHibernateSession();
        session.saveOrUpdate(oauthTokensEntity);
        session.flush();
        log.trace("<<saveOauthToken()");
    }

    /**
     * Filters on both toolId and userId. uniqueResult returns null when no row matches and throws
     * when more than one does, so at most one token row per pair is expected. A found row is
     * returned detached.
     */
    public OauthTokensEntity getOauthTokens(Long id, UserIdentifier userId, StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>getOauthToken()");
        Session session = storageContext.getHibernateSession();
        Criteria criteria = session.createCriteria(OauthTokensEntity.class);
        criteria.add(Restrictions.eq("toolId", id));
        criteria.add(Restrictions.eq("userId", userId));
        OauthTokensEntity oauthTokensEntity = (OauthTokensEntity)criteria.uniqueResult();
        if (oauthTokensEntity != null) {
            session.evict(oauthTokensEntity);
        }
        log.trace("<<getOauthToken()");
        return oauthTokensEntity;
    }

    /**
     * Uses save rather than saveOrUpdate, so this path only inserts; the flush makes any
     * constraint error surface inside this call.
     */
    public void saveWorkspace(WorkspaceEntity workspaceEntity, StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>saveWorkspace()");
        Session session = storageContext.getHibernateSession();
        session.save(workspaceEntity);
        session.flush();
        log.trace("<<saveWorkspace()");
    }

    /**
     * Matches the id property through Criteria and returns a detached workspace, or null when none
     * exists.
     */
    public WorkspaceEntity getWorkspaceById(String workspaceId, StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>getWorkspaceById()");
        Session session = storageContext.getHibernateSession();
        Criteria criteria = session.createCriteria(WorkspaceEntity.class);
        criteria.add(Restrictions.eq("id", workspaceId));
        WorkspaceEntity workspaceEntity = (WorkspaceEntity)criteria.uniqueResult();
        if (workspaceEntity != null) {
            session.evict(workspaceEntity);
        }
        log.trace("<<getWorkspaceById()");
        return workspaceEntity;
    }

    /**
     * Uses the same tool and user lookup as getOauthTokens, but deletes and flushes the row it
     * finds; when no row matches, nothing happens.
     */
    public void deleteOauthTokens(Long id, UserIdentifier userId, StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>deleteOauthTokens()");
        Session session = storageContext.getHibernateSession();
        Criteria criteria = session.createCriteria(OauthTokensEntity.class);
        criteria.add(Restrictions.eq("toolId", id));
        criteria.add(Restrictions.eq("userId", userId));
        OauthTokensEntity oauthTokensEntity = (OauthTokensEntity)criteria.uniqueResult();
        if (oauthTokensEntity != null) {
            session.delete(oauthTokensEntity);
            session.flush();
        }
        log.trace("<<deleteOauthTokens()");
    }

    /**
     * The returned files are not evicted, so changes made to them are written on the caller's next
     * session flush.
     */
    public List<WorkspaceFileEntity> getWorkspaceFiles(String workspaceId, StorageContext storageContext) throws BaseTeamsException  {
        log.trace(">>getWorkspaceFiles()");
        List<WorkspaceFileEntity> workspaceFileEntities = null;
        Session session = storageContext.getHibernateSession();
        Criteria criteria = session.createCriteria(WorkspaceFileEntity.class);
        criteria.add(Restrictions.eq("workspaceId", workspaceId));
        workspaceFileEntities = criteria.list();
        log.trace("<<getWorkspaceFiles()");
        return workspaceFileEntities;
    }

    /**
     * Batch write through HibernateUtil with no flush of its own, like
     * saveOrUpdateExtCollToolMetaMappings.
     */
    public void saveOrUpdateWorkspaceFiles(List<WorkspaceFileEntity> workspaceFileEntities, StorageContext storageContext) throws BaseTeamsException  {
        log.trace(">>saveWorkspaceFiles()");
        Session session = storageContext.getHibernateSession();
        HibernateUtil.batchSaveOrUpdateEntities(workspaceFileEntities, session );
        log.trace("<<saveWorkspaceFiles()");
    }

    /**
     * Inserts or updates one sync status and flushes at once, so the row is visible to later
     * native queries in the same transaction.
     */
    public void saveOrUpdateWorkspaceSyncStatus(WorkspaceSyncStatusEntity workspaceSyncStatusEntity, StorageContext storageContext) throws BaseTeamsException  {
        log.trace(">>saveOrUpdateWorkspaceSyncStatus()");
        Session session = storageContext.getHibernateSession();
        session.saveOrUpdate(workspaceSyncStatusEntity);
        session.flush();
        log.trace("<<saveOrUpdateWorkspaceSyncStatus()");
    }

    /**
     * Finds the status for one workspace and one sync type, which sits inside the embedded
     * WorkspaceSyncStatus, hence the dotted path. uniqueResult means one status per workspace and
     * type, and it throws on duplicates. The result stays attached.
     */
    public WorkspaceSyncStatusEntity getWorkspaceSyncStatus(String workspaceId, SyncType syncType, StorageContext storageContext)  throws BaseTeamsException  {
        log.trace(">>getWorkspaceSyncStatus()");
        Session session = storageContext.getHibernateSession();
        Criteria criteria = session.createCriteria(WorkspaceSyncStatusEntity.class);
        criteria.add(Restrictions.eq("workspaceId", workspaceId));
        criteria.add(Restrictions.eq("workspaceSyncStatus.syncType", syncType));
        WorkspaceSyncStatusEntity workspaceSyncStatusEntity = (WorkspaceSyncStatusEntity)criteria.uniqueResult();
        log.trace("<<getWorkspaceSyncStatus()");
        return workspaceSyncStatusEntity;
    }

    /**
     * Runs the named query's text as native SQL so the job_id column maps straight to Long
     * scalars. The String tool id is parsed with Long.valueOf: "42" binds 42 to toolid, while null
     * or non-numeric text throws NumberFormatException before the query runs.
     */
    @SuppressWarnings("unchecked")
    public List<Long> getJobIdsByToolId(String toolId, StorageContext storageContext) throws BaseTeamsException {
        Session hibernateSession = storageContext.getHibernateSession();

        log.debug("Get all collections promoted for a user.");

        StringBuilder querysb = new StringBuilder();
        // getQueryString returns the raw SQL text of the registered query, which is then passed on
        // to createSQLQuery.
        querysb.append(hibernateSession.getNamedQuery(RETRIEVE_WORKSPACE_INPROGRESS_JOB).getQueryString());

        // addScalar fixes the column type to LONG, so the untyped list holds Long values that
        // match the List<Long> return type.
        Query query = hibernateSession.createSQLQuery(querysb.toString())
                                              .addScalar("job_id", StandardBasicTypes.LONG);
        query.setLong("toolid", Long.valueOf(toolId));
        return query.list();
    }

    /**
     * Finds the single status whose embedded jobId matches and changes only its syncStatus field.
     * An unknown job id leaves everything untouched, and more than one match makes uniqueResult
     * throw.
     */
    public void updaeWorkspaceSyncStatusByJobId(Long jobId, SyncStatus syncStatus, StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>updaeWorkspaceSyncStatusByJobId()");
        Session session = storageContext.getHibernateSession();
        Criteria criteria = session.createCriteria(WorkspaceSyncStatusEntity.class);
        criteria.add(Restrictions.eq("workspaceSyncStatus.jobId", jobId));
        WorkspaceSyncStatusEntity workspaceSyncStatusEntity = (WorkspaceSyncStatusEntity)criteria.uniqueResult();
        if(workspaceSyncStatusEntity != null) {
            WorkspaceSyncStatus workspaceSyncStatus = workspaceSyncStatusEntity.getWorkspaceSyncStatus();
            // The entity is still managed by this session, so the change is tracked; update leaves
            // a persistent instance as it is, and the flush writes the new status immediately.
            workspaceSyncStatus.setSyncStatus(syncStatus);
            session.update(workspaceSyncStatusEntity);
            session.flush();
        }
        log.trace("<<updaeWorkspaceSyncStatusByJobId()");
    }
    
}
