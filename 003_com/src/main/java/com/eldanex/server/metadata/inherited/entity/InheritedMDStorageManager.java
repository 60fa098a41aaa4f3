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

/**
 * Eager singleton: the instance is built at class load, and it holds no state, so all work goes
 * through the session in the supplied context.
 */
public class InheritedMDStorageManager {
	private static InheritedMDStorageManager instance = new InheritedMDStorageManager();

	private static final Log log = LogFactory.getLog(InheritedMDStorageManager.class);

	/**
	 * Gets a singleton instance of this class
	 * 
	 * @return the singleton instance
	 */
	public static InheritedMDStorageManager getInstance() {
		return instance;
	}

	/**
	 * Creates a new inherited metadata field definition
	 * 
	 * @param containerTypeId
	 *            the container type id
	 * @param mcId
	 *            the model-category mapping id
	 * @param cfId
	 *            the category-field mapping id
	 * @param inheritanceType
	 *            the type of inheritance
	 * @param context
	 *            the request context
	 * @return returns a newly created entity
	 * @throws BaseTeamsException
	 *             if an exception occurs
	 */
	public InheritedMetadataFieldEntity createInheritedFiled(TeamsIdentifier containerTypeId, ModelCategoryMapId mcId,
			CategoryFieldMapId cfId, InheritedMetadataField.InheritanceType inheritanceType, StorageContext context)
			throws BaseTeamsException {
		InheritedMetadataFieldEntity entity = new InheritedMetadataFieldEntity();
		InheritedMetadataField field = new InheritedMetadataField();
		field.setContainerTypeId(containerTypeId);
		field.setCategoryFieldMapId(cfId);
		field.setModelCategoryMapId(mcId);
		field.setInheritanceType(inheritanceType);
		// The id must be set on both entity and field before saving, since the save writes the
		// entity whose field carries the same id.
		generateId(entity, field);
		entity.setField(field);
		// Saved through the batch path with a one-element list rather than a direct session save.
		HibernateUtil.batchSaveEntities(asList(entity), context.getHibernateSession());

		return entity;
	}

	/**
	 * Updates the list of fields in batch mode
	 * 
	 * @param fields
	 *            the list of fields to update
	 * @param context
	 *            the request context
	 * @return returns the list of updated fields
	 * @throws BaseTeamsException
	 *             if an exception occurs
	 */
	public List<InheritedMetadataField> updateFields(Collection<InheritedMetadataFieldEntity> fields, StorageContext context)
			throws BaseTeamsException {
		// The entities are updated first; the returned list is built afterwards, in the
		// collection's iteration order.
		HibernateUtil.batchUpdateEntities(fields, context.getHibernateSession());

		List<InheritedMetadataField> list = new ArrayList<InheritedMetadataField>(fields.size());
		for (InheritedMetadataFieldEntity f : fields) {
			list.add(f.getField());
		}
		return list;
	}

	/**
	 * Updates a single field
	 * 
	 * @param fieldEntity
	 *            the field to update
	 * @param context
	 *            the request context
	 * @return returns the updated field
	 * @throws BaseTeamsException
	 *             if an exception occurs
	 */
	public InheritedMetadataField updateField(InheritedMetadataFieldEntity fieldEntity, StorageContext context)
			throws BaseTeamsException {
		context.getHibernateSession().update(fieldEntity);
		return fieldEntity.getField();
	}

	/**
	 * Creates a list of new fields
	 * 
	 * @param fields
	 *            the list of new fields
	 * @param context
	 *            the request context
	 * @return returns the created list of fields
	 * @throws BaseTeamsException
	 *             if an exception occurs
	 */
	public List<InheritedMetadataField> createNewFields(Collection<InheritedMetadataField> fields, StorageContext context)
			throws BaseTeamsException {
		List<InheritedMetadataFieldEntity> list = new ArrayList<InheritedMetadataFieldEntity>(fields.size());
		for (InheritedMetadataField f : fields) {
			InheritedMetadataFieldEntity entity = new InheritedMetadataFieldEntity();
			// Each new field gets a fresh digest-based id, overwriting any id the caller set on
			// it.
			generateId(entity, f);
			entity.setField(f);
			list.add(entity);
		}
		HibernateUtil.batchSaveEntities(list, context.getHibernateSession());
		// Returns the same field objects passed in, now carrying their generated ids, in a new
		// list.
		return new ArrayList<InheritedMetadataField>(fields);
	}

	/**
	 * Generates a unique id
	 * 
	 * @param entity
	 *            the field to generate the id
	 * @param field
	 *            the inherited metadata field definition
	 */
	public void generateId(InheritedMetadataFieldEntity entity, InheritedMetadataField field) {
		// Ids come from a unique SHA digest rendered as a string, not a database sequence.
		try {
			String uuid = Digest.toString(Digest.generateUniqueDigest("SHA"));
			TeamsIdentifier id = new TeamsIdentifier(uuid);
			field.setId(id);
			entity.setId(id);
		} catch (TeamsDigestException e) {
			// The checked digest failure is rethrown unchecked so callers need not declare it.
			throw new HibernateException(e);
		}
	}

	/**
	 * Gets list of inherited fields for a container type
	 * @param containerTypeId
	 *            the container type id
	 * @param context
	 *            the request context
	 * @return returns list of fields or an empty list
	 * @throws BaseTeamsException
	 *             if an exception occurs
	 */
	@SuppressWarnings("unchecked")
	public List<InheritedMetadataFieldEntity> getAllInheritedFields(TeamsIdentifier containerTypeId, StorageContext context)
			throws BaseTeamsException {
		Session session = context.getHibernateSession();
		Criteria cr = session.createCriteria(InheritedMetadataFieldEntity.class);
		cr.add(Restrictions.eq("field.containerTypeId", containerTypeId));
		return (List<InheritedMetadataFieldEntity>) cr.list();
	}

	/**
	 * Gets all inherited metadata field values
	 * 
	 * @param child
	 *            the child container
	 * @param path
	 *            the path to containers
	 * @param context
	 *            the request context
	 * @return the list of inherited values for the container
	 * @throws BaseTeamsException
	 *             if an exception occurs
	 */
	public List<InheritedMetadataFieldValueEntity> getAllInheritedValues(List<TeamsIdentifier> child, List<ContainerPath> path,
			StorageContext context) throws BaseTeamsException {
		return getInheritedValues(child, path, null, context);
	}

	/**
	 * Gets all inherited metadata field values
	 * 
	 * @param child
	 *            the child container id
	 * @param path
	 *            the path to containers
	 * @param modelToFields
	 *            a map of a model to the list of assoc fields (within the model)
	 * @param context
	 *            the request context
	 * @return the list of inherited values for the container
	 * @throws BaseTeamsException
	 *             if an exception occurs
	 */
	@SuppressWarnings("unchecked")
	public List<InheritedMetadataFieldValueEntity> getInheritedValues(List<TeamsIdentifier> child, List<ContainerPath> path,
			Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFields, StorageContext context) throws BaseTeamsException {
		// find direct parents
		Set<TeamsIdentifier> directParents = new HashSet<TeamsIdentifier>();
		for (ContainerPath p : path) {
			List<LightContainer> parents = p.getParents();
			if (parents.size() > 0) {
				directParents.add(parents.get(0).getOriginalUoiId());
			}
		}
		
		//now create a set of all the parents
		Set<TeamsIdentifier> parents = new HashSet<TeamsIdentifier>();
		// Every ancestor on every path is collected, so a value stored on any of them can be
		// fetched in one query.
		for (ContainerPath p : path) {
			for (LightContainer lc : p.getParents()) {
				parents.add(lc.getOriginalUoiId());
			}
		}

		// get data
		Session session = context.getHibernateSession();
		List<InheritedMetadataFieldValueEntity> data = null;
		boolean filterByModelAndFields = false;
		// A null or empty map turns the model/field filter off, so every fetched value passes it.
		if (modelToFields != null && modelToFields.size() > 0) {
			filterByModelAndFields = true;
		}

		CriteriaBean cr = new CriteriaBean(session, InheritedMetadataFieldValueEntity.class);
		// The ancestor ids are passed as a list so the helper can split them into batches by uoi
		// id; an empty path yields no ancestors.
		data = (List<InheritedMetadataFieldValueEntity>) HibernateUtil.executeBatchableCriteria(cr, new ArrayList<TeamsIdentifier>(parents), context, "value.valueId.uoiId");

		// now filter
		// check inheritance
		List<InheritedMetadataFieldValueEntity> result = new ArrayList<InheritedMetadataFieldValueEntity>();
		for (InheritedMetadataFieldValueEntity ent : data) {
			boolean canAdd = true;
			if (filterByModelAndFields) {
				// Model and field ids are stored as strings and wrapped so they compare against
				// the identifier keys of the map.
				String modelId = ent.getField().getField().getModelCategoryMapId().getModelId();
				Object fieldsListObj = modelToFields.get(new TeamsIdentifier(modelId));

				if (fieldsListObj != null) {
					List<TeamsIdentifier> fieldsList = (List<TeamsIdentifier>) fieldsListObj;
					String fieldId = ent.getField().getField().getCategoryFieldMapId().getFieldId();
					if (!fieldsList.contains(new TeamsIdentifier(fieldId))) {
						canAdd = false;
					}
				} else {
					// When filtering is on, a model absent from the map excludes all its fields.
					canAdd = false;
				}
			}

			// ONE_LEVEL values count only when held by a child itself or a direct parent;
			// ALL_LEVELS values count from any ancestor. For path A to B to C with child C, a
			// ONE_LEVEL value on A is dropped, one on B kept.
			switch (ent.getField().getField().getInheritanceTypeEnum()) {
			case ONE_LEVEL:
				TeamsIdentifier uoiId = ent.getId().getUoiId();
				if (child.contains(uoiId) || directParents.contains(uoiId)) {
					if (canAdd) {
						result.add(ent);
					}
				}
				break;
			case ALL_LEVELS:
				if (canAdd) {
					result.add(ent);
				}
				break;
			// Values of any other inheritance type are always dropped.
			default:
				// other inheritance types are not added
			}
		}

		return result;
	}

	/**
	 * Shortcut to creating a single list from a single object
	 * 
	 * @param o
	 *            the object
	 * @return list of has only one object, the one passed in
	 */
	public static <A> List<A> asList(A o) {
		List<A> result = new ArrayList<A>(1);
		result.add(o);
		return result;
	}

	/**
	 * Tells the caller if a field is inherited
	 * 
	 * @param containerTypeId
	 *            the container type id
	 * @param fieldId
	 *            the field id
	 * @param context
	 *            the request context
	 * @return returns true or false
	 * @throws BaseTeamsException
	 *             if an exception occurs
	 */
	public boolean isFieldInherited(TeamsIdentifier containerTypeId, TeamsIdentifier fieldId, StorageContext context)
			throws BaseTeamsException {
		Session session = context.getHibernateSession();
		Criteria cr = session.createCriteria(InheritedMetadataFieldEntity.class);
		cr.add(Restrictions.eq("field.containerTypeId", containerTypeId));
		cr.add(Restrictions.eq("field.categoryFieldMapId.fieldId", fieldId.asString()));
		// True when at least one definition matches; every match is loaded just to count it.
		return cr.list().size() > 0;
	}

	/**
	 * Removes inherited values for the given fields
	 * 
	 * @param inheritedFieldIds
	 *            the list of fields
	 * @param context
	 *            the request context
	 * @throws BaseTeamsException
	 *             if an exception occurs
	 */
	public void removeInheritedValues(List<TeamsIdentifier> inheritedFieldIds, StorageContext context)
			throws BaseTeamsException {
		
		// Bulk delete by named query bypasses the session cache, so entities already loaded here
		// may still appear present.
		Session session = context.getHibernateSession();
		Query query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.DELETE_VALUES");
		
		// The id list is bound as a collection parameter; an empty list produces an empty IN
		// clause, which many databases reject.
		query.setParameterList("idList", inheritedFieldIds);		
		query.executeUpdate();
	}
	
	/**
	 * Removes inherited values for a specific batch of containers
	 * 
	 * @param containerList
	 *            list of containers
	 * @param inheritedFieldIds
	 *            the list of fields
	 * @param context
	 *            the request context
	 * @throws BaseTeamsException
	 *             if an exception occurs
	 */
	public void removeInheritedValuesForContainers(List<TeamsIdentifier> containerList, List<TeamsIdentifier> inheritedFieldIds, StorageContext context)
	throws BaseTeamsException {
		
		Session session = context.getHibernateSession();
		Query query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.DELETE_VALUES_CONTAINERS");
		
		query.setParameterList("idList", inheritedFieldIds);
		query.setParameterList("containerList", containerList);		
		query.executeUpdate();
	}

	/**
	 * Removes inherited fields
	 * 
	 * @param inheritedFieldIds
	 *            the ids of the fields to remove
	 * @param context
	 *            the request context
	 * @throws BaseTeamsException
	 *             if an exception occurs
	 */
	public void removeInheritedFields(List<TeamsIdentifier> inheritedFieldIds, StorageContext context)
			throws BaseTeamsException {
		Session session = context.getHibernateSession();
		Query query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.DELETE_FIELDS");
		query.setParameterList("idList", inheritedFieldIds);
		query.executeUpdate();
	}

	/**
	 * Removes inherited fields
	 * 
	 * @param containerTypeId
	 *            the container type id
	 * @param context
	 *            the request context
	 * @throws BaseTeamsException
	 *             if an exception occurs
	 */
	public void removeInheritedFieldsForType(TeamsIdentifier containerTypeId, StorageContext context) throws BaseTeamsException {
		Session session = context.getHibernateSession();

		Query query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.DELETE_FIELDS_FOR_TYPE");
		query.setParameter("id", containerTypeId);
		query.executeUpdate();
	}

	/**
	 * Removes inherited values for a single container
	 * 
	 * @param uioId
	 *            the container to remove values for
	 * @param context
	 *            the request context
	 * @throws BaseTeamsException
	 *             if an exception occurs
	 */
	public void removeInheritedFieldsForContainer(TeamsIdentifier uioId, StorageContext context) throws BaseTeamsException {
		Session session = context.getHibernateSession();

		Query query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.DELETE_VALUES_FOR_CONTAINER");
		query.setParameter("id", uioId);
		query.executeUpdate();
	}

	/**
	 * Gets a scroller of values by field
	 * 
	 * @param inheritedFieldId
	 *            the field id to find all values
	 * @param session
	 *            the hibernate session to use
	 * @return returns a forward-only scrollable resultset
	 */
	public ScrollableResults getInheritedValuesByField(TeamsIdentifier inheritedFieldId, Session session) {
		Query query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.GET_ASSSET_IDS_BY_INHERITED_FIELD_ID");
		query.setParameter("id", inheritedFieldId);
		// The fetch size matches the insert/update batch size so rows stream in those chunks.
		query.setFetchSize(DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES);
		// Forward-only scrolling keeps one pass over the result without loading it all; the caller
		// must close it.
		return query.scroll(ScrollMode.FORWARD_ONLY);
	}

	/**
	 * Gets a scrollable result of indexer staging data
	 * 
	 * @param list
	 *            the list of uoi ids of containers to consider
	 * 
	 * @param inheritedMDfieldId
	 *            the field to consider
	 * @param session
	 *            the hibernate session
	 * @param hierarchialCoverage
	 *            whether to cover the container hierarchy or only the individual containers (used when no field is given)
	 * @return returns a scrollable resultset
	 */
	public ScrollableResults getIndexerQueueStagingEntities(NestedTreeUtils.OriginalUoiList list, String inheritedMDfieldId, Session session, boolean hierarchialCoverage) {
		Query query;
		// A non-empty field id selects the field-specific query and ignores hierarchialCoverage;
		// null or empty falls back to the coverage choice.
		if (inheritedMDfieldId != null && inheritedMDfieldId.length() > 0) {
			query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.GENERATE_IMD_STAGING_DATA");
			query.setString("fieldId", inheritedMDfieldId);
			query.setParameterList("idList", list);
		} else {
			if (hierarchialCoverage) {
				query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.GENERATE_STAGING_DATA_HIERARCHIAL");
			} else {
				query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.GENERATE_STAGING_DATA_INDIVIDUAL");
			}
			query.setParameterList("idList", list);
		}
		return query.scroll();
	}

	/**
	 * Gets a scrollable result of indexer staging data for assets
	 * 
	 * @param list
	 *            the list of uoi ids of containers to consider
	 * 
	 * @param inheritedMDfieldId
	 *            the field to consider
	 * @param session
	 *            the hibernate session
	 * @return returns a scrollable resultset
	 */
	public ScrollableResults getIndexerQueueStagingEntities(NestedTreeUtils.OriginalUoiList list, String inheritedMDfieldId, Session session) {
		Query query;
		// Same choice as the container variant, but using the asset queries with no coverage
		// option.
		if (inheritedMDfieldId != null && inheritedMDfieldId.length() > 0) {
			query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.GENERATE_IMD_STAGING_DATA_ASSETS");
			query.setString("fieldId", inheritedMDfieldId);
			query.setParameterList("idList", list);
		} else {
			query = session.getNamedQuery("com.eldanex.server.metadata.inherited.entity.GENERATE_STAGING_DATA_ASSETS");
			query.setParameterList("idList", list);
		}
		return query.scroll();
	}

	/**
	 * Gets the distinct container (non-asset) ids for a list of ids
	 * 
	 * @param list
	 *            the list of ids to get the ids for
	 * @param context
	 *            the request context
	 * @return returns the list of container ids
	 * @throws BaseTeamsException
	 *             if an exception occurs
	 */
	public NestedTreeUtils.OriginalUoiList getContainerIds(NestedTreeUtils.OriginalUoiList list, StorageContext context) throws BaseTeamsException {
		CriteriaBean container = new CriteriaBean(context.getHibernateSession(), LinkMatrixEntity.class);
		container.setProjection(Projections.distinct(Projections.property("node.childId")));
		// Only non-asset nodes are kept, and distinct removes ids repeated across link rows.
		container.add(Restrictions.eq("node.asset", false));
		// Input ids are batched on node.childId, so the result holds those inputs that are
		// containers.
		return new NestedTreeUtils.OriginalUoiList((List<TeamsIdentifier>) HibernateUtil.executeBatchableCriteria(container, list,
				context, "node.childId"));
	}

	/**
	 * Gets the inherited field definitions, optionally filtered by field id and model id
	 * @param inheritedFieldId field id, or null for any
	 * @param modelId model id, or null for any
	 * @param context
	 * @return list of inherited field definitions
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<InheritedMetadataFieldEntity> getAllInheritedMetadataForFieldId(TeamsIdentifier inheritedFieldId, TeamsIdentifier modelId,
			StorageContext context) throws BaseTeamsException {
		Session session = context.getHibernateSession();
		Criteria cr = session.createCriteria(InheritedMetadataFieldEntity.class);
		// Each null argument leaves that criterion out, so two nulls return every definition.
		if (inheritedFieldId != null) {
			cr.add(Restrictions.eq("field.categoryFieldMapId.fieldId", inheritedFieldId.asString()));
		}
		if (modelId != null) {
			cr.add(Restrictions.eq("field.modelCategoryMapId.modelId", modelId.asString()));
		}
		return (List<InheritedMetadataFieldEntity>) cr.list();
	}
}
