package com.eldanex.server.export.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.AssetContentType;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportElement;
import com.eldanex.export.ExportList;
import com.eldanex.export.SearchExportElement;
import com.eldanex.export.SetExportElement;
import com.eldanex.export.util.ExportUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;

/**
 * Stateless singleton. Every method works through the Hibernate session of the StorageContext
 * passed in, so its work joins the caller's transaction instead of opening its own.
 */
public class ExportListStorageManager
{
    /**
     * Logger.
     */
    private static final Log log = LogFactory.getLog(ExportListStorageManager.class);

    /**
     * Created eagerly when the class loads, so getInstance needs no synchronization.
     */
    private static final ExportListStorageManager _instance = new ExportListStorageManager();
    
    public static final String GET_EXPORTLIST_ELEMENTS = "com.eldanex.server.export.entity.ExportListStorageManager.GET_EXPORTLIST_ELEMENTS";
    public static final String GET_EXPORTLIST_TRANSFORMERS = "com.eldanex.server.export.entity.ExportListStorageManager.GET_EXPORTLIST_TRANSFORMERS";
    public static final String GET_EXPORTLIST_BY_ID = "com.eldanex.server.export.entity.ExportListStorageManager.GET_EXPORTLIST_BY_ID";
    public static final String GET_EXPORTLIST_BY_USER = "com.eldanex.server.export.entity.ExportListStorageManager.GET_EXPORTLIST_BY_USER";
    public static final String GET_EXPORTLIST_PUBLIC_NAME = "com.eldanex.server.export.entity.ExportListStorageManager.GET_EXPORTLIST_PUBLIC_NAME";
    public static final String GET_EXPORTLIST_PRIVATE_NAME = "com.eldanex.server.export.entity.ExportListStorageManager.GET_EXPORTLIST_PRIVATE_NAME";
    public static final String DELETE_EXPORTLIST_ELEMENTS = "com.eldanex.server.export.entity.ExportListStorageManager.DELETE_EXPORTLIST_ELEMENTS";
    public static final String DELETE_EXPORTLIST_TRANSFORMERS = "com.eldanex.server.export.entity.ExportListStorageManager.DELETE_EXPORTLIST_TRANSFORMERS";
    public static final String GET_ASSET_CONTENT_TYPES = "com.eldanex.server.export.entity.ExportListStorageManager.GET_ASSET_CONTENT_TYPES";
    
    
    /**
     * Private Constructor. You must use the <code>getInstance</code> method to retrieve an
     * instance of this class.
     */
    private ExportListStorageManager()
    {
    }
    
    /**
     * Get an instance of the <code>ExportListStorageManager</code> class.
     *
     * @return Instance of the <code>ExportListStorageManager</code> class.
     */
    public static final ExportListStorageManager getInstance()
    {
        if (log.isDebugEnabled())
        {
            log.debug(">>>Get Instance<<<");
        }

        return _instance;
    }
    
    /**
     * Saves an export list. NOTE: we pass in a storage context instance and DO NOT create a new one.
     * This is because this method is likely to be called in a transactionless or transaction context 
     * and we need to participate in that transaction, so we need the same session.
     *
     * @param list  ExportList instance to save.
     * @param context StorageContext instance.
     * @return TeamsNumberIdentifier of the saved export list.
     * @throws BaseTeamsException  Database error.
     */
    public TeamsNumberIdentifier createExportList(ExportList list, StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>SaveExportList");
        }
        
        ExportListEntity listEntity = null;
        try
        {
            org.hibernate.Session hibernateSession = context.getHibernateSession();

            listEntity = new ExportListEntity();
            listEntity.setExportList(list);
            hibernateSession.save(listEntity);
            // The flush writes the list row so that its generated id can be read at line 110. The
            // child element and transformer rows are keyed by that id.
            hibernateSession.flush();
            if (log.isDebugEnabled())
            {
                log.debug("ExportList was saved.");
                log.debug("Did Hibernate session save generate EL Id? ["+listEntity.getId()+"].");
            }
            
            long exportListId = listEntity.getId();
            
            // Create the ExportList Elements and ExportList Default Transformers
            if (log.isDebugEnabled())
            {
                log.debug("Creating ExportList Elements ...");
            }
            // Children are saved after the parent has its id. Elements go in first, then default
            // transformers.
            saveExportElements(list.getElementList(), exportListId, hibernateSession);
            if (log.isDebugEnabled())
            {
                log.debug("ExportList elements done.");
                log.debug("Creating ExportList default transformers...");
            }
            saveDefaultTransformers(list.getDefaultAssetTransformerMap(), exportListId, hibernateSession);
            if (log.isDebugEnabled())
            {
                log.debug("ExportList default transformers done.");
            }
            // A second flush pushes the default transformer rows, which saveDefaultTransformers
            // saves without flushing.
            hibernateSession.flush();
        }
        catch (HibernateException e)
        {
            // Every Hibernate failure becomes one generic database error. The caller's transaction
            // decides whether the rows saved earlier are kept.
            throw new BaseTeamsException("message.error.exportlist.database.error",
                                         "Database error.",e);
        }

        if (log.isDebugEnabled())
        {
            log.debug("Saved new Export List with Id ["+listEntity.getId()+"].");
        }
        if (log.isTraceEnabled())
        {
            log.trace("<<<SaveExportList");
        }
        return new TeamsNumberIdentifier(listEntity.getId());
    }

    /**
     *
     * @param defaultTransMap  Map of assetContentTypes to transformers.
     * @param exportListId  Export List id.
     * @param hibernateSession  Hibernate session.
     */
    private void saveDefaultTransformers(Map<String, TransformerArguments> defaultTransMap, long exportListId,
                                         org.hibernate.Session hibernateSession)
    {
        // A null or empty map saves nothing, so the list ends up with no default transformer rows.
        if ((defaultTransMap != null) && !defaultTransMap.isEmpty())
        {
            for (Map.Entry<String, TransformerArguments> entry : defaultTransMap.entrySet())
            {
                ExportListDefaultTransformerEntity entity = new ExportListDefaultTransformerEntity();
                // The content type string is the key of the stored row. On load it becomes the map
                // key again, so each content type has one transformer.
                entity.setAssetContentType(entry.getKey());
                TransformerArguments tArgs = entry.getValue();
                entity.setExportListId(exportListId);
                entity.setTransformerId(tArgs.getTransformerId().asString());
                // Null arguments leave the args column unset. The loader then rebuilds the
                // transformer with a null argument list.
                if (tArgs.getArguments() != null)
                {
                    entity.setTransformerArgs(ExportUtil.buildTransformerArgsString(tArgs.getArguments()));
                }
                hibernateSession.save(entity);
            }
        }
    }

    /**
     *
     * @param elements
     * @param exportListId
     * @param hibernateSession
     */
    private void saveExportElements(List<ExportElement> elements, long exportListId,
                                    org.hibernate.Session hibernateSession)
    {
        // Sequence numbers start at 0 and follow the iteration order of the list. For example,
        // three elements are stored as 0, 1 and 2. On update they are renumbered from 0 because
        // the old rows are deleted first.
        long i = 0;
        if ((elements != null) && !elements.isEmpty())
        {
            for (ExportElement exportListElement : elements)
            {
                ExportListElementEntity entity = buildExportListEntity(exportListElement);
                entity.setSequenceNumber(i++);
                entity.setExportListId(exportListId);
                hibernateSession.save(entity);
            }
            // The flush happens only when at least one element was saved.
            hibernateSession.flush();
        }
    }
    
    /**
     *
     * @param element  Valid element. Type cannot be null.
     * @return ExportListElementEntity instance.
     */
    private ExportListElementEntity buildExportListEntity(ExportElement element)
    {
        // The caller must set the sequence number and the export list id. This method fills in
        // only the type, the target id, the description and the transformer.
        ExportListElementEntity ele = new ExportListElementEntity();
        // sequence number is set outside this method!
        
        if (element instanceof AssetExportElement)
        {
            AssetExportElement assetElement = (AssetExportElement )element;
            ele.setAssetId(assetElement.getAssetId().asString());
            ele.setIsLatestVersion(assetElement.isUseLatestVersion());
            // The type codes "UOI", "SET" and "SEARCH" are the ones loadExportElements switches
            // on. Changing one here without changing it there makes loading throw for that row.
            ele.setElementType("UOI");
        }
        else if (element instanceof SetExportElement)
        {
            SetExportElement setElement = (SetExportElement )element;
            ele.setSetId(setElement.getSetId().asLong());
            ele.setElementType("SET");
        }
        else if (element instanceof SearchExportElement)
        {
            SearchExportElement searchElement = (SearchExportElement )element;
            ele.setSearchId(searchElement.getSearchId().asLong());
            ele.setElementType("SEARCH");
        }
        // An ExportElement of any other subclass still gets a description and a transformer, but
        // no type and no target id.
        ele.setDescription(element.getDescription());
        
        if (element.getExportTransformer() != null)
        {
            ele.setTransformerId(element.getExportTransformer().getTransformerId().asString());
            if (element.getExportTransformer().getArguments() != null)
            {
                // The arguments are stored as a single string. Loading splits it on spaces, so the
                // two formats must agree.
                ele.setTransformerArgs(ExportUtil.buildTransformerArgsString(
                        element.getExportTransformer().getArguments()));
            }
        }
        
        return ele;
    }
    
    /**
     *
     * @param list
     * @param context
     * @throws BaseTeamsException
     */
    public void updateExportList(ExportList list, StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>UpdateExportList");
        }
        
        try
        {
            org.hibernate.Session hibernateSession = context.getHibernateSession();

            // The list id must refer to an existing row. The entity is loaded through the same
            // session and then overwritten with the new field values.
            ExportListEntity entity = getExportListEntity(list.getId(), context);
            entity.setExportList(list);
            hibernateSession.save(entity);

            // Delete existing Export Elements and Transformers
            deleteExportListElements(list.getId(), context);
            // An empty or null collection in the list therefore leaves that list with no rows of
            // that kind after the update.
            deleteExportListDefaultTransformers(list.getId(), context);
            
            // Create the ExportList Elements and ExportList Default Transformers
            saveExportElements(list.getElementList(), entity.getId(), hibernateSession);
            saveDefaultTransformers(list.getDefaultAssetTransformerMap(), entity.getId(), hibernateSession);
            
            hibernateSession.flush();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.exportlist.database.error",
                                         "Database error.",e);
        }
        if (log.isTraceEnabled())
        {
            log.trace("<<<UpdateExportList");
        }
    }

    /**
     * Lock parameter can be NULL.
     *
     * @param exportListIds
     * @param lockFlag
     * @param context
     * @param session
     * @throws BaseTeamsException
     */
    public ExportList[] retrieveExportListById(TeamsNumberIdentifier [] exportListIds, Boolean lockFlag,
                                               StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>RetrieveExportListById");
        }
        org.hibernate.Session hibernateSession = context.getHibernateSession();
        ExportList [] listArray = new ExportList[0];
        
        try
        {
            // Identifiers are unwrapped to Long values for the IN-list parameter of the named
            // query. A null identifier in the array fails here.
            Long [] idArray = new Long[exportListIds.length];
            for (int i = 0; i < exportListIds.length; i++)
            {
                TeamsNumberIdentifier exportListId = exportListIds[i];
                idArray[i] = exportListId.getTeamsNumberId();
            }
            
            Query query = hibernateSession.getNamedQuery(GET_EXPORTLIST_BY_ID);
            query.setParameterList("exportListIds", idArray);
            List listList = query.list();
            
            if ((listList == null) || (listList.size() == 0))
            {
                if (log.isTraceEnabled())
                {
                    log.trace("<<<RetrieveExportListById. Returning null. No Lists match supplied ids.");
                }
                // When nothing matches, this returns null rather than an empty array, so callers
                // must check for null. Missing ids are not reported one by one: the result holds
                // only the lists that were found, in the order the query returns them.
                return null;
            }
            else// Have ExportList entities, so build the models and return them
            {
                ExportList list = null;
                listArray = new ExportList[listList.size()];
                for (int i = 0; i < listList.size(); i++)
                {
                    ExportListEntity entity = (ExportListEntity) listList.get(i);
                    list = entity.getExportList();
                    // Element and transformer rows are loaded separately for each list, which
                    // means two extra queries per list.
                    fillExportList(list, context);
                    listArray[i] = list;
                    // A null lockFlag means no lock. With a lock requested, each list is locked
                    // after it is filled. A list held by another user throws partway through the
                    // loop, after earlier lists were already locked in this session.
                    if ((lockFlag != null) && lockFlag)
                    {
                        lockExportList(list.getId(), context, session);
                    }
                }
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.exportlist.database.error",
                                         "Database error.",e);
        }
        if (log.isTraceEnabled())
        {
            log.trace("<<<RetrieveExportListById");
        }

        return listArray;
    }

    /**
     *
     * @return Export lists of the given user, or null if there are none.
     * @param userId
     * @param context
     * @throws BaseTeamsException
     */
    public ExportList[] retrieveExportListByUser(UserIdentifier userId, StorageContext context,
                                                 SecuritySession session)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>RetrieveExportListByUser");
        }
        org.hibernate.Session hibernateSession = context.getHibernateSession();
        ExportList [] listArray = new ExportList[0];
        
        try
        {
            Query query = hibernateSession.getNamedQuery(GET_EXPORTLIST_BY_USER);
            // The user match uses the string form of the identifier, the same form lockExportList
            // writes into the userId column.
            query.setString("userId", userId.asString());
            List listList = query.list();
            
            if ((listList == null) || (listList.size() == 0))
            {
                if (log.isTraceEnabled())
                {
                    log.trace("<<<RetrieveExportListByUser. Returning null. No Lists match supplied users.");
                }
                // Returns null, not an empty array, when the user has no lists.
                return null;
            }
            else// Have ExportList entities, so build the models and return them
            {
                ExportList list = null;
                listArray = new ExportList[listList.size()];
                for (int i = 0; i < listList.size(); i++)
                {
                    ExportListEntity entity = (ExportListEntity) listList.get(i);
                    list = entity.getExportList();
                    fillExportList(list, context);
                    listArray[i] = list;
                }
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.exportlist.database.error",
                                         "Database error.",e);
        }
        if (log.isTraceEnabled())
        {
            log.trace("<<<RetrieveExportListByUser");
        }

        return listArray;
    }

    /**
     * If it is possible to lock the export list specified then lock it. Locks on top of locks are allowed
     * if the user already locked it.
     *
     * @param exportListId
     * @param context
     * @param session
     * @throws BaseTeamsException   DB Error, list does not exist or is locked by another user.
     */
    public void lockExportList(TeamsNumberIdentifier exportListId,
                               StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>LockExportList");
        }
        
        try
        {
            // The entity comes from the session, so the field changes below are written by the
            // flush at line 456 without an explicit save.
            ExportListEntity listEntity = getExportListEntity(exportListId, context);
            if (listEntity == null)
            {
                HashMap<String, String> data = new HashMap<String, String>();
                // The message data carries the id as text so that the error can name the list.
                data.put("exportListId", exportListId.toString());
                throw new BaseTeamsException("message.error.exportlist.cannot.lock.no.list",
                                             "Cannot lock export list as it does not exist.",data);
            }
            else if (!isExportListLockable(listEntity, session.getUserId()))
            {
                HashMap<String, String> data = new HashMap<String, String>(2, 1.0f);
                data.put("exportListId", exportListId.toString());
                // The user id stored on the entity is the one reported as the lock holder.
                data.put("locked by", listEntity.getUserId());
                throw new BaseTeamsException("message.error.exportlist.cannot.lock.already.locked",
                                   "Cannot lock export list as it is already locked by another user.", data);
            }
            else// Is OK to lock the list
            {
                // The lock is a status value on the row itself, not a database lock. A second lock
                // by the holder only refreshes the date and the user.
                listEntity.setStatus("LOCKED");
                listEntity.setUpdateDate(new Date());
                // Locking records the locking user in the same userId column that the lockability
                // checks compare against.
                listEntity.setUserId(session.getUserId().asString());
                
                org.hibernate.Session hiberSession = context.getHibernateSession();
                hiberSession.flush();
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.exportlist.database.error",
                                         "Database error.",e);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<<LockExportList");
        }
    }

    /**
     * Unlock export list. If the list was not locked this operation does nothing.
     *
     * @param exportListId
     * @param context
     * @param session
     * @throws BaseTeamsException
     */
    public void unlockExportList(TeamsNumberIdentifier exportListId,
                               StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>UnlockExportList");
        }
        
        try
        {
            // Unlocking never throws for a missing or foreign-locked list. It only logs a warning
            // and returns.
            ExportListEntity listEntity = getExportListEntity(exportListId, context);
            if (listEntity == null)
            {
                log.warn("Not able to unlock export list ["+exportListId+"] as it does not exist.");
            }
            else if (isExportListLockedByUser(listEntity, session.getUserId()))// Is LOCKED by THIS user
            {
                // Only the holder can reset the status to NORMAL. The userId column keeps the last
                // locker.
                listEntity.setStatus("NORMAL");
                listEntity.setUpdateDate(new Date());
                org.hibernate.Session hiberSession = context.getHibernateSession();
                hiberSession.flush();
                if (log.isDebugEnabled())
                {
                    log.debug("Successfully unlocked export list ["+exportListId+"].");
                }
            }
            else// List is not locked or not locked by this user!
            {
                log.warn("Did not unlock export list ["+exportListId+"] as it was not locked.");
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.exportlist.database.error",
                                         "Database error.",e);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<<UnlockExportList");
        }
    }

    /**
     * Delete an export list from the repository. This method will verify the calling user has the list
     * locked before they can delete it. Calling this method to delete an export list which does not exist
     * will log a message and return normally.
     *
     * @param exportListId
     * @param context
     * @param session
     * @throws BaseTeamsException   DB Error or Not Locked error.
     */
    public void deleteExportList(TeamsNumberIdentifier exportListId,
                                 StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>DeleteExportList");
        }
        
        try
        {
            // A missing list is treated as already deleted and returns normally. Deleting an
            // existing list requires a lock held by the caller.
            ExportListEntity listEntity = getExportListEntity(exportListId, context);
            if (listEntity == null)
            {
                if (log.isInfoEnabled())
                {
                    log.info(new StringBuffer().append("Request of export list delete for id [")
                                           .append(exportListId).append("] did nothing. List does not exist.")
                                           .toString());
                }
                if (log.isTraceEnabled())
                {
                    log.trace("<<<DeleteExportList");
                }
                return;
            }
            else if (!isExportListLockedByUser(listEntity, session.getUserId()))// must have LOCK on list 1st
            {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("exportListId", exportListId.toString());
                throw new BaseTeamsException("message.error.exportlist.cannot.delete.without.lock",
                                   "Cannot delete export list without first locking it.",data);
            }
            else// Delete the list entity
            {
                org.hibernate.Session hiberSession = context.getHibernateSession();
                // Only the list entity is deleted here. What happens to its element and
                // transformer rows depends on the entity mapping.
                hiberSession.delete(listEntity);
                hiberSession.flush();
                if (log.isDebugEnabled())
                {
                    log.debug(new StringBuffer().append("Delete of export list [")
                                          .append(exportListId).append("] succeeded.").toString());
                }
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.exportlist.database.error",
                                         "Database error.",e);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<<DeleteExportList");
        }
    }

    public boolean exportListExists(TeamsNumberIdentifier exportListId, StorageContext context)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>ExportListExists");
        }
        boolean exists = false;
        
        // The existence test is a get by primary key. A null id counts as not existing.
        ExportListEntity listEntity = getExportListEntity(exportListId, context);
        if (listEntity == null)
        {
            exists = false;
        }
        else
        {
            exists = true;
        }
        
        if (log.isTraceEnabled())
        {
            log.trace("<<<ExportListExists");
        }
        return exists;
    }
    
    /**
     * Check to see if the export list can be locked by the given user. A list can be locked if it is
     * not locked, or if it is already locked by the same user.
     *
     * @param listEntity  Export list to check.
     * @param userId
     * @return  true if list is not locked or is locked by the same user.
     */
    protected boolean isExportListLockable(ExportListEntity listEntity, UserIdentifier userId)
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>isExportListLockable");
        }
        boolean lockable = false;
        if (listEntity == null)
        {
            return false;
        }

        // && binds tighter than ||, so this reads as NORMAL || (LOCKED && same user). Any other
        // status value is not lockable. A LOCKED row with a null userId would throw here.
        lockable = "NORMAL".equals(listEntity.getStatus()) ||
                   "LOCKED".equals(listEntity.getStatus()) && 
                   listEntity.getUserId().equals(userId.asString());
        
        if (log.isTraceEnabled())
        {
            log.trace("<<<isExportListLockable");
        }
        
        return lockable;
    }
    
    /**
     * Check to see if the export list is locked by the given user.
     */
    protected boolean isExportListLockedByUser(ExportListEntity listEntity, UserIdentifier userId)
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>isExportListLockedByUser");
        }
        boolean lockedByUser = false;
        if (listEntity == null)
        {
            return false;
        }

        // True only for status LOCKED held by this user. A NORMAL list returns false even if the
        // userId column names this user.
        lockedByUser = ("LOCKED".equals(listEntity.getStatus()) && 
                        listEntity.getUserId().equals(userId.asString()));
        
        if (log.isTraceEnabled())
        {
            log.trace("<<<isExportListLockedByUser");
        }
        
        return lockedByUser;
    }
    
    /**
     * We pass in a StorageContext instance and DO NOT create a new one. This is because
     * this method is likely to be called in a transactionless or transaction context and we need to
     * participate in that transaction, so we need the same session.
     *
     * @param exportListId
     * @param context  Storage Context.
     * @return true if List is currently locked, else false.
     * @throws BaseTeamsException   DB Error.
     */
    protected boolean exportListIsLocked(TeamsNumberIdentifier exportListId,
                                         StorageContext context)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>ExportListIsLocked");
        }
        boolean locked = false;
        
        // A missing list is reported as unlocked, with a warning logged.
        ExportListEntity listEntity = getExportListEntity(exportListId, context);
        if (listEntity == null)
        {
            log.warn("Check to see if export list is locked found export list did not exist.");
            locked = false;
        }
        else if ("LOCKED".equals(listEntity.getStatus()))
        {
            locked = true;
        }
        else// NORMAL or any other status
        {
            locked = false;
        }
        
        if (log.isDebugEnabled())
        {
            log.debug(new StringBuffer().append("Return value is [").append(locked).append("].").toString());
        }
        if (log.isTraceEnabled())
        {
            log.trace("<<<ExportListIsLocked");
        }
        
        return locked;
    }

    /**
     * Retrieve ExportList Entity.
     *
     * @param exportListId  Export list id.
     * @param context StorageContext object.
     * @return null if not found.
     * @throws BaseTeamsException   DB Error.
     */
    protected ExportListEntity getExportListEntity(TeamsNumberIdentifier exportListId,
                                                   StorageContext context)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>GetExportList");
        }
        
        if (log.isDebugEnabled())
        {
            log.debug(new StringBuffer().append("Export List Id is [").append(exportListId).append("].")
                                        .toString());
        }
        // A null id gives null, the same result as a list that is not found, so callers cannot
        // tell the two cases apart.
        if (exportListId == null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("<<<GetExportList. Export list id is null.");
            }
            return null;
        }
        org.hibernate.Session hibernateSession = context.getHibernateSession();
        // Session.get returns null for a missing row instead of throwing. If the entity is already
        // in the session, that instance is returned, so earlier changes made in this session are
        // visible.
        ExportListEntity listEntity = hibernateSession.get(ExportListEntity.class,
                                                                              exportListId.getTeamsNumberId());
        if (listEntity == null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Export List was not found.");
            }
        }
        else if (log.isDebugEnabled())
        {
            log.debug("Export List was found.");
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<<GetExportList");
        }
        return listEntity;
    }
    
    /**
     * Add list elements from database to the given export list.
     *
     * @param list
     * @param context
     * @return Export List with elements and default transformers.
     * @throws BaseTeamsException  Database error.
     */
    protected ExportList fillExportList(ExportList list, StorageContext context)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>FillExportList");
        }
        
        // A null list passes through as null. Otherwise the same instance is filled in and
        // returned.
        if (list == null)
        {
            if (log.isTraceEnabled())
            {
                log.trace("<<<FillExportList. List was null.");
            }
            return null;
        }
        // Either collection may be set to null when there are no rows, never to an empty
        // collection.
        list.setElementList(loadExportElements(list.getId(), context));
        list.setDefaultAssetTransformerMap(loadDefaultTransformers(list.getId(), context));
        
        if (log.isTraceEnabled())
        {
            log.trace("<<<FillExportList");
        }
        return list;
    }

    /**
     *
     * @param exportListId  Export list id.
     * @param context StorageContext instance.
     * @return null if export list has no elements.
     * @throws BaseTeamsException
     */
    protected List<ExportElement> loadExportElements(TeamsNumberIdentifier exportListId, StorageContext context)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>GetExportListElements");
        }
        org.hibernate.Session hibernateSession = context.getHibernateSession();
        Query query = hibernateSession.getNamedQuery(GET_EXPORTLIST_ELEMENTS);
        // The id must not be null. There is no null check here, unlike getExportListEntity.
        query.setLong("exportListId", exportListId.getTeamsNumberId().longValue());
        List<ExportListElementEntity> entityList = query.list();
        if ((entityList == null) || (entityList.size() == 0))
        {
            if (log.isTraceEnabled())
            {
                log.trace("<<<GetExportListElements. Returning null. No Elements.");
            }
            // The result is null, not an empty list. fillExportList stores that null on the
            // ExportList.
            return null;// Return nothing if no elements
        }
        else// Have Elements, so build the export list element objects and return them
        {
            List<ExportElement> elementList = new ArrayList<ExportElement>(entityList.size());
            ExportElement element = null;
            // Element order follows the named query. Keeping it the same as the saved sequence
            // numbers depends on that query's ordering.
            for (ExportListElementEntity entity : entityList)
            {
                // Create the element instances
                String type = entity.getElementType();

				// These codes must match the ones written in buildExportListEntity.
				if ("UOI".equals(type))
                {
                    AssetExportElement assetElement = new AssetExportElement(new AssetIdentifier(entity.getAssetId()));
                    assetElement.setUseLatestVersion(entity.getIsLatestVersion());
                    element = assetElement;
                } 
                else if ("SET".equals(type))
                {
                    SetExportElement setElement = new SetExportElement(new TeamsNumberIdentifier(entity.getSetId()));
                    element = setElement;
                }
                else if ("SEARCH".equals(type))
                {
                    SearchExportElement searchElement = new SearchExportElement(new TeamsNumberIdentifier(entity.getSearchId()));
                    element = searchElement;
                }
                else// Should not get here!
                {
                    // An unknown stored type stops the whole load instead of skipping the row, so
                    // one bad row makes the list unreadable.
                    throw new BaseTeamsException("message.error.export.invalid-exportlist-config",
                                                 "Unexpected element type: "+type,exportListId);
                }
                // Add the other fields - description, transformer, transformer args
                element.setDescription(entity.getDescription());
                if (entity.getTransformerId() != null)
                {
                    TeamsIdentifier transId = new TeamsIdentifier(entity.getTransformerId());
                    // Build the params list
                    List<String> argList = null;
                    String argString = entity.getTransformerArgs();
                    if ((argString != null) && (argString.length() > 0))
                    {
                        // StringUtils.split treats runs of spaces as one separator and drops empty
                        // tokens. For example, "a  b" gives [a, b], so an argument that itself
                        // contains a space cannot round-trip.
                        String [] args = StringUtils.split(argString, ' ');
                        // Arrays.asList returns a fixed-size list backed by the array, so add and
                        // remove on it throw.
                        argList = Arrays.asList(args);
                    }
                    // Without a stored transformer id the element has no export transformer, even
                    // if an args string was stored.
                    element.setExportTransformer(new TransformerArguments(transId, argList));                    
                }
                elementList.add(element);
            }
            if (log.isTraceEnabled())
            {
                log.trace("<<<GetExportListElements");
            }
            return elementList;
        }
    }

    /**
     * Get export list default transformers.
     *
     * @param exportListId  Valid export list id.
     * @param context StorageContext instance.
     * @return Map of assetContentType keys to transformer values.
     * @throws BaseTeamsException  Database error.
     */
    protected Map<String, TransformerArguments> loadDefaultTransformers(TeamsNumberIdentifier exportListId,
                                                         StorageContext context)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>GetExportListDefaultTransformers");
        }
        org.hibernate.Session hibernateSession = context.getHibernateSession();
        Query query = hibernateSession.getNamedQuery(GET_EXPORTLIST_TRANSFORMERS);
        query.setLong("exportListId", exportListId.getTeamsNumberId().longValue());
        List<ExportListDefaultTransformerEntity> xformList = query.list();

        if ((xformList == null) || (xformList.size() == 0))
        {
            if (log.isTraceEnabled())
            {
                // The message names elements but refers to default transformers. Like elements, an
                // empty result gives null rather than an empty map.
                log.trace("<<<GetExportListElements. Returning null. No Elements.");
            }
            return null;// Return nothing if no elements
        }
        else// Have at least 1 transformer/content type entity. Build the map instance and return it
        {
            // The capacity equals the row count with load factor 1.0, so the map is filled without
            // rehashing.
            Map<String, TransformerArguments> map =
                    new HashMap<String, TransformerArguments>(xformList.size(), 1.0f);

            for (ExportListDefaultTransformerEntity entity : xformList)
            {
                String contentType = entity.getAssetContentType();
                TeamsIdentifier transId = new TeamsIdentifier(entity.getTransformerId());

                // Build the params list - in case there are any
                List<String> argList = null;
                String argString = entity.getTransformerArgs();
                if ((argString != null) && (argString.length() > 0))
                {
                    String [] args = StringUtils.split(argString, ' ');
                    argList = Arrays.asList(args);
                }
                
                // Add the <contentType, TransformerArguments> key/value pair
                map.put(contentType, new TransformerArguments(transId, argList));
            }
            
            if (log.isTraceEnabled())
            {
                log.trace("<<<GetExportListDefaultTransformers");
            }
            return map;
        }
    }

    /**
     * Delete the elements for the given export list.
     *
     * @param exportListId  Export list id.
     * @param context  Storage context instance.
     * @throws BaseTeamsException  Database error.
     */
    protected void deleteExportListElements(TeamsNumberIdentifier exportListId, StorageContext context)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>DeleteExportListElements");
        }
        org.hibernate.Session hibernateSession = context.getHibernateSession();
        Query query = hibernateSession.getNamedQuery(DELETE_EXPORTLIST_ELEMENTS);
        query.setLong("exportListId", exportListId.getTeamsNumberId().longValue());
        // This is a bulk HQL delete. It bypasses the session cache, so any element entities
        // already loaded in this session are not updated.
        query.executeUpdate();
        if (log.isTraceEnabled())
        {
            log.trace("<<<DeleteExportListElements");
        }
    }

    /**
     * Delete the default transformers for the given export list.
     *
     * @param exportListId   Export List id.
     * @param context    Storage context instance.
     * @throws BaseTeamsException   Database error.
     */
    protected void deleteExportListDefaultTransformers(TeamsNumberIdentifier exportListId, StorageContext context)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>DeleteExportListDefaultTransformers");
        }
        org.hibernate.Session hibernateSession = context.getHibernateSession();
        Query query = hibernateSession.getNamedQuery(DELETE_EXPORTLIST_TRANSFORMERS);
        query.setLong("exportListId", exportListId.getTeamsNumberId().longValue());
        // This is a bulk delete, the same as for elements. It must run before the re-insert in
        // updateExportList, or the old and new rows would both remain.
        query.executeUpdate();
        if (log.isTraceEnabled())
        {
            log.trace("<<<DeleteExportListDefaultTransformers");
        }
    }
    
    /**
     *
     * @param exportListName
     * @param isPublic
     * @param userId
     * @param context
     * @return true if no export list exist with the name, else false
     */
    public boolean isExportListNameUnique(String exportListName, boolean isPublic, UserIdentifier userId,
                                          StorageContext context)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>isExportListNameUnique");
        }

        boolean result = true;
                
        org.hibernate.Session hibernateSession = context.getHibernateSession();

        Query query = null;
        // A public name must be unique among public lists. A private name must be unique only
        // among the given user's private lists, so userId may be null when isPublic is true.
        if (isPublic)
        {
            query = hibernateSession.getNamedQuery(GET_EXPORTLIST_PUBLIC_NAME);
            query.setString("name", exportListName);
        }
        else// Private, so dependent on the current user as well as the list name
        {
            query = hibernateSession.getNamedQuery(GET_EXPORTLIST_PRIVATE_NAME);
            query.setString("name", exportListName);
            query.setString("userId", userId.asString());
        }
        List listList = query.list();
        
        // Any match at all, including the list being edited, counts as a clash. Callers renaming a
        // list must allow for their own row.
        if ((listList == null) || (listList.size() == 0))
        {
            result = true;// No export lists match the criteria
        }
        else// There is at least 1 name clash
        {
            result = false;
        }
        
        if (log.isDebugEnabled())
        {
            log.debug("Unique check result is ["+result+"].");
        }
        if (log.isTraceEnabled())
        {
            log.trace("<<<isExportListNameUnique");
        }

        return result;
    }
    
    /**
     *
     * @param exportListName
     * @param isPublic
     * @param userId
     * @param context
     */
    public ExportListEntity retrieveExportListByName(String exportListName, boolean isPublic,
                                                     UserIdentifier userId, StorageContext context)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>isExportListNameUnique");
        }

        boolean result = true;
                
        org.hibernate.Session hibernateSession = context.getHibernateSession();

        // The lookup uses the same public or private scoping as isExportListNameUnique.
        Query query = null;
        if (isPublic)
        {
            query = hibernateSession.getNamedQuery(GET_EXPORTLIST_PUBLIC_NAME);
            query.setString("name", exportListName);
        }
        else// Private, so dependent on the current user as well as the list name
        {
            query = hibernateSession.getNamedQuery(GET_EXPORTLIST_PRIVATE_NAME);
            query.setString("name", exportListName);
            query.setString("userId", userId.asString());
        }
        List listList = query.list();
        
        if (log.isTraceEnabled())
        {
            log.trace("<<<isExportListNameUnique");
        }
        
        if ((listList != null) && (listList.size() > 0))
        {
            // Only the first match in query order is returned. Other lists with the same name are
            // ignored.
            return (ExportListEntity )listList.get(0);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Get all the asset content types installed in this Teams instance.
     *
     * @return  Collection of asset content type objects.
     * @throws BaseTeamsException
     */
    public Collection<AssetContentType> retrieveAllAssetContentTypes(StorageContext context)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>RetrieveAllAssetContentTypes");
        }

        Collection<AssetContentType> returnCollection = null;

        try
        {
            org.hibernate.Session hibernateSession = context.getHibernateSession();

            Query query = null;
            query = hibernateSession.getNamedQuery(GET_ASSET_CONTENT_TYPES);
            
            List entityList = query.list();
            
            // Returns null, not an empty collection, when no content types are installed.
            if ((entityList != null) && (entityList.size() > 0))
            {
                returnCollection = new ArrayList<AssetContentType>();
                for (int i = 0; i < entityList.size(); i++)
                {
                    AssetContentTypeEntity entity = (AssetContentTypeEntity) entityList.get(i);
                    returnCollection.add(entity.getAssetContentType());
                }
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.exportlist.database.error",
                                         "Database error.", e);
        }
        
        if (log.isTraceEnabled())
        {
            log.trace("<<<RetrieveAllAssetContentTypes");
        }
        
        return returnCollection;
    }
}
