package com.weldero.server.collection.entity.security;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;
import com.weldero.collection.security.CollectionAccessControlDescriptor;
import com.weldero.collection.security.CollectionAccessPermissions;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.query.Query;

public class CollectionAccessStorageManager {
    private static final Log log = LogFactory.getLog(CollectionAccessStorageManager.class);

	/**
	 * Named query keys are prefixed by this class's name, so the query definitions must be
	 * registered under the same names.
	 */
	private static final String RETRIEVE_ACD_FOR_IDS_QUERY = CollectionAccessStorageManager.class.getName() + ".RETRIEVE_ACD_FOR_IDS";
	private static final String RETRIEVE_ACD_FOR_IDS_QUERY_FOR_ADMIN = CollectionAccessStorageManager.class.getName() + ".RETRIEVE_ACD_FOR_IDS_FOR_ADMIN";

	private static final CollectionAccessStorageManager _instance = new CollectionAccessStorageManager();
	
	/* private constructor is not accessible to clients. singleton pattern */
	private CollectionAccessStorageManager() {
		
	}
	/* implements Singleton Pattern */
	public static final CollectionAccessStorageManager getInstance() {
		return _instance;
	}

    /**
     *
     * @param accessPermissionsEntity List of CollectionShareAccessInfoEntity objects.
     * @param context StorageContext
     */
    public void saveSharedAccessInfoCollection(List<CollectionShareAccessInfoEntity> accessPermissionsEntity, StorageContext context) throws BaseTeamsException {
        try {

            Session hibernateSession = context.getHibernateSession();

            // efficiently batch saves these entities
            HibernateUtil.batchSaveEntities(accessPermissionsEntity, hibernateSession);
        }
        catch (HibernateException e) {
            throw new BaseTeamsException("message.error.collection.database.error", "Database error.", e);
        }
    }

    /**
     * Retrieve collection access types defined in database.
     *
     * @param context Storage context.
     * @return collection access type list.
     * @throws BaseTeamsException Wraps/rethrows any exceptions that occur.
     */
    @SuppressWarnings("unchecked")
    public List<AccessTypeEntity> retrieveAccessTypesList(StorageContext context) throws BaseTeamsException {

        try {

            Session hibernateSession = context.getHibernateSession();
            return hibernateSession.createCriteria(AccessTypeEntity.class).list();
        }
        catch (HibernateException e) {
            throw new BaseTeamsException("message.error.collection.database.error", "Database error.", e);
        }
    }

	/*
	 * Descriptor for users with the administrator role: all permissions are marked as on.
	 */
	public CollectionAccessControlDescriptor getAdministratorDescriptor() {
		log.trace("::getAdministratorDescriptor()");

		CollectionAccessControlDescriptor ret = new CollectionAccessControlDescriptor();
		String[] permissionNames = CollectionAccessPermissions.getPermissionNames();

		for (int i=0; i<permissionNames.length; i++) {
			ret.setPermission(permissionNames[i], true);
		}
		return ret;
	}


    /**
     * Retrieve an access control descriptor object for a single collection/user combination. If the user is an admin
     * then a special "all permissions on" descriptor is returned.
     *
     * @param collectionId Collection Id.
     * @param session Security session of the user.
     * @param context Storage context.
     * @return the user's access control descriptor for the collection, or null if none was found.
     * @throws BaseTeamsException Wraps/rethrows any exceptions that occur.
     */
    public CollectionAccessControlDescriptor retrieveAccessControlDescriptorForCollection(TeamsIdentifier collectionId, SecuritySession session, StorageContext context) throws BaseTeamsException {
        log.trace(">>retrieveAccessControlDescriptorForCollection()");
        if (log.isDebugEnabled()) {
            log.debug("Retrieve descriptor for collection " + collectionId + " and user " + session.getUserId());
        }

        CollectionAccessControlDescriptor ret = null;

        // Looks up by the given identifier, so the result is found only if TeamsIdentifier
        // equality matches the one built from the query's string id.
        ret = retrieveAccessControlDescriptorsForCollections(Stream.of(collectionId.asString()).collect(Collectors.toList()), session, context).get(collectionId);

        log.debug("<<retrieveAccessControlDescriptorForCollection()");
        return ret;
    }

    /**
     * Retrieve a Map of access control descriptor objects for the given collection/user combinations. If the user
     * is an admin then a special "all permissions on" descriptor is returned for each requested collection.
     *
     * @param collectionIds List of Collection Ids.
     * @param session Security session of the user.
     * @param context Storage context.
     * @return Map containing the user's access control descriptors for each collection. The map's key is the collection ID
     * and the map's value is the access control descriptor. Null if no collection ids are given.
     * @throws BaseTeamsException Wraps/rethrows any exceptions that occur.
     */
	@SuppressWarnings("unchecked")
	public Map<TeamsIdentifier,CollectionAccessControlDescriptor> retrieveAccessControlDescriptorsForCollections(List<String> collectionIds, SecuritySession session, StorageContext context) throws BaseTeamsException {
		log.trace(">>retrieveAccessControlDescriptorsForCollections()");
		boolean debug = log.isDebugEnabled();

		Map<TeamsIdentifier,CollectionAccessControlDescriptor> map = new HashMap<TeamsIdentifier,CollectionAccessControlDescriptor>();
		
		// Taken before the null/empty check, so the storage context must have a session even for
		// empty input.
		Session hibernateSession = context.getHibernateSession();
		
		try {
			
			// An empty or null list returns null, not an empty map, so callers must check for
			// null.
			if (collectionIds == null || collectionIds.size() == 0) return null;
			
			// Admins still go through a query so that only collection ids found in the database
			// get a descriptor.
			if (session.isSystemAdministrator()) {
				// special case: admin user is always allowed - no further checks
				log.debug("Is admin user.");
				Query adminQuery = hibernateSession.getNamedQuery(RETRIEVE_ACD_FOR_IDS_QUERY_FOR_ADMIN);
	            // The id list goes through the batching helper, so long lists are not sent as one
	            // oversized IN parameter.
	            List idList = HibernateUtil.executeBatchableQueryWithParamList(adminQuery, "collectionIdList", collectionIds);

                for (Object id : idList) {
                    map.put(new TeamsIdentifier((String) id),
                            getAdministratorDescriptor());
                    if (debug) {
                        log.debug("Added admin descriptor for collection " + id);
                    }
                }
			} else {
				Query query = hibernateSession.getNamedQuery(RETRIEVE_ACD_FOR_IDS_QUERY);
				// Limits rows to the current user's grants.
				query.setParameter("userId", session.getUserId().asString());

                Collection<CollectionAccessControlDescriptorEntity> acdEntityCol = HibernateUtil.executeBatchableQueryWithParamList(query, "collectionIdList", collectionIds);

                for (CollectionAccessControlDescriptorEntity acdEntity : acdEntityCol) {
                    // If the query returns several rows for one collection, the last one wins in
                    // the map.
                    map.put(new TeamsIdentifier(acdEntity.getIdOfAssociatedEntity()),
                            acdEntity.getAccessControlDescriptor());
                    if (debug) {
                        log.debug("Added acd " + acdEntity.getAccessControlDescriptor() + " for collection " + acdEntity.getIdOfAssociatedEntity());
                    }
                }
			}
		}
		catch (HibernateException e) {
			throw new BaseTeamsException("message.error.collection.database.error", "a database error occurred", e);
		}
		
		log.trace("<<retrieveAccessControlDescriptorsForCollections()");
		return map;
	}

}
