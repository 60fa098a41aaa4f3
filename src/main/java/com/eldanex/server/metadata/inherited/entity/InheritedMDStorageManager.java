/*
 * Persists inherited metadata field definitions and queries or deletes their values, always
 * through the Hibernate session carried by the StorageContext. The create paths give the field and
 * its entity one shared SHA-based digest identifier before a batch save. getInheritedValues
 * collects parent container ids from container paths and fetches their stored values in batches.
 * It then keeps only the entries allowed by an optional model-to-fields map and by each field's
 * inheritance type. Bulk deletions and indexer staging reads go through named queries, and some
 * reads return scrollable cursors instead of lists.
 */
package com.eldanex.server.metadata.inherited.entity;

import com.eldanex.common.digest.Digest;
import com.eldanex.common.digest.TeamsDigestException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.LightContainer;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CategoryFieldMapId;
import com.eldanex.metadata.ModelCategoryMapId;
import com.eldanex.metadata.inherited.InheritedMetadataField;
import com.eldanex.server.common.entity.CriteriaBean;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class InheritedMDStorageManager
{
	/**
	 * singleton instance
	 */
	private static InheritedMDStorageManager instance = new InheritedMDStorageManager();
	
	private static final Log log = LogFactory.getLog(InheritedMDStorageManager.class);
	
	
	/**
	 * Full accesses to instance
	 */
	public static InheritedMDStorageManager getInstance()
	{
		return instance;
	}
	
	
	/**
	 * Builds a field from the arguments, identifies it through generateId, and saves the wrapping
	 * entity as a one-element batch via asList. The returned entity already carries the new
	 * identifier.
	 */
	public InheritedMetadataFieldEntity createInheritedFiled(TeamsIdentifier containerTypeId, ModelCategoryMapId mcId, CategoryFieldMapId cfId, InheritedMetadataField.InheritanceType inheritanceType, StorageContext context)  throws BaseTeamsException
	{
		
		InheritedMetadataFieldEntity entity = new InheritedMetadataFieldEntity();
		InheritedMetadataField field = new InheritedMetadataField();
		field.setContainerTypeId(containerTypeId);
		field.setCategoryFieldMapId(cfId);
		field.setModelCategoryMapId(mcId);
		field.setInheritanceType(inheritanceType);
		// generateId writes the same identifier into both the field and the entity. It runs before
		// setField and the save, so the entity is stored with that id.
		generateId(entity, field);
		entity.setField(field);
		HibernateUtil.batchSaveEntities(asList(entity), context.getHibernateSession());
		return entity;
	}
	
	
	/**
	 * Updates every entity in one batch, then returns their wrapped fields in the collection's
	 * iteration order. An empty collection gives an empty list.
	 */
	public List<InheritedMetadataField> updateFields(Collection<InheritedMetadataFieldEntity> fields, StorageContext context)  throws BaseTeamsException
	{
		HibernateUtil.batchUpdateEntities(fields, context.getHibernateSession());
		List<InheritedMetadataField> list = new ArrayList(fields.size());
		for (InheritedMetadataFieldEntity f : fields)
			list.add(f.getField());
		return list;
	}
	
	/**
	 * Updates a single entity directly on the session instead of going through the batch helper.
	 */
	public InheritedMetadataField updateField(InheritedMetadataFieldEntity fieldEntity, StorageContext context) throws BaseTeamsException
	{
		 context.getHibernateSession().update(fieldEntity);
		 return fieldEntity.getField();
	}
	
	/**
	 * Each field gets a fresh identifier written into the caller's own field object. The returned
	 * list is a new list holding those same field objects, now carrying their ids.
	 */
	public List<InheritedMetadataField> createNewFields(Collection<InheritedMetadataField> fields, StorageContext context)  throws BaseTeamsException
	{
		List<InheritedMetadataFieldEntity> list = new ArrayList(fields.size());
		for (InheritedMetadataField f : fields)
		{
			InheritedMetadataFieldEntity entity = new InheritedMetadataFieldEntity();
			generateId(entity, f);
			entity.setField(f);
			list.add(entity);
		}
		HibernateUtil.batchSaveEntities(list, context.getHibernateSession());
		return new ArrayList(fields);
	}
	
	public void generateId(InheritedMetadataFieldEntity entity, InheritedMetadataField field)
    {
		try {
			// A digest generated for "SHA" is turned into its string form, and that string becomes
			// the identifier. A TeamsDigestException is rethrown as the unchecked
			// HibernateException, so callers see it as a runtime failure.
			String uuid = Digest.toString(Digest.generateUniqueDigest("SHA"));
			TeamsIdentifier id = new TeamsIdentifier(uuid);
			field.setId(id);
			entity.setId(id);
			
		} catch (TeamsDigestException ex) {
			throw new HibernateException(ex);
		}
		
    }
	
    public List<InheritedMetadataFieldEntity> getAllInheritedFields(TeamsIdentifier containerTypeId, StorageContext context) throws BaseTeamsException
    {
    	Session session = context.getHibernateSession();
    	Criteria cr = session.createCriteria(InheritedMetadataFieldEntity.class);
    	// Filters on the nested property path field.containerTypeId. When no field belongs to the
    	// type, the result is an empty list.
    	cr.add(Restrictions.eq("field.containerTypeId", containerTypeId));
        return cr.list();
    }
   
    public List<InheritedMetadataFieldValueEntity> getAllInheritedValues(List<TeamsIdentifier> child, List<ContainerPath> path, StorageContext context) throws BaseTeamsException
    {
    	// Passing null for modelToFields turns off model and field filtering, so only the
    	// inheritance-type rules decide what is returned.
    	return getInheritedValues(child, path, null, context);
    }
    
    
   @SuppressWarnings("unchecked")
   public List<InheritedMetadataFieldValueEntity> getInheritedValues(List<TeamsIdentifier> child, List<ContainerPath> path, Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFields, StorageContext context) throws BaseTeamsException
    {
    	// Element 0 of each path's parents is treated as the direct parent. A path with no parents
    	// adds nothing, and the set collapses repeats across paths.
    	Set<TeamsIdentifier> directParents = new HashSet<TeamsIdentifier>();
    	for (ContainerPath p : path)
    	{
    		List<LightContainer> parents = p.getParents();
    		if (parents.size() > 0)
    		{
    			directParents.add(parents.get(0).getOriginalUoiId());
    		}
    	}
    	// Takes every ancestor of every path, so values of any level are fetched and ONE_LEVEL
    	// ones are narrowed afterwards.
    	Set<TeamsIdentifier> parents = new HashSet<TeamsIdentifier>();
    	for (ContainerPath p : path)
    	{
    		for (LightContainer lc : p.getParents())
    		{
    			parents.add(lc.getOriginalUoiId());
    		}
    	}
    	Session session = context.getHibernateSession();
    	List<InheritedMetadataFieldValueEntity> data = null;
    	boolean filterByModelAndFields = false;
    	// An empty map is treated the same as null.
    	if (modelToFields != null && modelToFields.size() > 0)
    		filterByModelAndFields = true;
    	/*
    	 * Values of all parent containers are fetched in batches.
    	 */
    	CriteriaBean cr = new CriteriaBean(session, InheritedMetadataFieldValueEntity.class);
    	
    	// The parent ids are matched against value.valueId.uoiId, and the helper runs the criteria
    	// over that id list in batches.
    	data = HibernateUtil.executeBatchableCriteria(cr, new ArrayList(parents), context, "value.valueId.uoiId");
    	
    	List<InheritedMetadataFieldValueEntity> result = new ArrayList<InheritedMetadataFieldValueEntity>();
    	for (InheritedMetadataFieldValueEntity ent : data)
    	{
    		boolean canAdd = true;
    		// When filtering, an entry stays only if its model id is a key in the map and that
    		// key's list holds its field id. For example, with {M1:[F1]}, M1/F1 is kept, M1/F2 is
    		// dropped, and M2 with any field is dropped.
    		if (filterByModelAndFields)
    		{
    			String modelId = ent.getField().getField().getModelCategoryMapId().getModelId();
    			Object fieldsListObj = modelToFields.get(new TeamsIdentifier(modelId));
    			if (fieldsListObj != null)
    			{
    				List<TeamsIdentifier> fieldsList = (List) fieldsListObj;
    				String fieldId = ent.getField().getField().getCategoryFieldMapId().getFieldId();
    				if (!fieldsList.contains(new TeamsIdentifier(fieldId)))
    					canAdd = false;
    			} else
    			{
    				canAdd = false;
    			}
    		}
    		switch (ent.getField().getField().getInheritanceTypeEnum())
    		{
    			case ONE_LEVEL:
    				// one-level values only come from a direct parent
    				TeamsIdentifier uoiId = ent.getId().getUoiId();
    				// A ONE_LEVEL value owned by a container outside directParents is skipped by
    				// continue. A value that passes this check has no break, so it falls through
    				// into ALL_LEVELS.
    				if (!directParents.contains(uoiId))
    					continue;
    			case ALL_LEVELS:
    				// Both inheritance types share this canAdd test.
    				if (canAdd)
    					result.add(ent);
    				break;
    			// Inheritance types other than ONE_LEVEL and ALL_LEVELS are never added.
    			default:
    				break;
    		}
    	}
    	return result;
    }
   
   /**
    * Returns a mutable single-element list so one entity can be fed to the batch save helpers.
    */
   public static <A> List<A> asList(A o)
   {
	   List<A> result = new ArrayList(1);
	   result.add(o);
	   return result;
   }
   
   public boolean isFieldInherited(TeamsIdentifier containerTypeId, TeamsIdentifier fieldId, StorageContext context) throws BaseTeamsException
   {
	   Session session = context.getHibernateSession();
   		Criteria cr = session.createCriteria(InheritedMetadataFieldEntity.class);
   		cr.add(Restrictions.eq("field.containerTypeId", containerTypeId));
   		cr.add(Restrictions.eq("field.categoryFieldMapId.fieldId", fieldId.asString()));
   		// Loads every matching entity just to test for at least one. Matching requires both the
   		// container type and the field id string.
   		return cr.list().size() > 0;
   }
    
    public void removeInheritedValues(List<TeamsIdentifier> inheritedFieldIds, StorageContext context)  throws BaseTeamsException
    {
    	Session session = context.getHibernateSession();
        // Bulk executeUpdate runs in the database and does not change entities already loaded into
        // this session.
        Query query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.DELETE_VALUES");
        query.setParameterList("idList", inheritedFieldIds);
        query.executeUpdate();
    
    }
    
    public void removeInheritedValuesForContainers(List<TeamsIdentifier> containerList, List<TeamsIdentifier> inheritedFieldIds, StorageContext context)  throws BaseTeamsException
    {
    	Session session = context.getHibernateSession();
        // Deletes only rows matching both lists: values of the given inherited fields within the
        // given containers.
        Query query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.DELETE_VALUES_CONTAINERS");
        query.setParameterList("idList", inheritedFieldIds);
        query.setParameterList("containerList", containerList);
        query.executeUpdate();
    
    }
    
    public void removeInheritedFields(List<TeamsIdentifier> inheritedFieldIds, StorageContext context)  throws BaseTeamsException
    {
    	Session session = context.getHibernateSession();
        Query query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.DELETE_FIELDS");
        query.setParameterList("idList", inheritedFieldIds);
        query.executeUpdate();
    }
    
    public void removeInheritedFieldsForType(TeamsIdentifier containerTypeId, StorageContext context)  throws BaseTeamsException
    {
    	Session session = context.getHibernateSession();
        Query query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.DELETE_FIELDS_FOR_TYPE");
        query.setParameter("id", containerTypeId);
        query.executeUpdate();
    }
    public void removeInheritedFieldsForContainer(TeamsIdentifier uioId, StorageContext context)  throws BaseTeamsException
    {
    	Session session = context.getHibernateSession();
        // Deletes by the values-for-container named query, keyed on the single id passed in.
        Query query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.DELETE_VALUES_FOR_CONTAINER");
        query.setParameter("id", uioId);
        query.executeUpdate();
    }
    
    
    public ScrollableResults getInheritedValuesByField(TeamsIdentifier inheritedFieldId, Session session)
    {
    	Query query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.GET_ASSSET_IDS_BY_INHERITED_FIELD_ID");
		query.setParameter("id", inheritedFieldId);
		// A forward-only scroll with the batch-size fetch size streams rows in chunks instead of
		// loading them all. The caller owns the cursor, and the session must stay open while it is
		// read.
		query.setFetchSize(DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES);
		return query.scroll(ScrollMode.FORWARD_ONLY);
    }
    
    public List<InheritedMetadataFieldValueEntity> getInheritedValuesByAssets(NestedTreeUtils.UoiList assetList, Session session)
    {
    	Query query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.GET_FIELD_VALUES_BY_ASSET_ID_LIST");
		// Unlike the field-id lookup, this loads every matching value into memory at once.
		query.setParameterList("ids", assetList);
		return query.list();
    }
    
    public ScrollableResults getIndexerQueueStagingEntities(NestedTreeUtils.OriginalUoiList list, String inheritedMDfieldId, Session session, boolean hierarchialCoverage)
    {
    	Query query;
    	// A non-empty field id selects the field-specific staging query and ignores
    	// hierarchialCoverage. A null or empty id lets the flag choose between the hierarchical
    	// and the individual query.
    	if (inheritedMDfieldId != null && inheritedMDfieldId.length() > 0)
    	{
    		query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.GENERATE_IMD_STAGING_DATA");
    		query.setString("fieldId", inheritedMDfieldId);
    		query.setParameterList("idList", list);
    	} else
    	{
    		if (hierarchialCoverage)
    			query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.GENERATE_STAGING_DATA_HIERARCHIAL");
    		else
    			query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.GENERATE_STAGING_DATA_INDIVIDUAL");
    		query.setParameterList("idList", list);
    	}
    	return query.scroll();
    }
    
    public ScrollableResults getIndexerQueueStagingEntities(NestedTreeUtils.OriginalUoiList list, String inheritedMDfieldId, Session session)
    {
    	Query query;
    	if (inheritedMDfieldId != null && inheritedMDfieldId.length() > 0)
    	{
    		query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.GENERATE_IMD_STAGING_DATA_ASSETS");
    		query.setString("fieldId", inheritedMDfieldId);
    		query.setParameterList("idList", list);
    	} else
    	{
    		query =  session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.GENERATE_STAGING_DATA_ASSETS");
    		query.setParameterList("idList", list);
    	}
    	return query.scroll();
    }
    
    public NestedTreeUtils.OriginalUoiList getContainerIds(NestedTreeUtils.OriginalUoiList list, StorageContext context)  throws BaseTeamsException
	{
    	
	   	CriteriaBean container = new CriteriaBean(context.getHibernateSession(), LinkMatrixEntity.class);
		// Projects distinct child ids of link-matrix nodes whose asset flag is false. The batched
		// criteria limits them to the ids in the given list.
		container.setProjection(Projections.distinct(Projections.property("node.childId")));
		container.add(Restrictions.eq("node.asset", false));
		
		return new NestedTreeUtils.OriginalUoiList(HibernateUtil.executeBatchableCriteria(container, list, context, "node.childId"));
	}
    
    public List<InheritedMetadataFieldEntity> getAllInheritedMetadataForFieldId(TeamsIdentifier inheritedFieldId, TeamsIdentifier modelId, StorageContext context) throws BaseTeamsException
    {
    	Session session = context.getHibernateSession();
    	Criteria cr = session.createCriteria(InheritedMetadataFieldEntity.class);
    	// Each filter is optional. With both arguments null, every inherited field entity is
    	// returned.
    	if (inheritedFieldId != null) 
    	{
    		cr.add(Restrictions.eq("field.categoryFieldMapId.fieldId", inheritedFieldId.asString()));
    	} 
    	if (modelId != null) 
    	{
    		cr.add(Restrictions.eq("field.modelCategoryMapId.modelId", modelId.asString()));
    	}
    	return cr.list();
    }
    
    public List<InheritedMetadataFieldEntity> getAllInheritedMetadataForFieldIds(List<TeamsIdentifier> fieldIdList, StorageContext context) throws BaseTeamsException
    {
    	Session session = context.getHibernateSession();
    	
    	List<String> fieldStringIdList = new ArrayList<String>();
    	// A null list returns null rather than an empty list. The ids are converted with toString
    	// before being bound to the named query.
    	if (fieldIdList != null) 
    	{
	    	for(TeamsIdentifier fieldId : fieldIdList)
	    	{
	    		fieldStringIdList.add(fieldId.toString());
	    	}
	    	Query query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.GET_FIELDS_BY_FIELD_ID_LIST");
	    	query.setParameterList("ids", fieldStringIdList);
	    	return query.list();
    	}
    	return null;
    }
	
	
}
