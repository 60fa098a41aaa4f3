/*
 * Reads and writes per-user recently-accessed records through the Hibernate session that each
 * caller's StorageContext supplies, so the single shared instance keeps no per-call state. Save,
 * update and delete-oldest each flush right away, so their SQL reaches the database before the
 * method returns. Lookups filter on the owning user, the object type or the asset id. The listing
 * method joins each record to the asset entity with the same id so that it can sort on that
 * entity's name, import date and content type.
 */
package com.eldanex.server.recent.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.recent.RecentAccessAssetSortCriteria;
import com.eldanex.recent.RecentAccessConstants;
import com.eldanex.recent.RecentAccessContainerSortCriteria;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class RecentAccessObjectEntityStorageManager implements TeamsStorageManager {

	private static final Log log = LogFactory.getLog(RecentAccessObjectEntityStorageManager.class);
	
    /**
     * Created eagerly when the class loads; the instance has no fields, so all callers can share
     * it.
     */
    private static final RecentAccessObjectEntityStorageManager _instance =
        new RecentAccessObjectEntityStorageManager();

    /**
     * Private constuctor. Use the getInstance method.
     */
    private RecentAccessObjectEntityStorageManager() {

    }

    /**
     * Returns the one and only instance of this class.
     */
    public static final RecentAccessObjectEntityStorageManager getInstance() {

        return _instance;
    }
    
    /**
     * Inserts a new record. The entity's id and user id should already be set, as the entity's
     * one-argument constructor does by copying them from the wrapped object.
     */
    public void saveRecentAccessObject(RecentAccessObjectEntity recentAccessObjectEntity, 
            StorageContext context) throws BaseTeamsException {
        log.trace(">>saveRecentAccessObject()");
        Session session = context.getHibernateSession();
            
        session.save(recentAccessObjectEntity);
        // Flushing sends the insert now instead of at commit.
        session.flush();
        
        log.trace("<<saveRecentAccessObject()");
    }
    
    /**
     * Writes changes of an entity that Hibernate treats as already stored, then flushes like the
     * save method.
     */
    public void updateRecentAccessObject(RecentAccessObjectEntity recentAccessObjectEntity, 
            StorageContext context) throws BaseTeamsException {
        log.trace(">>saveRecentAccessObject()");
        Session session = context.getHibernateSession();
            
        session.update(recentAccessObjectEntity);
        session.flush();
        
        log.trace("<<saveRecentAccessObject()");
    }
    
    /**
     * Removes the single record of the given type for this user with the earliest access date. If
     * the user has no such record, nothing is deleted and no error is raised.
     */
    public void deleteOldestRecentAccessObject(String objectType, UserIdentifier userId,
            StorageContext context) throws BaseTeamsException {
        log.trace(">>deleteLastRecentAccessObject()");
        
        Session hibersession = context.getHibernateSession();
        // Ascending order by access date puts the oldest record first, and the row limit below
        // keeps only that one.
        Criteria criteria = hibersession
            .createCriteria(RecentAccessObjectEntity.class)
            .addOrder(Order.asc("recentAccessObject.accessDate"))
            .add(Restrictions.eq("userId", userId))
            .add(Restrictions.eq("recentAccessObject.objectType",
                objectType));
        criteria.setMaxResults(1);
        
        List<RecentAccessObjectEntity> recentAccessObjectDetailsEntities = criteria.list();
        
        RecentAccessObjectEntity recentAccessObjectDetailsEntity = null;
        if (recentAccessObjectDetailsEntities != null && recentAccessObjectDetailsEntities.size() > 0) {
            recentAccessObjectDetailsEntity = recentAccessObjectDetailsEntities.get(0);
        }
        
        if (recentAccessObjectDetailsEntity != null) {
            hibersession.delete(recentAccessObjectDetailsEntity);
            hibersession.flush();
        }
        
        log.trace(">>deleteLastRecentAccessObject()");
    }
    
    /**
     * Counts the user's records of one type by loading them all and taking the list size, so the
     * cost grows with the number of rows. The result is 0 when nothing matches.
     */
    public int getRecentAccessObjectsLength(UserIdentifier userId, String objectType,
            StorageContext context) throws BaseTeamsException {
        log.trace(">>getRecentAccessObjectsLength()");
        
        int length = 0;
        Session session = context.getHibernateSession();
        
        // Here the user filter goes through the wrapped object's user id property, not the
        // entity's own userId field.
        Criteria criteria = session.createCriteria(RecentAccessObjectEntity.class)
            .add(Restrictions.eq("recentAccessObject.userId", userId))
            .add(Restrictions.eq("recentAccessObject.objectType", objectType));
        
        List<RecentAccessObjectEntity> recentAccessObjectEntities = criteria.list();
        
        if (recentAccessObjectEntities != null) {
            length = recentAccessObjectEntities.size();
        }
        
        log.trace("<<getRecentAccessObjectsLength()");
        return length;
    }
    
    /**
     * Finds the record for one asset and one user, or returns null when there is none.
     */
    public RecentAccessObjectEntity getRecentAccessObjectEntity(AssetIdentifier id, UserIdentifier userId, 
            StorageContext context) throws BaseTeamsException {
        log.trace(">>getRecentAccessObjectEntity()");
        
        RecentAccessObjectEntity recentAccessObjectEntity = null;
        Session session = context.getHibernateSession();
        Criteria criteria = session.createCriteria(RecentAccessObjectEntity.class)
            .add(Restrictions.eq("id", id))
            .add(Restrictions.eq("userId", userId));
        criteria.setMaxResults(1);
        
        List<RecentAccessObjectEntity> recentAccessObjectEntities = criteria.list();
        
        if (recentAccessObjectEntities != null && recentAccessObjectEntities.size() > 0) {
            recentAccessObjectEntity = recentAccessObjectEntities.get(0);
        }
        
        log.trace("<<getRecentAccessObjectEntity()");
        return recentAccessObjectEntity;
    }
    
	/**
	 * Pages through one user's records of the given type in a requested order. The sort lists are
	 * read only for their own type: asset criteria for ASSET and container criteria for CONTAINER.
	 * The other list is ignored.
	 */
	public List<RecentAccessObjectEntity> retrieveRecentAccessObjectsByType(
	    RecentAccessConstants.RecentAccessObjectType objectType, UserIdentifier userId, int startIndex, int count,
	    List<RecentAccessAssetSortCriteria> recentAccessAssetSortCriterias, List<RecentAccessContainerSortCriteria> recentAccessContainerSortCriterias,
		StorageContext context) throws BaseTeamsException {
		log.trace(">>retrieveRecentAccessObjectsByType()");
		
		Session session = context.getHibernateSession();
		// Uses an HQL theta join: only records that have an asset entity with the same id are
		// returned.
		StringBuffer queryStringBuffer = new StringBuffer();
		queryStringBuffer.
		    append("select rao from RecentAccessObjectEntity rao, com.eldanex.server.uoi.entity.UoiEntity uoi ").
		    append("where rao.recentAccessObject.objectType = :objectType ").
		    append("and rao.userId = :userId ").
		    append("and rao.id = uoi.id ").
		    append("order by ");
		
		// An empty or null list of sort criteria falls back to the newest access first.
		if (objectType == RecentAccessConstants.RecentAccessObjectType.ASSET) {
		    if (recentAccessAssetSortCriterias != null && recentAccessAssetSortCriterias.size() > 0) {
		        int sortOrderCount = 0;
		        // Removes repeated criteria as decided by their equals method, while keeping the
		        // order in which each first appeared.
		        LinkedHashSet<RecentAccessAssetSortCriteria> uniqSortOrders = new LinkedHashSet<RecentAccessAssetSortCriteria>();
		        for (RecentAccessAssetSortCriteria sortOrder: recentAccessAssetSortCriterias) {
		            if (!uniqSortOrders.contains(sortOrder)) {
		                uniqSortOrders.add(sortOrder);
		            }
		        }
		            
		        for (RecentAccessAssetSortCriteria sortOrder : uniqSortOrders) {
		            sortOrderCount++;
		            
		            // Each criterion adds a column and then a direction. Name sorting uses
		            // lower(), so case is ignored.
		            switch (sortOrder.getSortField()) {
		                case CREATION_DATE: queryStringBuffer.append(" uoi.dateImported");
		                    break;
		                case NAME: queryStringBuffer.append(" lower(uoi.name)");
                            break;
                        case CONTENT_TYPE: queryStringBuffer.append(" uoi.contentType");
                            break;
                        case MOST_RECENTLY_ACCESSED: queryStringBuffer.append(" rao.recentAccessObject.accessDate");
                            break;
		            }
		            
		            switch (sortOrder.getSortOrder()) {
		                case ASCENDING: queryStringBuffer.append(" asc ");
		                    break;
		                case DESCENDING: queryStringBuffer.append(" desc ");
		                    break;
		            }
		            
		            // A comma goes after every term except the last. With NAME ascending then
		            // MOST_RECENTLY_ACCESSED descending, the clause reads "lower(uoi.name) asc ,
		            // rao.recentAccessObject.accessDate desc".
		            if (sortOrderCount != uniqSortOrders.size()) {
		                queryStringBuffer.append(",");
		            }
		        }
		    } else {
		        // apply default postfix
		        // default sort: most recently accessed
		        queryStringBuffer.append(" rao.recentAccessObject.accessDate desc");
		    }
		} else if (objectType == RecentAccessConstants.RecentAccessObjectType.CONTAINER) {
            // Follows the same steps as the asset branch, but containers have no content-type sort
            // field.
            if (recentAccessContainerSortCriterias != null && recentAccessContainerSortCriterias.size() > 0) {
                int sortOrderCount = 0;
                LinkedHashSet<RecentAccessContainerSortCriteria> uniqSortOrders = new LinkedHashSet<RecentAccessContainerSortCriteria>();
                for (RecentAccessContainerSortCriteria sortOrder: recentAccessContainerSortCriterias) {
                    if (!uniqSortOrders.contains(sortOrder)) {
                        uniqSortOrders.add(sortOrder);
                    }
                }
                    
                for (RecentAccessContainerSortCriteria sortOrder : uniqSortOrders) {
                    sortOrderCount++;
                    
                    switch (sortOrder.getSortField()) {
                        case CREATION_DATE: queryStringBuffer.append(" uoi.dateImported");
                            break;
                        case NAME: queryStringBuffer.append(" lower(uoi.name)");
                            break;
                        case MOST_RECENTLY_ACCESSED: queryStringBuffer.append(" rao.recentAccessObject.accessDate");
                            break;
                    }
                    
                    switch (sortOrder.getSortOrder()) {
                        case ASCENDING: queryStringBuffer.append(" asc ");
                            break;
                        case DESCENDING: queryStringBuffer.append(" desc ");
                            break;
                    }
                    
                    if (sortOrderCount != uniqSortOrders.size()) {
                        queryStringBuffer.append(",");
                    }
                }
            } else {
                // apply default postfix
                // default sort: most recently accessed
                queryStringBuffer.append(" rao.recentAccessObject.accessDate desc");
            }
		}
		
		// Only the two values below are bound as named parameters. The sort text built above comes
		// only from fixed strings chosen by enum value.
		Query query = session.createQuery(queryStringBuffer.toString());
		// The type is bound by its enum constant name and the user by its string form, as the
		// mapped columns hold them.
		query.setParameter("objectType", objectType.name());
		query.setParameter("userId", userId.asString());
		
		// A start index of zero or less leaves paging at the first row.
		if (startIndex > 0) {
		    query.setFirstResult(startIndex);
		}
		
		// A count of zero or less returns every matching row.
		if (count > 0) {
		    query.setMaxResults(count);
		}
		
		List<RecentAccessObjectEntity> recentAccessObjectEntities = query.list();
		
		log.trace("<<retrieveRecentAccessObjectsByType()");
		return recentAccessObjectEntities;
	}
	
	/**
	 * Deletes the record for this asset for every user, for example when the asset itself goes
	 * away.
	 */
	public void deleteRecentAccessObjects(AssetIdentifier assetIdentifier, StorageContext context)
	    throws BaseTeamsException {
	    log.trace(">>deleteRecentAccessObjects()");
	    
	    Session session = context.getHibernateSession();
        // An HQL bulk delete runs directly in the database; entities already loaded in the session
        // are not removed from it.
        Query query = session.createQuery("delete com.eldanex.server.recent.entity.RecentAccessObjectEntity entity where entity.id = :id");
        query.setParameter("id", assetIdentifier.asString());
        
        // executeUpdate returns the number of rows deleted, so zero means the asset had no
        // recent-access records.
        int result = query.executeUpdate();
        if (result > 0) {
            log.debug("Recent access objects was removed");
        }
	    
	    log.trace("<<deleteRecentAccessObjects()");
	}
}
