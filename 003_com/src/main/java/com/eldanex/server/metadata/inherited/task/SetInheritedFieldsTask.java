/*
 * Sets which metadata fields a container type passes down to its contents, either through every
 * nested level or only one level. executeTask resolves the container type and its metadata model
 * and drops tabular fields when the preference forbids them. It then compares the requested ids
 * with the type's stored inherited fields: matching fields keep or change their level, unmatched
 * ids become new inherited fields, and with deleteIfNotInLists the remaining stored fields are
 * removed. New fields trigger a batch update through the handler, and changed levels trigger index
 * updates. validateRequestAndParameters rejects duplicate ids, which the removal-by-value steps
 * rely on.
 */
package com.eldanex.server.metadata.inherited.task;

import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.container.ContainerType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CategoryFieldMapId;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.ModelCategoryMapId;
import com.eldanex.metadata.inherited.InheritedMetadataField;
import com.eldanex.metadata.inherited.InheritedMetadataField.InheritanceType;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetInheritedFieldsTask extends InheritedMDUpdateInitiator<List<InheritedMetadataField>> {

    private final static Log log = LogFactory.getLog(SetInheritedFieldsTask.class);

    /**
     * Ids of fields inherited through every nested level. executeTask removes entries from this
     * caller-supplied list as they are filtered or matched, so after a successful run only the ids
     * of newly created fields remain.
     */
    private List<TeamsIdentifier> allLevelsInheritance;

    /**
     * Ids of fields inherited only one level down; executeTask trims this list in the same way as
     * allLevelsInheritance.
     */
    private List<TeamsIdentifier> oneLevelInheritance;

    private TeamsIdentifier containerType;

    /**
     * forceSet lets a request change the level of an already inherited field instead of failing.
     * deleteIfNotInLists removes the type's inherited fields that appear in neither list, and it
     * also lifts the at-least-one-field rule in validation.
     */
    private boolean forceSet, deleteIfNotInLists;

    /**
     * When true, the batch update is told not to update the cache, and stored inherited values are
     * left in place when fields are deleted.
     */
    private boolean doNotUpdateCache = false;

    /**
     * Leaves doNotUpdateCache false. Either list may be null; both lists are kept by reference and
     * changed during execution.
     */
    public SetInheritedFieldsTask(List<TeamsIdentifier> allLevelsInheritance, TeamsIdentifier containerType, List<TeamsIdentifier> oneLevelInheritance, boolean forceSet, boolean deleteIfNotInLists) {
        this.allLevelsInheritance = allLevelsInheritance;
        this.containerType = containerType;
        this.oneLevelInheritance = oneLevelInheritance;
        this.forceSet = forceSet;
        this.deleteIfNotInLists = deleteIfNotInLists;
    }

    public SetInheritedFieldsTask(List<TeamsIdentifier> allLevelsInheritance, TeamsIdentifier containerType, List<TeamsIdentifier> oneLevelInheritance, boolean forceSet, boolean deleteIfNotInLists, boolean doNotUpdateCache) {
        this.allLevelsInheritance = allLevelsInheritance;
        this.containerType = containerType;
        this.oneLevelInheritance = oneLevelInheritance;
        this.forceSet = forceSet;
        this.deleteIfNotInLists = deleteIfNotInLists;
        this.doNotUpdateCache = doNotUpdateCache;
    }
    
    @Override
    protected TaskResult<List<InheritedMetadataField>> executeTask(BatchHandler batchMDUpdateHandler, TaskRequest request, SecuritySession session) throws BaseTeamsException {
        List<InheritedMetadataField> result = new ArrayList<InheritedMetadataField>();
        List<String> typeIds = new ArrayList<String>();
        typeIds.add(this.containerType.asString());
        // GetContainerTypesTask returns a map keyed by the id string, so the single requested type
        // is read back with the same key.
        ContainerType type = (ContainerType) ((Map) new GetContainerTypesTask(typeIds).execute(request, session).getResultObject()).get(this.containerType.asString());
        if (type == null) {
            throw new BaseTeamsException("message.error.container.type.unable-to-get-container-type-entities-for-ids", "Container type not found");
        }
        MetadataModelEntity models = (MetadataModelEntity) new RetrieveModelsTask(type.getMetadataModelId()).execute(request, session).getResultObject();
        if (models != null) {
        	//Map fields to categories
            List<TeamsIdentifier> fieldsToDelete = new ArrayList<TeamsIdentifier>(), addedFieldIds = new ArrayList<TeamsIdentifier>();
            if (this.allLevelsInheritance != null)
                addedFieldIds.addAll(this.allLevelsInheritance);
            if (this.oneLevelInheritance != null)
                addedFieldIds.addAll(this.oneLevelInheritance);
            // Maps every field in the model to its category; addFieldsToSet needs the category to
            // build the category-field and model-category ids.
            Map<TeamsIdentifier, MetadataCategory> map = new HashMap<TeamsIdentifier, MetadataCategory>();
            MetadataCategory[] categories = models.getModel().getCategories();
            for (MetadataCategory c : categories) {
                MetadataField[] allMetadataFields = c.getAllMetadataFields();
                for (MetadataField f : allMetadataFields) {
                    map.put(f.getId(), c);
                }
            }

            // Defaults to N, so tabular fields are excluded unless the preference is Y (case
            // ignored, surrounding spaces trimmed).
            String ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES = Preferences.getPreference("WEB", "ADMIN", "ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES", "N").trim();
            boolean allowTabularFields = ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES.equalsIgnoreCase("Y");

            // Tabular fields are dropped from the added field ids unless ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES is enabled.
            List<TeamsIdentifier> addedFieldIdsTemp = addedFieldIds;
            // addedFieldIdsTemp is the same list object as addedFieldIds, not a copy, so removals
            // through it act on addedFieldIds directly.
            MetadataFieldEntity[] fieldEntities = MetadataEntityStorageManager.getInstance().retrieveFieldEntities(request.getStorageContext(), addedFieldIds.toArray(new TeamsIdentifier[0]));

            for (MetadataFieldEntity fieldEntity : fieldEntities) {
                MetadataField field = fieldEntity.getMetadataField();
                if (!allowTabularFields) {
                    if (field.isTabular()) {
                        log.warn("Removed tabular field [" + field.getId() + "] from All/One Level Inheritance of containerType[" + this.containerType + "]  as ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES is disabled in TResource.");
                        // A tabular field is removed from the combined list and from both input
                        // lists, so it is neither matched, created nor passed to the batch
                        // handler.
                        addedFieldIdsTemp.remove(field.getId());
                        if (this.allLevelsInheritance != null)
                            this.allLevelsInheritance.remove(field.getId());
                        if (this.oneLevelInheritance != null)
                            this.oneLevelInheritance.remove(field.getId());
                    }
                }
            }
            addedFieldIds = addedFieldIdsTemp;
            // Walks every field already inherited by this container type. oneLevelInheritance is
            // checked first, although validation keeps the two lists disjoint.
            List<InheritedMetadataFieldEntity> allInheritedFields = InheritedMDStorageManager.getInstance().getAllInheritedFields(this.containerType, request.getStorageContext());
            Set<InheritedMetadataFieldEntity> existingFields = new HashSet<InheritedMetadataFieldEntity>();
            for (InheritedMetadataFieldEntity entity : allInheritedFields) {
                InheritedMetadataField f = entity.getField();
                // Matching uses the field id taken from the category-field mapping, not the
                // inherited field's own id.
                TeamsIdentifier fieldId = new TeamsIdentifier(f.getCategoryFieldMapId().getFieldId());
                if (this.oneLevelInheritance != null && this.oneLevelInheritance.contains(fieldId)) {
                    if (f.getInheritanceTypeEnum() != InheritanceType.ONE_LEVEL) {
                        f.setInheritanceType(InheritanceType.ONE_LEVEL);
                        // Only fields whose level actually changes are collected; a field already
                        // at the requested level is dropped from the lists and left untouched.
                        // Example: field X stored as ALL_LEVELS and requested in
                        // oneLevelInheritance becomes ONE_LEVEL and is queued for update.
                        existingFields.add(entity);
                    }
                    // Removing the id here stops addFieldsToSet from creating a second inherited
                    // field for it.
                    this.oneLevelInheritance.remove(fieldId);
                    addedFieldIds.remove(fieldId);
                } else if (this.allLevelsInheritance != null && this.allLevelsInheritance.contains(fieldId)) {
                    if (f.getInheritanceTypeEnum() != InheritanceType.ALL_LEVELS) {
                        f.setInheritanceType(InheritanceType.ALL_LEVELS);
                        existingFields.add(entity);
                    }
                    this.allLevelsInheritance.remove(fieldId);
                    addedFieldIds.remove(fieldId);
                } else if (this.deleteIfNotInLists)
                    fieldsToDelete.add(f.getId());
            }
            // Without forceSet, any level change aborts with "Field already inherited". Re-sending
            // a field at its current level does not abort.
            if (!this.forceSet && existingFields.size() > 0) {
                BaseTeamsException bte = new BaseTeamsException("message.error.default", "Field already inherited");
                throw bte;
            }

            Set<InheritedMetadataField> newFields = new HashSet<InheritedMetadataField>();
            // ALL_LEVELS ids are processed before ONE_LEVEL ones. An id that is not in the model
            // throws here, before anything is created.
            addFieldsToSet(request, type, map, newFields, InheritanceType.ALL_LEVELS, this.allLevelsInheritance);
            addFieldsToSet(request, type, map, newFields, InheritanceType.ONE_LEVEL, this.oneLevelInheritance);
            if (newFields.size() > 0) {
                result.addAll(InheritedMDStorageManager.getInstance().createNewFields(newFields, request.getStorageContext()));
                // addedFieldIds now holds only the newly added field ids, so the batch update
                // covers just those.
                batchMDUpdateHandler.setFieldIds(addedFieldIds);
                batchMDUpdateHandler.updateByContainerType(this.containerType, this.doNotUpdateCache);
            }
            if (fieldsToDelete.size() > 0) {
                StorageContext context = request.getStorageContext();
                // With doNotUpdateCache the stored inherited values are kept; the inherited field
                // definitions are removed either way.
                if ( !this.doNotUpdateCache )
                {
                    InheritedMDStorageManager.getInstance().removeInheritedValues(fieldsToDelete, context);
                }
                InheritedMDStorageManager.getInstance().removeInheritedFields(fieldsToDelete, context);
            }
            if (existingFields.size() > 0) {
                // The level was already set on these entities in the matching loop. updateFields
                // persists them, and its results are appended after any created fields.
                result.addAll(InheritedMDStorageManager.getInstance().updateFields(existingFields, request.getStorageContext()));

                //Generates index updates for fields whose inheritance level changed
                for (InheritedMetadataFieldEntity entity : existingFields) {
                    GenerateIndexUpdatesForChangedInheritenceLevelTask generateUpdatesTask = new GenerateIndexUpdatesForChangedInheritenceLevelTask(containerType, entity.getField());

                    // Runs once for each field whose level changed, after the field update above.
                    generateUpdatesTask.execute(request, session);
                }
            }
            return ContainerUtils.createTaskResult(result);
        }
        BaseTeamsException bte = new BaseTeamsException("message.error.default", "Model not found");
        throw bte;
    }

    /**
     * Builds a new inherited field for each id in list, using the category found in map. Each id
     * is removed from map once used, so a repeated id would fail as not belonging to the model. A
     * null list is ignored.
     */
    private void addFieldsToSet(TaskRequest request, ContainerType type, Map<TeamsIdentifier, MetadataCategory> map, Set<InheritedMetadataField> newFields, InheritanceType inheritanceType, List<TeamsIdentifier> list)
            throws BaseTeamsException {
        if (list == null)
            return;
        for (TeamsIdentifier id : list) {
            MetadataCategory c = map.get(id);
            if (c != null) {
                map.remove(id);
                InheritedMetadataField f = new InheritedMetadataField();
                f.setCategoryFieldMapId(new CategoryFieldMapId(c.getId().asString(), id.asString()));
                f.setModelCategoryMapId(new ModelCategoryMapId(c.getId().asString(), type.getMetadataModelId().asString()));
                f.setContainerTypeId(this.containerType);
                f.setInheritanceType(inheritanceType);
                newFields.add(f);
            } else {
                BaseTeamsException bte = new BaseTeamsException("message.error.default", "Field does not belong to the model");
                throw bte;
            }
        }
    }

    /**
     * Checks, in order, that containerType is non-null, and that unless deleteIfNotInLists is set
     * the two lists together hold at least one id (null counts as empty). It then rejects the
     * asset id field in either list and any id that is repeated. Example: all=[A,B] with one=[B]
     * fails because the lists overlap; all=[A,A] fails because the set size 1 differs from the
     * list size 2.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("containerType", this.containerType);
        if ( !this.deleteIfNotInLists )
        {
            int size = 0;
            if ( this.oneLevelInheritance != null )
                size += this.oneLevelInheritance.size();
            if ( this.allLevelsInheritance != null )
                size += this.allLevelsInheritance.size();
            super.assertParameter("Inherited field lists", size > 0, "At least one field has to be specified");
        }
        if ( this.allLevelsInheritance != null ) {
        	for (TeamsIdentifier fieldId : allLevelsInheritance)
        	{
        		super.assertParameter("allLevelsInheritance", !MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID.equalsId(fieldId), 
        				"The field " + MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID + " cannot be defined as inheritable");
        	}
        }
        if ( this.oneLevelInheritance != null ) {
        	for (TeamsIdentifier fieldId : oneLevelInheritance)
        	{
        		super.assertParameter("oneLevelInheritance", !MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID.equalsId(fieldId), 
            			"The field " + MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID + " cannot be defined as inheritable");
        	}
        }
        
        if ( (this.allLevelsInheritance != null && this.oneLevelInheritance != null && !Collections.disjoint(this.allLevelsInheritance, this.oneLevelInheritance)) || (this.allLevelsInheritance != null && new HashSet<TeamsIdentifier>(this.allLevelsInheritance).size() != this.allLevelsInheritance.size()) || (this.oneLevelInheritance != null && new HashSet<TeamsIdentifier>(this.oneLevelInheritance).size() != this.oneLevelInheritance.size()) ) {
            BaseTeamsException bte = new BaseTeamsException("message.error.default", "Same field defined multiple times in argument lists");
            throw bte;
        }
    }
}
