package com.eldanex.server.role.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.role.Feature;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.container.entity.AbstractStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Process-wide singleton that stores FETEntity rows and checks role feature mappings.
 */
public class FETStorageManager extends AbstractStorageManager<FETEntity>
{

	private static FETStorageManager instance = new FETStorageManager();


	/**
	 * Returns the single instance of FETStorageManager
	 */
	public static FETStorageManager getInstance()
	{
		return instance;
	}


	/**
	 * Constructors are declared private to disallow new instances
	 */
	private FETStorageManager() {
	    super(FETEntity.class);
	}
	
	/**
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void deleteAll(StorageContext context)
	throws BaseTeamsException
	{
		Session session = context.getHibernateSession();
		// The named query must be defined in the Hibernate mapping under exactly this name. The
		// bulk update skips the session cache, so entities already loaded may no longer match the
		// database.
		Query q = session.getNamedQuery("com.eldanex.server.role.entity.FETStorageManager.DELETE_ALL");
        q.executeUpdate();
	}


    public boolean checkRoleContainsStandardFeatures(TaskRequest request, SecuritySession session, Long roleId) throws BaseTeamsException
    {
        log.trace(">>checkRoleContainsStandardFeatures()");
        boolean flag = false;
        // Finds all mapping for this role
        List<FETRoleMapping> fetMappings = FETRoleMappingStorageManager.getInstance().getMappingsForRole(request.getStorageContext(),roleId);
        // Convert the mappings to a list of FeatureIds
        List<Feature> feature = new ArrayList<Feature> ();
        for (FETRoleMapping fetMapping : fetMappings)
        {
            Feature mapping = new Feature();
            mapping.setId(fetMapping.getFetId());
            feature.add(mapping);
        }
        flag = checkStandardFeatureExists(feature);
        log.trace("<<checkRoleContainsStandardFeatures()");
        return flag;
    }
    /**
     * Function to check permission of Standard Features, called by checkRoleContainsStandardFeatures()
     * @param features Features permission of a role
     * @return true if mandatory features exists
     */
    public boolean checkStandardFeatureExists(List<Feature> features)
    {
        log.trace(">>checkStandardFeatureExists()");
        boolean flag = false;
        for (Feature featurePermission : features)
        {
            // The id is matched by substring, not equality, so any id containing one of these
            // fragments counts. For example, an id ending in ".IMPORT" matches. One match is
            // enough, and the loop keeps going without changing the result.
            if ((featurePermission.getId().asString().contains("ASSET.EDIT_PROPERTIES.SINGLE") || featurePermission.getId().asString().contains("JOB_INITIATOR") || featurePermission.getId().asString().contains("IMPORT")))
            {
                    flag = true;
            }
        }
        log.trace("<<checkStandardFeatureExists()");
        return flag;
    }



    /**
     * As checkStandardFeatureExists, for a list of feature ids.
     */
    public boolean checkStandardFeatureIdsExist(List<TeamsIdentifier> featureIds)
    {
        List<Feature> features = new ArrayList<Feature>();
        for (TeamsIdentifier featureId : featureIds)
        {
            Feature feature = new Feature();
            feature.setId(featureId);
            features.add(feature);
        }
        return checkStandardFeatureExists(features);
    }

	public List<FETEntity> retrieveAllFETEntityByKey(
			List<? extends Serializable> keys,
			StorageContext context) throws BaseTeamsException
	{
        Session session = context.getHibernateSession();
        List<FETEntity> result = new ArrayList<FETEntity>();
        for (Serializable key : keys)
        {
			// session.get returns null for a missing key, so the list can hold nulls at those
			// positions. It stays the same length and order as keys.
			FETEntity entity = session.get(FETEntity.class, key);
			// Detaching makes later changes to the returned entity stay out of the session, so
			// they are not flushed back to the database.
			if (entity != null) session.evict(entity); // detach the entity from the hibernate session (Hibernate 5 refuses null)
			result.add(entity);
		}
		return result;
	}

	/**
	 * Returns the features enabled for the role: those its FET mappings name.
	 */
	public List<FETEntity> retrieveAllEnabledFETEntityForRole(Long roleId, StorageContext context)
	throws BaseTeamsException
	{
		List<FETRoleMapping> fetMappings = FETRoleMappingStorageManager.getInstance().getMappingsForRole(context, roleId);
		List<TeamsIdentifier> fetIds = new ArrayList<TeamsIdentifier>();
		for (FETRoleMapping fetMapping : fetMappings)
		{
			fetIds.add(fetMapping.getFetId());
		}
		List<FETEntity> result = new ArrayList<FETEntity>();
		for (FETEntity entity : retrieveAllFETEntityByKey(fetIds, context))
		{
			if (entity != null)
			{
				result.add(entity);
			}
		}
		return result;
	}

}
