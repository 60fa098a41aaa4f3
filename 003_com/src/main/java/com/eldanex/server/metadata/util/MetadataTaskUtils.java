package com.eldanex.server.metadata.util;

import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.task.RetrieveAllRestrictedMetadataFieldsForUserTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a collection of utility methods used in Metadata Tasks
 *
 */
public class MetadataTaskUtils
{
	private static final Log log = LogFactory.getLog(MetadataTaskUtils.class);
	private static MetadataTaskUtils instance = new MetadataTaskUtils();

	public static MetadataTaskUtils getInstance()
	{
		return instance;
	}

	/**
	 * This method filters the specified array of metadata fields and removes the
	 * fields that cannot be viewed by the specified security session.
	 *
	 * @param _fieldIds array of fields to be filtered
	 * @param request TaskRequest object
	 * @param session The SecuritySession object representing the current user
	 * @return Filtered fields
	 */
	public TeamsIdentifier[] filterFields (
		TeamsIdentifier[] _fieldIds,
		TaskRequest request,
		SecuritySession session)
		throws com.eldanex.common.exception.BaseTeamsException
	{
		log.debug (">>filterFields()");

		// if the user is not a system administrator filter the field
		if (! session.isSystemAdministrator ())
		{
			if (_fieldIds != null && _fieldIds.length > 0)
			{
				// Restricted ids are only looked up when there is something to filter, so a null
				// or empty input array comes back unchanged without running the task.
				List<TeamsIdentifier> restrictedFieldIds = (List<TeamsIdentifier>) new
					RetrieveAllRestrictedMetadataFieldsForUserTask (
					session.getUserId ()).execute (request, session).getResultObject ();

				List<TeamsIdentifier> validFields = new ArrayList ();

				// With no restricted fields for this user the caller's array is returned as is,
				// not a copy.
				if (restrictedFieldIds != null && ! restrictedFieldIds.isEmpty ())
				{
					// check against restricted fields
					// and only keep valid fields
					for (TeamsIdentifier id : _fieldIds)
					{
						if (! restrictedFieldIds.contains (id))
						{
							validFields.add (id);
						}
					}

					// An input whose fields are all restricted yields an empty array, not null.
					_fieldIds = (! validFields.isEmpty ()) ? validFields.toArray (new
						TeamsIdentifier[0]) : new TeamsIdentifier[0];
				}
			}
		}
		log.debug ("<<filterFields()");
		return _fieldIds;
	}

	/**
	 * This method filters the MetadataFieldEntity[] and removes the fields that
	 * cannot be viewed by the specified security session.
	 *
	 * @param fieldEntities array of fields to be filtered
	 * @param request TaskRequest object
	 * @param session The SecuritySession object representing the current user
	 * @return Filtered fields
	 */
	public MetadataFieldEntity[] filterEntities (
		MetadataFieldEntity[] fieldEntities,
		TaskRequest request,
		SecuritySession session)
		throws com.eldanex.common.exception.BaseTeamsException
	{
		log.debug (">>filterEntities()");

		// Unlike filterFields, the restriction lookup runs even when fieldEntities is empty, and a
		// null array is only dereferenced once some restrictions exist.
		if (! session.isSystemAdministrator ())
		{
			List<TeamsIdentifier> restrictedFieldIds = (List<TeamsIdentifier>) new
				RetrieveAllRestrictedMetadataFieldsForUserTask (
				session.getUserId ()).execute (request, session).getResultObject ();

			List<MetadataFieldEntity> validEntities = new ArrayList ();

			if (restrictedFieldIds != null && ! restrictedFieldIds.isEmpty ())
			{
				for (MetadataFieldEntity entity : fieldEntities)
				{
					// Entities are matched by the id of their MetadataField, so each entity must
					// carry a field or this throws.
					if (! restrictedFieldIds.contains (entity.getMetadataField ().getId ()))
					{
						validEntities.add (entity);
					}
				}

				fieldEntities = (!validEntities.isEmpty ()) ? validEntities.toArray (new
					MetadataFieldEntity[0]) : new MetadataFieldEntity[0];
			}
		}
		log.debug ("<<filterEntities()");
		return fieldEntities;
	}

	/**
	 * This method filters the MetadataCollection and removes the
	 * metadata fields that cannot be viewed by the specified
	 * security session.
	 *
	 * @param metadataCollection MetadataCollection to filter upon
	 * @param request Current TaskRequest object
	 * @param session The SecuritySession object representing the current user
	 * @return filtered MetadataCollection
	 * @throws BaseTeamsException
	 */
	public MetadataCollection filterMetadataCollection (
		MetadataCollection metadataCollection,
		TaskRequest request,
		SecuritySession session)
		throws com.eldanex.common.exception.BaseTeamsException
	{
		log.debug (">>filterMetadataCollection()");

		// The filtered list replaces the collection's elements in place; the caller's collection
		// object is changed and returned.
		List<MetadataElement> newElements = new LinkedList ();

		if (! session.isSystemAdministrator ())
		{
			List<TeamsIdentifier> restrictedFieldIds = (List<TeamsIdentifier>) new
				RetrieveAllRestrictedMetadataFieldsForUserTask (
				session.getUserId ()).execute (request, session).getResultObject ();

			// The collection is dereferenced here for non-administrators, so the null check
			// further down only protects the administrator path.
			List<MetadataElement> metadataElements = metadataCollection.getMetadataElementList ();

			if (restrictedFieldIds != null && ! restrictedFieldIds.isEmpty ())
			{
				for (MetadataElement me : metadataElements)
				{
					if (! restrictedFieldIds.contains (me.getId ()))
					{
						newElements.add (me);
					}
				}

				//remove elements which user doesnt have permission to view
				metadataCollection.setMetadataElements (newElements);
			}
		}

		if(metadataCollection != null)
		{
		  //remove "ELDANEX.FIELD.ASSET NAME" from metadata collection if its value is null.
			MetadataField assetName = (MetadataField) metadataCollection
					.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME);

			// The asset name field is dropped when it has no value object or its string value is
			// null, for every user, administrators included.
			if (assetName != null && assetName.getValue() != null && assetName.getValue().getStringValue() == null
					|| (assetName != null && assetName.getValue() == null))
			{
				log.debug ("Removing metadata field ELDANEX.FIELD.ASSET NAME from metadata collection as it contains null value ");
				metadataCollection.removeMetadataElement(assetName);
			}
		}

		log.debug ("<<filterMetadataCollection()");
		return metadataCollection;
	}

	/**
	 * This method filters the Map
	 *
	 * @param map filtered
	 * @return filtered map
	 */
	public Map<String, MetadataField> filterMap (
		Map<String, MetadataField> map,
		TaskRequest request,
		SecuritySession session)
		throws com.eldanex.common.exception.BaseTeamsException
	{
		log.debug (">>filterMap()");

		if (! session.isSystemAdministrator ())
		{
			List<TeamsIdentifier> restrictedMetadataFieldIds = (List<TeamsIdentifier>) new
				RetrieveAllRestrictedMetadataFieldsForUserTask (
				session.getUserId ()).execute (request, session).getResultObject ();

			if (restrictedMetadataFieldIds != null && ! restrictedMetadataFieldIds.isEmpty ())
			{
				// Keys are removed through the iterator so the map can be changed during the loop;
				// the caller's map is modified in place.
				for (Iterator<String> keys = map.keySet ().iterator (); keys.hasNext ();)
				{
					String key = keys.next ();
					// Every value must be non-null, since its id is read for the check.
					if (restrictedMetadataFieldIds.contains (map.get (key).getId ()))
					{
						keys.remove ();
					}
				}
			}
		}
		log.debug ("<<filterMap()");
		return map;
	}

	/**
	 * This method filters the legacy Map
	 *
	 * @param map
	 * @return filtered map
	 */
	public Map<Integer, TeamsIdentifier> filterLegacyIdToFieldIdMap (
		Map<Integer, TeamsIdentifier> map,
		TaskRequest request,
		SecuritySession session)
		throws BaseTeamsException
	{
		log.debug (">>filterLegacyIdToFieldIdMap()");

		// A LinkedHashMap keeps the legacy ids in the order the source map iterates them.
		Map<Integer, TeamsIdentifier> validFieldMap = new LinkedHashMap ();

		if (! session.isSystemAdministrator ())
		{
			List<TeamsIdentifier> restrictedMetadataFieldIds = (List<TeamsIdentifier>) new
				RetrieveAllRestrictedMetadataFieldsForUserTask (
				session.getUserId ()).execute (request, session).getResultObject ();

			if (restrictedMetadataFieldIds != null && ! restrictedMetadataFieldIds.isEmpty ())
			{
				for (Integer legacyId : map.keySet ())
				{
					TeamsIdentifier fieldId = map.get (legacyId);
					if (! restrictedMetadataFieldIds.contains (fieldId))
					{
						validFieldMap.put (legacyId, map.get (legacyId));
					}
				}

				log.debug (">>filterLegacyIdToFieldIdMap()");
				// Only this path returns a new map; administrators and users without restrictions
				// get the caller's map itself.
				return validFieldMap;
			} else
			{
				return map;
			}
		}

		return map;
	}

	/**
	 * Administrators and users with no restricted fields get the same entity back; otherwise a new
	 * entity is built whose model holds copies of categories with restricted fields and table
	 * columns removed, and that model is made immutable.
	 */
	public MetadataModelEntity filterFieldsFromModel (
		MetadataModelEntity modelEntity,
		TaskRequest request,
		SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>filterFieldsFromModel()");

		MetadataModelEntity newModelEntity;

		if (session.isSystemAdministrator ())
		{
			newModelEntity = modelEntity;
		}
		else
		{
			newModelEntity = new MetadataModelEntity();
			// The new entity's id is the model id in string form.
			newModelEntity.setId(modelEntity.getModel().getId ().toString());
			newModelEntity.setCategoryIdSet(modelEntity.getCategoryIdSet());

			List<TeamsIdentifier> restrictedFieldIds = (List<TeamsIdentifier>)
				new RetrieveAllRestrictedMetadataFieldsForUserTask (session.getUserId ())
					.execute(request, session).getResultObject ();

			if (restrictedFieldIds != null && !restrictedFieldIds.isEmpty ())
			{
				MetadataModel newModel = new MetadataModel(modelEntity.getModel ().getId(),
																									 modelEntity.getModel ().getName());
				newModel.setLegacyId(modelEntity.getModel().getLegacyId());

				// If the model has categories, there is something to filter
				MetadataCategory[] categories = modelEntity.getModel ().getCategories();
				if (categories != null)
				{
					List<MetadataCategory> newCategoryList = new ArrayList (categories.length);

					// For each category in the model
					for (int i = 0; i < categories.length; i++)
					{
						// Clone the category, we'll be altering it.
						MetadataCategory newCategory = new MetadataCategory (categories[i].getId (), categories[i].getName ());
						// Each category is rebuilt from an empty element list so the source
						// model's categories are never changed.
						newCategory.setMetadataElementList(new ArrayList ());
						newCategory.setLegacyId(categories[i].getLegacyId());
						List<MetadataElement> elementList = categories[i].getScalarFieldsAndMetadataTablesList ();

						// For each scalar and table in this category
						for (MetadataElement elem : elementList)
						{
							MetadataElement element = elem;

							// If the element is a regular field
							if (element.isField () && ! element.isTabular ())
							{
								MetadataField field = (MetadataField) element;
								// Remove it if it is not allowed for the user
								// Otherwise, keep it.
								if (! restrictedFieldIds.contains (field.getId ()))
								{
									newCategory.addMetadataElement(field);
								}
							}
							// Else if the element is a table
							else
							{
								log.debug ("Processing table");
								// Copy the list of fields for filtering purposes.
								MetadataTable table = (MetadataTable) element;
								MetadataTableField[] tableFields = table.getTableFields ();
								List<MetadataTableField> unRestrictedTabularFields = new ArrayList ();
								List<MetadataTableField> restrictedTabularFields = new ArrayList ();

								// For each field of this table
								for (MetadataTableField tblField : tableFields)
								{
									// Remove the field if not allowed for this user.
									// Otherwise, keep it.
									if (! restrictedFieldIds.contains (tblField.getId ()))
									{
										// Kept columns are cloned, because they are pointed at a
										// new parent table further down.
										unRestrictedTabularFields.add(((MetadataTableField) MetadataUtils
											.createCloneForField (tblField)));
									}
									else
									{
										restrictedTabularFields.add(tblField);
									}
								}
								// If the user has access to all fields of this table
								if (tableFields.length == unRestrictedTabularFields.size  ())
								{
									// add it to the set of elements
									newCategory.addMetadataElement(table);
								}
								// Else the user has access to some or none of the fields
								else
								{
									MetadataTable newTable = null;

									// build a new table holding the fields that remain
									if (! unRestrictedTabularFields.isEmpty ())
									{
										// The new table is a deep clone of the first kept column's
										// parent, then given only the kept columns; a table with
										// every column restricted is left out of the category.
										newTable = (MetadataTable) MetadataUtils.createDeepClone (
											unRestrictedTabularFields.get (0).getParentTable ());
										newTable.setTableFields (unRestrictedTabularFields);
										//point the remaining fields at the new table
										for(MetadataTableField tableField : unRestrictedTabularFields) {
											// Without this the cloned columns would still point at
											// the unfiltered parent table.
											tableField.setParentTable(newTable);
										}
									}

									// add the filtered table into the category
									if (newTable != null)
									{
										newCategory.addMetadataElement (newTable);
									}
								}
							}
						}
						newCategoryList.add (newCategory);
					}
					newModel.setCategories (newCategoryList);
				}
				newModelEntity.setModel (newModel);
				// making model immutable
				MetadataUtils.makeElementObjectImmutable(newModel);
			} else
			{
				// Keep the model as is
				newModelEntity = modelEntity;
			}
		}
		log.debug(">>filterFieldsFromModel()");
		return newModelEntity;
	}

	public MetadataModelEntity[] filterFieldsFromModels (
		MetadataModelEntity[] modelEntities,
		TaskRequest request,
		SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>filterFieldsFromModels()");
		// The result array matches the input positions one to one; a null array throws here.
		MetadataModelEntity[] newModelEntities = new MetadataModelEntity[modelEntities.length];

		for (int i = 0; i < modelEntities.length; i++)
		{
			newModelEntities[i] = filterFieldsFromModel (modelEntities[i], request, session);
		}
		log.debug(">>filterFieldsFromModels()");
		return newModelEntities;
	}
}
