/*
 * Sets which metadata fields of one container type are inherited, and whether each reaches all
 * levels or one level, by matching the requested id lists against the inherited fields already
 * stored for that type. Validation rejects a missing type, empty lists (unless deletion is
 * requested), the asset id field and any field named more than once. Execution resolves the type's
 * model, drops tabular fields when the setting forbids them, retypes stored fields found in the
 * lists, creates the remaining ones and optionally deletes unlisted ones. Every affected field is
 * grouped by container type for a folder indexing task run at the end.
 */
package com.eldanex.server.metadata.inherited.task;

import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CategoryFieldMapId;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.ModelCategoryMapId;
import com.eldanex.metadata.inherited.InheritedMetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.admin.task.GetContainerTypesTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.inherited.entity.InheritedMDStorageManager;
import com.eldanex.server.metadata.inherited.entity.InheritedMetadataFieldEntity;
import com.eldanex.server.metadata.task.RetrieveModelsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetInheritedFieldsTask extends InheritedMDUpdateInitiator<List<InheritedMetadataField>>
{
	private static final Log log = LogFactory.getLog(SetInheritedFieldsTask.class);

    /**
     * These two lists are changed in place during execution: tabular and already-stored ids are
     * removed from them, so the caller's lists no longer hold those ids afterwards.
     */
    private List<TeamsIdentifier> allLevelsInheritance;
    private List<TeamsIdentifier> oneLevelInheritance;

    private TeamsIdentifier containerType;

    /**
     * When false, any stored field whose inheritance type would change makes the task fail with
     * "Field already inherited".
     */
    private boolean forceSet;
    /**
     * When true, stored inherited fields of the type that appear in neither list are deleted, and
     * both lists may then be empty.
     */
    private boolean deleteIfNotInLists;
    /**
     * When true, batch value updates are told not to update the cache, and stored inherited values
     * of deleted fields are left in place.
     */
    private boolean doNotUpdateCache = false;
    /**
     * Collects, per container type id, the inherited fields whose inheritance changed, for the
     * PostIndexFolderUpdatesTask run at the end of executeTask.
     */
    Map<TeamsIdentifier, List<InheritedMetadataField>> _containerTypeToFieldMap = new HashMap<TeamsIdentifier, List<InheritedMetadataField>>();
    
    
    /**
     * Leaves doNotUpdateCache false, so cached values are updated and values of deleted fields are
     * removed.
     */
    public SetInheritedFieldsTask(
    		List<TeamsIdentifier> allLevelsInheritance,
                             TeamsIdentifier containerType,
                             List<TeamsIdentifier> oneLevelInheritance,
                             boolean forceSet,
                             boolean deleteIfNotInLists)
    {
        this.allLevelsInheritance = allLevelsInheritance;
        this.containerType = containerType;
        this.oneLevelInheritance = oneLevelInheritance;
        this.forceSet = forceSet;
        this.deleteIfNotInLists = deleteIfNotInLists;
    }
    
    public SetInheritedFieldsTask(
    		List<TeamsIdentifier> allLevelsInheritance,
                             TeamsIdentifier containerType,
                             List<TeamsIdentifier> oneLevelInheritance,
                             boolean forceSet,
                             boolean deleteIfNotInLists,
                             boolean doNotUpdateCache)
    {
        this.allLevelsInheritance = allLevelsInheritance;
        this.containerType = containerType;
        this.oneLevelInheritance = oneLevelInheritance;
        this.forceSet = forceSet;
        this.deleteIfNotInLists = deleteIfNotInLists;
        this.doNotUpdateCache = doNotUpdateCache;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        super.assertParameterNotNull("containerType", containerType);
        // An empty request is only meaningful as a pure deletion, so at least one id is required
        // unless deleteIfNotInLists is set.
        if (!deleteIfNotInLists)
        {
            int size = 0;
            if (oneLevelInheritance != null)
            {
                size += oneLevelInheritance.size();
            }
            if (allLevelsInheritance != null)
            {
                size += allLevelsInheritance.size();
            }
            super.assertParameter("Inherited field lists", size > 0,
                                  "At least one field has to be specified");
        }

        // The asset id field can never be inheritable, whichever of the two lists names it.
        if (allLevelsInheritance != null)
        {
            for (TeamsIdentifier fieldId : allLevelsInheritance)
            {
                super.assertParameter("allLevelsInheritance",
                                      !MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID.equalsId(fieldId),
                                      "The field " + MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID + " cannot be defined as inheritable");
            }
        }
        if (oneLevelInheritance != null)
        {
            for (TeamsIdentifier fieldId : oneLevelInheritance)
            {
                super.assertParameter("oneLevelInheritance",
                                      !MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID.equalsId(fieldId),
                                      "The field " + MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID + " cannot be defined as inheritable");
            }
        }

        // && binds tighter than ||, so this fails on overlap between the lists or a duplicate
        // inside either one; for example allLevelsInheritance [A, A] gives a set of size 1 against
        // a list of size 2.
        if (allLevelsInheritance != null
            && oneLevelInheritance != null
            && !Collections.disjoint(allLevelsInheritance, oneLevelInheritance)
            || (allLevelsInheritance != null && new HashSet<TeamsIdentifier>(allLevelsInheritance).size() != allLevelsInheritance.size())
            || (oneLevelInheritance != null && new HashSet<TeamsIdentifier>(oneLevelInheritance).size() != oneLevelInheritance.size()))
        {
            throw new BaseTeamsException("message.error.default",
                                                            "Same field defined multiple times in argument lists");
        }
    }


    @Override
    protected TaskResult<List<InheritedMetadataField>> executeTask(InheritedMDUpdateInitiator<List<InheritedMetadataField>>.BatchHandler batchMDUpdateHandler,
                                                                   TaskRequest request,
                                                                   SecuritySession session)
            throws BaseTeamsException
    {
        List<InheritedMetadataField> result = new ArrayList<InheritedMetadataField>();

        List<String> typeIds = new ArrayList<String>();
        typeIds.add(containerType.asString());
        // The container types task returns a map keyed by the string form of the id, so the same
        // string is used for the lookup.
        ContainerType type = new GetContainerTypesTask(typeIds).execute(request, session).getResultObject().get(containerType.asString());
        if (type == null)
        {
            throw new BaseTeamsException("message.error.container.type.unable-to-get-container-type-entities-for-ids", "Container type not found");
        }
        // The model supplies the categories used both to check that each requested field belongs
        // to the type and to build the category/field keys of new inherited fields.
        MetadataModelEntity models = (MetadataModelEntity) new RetrieveModelsTask(type.getMetadataModelId()).execute(request, session).getResultObject();
        if (models == null)
        {
            throw new BaseTeamsException("message.error.default", "Model not found");
        }

        // Ids of stored inherited fields to delete; only filled when deleteIfNotInLists is set.
        List<TeamsIdentifier> fieldsToDelete = new ArrayList<TeamsIdentifier>();
        
        // Starts as every requested id; after the removals below it holds only ids of fields being
        // newly created, which the batch handler then fills with values.
        List<TeamsIdentifier> addedFieldIds = new ArrayList<TeamsIdentifier>();
        if (allLevelsInheritance != null)
        {
            addedFieldIds.addAll(allLevelsInheritance);
        }
        if (oneLevelInheritance != null)
        {
            addedFieldIds.addAll(oneLevelInheritance);
        }

        // If a field appears in more than one category, the category visited last wins.
        Map<TeamsIdentifier, MetadataCategory> map = new HashMap<TeamsIdentifier, MetadataCategory>();
        MetadataCategory[] categories = models.getModel().getCategories();
        for (MetadataCategory c : categories)
        {
            MetadataField[] allMetadataFields = c.getAllMetadataFields();
            for (MetadataField f : allMetadataFields)
            {
                map.put(f.getId(), c);
            }
        }
        
        // Only a trimmed value of Y (any case) allows tabular fields; the default N, or any other
        // value, disallows them.
        String ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES = SystemSettingTaskHelper.getSystemSetting("WEB", "ADMIN", "ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES", "N") ;
        ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES = ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES.trim();
        boolean allowTabularFields = ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES.equalsIgnoreCase("Y");
        
        
        // This refers to the same list object as addedFieldIds, so removals through it also change
        // addedFieldIds.
        List<TeamsIdentifier> addedFieldIdsTemp = addedFieldIds;
        MetadataFieldEntity[] fieldEntities = MetadataEntityStorageManager.getInstance().retrieveFieldEntities(request.getStorageContext(), addedFieldIds.toArray(new TeamsIdentifier[0]));
        
        for (MetadataFieldEntity fieldEntity : fieldEntities) {
        	
        	MetadataField field = fieldEntity.getMetadataField();
        	
        	// Disallowed tabular fields are dropped from the ids passed to the batch update and
        	// from the inheritance lists, so they are not defined as new inherited fields.
        	if (!allowTabularFields && field.isTabular()) {
        		log.warn("Removed tabular field ["+field.getId()+"] from All/One Level Inheritance of containerType[" +containerType + "]  as ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES is disabled in TResource.");
        		// List.remove(Object) removes one occurrence; validation has already ensured that
        		// each id occurs only once per list.
        		addedFieldIdsTemp.remove(field.getId());
        		if (allLevelsInheritance != null) {
        			allLevelsInheritance.remove(field.getId());
        		}
        		if (oneLevelInheritance != null) {
        			oneLevelInheritance.remove(field.getId());
        		}
        	}
        }
        addedFieldIds = addedFieldIdsTemp;   
        // Example: one-level [A], all-levels [B, C], stored A as ALL_LEVELS and D as ONE_LEVEL,
        // with forceSet and deleteIfNotInLists: A is retyped to ONE_LEVEL and queued for update, D
        // is deleted, and B and C are created.
        List<InheritedMetadataFieldEntity> allInheritedFields = InheritedMDStorageManager.getInstance().getAllInheritedFields(containerType, request.getStorageContext());
        Set<InheritedMetadataFieldEntity> existingFields = new HashSet<InheritedMetadataFieldEntity>();
        for (InheritedMetadataFieldEntity entity : allInheritedFields)
        {
            InheritedMetadataField f = entity.getField();
            TeamsIdentifier fieldId = new TeamsIdentifier(f.getCategoryFieldMapId().getFieldId());
            // The one-level list is checked first; since validation keeps the lists disjoint, the
            // order only matters for ids found in neither list.
            if (oneLevelInheritance != null && oneLevelInheritance.contains(fieldId))
            {
                if (f.getInheritanceTypeEnum() != InheritedMetadataField.InheritanceType.ONE_LEVEL)
                {
                    f.setInheritanceType(InheritedMetadataField.InheritanceType.ONE_LEVEL);
                    existingFields.add(entity);
                }
                // A stored field found in a list is never created again, even when its type is
                // unchanged; unchanged fields are also not added to existingFields, so forceSet
                // does not apply to them.
                oneLevelInheritance.remove(fieldId);
                addedFieldIds.remove(fieldId);
            }
            else if (allLevelsInheritance != null && allLevelsInheritance.contains(fieldId))
            {
                if (f.getInheritanceTypeEnum() != InheritedMetadataField.InheritanceType.ALL_LEVELS)
                {
                    f.setInheritanceType(InheritedMetadataField.InheritanceType.ALL_LEVELS);
                    existingFields.add(entity);
                }
                allLevelsInheritance.remove(fieldId);
                addedFieldIds.remove(fieldId);
            }
            else if (deleteIfNotInLists)
            {
                fieldsToDelete.add(f.getId());
                addFieldToIndexingUpdateMap(f,false);//Not set to All levels, where one level fields are involved
            }
        }
        // The check runs after every stored field has been scanned but before anything is written,
        // so a rejected request changes no storage.
        if (!forceSet && existingFields.size() > 0)
        {
            throw new BaseTeamsException("message.error.default", "Field already inherited");
        }

        // All-levels ids are added first; any id left in either list after the scan above becomes
        // a new field.
        Set<InheritedMetadataField> newFields = new HashSet<InheritedMetadataField>();
        addFieldsToSet(request, type, map, newFields, InheritedMetadataField.InheritanceType.ALL_LEVELS, allLevelsInheritance);
        addFieldsToSet(request, type, map, newFields, InheritedMetadataField.InheritanceType.ONE_LEVEL, oneLevelInheritance);

        if (newFields.size() > 0)
        {
            result.addAll(InheritedMDStorageManager.getInstance().createNewFields(newFields, request.getStorageContext()));
            //Update inherited metadata of existing assets of this container type
            batchMDUpdateHandler.setFieldIds(addedFieldIds);
            // This runs only when new fields exist, so retypes and deletions alone trigger no
            // batch value update.
            batchMDUpdateHandler.updateByContainerType(containerType, doNotUpdateCache);
            
            for (InheritedMetadataField imdField : newFields){
            	addFieldToIndexingUpdateMap(imdField,false);
            }
        }
        // Values are removed before the field definitions, and only when the cache is to be
        // updated.
        if (fieldsToDelete.size() > 0)
        {
            StorageContext context = request.getStorageContext();
            if (!doNotUpdateCache)
            {
                InheritedMDStorageManager.getInstance().removeInheritedValues(fieldsToDelete, context);
            }
            InheritedMDStorageManager.getInstance().removeInheritedFields(fieldsToDelete, context);            
        }
        
        if (existingFields.size() > 0)
        {
            // The result holds created and updated fields; deleted fields are not returned.
            result.addAll(InheritedMDStorageManager.getInstance().updateFields(existingFields, request.getStorageContext()));
            for (InheritedMetadataFieldEntity entity : existingFields){
            	// Forcing ALL_LEVELS here changes the type on the entity's field object after
            	// updateFields has run, so the indexing task receives these fields as all-levels.
            	addFieldToIndexingUpdateMap(entity.getField(),true);
            }
        }
        // The indexing task runs only when some field was created, retyped or deleted.
        if (_containerTypeToFieldMap.size() > 0){
        	PostIndexFolderUpdatesTask postUpdatesTask = new PostIndexFolderUpdatesTask(_containerTypeToFieldMap);
        	postUpdatesTask.execute(request, session);
        }
        
        return ContainerUtils.createTaskResult(result);
    }
    

    /**
     * Builds an unsaved InheritedMetadataField for each id, keyed by its model category, with the
     * given inheritance type; a null list adds nothing.
     */
    private void addFieldsToSet(TaskRequest request,
                                ContainerType type,
                                Map<TeamsIdentifier, MetadataCategory> map,
                                Set<InheritedMetadataField> newFields,
                                InheritedMetadataField.InheritanceType inheritanceType,
                                List<TeamsIdentifier> list) throws BaseTeamsException
    {
        if (list == null)
        {
            return;
        }
        for (TeamsIdentifier id : list)
        {
            MetadataCategory c = map.get(id);
            if (c != null)
            {
                // Removing the entry means a second request for the same id would fail the lookup
                // and throw below.
                map.remove(id);
                InheritedMetadataField f = new InheritedMetadataField();
                f.setCategoryFieldMapId(new CategoryFieldMapId(c.getId().asString(), id.asString()));
                f.setModelCategoryMapId(new ModelCategoryMapId(c.getId().asString(), type.getMetadataModelId().asString()));
                f.setContainerTypeId(containerType);
                f.setInheritanceType(inheritanceType);
                newFields.add(f);
            }
            else
            {
                // An id that is not a field of the container type's model aborts the whole task
                // before any new field is stored.
                throw new BaseTeamsException("message.error.default", "Field does not belong to the model");
            }
        }
    }
    
      /**
       * Appends to the list for the field's own container type, creating that list on first use;
       * duplicates are not filtered, and with forceAllLevels set the passed field object itself is
       * changed to ALL_LEVELS.
       */
      private void addFieldToIndexingUpdateMap(InheritedMetadataField imdField,boolean forceAllLevels) {
   	   
   	   List<InheritedMetadataField> imdFieldList = _containerTypeToFieldMap.get(imdField.getContainerTypeId());
				if (imdFieldList == null) {
					imdFieldList = new ArrayList<InheritedMetadataField>();
					_containerTypeToFieldMap.put(
							imdField.getContainerTypeId(), imdFieldList);
				}//end if
				
				if (forceAllLevels){
					
					imdField.setInheritanceType(InheritedMetadataField.InheritanceType.ALL_LEVELS);
				}
				
				imdFieldList.add(imdField);	
			
   }
}
