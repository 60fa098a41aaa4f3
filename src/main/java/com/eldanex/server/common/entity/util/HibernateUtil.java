package com.eldanex.server.common.entity.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.CriteriaBean;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.HibernateAssignment;
import com.eldanex.server.common.entity.HibernateAssignmentId;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.storage.StorageContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.hibernate.engine.spi.EntityKey;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

/**
 * Class containing low level Hibernate helper functionality.
 */
public final class HibernateUtil
{
    /**
     * Class logger.
     */
    private static final Log log = LogFactory.getLog(HibernateUtil.class);
    
    /**
     * Retrieves entities with the specified TeamsIdentifiers.
     * 
     * @param ids
     *            The ids of the entities to retrieve.
     * @param hibernateQuery
     *            The Hibernate query to retrieve the entities. The query must have the parameter list "teamsIdList" defined.
     * @return The entities.
     * @throws HibernateException
     *             Indicating the query execution failed.
     */
    public static final Collection retrieveEntitiesById(
        TeamsIdentifier[] ids,
        Query hibernateQuery)
        throws HibernateException
    {
        // The ids are bound as strings, so the query parameter must be compared against a
        // string-typed column.
        return executeBatchableQueryWithParamList(hibernateQuery, "teamsIdList",
                                                  Arrays.asList(TeamsIdUtil.buildStringArrayFromIds(ids)));
    }
    
    /**
     * Retrieves entities with the specified TeamsNumberIdentifiers.
     * 
     * @param ids
     *            The ids of the entities to retrieve.
     * @param hibernateQuery
     *            The Hibernate query to retrieve the entities. The query must have the parameter list "teamsIdList" defined.
     * @return The entities.
     * @throws HibernateException
     *             Indicating the query execution failed.
     */
    public static final Collection retrieveEntitiesById(
        TeamsNumberIdentifier[] ids,
        Query hibernateQuery)
        throws HibernateException
    {
        // Unlike the TeamsIdentifier overload, the numeric ids are bound as they are and not
        // converted to strings.
        ArrayList idList = new ArrayList(ids.length);
        
        for (int i = 0; i < ids.length; i++)
        {
            idList.add(ids[i].getTeamsNumberId());
        }
        
        return executeBatchableQueryWithParamList(hibernateQuery, "teamsIdList", idList);
    }
    
    /**
     * Retrieves entities with the specified TeamsNumberIdentifiers, restricted by the specified restriction list.
     * 
     * @param ids
     *            The ids of the entities to retrieve.
     * @param restrictionList
     *            The restriction list, bound to the query parameter "restrictionList".
     * @param hibernateQuery
     *            The Hibernate query to retrieve the entities. The query must have the parameter lists "teamsIdList" and
     *            "restrictionList" defined.
     * @return The entities.
     * @throws HibernateException
     *             Indicating the query execution failed.
     */
    public static final Collection retrieveEntitiesByIdFiltered(
        TeamsNumberIdentifier[] ids,
        List<TeamsIdentifier> restrictionList,
        Query hibernateQuery) 
        throws HibernateException
    {
        ArrayList idList = new ArrayList(ids.length);
        
        for (int i = 0; i < ids.length; i++)
        {
            idList.add(ids[i].getTeamsNumberId());
        }
        
        // Only the id list is split into batches; the whole restriction list is bound again for
        // every batch, so its size is not limited here.
        return executeBatchableQueryWithParamListFiltered(hibernateQuery, "teamsIdList", idList, 
                                                          "restrictionList", TeamsIdUtil.buildStringListFromIdList(restrictionList));
    }
    
    
    /**
     * Retrieves entities with the specified TeamsNumberIdentifiers.
     * @param idCol
     *            The ids of the entities to retrieve.
     * @param hibernateQuery
     *            The Hibernate query to retrieve the entities. The query must have the parameter list "teamsIdList" defined.
     * @return The entities.
     * @throws HibernateException
     *             Indicating the query execution failed.
     */
    public static final Collection retrieveEntitiesById(
        Collection<TeamsNumberIdentifier> idCol,
        Query hibernateQuery)
        throws HibernateException
    {
        // The array is sized from size() and filled by iteration, so the collection must not
        // change while this runs.
        Long[] longIds = new Long[idCol.size()];
        int i = 0;

        for ( Iterator<TeamsNumberIdentifier> ids = idCol.iterator(); ids.hasNext(); )
        {
            TeamsNumberIdentifier teamsNumberIdentifier = ids.next();
            Long id = teamsNumberIdentifier.asLong();
            longIds[i++] = id;
        }
        // Calls the private Object[] overload, since the Long[] argument matches it rather than
        // the public TeamsIdentifier[] overload.
        return retrieveEntitiesById(longIds, hibernateQuery, "teamsIdList");
    }
    
    
    
    /**
     * Retrieves teams entities with the specified TeamsIdentifiers.
     * 
     * @param ids
     *            The ids of the entities to retrieve.
     * @param hibernateQuery
     *            The Hibernate query to retrieve the entities. The query must have the parameter passed as queryIdParamName.
     * @param queryIdParamName
     *            The name of the teams id parameter as used in the Hibernate query String.
     * @return The entities.
     * @throws HibernateException
     *             Indicating the query execution failed.
     */
    public static final Collection retrieveEntitiesById(
        TeamsIdentifier[] ids,
        Query hibernateQuery,
        String queryIdParamName)
        throws HibernateException
    {
        return executeBatchableQueryWithParamList(hibernateQuery, queryIdParamName,
                                                  Arrays.asList(TeamsIdUtil.buildStringArrayFromIds(ids)));
    }
    
    /**
     * Executes a query (a Hibernate query) with parameter list were the bound parameter is checked against a list of parameter values.
     * <br><br>
     * The parameter list is split into batches so that the size limitation of SQL IN statements is not exceeded.
     * @param hibernateQuery
     *            The query to execute.
     * @param paramName
     *            The name of the binding parameter to set.
     * @param paramList
     *            The contents for the binding parameter.
     * @return The list of resulting entities.
     * @throws HibernateException
     *             Indicating any error during query execution.
     */
    public static final List executeBatchableQueryWithParamList(
        Query hibernateQuery,
        String paramName,
        List paramList)
        throws HibernateException
    {
        // The batching below keeps each bound list at most HIBERNATE_BATCH_LIST_FETCH_SIZE long;
        // for example, with size 1000 and 2500 parameters the query runs on 0-999, 1000-1999 and
        // 2000-2499.
        log.debug(">>executeQueryWithParamList()");
        
        // An empty parameter list skips the loop, so the query is never run and an empty list is
        // returned.
        List results = new ArrayList(paramList.size());
        boolean debug = log.isDebugEnabled();
        
        // endIdx starts at 0 and each batch starts where the previous one ended, so no element is
        // skipped or repeated.
        for (int startIdx = 0, endIdx = 0; startIdx < paramList.size(); startIdx = endIdx)
        {
            // Adjust indexes for the current batch
            if (endIdx + DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE < paramList.size())
                endIdx += DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE;
            else
                endIdx = paramList.size();
            
            // Process the current batch
            List subList;
            
            // A list that fits in one batch is bound directly, without a subList view.
            if (startIdx == 0 && endIdx == paramList.size())
            {
                // List size below batch limit if this is the case
                subList = paramList;
                
                if(debug)
                {
                    log.debug("Param list is smaller or equal to batch size");
                }
            }
            else
            {
                // Get a sublist with max batch size if this is not the case anymore
                subList = paramList.subList(startIdx, endIdx);
                
                if(debug)
                {
                    log.debug("Executing batch from " + startIdx + " to " + (endIdx - 1));
                }
            }
            
            // The same query object is reused, so each call replaces the previous batch's binding;
            // results are appended in batch order.
            hibernateQuery.setParameterList(paramName, subList);       
            log.debug("Performing query...");
            // Rows from different batches are concatenated, so any ORDER BY in the query holds
            // only within each batch.
            results.addAll(hibernateQuery.list());
            log.debug("Query complete.");
        }

        log.debug("<<executeQueryWithParamList()");
        return results;
    }
    
    /**
     * Executes a query with a batched parameter list, additionally binding the complete restriction list to every batch.
     * @param hibernateQuery
     *            The query to execute.
     * @param paramName
     *            The name of the binding parameter to set.
     * @param paramList
     *            The contents for the binding parameter.
     * @param restrictParamName
     *            The name of the restriction parameter to set.
     * @param restrictList
     *            The contents for the restriction parameter.
     * @return The list of resulting entities.
     * @throws HibernateException
     *             Indicating any error during query execution.
     */
    public static final List executeBatchableQueryWithParamListFiltered(
        Query hibernateQuery,
        String paramName,
        List paramList,
        String restrictParamName,
        List restrictList)
        throws HibernateException
    {
        log.debug(">>executeBatchableQueryWithParamListFiltered()");
        
        List results = new ArrayList(paramList.size());
        boolean debug = log.isDebugEnabled();
        
        // The batching is the same as in executeBatchableQueryWithParamList; an empty paramList
        // runs no query even when restrictList is not empty.
        for (int startIdx = 0, endIdx = 0; startIdx < paramList.size(); startIdx = endIdx)
        {
            // Adjust indexes for the current batch
            if (endIdx + DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE < paramList.size())
                endIdx += DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE;
            else
                endIdx = paramList.size();
            
            // Process the current batch
            List subList;
            
            if (startIdx == 0 && endIdx == paramList.size())
            {
                // List size below batch limit if this is the case
                subList = paramList;
                
                if(debug)
                {
                    log.debug("Param list is smaller or equal to batch size");
                }
            }
            else
            {
                // Get a sublist with max batch size if this is not the case anymore
                subList = paramList.subList(startIdx, endIdx);
                
                if(debug)
                {
                    log.debug("Executing batch from " + startIdx + " to " + (endIdx - 1));
                }
            }
            
            hibernateQuery.setParameterList(paramName, subList);
            // Bound again on every pass alongside the new id batch, so each execution has both
            // parameters set.
            hibernateQuery.setParameterList(restrictParamName, restrictList);
            log.debug("Performing query...");
            results.addAll(hibernateQuery.list());
            log.debug("Query complete.");
        }

        log.debug("<<executeBatchableQueryWithParamListFiltered()");
        return results;
    }
    
    /**
     * Private overload for ids that are already in the column's own type, such as Long, and are
     * bound without conversion.
     */
    private static final Collection retrieveEntitiesById(
        Object[] idObjects,
        Query hibernateQuery,
        String queryIdParamName)
        throws HibernateException
    {
        log.debug(">>retrieveEntitiesById()");
        return executeBatchableQueryWithParamList(hibernateQuery, queryIdParamName, Arrays.asList(idObjects));
    }
    
    /**
     * Retrieves the entities assigned to the given entities, mapped by the id of the entity they are assigned to.
     * <br><br>
     * The query must have the parameter list "teamsIdList" and must return the assignments sorted by the source entity id.
     * @param entityIds
     *            The ids of the entities whose assigned entities are retrieved.
     * @param retrievalQuery
     *            The query retrieving the assignments.
     * @param hibernateSession
     *            The Hibernate session; the retrieved assignments are evicted from it.
     * @return The map from entity id to the collection of assigned entities.
     */
    public static final TeamsIdMap<Collection<TeamsEntity>> retrieveAssignedEntities(
        TeamsIdentifier[] entityIds,
        Query retrievalQuery,
        Session hibernateSession)
        throws HibernateException
    {
        log.trace(">>retrieveAssignedEntities()");
        
        // Ids with no assignment rows get no entry in the map, so callers must allow for a missing
        // key instead of expecting an empty collection.
        TeamsIdMap<Collection<TeamsEntity>> map = new TeamsIdMap<Collection<TeamsEntity>>(entityIds.length);
        
        // Query the assignments of all given entities
        log.debug("Executing query...");
        List assignmentList = executeBatchableQueryWithParamList(retrievalQuery, "teamsIdList",
                                                                 TeamsIdUtil.buildStringListFromIds(entityIds));
        log.debug("Query complete.");
        
        // Grouping relies on rows for the same source id arriving next to each other; lastId
        // tracks the current run.
        TeamsIdentifier lastId = null;
        ArrayList contentList = null;
        
        // Go through the results and build a map containing the entities assigned to each entity.
        boolean debug = log.isDebugEnabled();
        
        for (Iterator rows = assignmentList.iterator(); rows.hasNext();)
        {
            // Every row must be a HibernateAssignment, otherwise a ClassCastException is thrown.
            HibernateAssignment ha = (HibernateAssignment) rows.next();
            
            TeamsIdentifier srcId = ha.getAssignmentId().getEntityTeamsId();
            
            // If the src id has changed, a new source was encountered and a new content-list must be created
            if (lastId == null || !lastId.equals(srcId))
            {
                TeamsIdentifier entityId = srcId;
                
                // Complain as this would lead to corrupt data
                if (map.containsTeamsId(entityId))
                {
                    log.warn("The entity id " + entityId + "was already processed.");
                    throw new IllegalArgumentException("The query must returned assigments in sorted order according to entity id - invalid query argument");
                }

                contentList = new ArrayList();
                map.putTeamsIdAndAssociatedObject(entityId, contentList);
            }

            // Add the row's content to the content list for the current source.
            contentList.add(ha.getAssignedEntity());
            lastId = srcId;
            
            if(debug)
            {
                log.debug("Processed row with src:" + srcId + ",content:" + ha.getAssignedEntity());
            }
            // The assignment is detached so the session does not track it, but the assigned entity
            // it returned stays in the list.
            hibernateSession.evict(ha);
        }

        log.trace("<<retrieveAssignedEntities()");

        return map;
    }
    
    public static final void removeAllAssignmentsFromEntities(
        TeamsIdentifier[] entityIds,
        Query retrievalQuery,
        Session hibernateSession)
        throws BaseTeamsException
    {
        log.trace(">>removeAllAssignmentsFromEntities()");
        
        // Query the assignments of all given entities
        log.debug("Executing query...");
        // The rows are loaded first and then deleted one by one, so the session's delete cascades
        // and checks apply; an empty result deletes nothing.
        List assignmentList = executeBatchableQueryWithParamList(retrievalQuery, "teamsIdList",
                                                                 TeamsIdUtil.buildStringListFromIds(entityIds));
        log.debug("Query complete.");
        
        // Delete the retrieved assignments
        batchDeleteEntities(assignmentList, hibernateSession);
        
        log.trace("<<removeAllAssignmentsFromEntities()");
    }
    
    public static final void saveAssignments(
        Collection <? extends HibernateAssignment> assignmentCol,
        StorageContext context)
        throws BaseTeamsException
    {
        Session hibernateSession = context.getHibernateSession();
        batchSaveEntities(assignmentCol, hibernateSession);
    }
    
    /**
     * Each value in the map must be a List of TeamsIdentifier; for example {A:[x,y]} creates the
     * assignments (A,x) and (A,y).
     */
    public static final void createAssignmentsToEntities(
        TeamsIdMap entityIdToAssignedEntityIdListMap,
        Class assignmentClass,
        StorageContext context)
        throws BaseTeamsException
    {
        log.trace(">>createAssignmentsToEntities()");
        
        ArrayList<HibernateAssignment> assignList = new ArrayList<HibernateAssignment>();
        
        try
        {
            // Instantiate all assignments
            for (Iterator entityIds = entityIdToAssignedEntityIdListMap.getTeamsIdSet().iterator(); entityIds.hasNext();)
            {
                TeamsIdentifier entityId = (TeamsIdentifier) entityIds.next();
                
                // For each parent id, go through all the assigned entities ....
                for (Iterator assignedEntityIds = ((List) entityIdToAssignedEntityIdListMap.getAssociatedObjectForTeamsId(entityId)).iterator(); assignedEntityIds.hasNext();)
                {
                    TeamsIdentifier assignmentId = (TeamsIdentifier) assignedEntityIds.next();
                    // The assignment class needs an accessible no-argument constructor; otherwise
                    // the reflection exceptions are wrapped as BaseTeamsException below.
                    HibernateAssignment ha = (HibernateAssignment) assignmentClass.newInstance();
                    
                    // .... and create an assignment for them.
                    ha.setAssignmentId(new HibernateAssignmentId(entityId.asString(), assignmentId.asString()));
                    assignList.add(ha);
                }
            }
            
            // Nothing is saved until every assignment has been built, so a failure while
            // instantiating writes nothing.
            saveAssignments(assignList, context);
        }
        catch (InstantiationException e)
        {
            log.error("Unable to instantiate class with no argument constructor " + assignmentClass);
            throw new BaseTeamsException("message.error.common.internal-processing-error", e.getMessage(), e);
        }
        catch (IllegalAccessException e)
        {
            throw new BaseTeamsException("message.error.common.internal-processing-error", e.getMessage(), e);
        }

        log.trace("<<createAssignmentsToEntities()");
    }
    
    /**
     * Builds transient assignments with the composite ids to delete; batchDeleteEntities resolves
     * them to persistent instances before deleting.
     */
    public static final void removeAssignmentsFromEntities(
        TeamsIdMap entityIdToAssignedEntityIdListMap,
        Class assignmentClass,
        StorageContext context)
        throws BaseTeamsException
    {
        log.debug(">>unassignTermsFromEntities()");
        
        try
        {
            Session hibernateSession = context.getHibernateSession();
            Iterator entityIds = entityIdToAssignedEntityIdListMap.getTeamsIdSet().iterator();
            List<HibernateAssignment> deleteList = new ArrayList<HibernateAssignment>();
            
            // Instantiate all assignments
            while (entityIds.hasNext())
            {
                TeamsIdentifier entityId = (TeamsIdentifier) entityIds.next();
                
                // For each parent id, go through all the assigned entities ...
                for (Iterator assignedEntityIds = ((List) entityIdToAssignedEntityIdListMap.getAssociatedObjectForTeamsId(entityId)).iterator(); assignedEntityIds.hasNext();)
                {
                    TeamsIdentifier assignmentId = (TeamsIdentifier) assignedEntityIds.next();
                    HibernateAssignment ha = (HibernateAssignment) assignmentClass.newInstance();
                    
                    //  .... and create an assignment for them.
                    ha.setAssignmentId(new HibernateAssignmentId(entityId.asString(), assignmentId.asString()));
                    deleteList.add(ha);
                }
            }

            // Delete all collected assignments
            batchDeleteEntities(deleteList, hibernateSession);
        }
        catch (InstantiationException e)
        {
            log.error("Unable to instantiate class with no argument constructor " + assignmentClass.getName());
            throw new BaseTeamsException("message.error.common.internal-processing-error",
                                "Unable to instantiate class with no argument constructor " + assignmentClass.getName(), e);
        }
        catch (IllegalAccessException e)
        {
            throw new BaseTeamsException("message.error.common.internal-processing-error",
                                "Unable to access class " + assignmentClass.getName(), e);
        }
        
        log.debug("<<unassignTermsFromEntities()");
    }
    
    /**
     * Saves the specified entities in batch mode. This means, entities are flushed to the database after a certain number of save operations.
     * @param entityCol The entities to save.
     * @param hibernateSession The Hibernate session to use.
     * @throws BaseTeamsException Indicating any Hibernate exception.
     */
    public static void batchSaveEntities(Collection entityCol,
        Session hibernateSession)
        throws BaseTeamsException
    {
        log.trace(">>batchSaveEntities()");
        
        try
        {
            // Wrapped in an anonymous EntityOperation so flushing and clearing every
            // BATCH_SIZE_FOR_INSERTS_AND_UPDATES entities is shared with the other batch methods.
            handleEntityCollection(entityCol, hibernateSession, new EntityOperation()
            {
                public void process(Object entity, Session hibernateSession)
                {
                    if(log.isDebugEnabled())
                    {
                        log.debug("Saving " + entity.toString());
                    }
                    hibernateSession.save(entity);
                }
            });
        }
        catch(HibernateException he)
        {
            // Only the cause is attached here, while the message includes the HibernateException
            // text.
            throw new BaseTeamsException("message.error.common.database.error",
                                "Unable to save entities: " + he, 
                                he.getCause());
        }
        
        log.trace("<<batchSaveEntities()");
    }
    
    /**
     * Updates the specified entities in batch mode. This means, entities are flushed to the database after a certain number of update operations.
     * @param entityCol The entities to update.
     * @param hibernateSession The Hibernate session to use.
     * @throws BaseTeamsException Indicating any Hibernate exception.
     */
    public static void batchUpdateEntities(
        Collection entityCol,
        Session hibernateSession)
        throws BaseTeamsException
    {
        log.trace(">>batchUpdateEntities()");
        
        try
        {
            handleEntityCollection(entityCol, hibernateSession, new EntityOperation()
            {
                public void process(Object entity, Session hibernateSession)
                {
                    if(log.isDebugEnabled())
                    {
                        log.debug("Updating " + entity.toString());
                    }
                    hibernateSession.update(entity);
                }
            });
        }
        catch(HibernateException he)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                "Unable to delete entities: " + he, he);
        }
        
        log.trace("<<batchUpdateEntities()");
    }
    
    /**
     * Merges the specified entities in batch mode. This means, entities are flushed to the database after a certain number of merge operations.
     * @param entityCol The entities to merge.
     * @param hibernateSession The Hibernate session to use.
     * @throws BaseTeamsException Indicating any Hibernate exception.
     */
    public static void batchMergeEntities(
        Collection entityCol,
        Session hibernateSession)
        throws BaseTeamsException
    {
        log.trace(">>batchMergeEntities()");
        
        try
        {
            handleEntityCollection(entityCol, hibernateSession, new EntityOperation()
            {
                public void process(Object entity,
                    Session hibernateSession)
                {
                    if(log.isDebugEnabled())
                    {
                        log.debug("Updating " + entity.toString());
                    }
                    hibernateSession.merge(entity);
                }
            });
        }
        catch(HibernateException he)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                "Unable to delete entities: " + he, he);
        }
        
        log.trace("<<batchMergeEntities()");
    }
    
    /**
     * Deletes the specified entities in batch mode. This means, entities are flushed to the database after a certain number of deletion operations.
     * @param entityCol The entities to delete.
     * @param hibernateSession The Hibernate session to use.
     * @throws BaseTeamsException Indicating any Hibernate exception.
     */
    public static void batchDeleteEntities(
        Collection entityCol,
        Session hibernateSession)
        throws BaseTeamsException
    {
        log.trace(">>batchDeleteEntities()");
        
        try
        {
            handleEntityCollection(entityCol, hibernateSession, new EntityOperation()
            {
                public void process(Object entity,
                    Session hibernateSession)
                {
                    if(log.isDebugEnabled())
                    {
                        log.debug("Deleting " + entity.toString());
                    }
                    
                    
                    // Delete needs the instance the session already holds for this id; passing a
                    // second copy with the same id would conflict with it.
                    Object existingEntity = getExisitingEntity(entity, hibernateSession);
                    
                    if (existingEntity == null)
                    {
                        // With no cached instance, an assignment is replaced by a session proxy
                        // loaded by its composite id; other entity types are passed to delete as
                        // given.
                        if(entity instanceof HibernateAssignment)
                        {
                            // Load the assignment by its id so that a persistent instance is deleted
                            HibernateAssignment hibernateAssignment = (HibernateAssignment)entity;
                            // The concrete class is used so a proxied assignment still maps to its
                            // entity class.
                            entity = hibernateSession.load(getEntityClass(hibernateAssignment), hibernateAssignment.getAssignmentId());
                        }
                    }
                    else
                    {
                        entity = existingEntity;
                    }
                    
                    hibernateSession.delete(entity);
                }
            });
        }
        catch(HibernateException he)
        {
            throw new BaseTeamsException("message.error.common.database.error", "Unable to delete entities: " + he, he);
        }
        
        log.trace("<<batchDeleteEntities()");
    }
    
    /**
     * Retrieves the instance already held in the session's persistence context for the identifier of the passed object.
     * If there is none, or the lookup fails, null is returned.
     * @param object The object whose persistent instance is looked up.
     * @param hibernateSession The Hibernate session to search.
     * @return The instance held by the session, or null.
     */
    private static Object getExisitingEntity(Object object, Session hibernateSession)
    {
        Object result = null;
        try
        {
            // The proxy is unwrapped first so the entity name and id are read from the real
            // object.
            if (object instanceof HibernateProxy) {
                LazyInitializer li = ((HibernateProxy) object).getHibernateLazyInitializer();
                object = li.getImplementation();
            }

            // Uses Hibernate's internal SessionImplementor API, so the session must be a native
            // implementation.
            SessionImplementor s = (SessionImplementor) hibernateSession;
            String entityName = s.guessEntityName(object);
            EntityPersister persister = s.getEntityPersister(entityName, object);
            // A null id means a transient object, which cannot be in the persistence context.
            Serializable id = persister.getIdentifier(object, s);
            
            if (id != null)
            {
                EntityKey key = new EntityKey(id, persister);
                // Only the first-level cache is checked; no database query is made.
                Object obj = s.getPersistenceContext().getEntity(key);
                if (obj != null)
                {
                    result = obj;
                }
            }
        }
        catch(Exception e)
        {
            log.warn("Hibernate get exisiting entity error", e);
        }
        return result;
    }

    private static Class getEntityClass(Object object)
    {
        
        if (object instanceof HibernateProxy)
        {
            LazyInitializer li = ((HibernateProxy) object).getHibernateLazyInitializer();
            object = li.getImplementation();
        }
        
        return object.getClass();
    }
    
    /**
     * Saves or updates the specified entities in batch mode. This means, entities are flushed to the database after a certain number of save or update
     * operations.
     * @param entityCol The entities to save or update.
     * @param hibernateSession The Hibernate session to use.
     * @throws BaseTeamsException Indicating any Hibernate exception.
     */
    public static void batchSaveOrUpdateEntities(
        Collection entityCol,
        Session hibernateSession)
        throws BaseTeamsException
    {
        log.trace(">>batchSaveOrUpdateEntities()");
        
        try
        {
            handleEntityCollection(entityCol, hibernateSession, new EntityOperation()
            {
                public void process(Object entity,
                    Session hibernateSession)
                {
                    hibernateSession.saveOrUpdate(entity);
                }
            });
        }
        catch(HibernateException he)
        {
            throw new BaseTeamsException("message.error.common.database.error", "Unable to save or update entities: " + he, he.getCause());
        }
        
        log.trace("<<batchSaveOrUpdateEntities()");
    }
    
    
    /**
     * Generic method for batch operations as the batch methods have identical structure
     * @param entityCol The entity collection.
     * @param hibernateSession The Hibernate session.
     * @param handler The object handling each entity.
     */
    private static void handleEntityCollection(
        Collection entityCol,
        Session hibernateSession,
        EntityOperation handler)
    {
        // Counts operations since the last flush so the session cache stays bounded; for example,
        // with batch size 50 and 120 entities it flushes and clears after 50, after 100, and then
        // once more for the last 20.
        boolean debug = log.isDebugEnabled();
        int unsavedCount = 0;
        
        for (Iterator entities = entityCol.iterator(); entities.hasNext();)
        {
            Object entity = entities.next();
            
            if(debug)
            {
                log.debug("Saving " + entity.toString());
            }
            handler.process(entity, hibernateSession);
            unsavedCount++;
            
            if (unsavedCount == DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES)
            {
                hibernateSession.flush();
                // Clearing detaches every entity processed so far, so callers must not rely on
                // earlier instances staying managed.
                hibernateSession.clear();
                unsavedCount = 0;
            }
        }
        // Flushes the rest; an empty collection causes no flush.
        if (unsavedCount > 0)
        {
            hibernateSession.flush();
            hibernateSession.clear();
        }
    }
    
    public static List executeBatchableCriteria(CriteriaBean cr, List objects, StorageContext context, String property)
    {
        return executeBatchableCriteria(cr, objects, context, property, false);
    }
    
    public static List executeComplexBatchableCriteria(CriteriaBean cr, List objects, StorageContext context, String property)
    {
        return executeBatchableCriteria(cr, objects, context, property, true);
    }
    
    private static List executeBatchableCriteria(CriteriaBean criteriaBean, List objects, StorageContext context, String property,
        boolean replaceInWithOr)
    {
        log.debug(">>executeBatchableCriteria()");
        
        List result = new ArrayList(objects.size());
        log.isDebugEnabled();
        
        // Each batch gets a fresh Criteria from the bean, so IN restrictions from earlier batches
        // do not build up.
        for (int startIdx = 0; startIdx < objects.size(); startIdx += DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE)
        {
            Criteria cr = criteriaBean.createNewCriteria();
            int endIdx = Math.min(objects.size(), startIdx + DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE);
            List subList = objects.subList(startIdx, endIdx);
            // The complex variant uses an OR of equality tests instead of IN and leaves out null
            // values.
            cr.add(createINCriteria(subList, property, replaceInWithOr));

            log.debug("Performing query...");
            result.addAll(cr.list());
            log.debug("Query complete.");
        }
        
        log.debug("<<executeBatchableCriteria()");
        
        return result;
    }
    
    
    public static void executeUpdateWithParamList(Query query, List objects, StorageContext context, String property)
    {
        log.debug(">>executeBatchableCriteria()");
        
        log.isDebugEnabled();
        
        // Each batch runs a separate update statement, so the batches do not form one atomic
        // update unless the caller's transaction covers them.
        for (int startIdx = 0; startIdx < objects.size(); startIdx += DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE)
        {
            int endIdx = Math.min(objects.size(), startIdx + DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE);
            List subList = objects.subList(startIdx, endIdx);
            query.setParameterList(property, subList);

            log.debug("Performing query...");
            query.executeUpdate();
            log.debug("Query complete.");
        }
        
        log.debug("<<executeBatchableCriteria()");
    }
    
    private static Criterion createINCriteria(Collection search, String property, boolean replaceInWithOr)
    {
        Criterion result;
        
        if (replaceInWithOr)
        {
            Disjunction d = Restrictions.disjunction();
            boolean hasValue = false;
            
            // Iterates over a copy of the collection; nulls are skipped because an equality test
            // against null matches nothing.
            for (Object s : new ArrayList(search))
            {
                if (s == null) continue;
                
                SimpleExpression c = Restrictions.eq(property, s);
                d.add(c);
                hasValue = true;
            }
            
            // An empty or all-null batch matches no row.
            result = hasValue ? d : Restrictions.sqlRestriction("1=0");
        }
        else
            result = Restrictions.in(property, search);
        
        return result;
    }
    /**
     * Sorts rows (Object[]) of a query that may have run in several batches by the value in the given
     * column, so that rows with the same value are adjacent again: an assignment sorts by its entity id,
     * an identifier by its string form, anything else by its string value. The sort is stable.
     */
    public static void sortMergedResults(List rows, final int column)
    {
        if (rows == null || rows.size() < 2)
        {
            return;
        }
        Collections.sort(rows, new Comparator<Object>()
        {
            public int compare(Object a, Object b)
            {
                return sortKey(a, column).compareTo(sortKey(b, column));
            }
        });
    }

    private static String sortKey(Object row, int column)
    {
        Object value = row instanceof Object[] ? ((Object[]) row)[column] : row;
        if (value instanceof HibernateAssignment)
        {
            value = ((HibernateAssignment) value).getAssignmentId().getEntityTeamsId();
        }
        if (value instanceof TeamsIdentifier)
        {
            return ((TeamsIdentifier) value).asString();
        }
        return String.valueOf(value);
    }

    /**
     * Builds a JPA criteria query selecting every instance of an entity class, ordered by one
     * property.
     *
     * @param session the Hibernate session whose criteria builder is used
     * @param entityClass the mapped entity class
     * @param orderProperty the property to order by, or null for no ordering
     * @param ascending true for ascending order, false for descending
     */
    public static final <T> CriteriaQuery<T> buildJpaCriteriaForEntity(
            Session session, Class<T> entityClass, String orderProperty, boolean ascending)
    {
        CriteriaBuilder builder = session.getCriteriaBuilder();
        CriteriaQuery<T> query = builder.createQuery(entityClass);
        Root<T> root = query.from(entityClass);
        query.select(root);
        if (orderProperty != null)
        {
            query.orderBy(ascending ? builder.asc(root.get(orderProperty)) : builder.desc(root.get(orderProperty)));
        }
        return query;
    }
}
