/*
 * Strips metadata fields that the current user is restricted from out of field-id arrays, field
 * entities, collections, maps and whole metadata models, and keeps per-user view preferences and
 * view-only field checks in line with metadata changes. Each filter method returns its input
 * unchanged for system administrators. For everyone else it runs
 * RetrieveAllRestrictedMetadataFieldsForUserTask on each call and drops matches by TeamsIdentifier
 * equality. The static preference helpers load six displayed-field preferences, prune deleted
 * field ids recursively through searchAndDelete and write back only the changed entries. The view
 * checks fill a caller-supplied table-name cache once and then reuse it.
 */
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
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.task.RetrieveAllPotentialMetadataTablesTask;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.task.RetrieveAllRestrictedMetadataFieldsForUserTask;
import com.eldanex.server.user.preference.task.RetrieveUserPreferenceDataTask;
import com.eldanex.server.user.preference.task.RetrieveUserPreferencesByIdTask;
import com.eldanex.server.user.preference.task.SetUserPreferenceDataTask;
import com.eldanex.user.preference.UserPreferenceData;
import com.eldanex.user.preference.UserPreferenceValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The filter methods are instance methods reached through getInstance(), while the preference and
 * view-mapping helpers are static and need no instance.
 */
public class MetadataTaskUtils {
    private static final Log log = LogFactory.getLog(MetadataTaskUtils.class);

    /**
     * Created eagerly when the class loads, so getInstance() never returns null and needs no
     * locking.
     */
    private static MetadataTaskUtils instance = new MetadataTaskUtils();

    public static MetadataTaskUtils getInstance() {
        return instance;
    }

    /**
     * Six preference identifiers, one per view that stores a list of displayed fields; every
     * preference helper below loads all six together, in the order spreadsheet, import, object
     * editor, object inspector, gallery, advanced search.
     */
    public static TeamsIdentifier ADVANCEDSEARCH_DISPLAYED_FIELDS = new TeamsIdentifier(
            "ELDANEX.PREFERENCE.ADVANCEDSEARCH.CONFIGURATION.DISPLAYED_FIELDS");

    public static TeamsIdentifier OBJECTINSPECTOR_DISPLAYED_FIELDS = new TeamsIdentifier(
            "ELDANEX.PREFERENCE.OBJECTINSPECTOR.DISPLAYED_FIELDS");

    public static TeamsIdentifier IMPORT_DISPLAYED_FIELDS = new TeamsIdentifier(
            "ELDANEX.PREFERENCE.IMPORT.DISPLAYED_FIELDS");

    public static TeamsIdentifier GALLERYVIEW_DISPLAYED_FIELDS = new TeamsIdentifier(
            "ELDANEX.PREFERENCE.GALLERYVIEW.DISPLAYED_FIELDS");

    public static TeamsIdentifier OBJECTEDITOR_DISPLAYED_FIELDS = new TeamsIdentifier(
            "ELDANEX.PREFERENCE.OBJECTEDITOR.DISPLAYED_FIELDS");

    public static TeamsIdentifier SPREADSHEETVIEW_DISPLAYED_FIELDS = new TeamsIdentifier(
            "ELDANEX.PREFERENCE.SPREADSHEETVIEW.DISPLAYED_FIELDS");

    /**
     * Returns the ids the user may see, keeping their input order; for example ids [A, B, C] with
     * restricted [B] give a new array [A, C].
     */
    public TeamsIdentifier[] filterFields(TeamsIdentifier[] _fieldIds, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        
        log.debug(">>filterFields()");
        // Administrators, a null array and an empty array skip the restriction lookup entirely and
        // get the same reference back.
        if (!session.isSystemAdministrator() && _fieldIds != null && _fieldIds.length > 0) {
            RetrieveAllRestrictedMetadataFieldsForUserTask task = new RetrieveAllRestrictedMetadataFieldsForUserTask(
                    session.getUserId());
            List<TeamsIdentifier> restrictedFieldIds = task.execute(request, session)
                    .getResultObject();

            List<TeamsIdentifier> validFields = new ArrayList<TeamsIdentifier>();
            // When the user has no restrictions the original array is returned as is, so callers
            // must not rely on receiving a copy.
            if (restrictedFieldIds != null && !restrictedFieldIds.isEmpty()) {
                for (TeamsIdentifier id : _fieldIds) {
                    if (!restrictedFieldIds.contains(id)) {
                        validFields.add(id);
                    }
                }
                // Both branches yield a fresh array; when every id was restricted the result is an
                // empty array, never null.
                _fieldIds = (!validFields.isEmpty() ? validFields.toArray(new TeamsIdentifier[0])
                        : new TeamsIdentifier[0]);
            }
        }
        log.debug("<<filterFields()");
        return _fieldIds;
    }

    /**
     * Same filtering as filterFields, applied to entities by the id of each entity's
     * MetadataField; kept entities stay in input order and are the same objects, not copies.
     */
    public MetadataFieldEntity[] filterEntities(MetadataFieldEntity[] fieldEntities, TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        
        log.debug(">>filterEntities()");
        if (!session.isSystemAdministrator()) {
            RetrieveAllRestrictedMetadataFieldsForUserTask task = new RetrieveAllRestrictedMetadataFieldsForUserTask(
                    session.getUserId());
            List<TeamsIdentifier> restrictedFieldIds = task.execute(request, session)
                    .getResultObject();

            List<MetadataFieldEntity> validEntities = new ArrayList<MetadataFieldEntity>();
            // A null or empty restriction list leaves fieldEntities pointing at the caller's
            // array.
            if (restrictedFieldIds != null && !restrictedFieldIds.isEmpty()) {
                for (MetadataFieldEntity entity : fieldEntities) {
                    if (!restrictedFieldIds.contains(entity.getMetadataField().getId())) {
                        validEntities.add(entity);
                    }
                }
                fieldEntities = (!validEntities.isEmpty() ? validEntities.toArray(new MetadataFieldEntity[0])
                        : new MetadataFieldEntity[0]);
            }
        }
        log.debug("<<filterEntities()");
        return fieldEntities;
    }

    /**
     * Works on the caller's collection in place and returns that same object rather than a
     * filtered copy.
     */
    public MetadataCollection filterMetadataCollection(MetadataCollection metadataCollection, TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        
        log.debug(">>filterMetadataCollection()");
        List<MetadataElement> newElements = new LinkedList<MetadataElement>();
        // Only the collection's direct elements are tested against the restricted ids; elements
        // nested inside containers are not visited here.
        if (!session.isSystemAdministrator()) {
            RetrieveAllRestrictedMetadataFieldsForUserTask task = new RetrieveAllRestrictedMetadataFieldsForUserTask(
                    session.getUserId());
            List<TeamsIdentifier> restrictedFieldIds = task.execute(request, session)
                    .getResultObject();

            List<MetadataElement> metadataElements = metadataCollection.getMetadataElementList();

            if (restrictedFieldIds != null && !restrictedFieldIds.isEmpty()) {
                for (MetadataElement element : metadataElements) {
                    if (!restrictedFieldIds.contains(element.getId())) {
                        newElements.add(element);
                    }
                }
                // The collection's element list is replaced only when restrictions exist; with
                // none, newElements stays unused and the collection keeps its elements.
                metadataCollection.setMetadataElements(newElements);
            }
        }
        
        // Drop the asset name field when it carries no value
        if(metadataCollection != null) {
            // The asset-name step runs for administrators too, and the cast assumes that whatever
            // element carries this id is a MetadataField.
            MetadataField assetName = (MetadataField) metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME);
            // The field is removed when it has no value object at all or when its value object
            // holds a null string, so an empty string value is kept.
            if( (assetName != null && (assetName.getValue() != null && assetName.getValue().getStringValue() == null)) 
                    || (assetName != null && assetName.getValue() == null)) {
                log.debug("Removing metadata field ELDANEX.FIELD.ASSET NAME from metadata collection as it contains null value ");
                metadataCollection.removeMetadataElement(assetName);
            }
        }
        
        log.debug("<<filterMetadataCollection()");
        return metadataCollection;
    }

    /**
     * Filters the caller's map in place and returns it; keys are not consulted, only the id of
     * each MetadataField value.
     */
    public Map<String, MetadataField> filterMap(Map<String, MetadataField> map, TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        
        log.debug(">>filterMap()");
        if (!session.isSystemAdministrator()) {
            RetrieveAllRestrictedMetadataFieldsForUserTask task = new RetrieveAllRestrictedMetadataFieldsForUserTask(
                    session.getUserId());
            List<TeamsIdentifier> restrictedMetadataFieldIds = task.execute(request, session)
                    .getResultObject();

            if (restrictedMetadataFieldIds != null && !restrictedMetadataFieldIds.isEmpty()) {
                // Removing through the key-set iterator is what allows deletion during iteration
                // without a ConcurrentModificationException; calling map.remove inside this loop
                // would break it.
                Iterator<String> keyIterator = map.keySet().iterator();
                while (keyIterator.hasNext()) {
                    String str = keyIterator.next();
                    // The value for every key is dereferenced, so each entry must hold a non-null
                    // MetadataField.
                    if (restrictedMetadataFieldIds.contains(map.get(str).getId())) {
                        keyIterator.remove();
                    }
                }
            }
        }
        log.debug("<<filterMap()");
        return map;
    }

    /**
     * Returns either the caller's map untouched (administrators, or no restrictions) or a new map
     * containing only the legacy ids whose field id is not restricted.
     */
    public Map<Integer, TeamsIdentifier> filterLegacyIdToFieldIdMap(Map<Integer, TeamsIdentifier> map,
            TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
        log.debug(">>filterLegacyIdToFieldIdMap()");
        // A LinkedHashMap keeps the entries in the order the input map iterates them, so the
        // filtered result preserves that ordering.
        Map<Integer, TeamsIdentifier> validFieldMap = new LinkedHashMap<Integer, TeamsIdentifier>();
        if (!session.isSystemAdministrator()) {
            RetrieveAllRestrictedMetadataFieldsForUserTask task = new RetrieveAllRestrictedMetadataFieldsForUserTask(
                    session.getUserId());
            List<TeamsIdentifier> restrictedMetadataFieldIds = task.execute(request, session)
                    .getResultObject();

            // Returning early here hands back the original map instead of the empty validFieldMap,
            // so an unrestricted user never loses entries.
            if (restrictedMetadataFieldIds == null || restrictedMetadataFieldIds.isEmpty()) {
                return map;
            }

            // Each legacy id is looked up once per entry; duplicate field ids under different
            // legacy ids are all kept or all dropped together.
            for (Integer legacyId : map.keySet()) {
                TeamsIdentifier fieldId = map.get(legacyId);
                if (!restrictedMetadataFieldIds.contains(fieldId)) {
                    validFieldMap.put(legacyId, map.get(legacyId));
                }

            }
            
            log.debug(">>filterLegacyIdToFieldIdMap()");
            return validFieldMap;
        }
        return map;
    }

    /**
     * Rebuilds a restricted copy of the model rather than editing the one passed in, so a model
     * entity shared with other callers stays intact.
     */
    public MetadataModelEntity filterFieldsFromModel(MetadataModelEntity modelEntity, TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        
        log.debug(">>filterFieldsFromModel()");

        // For administrators, or when the user has no restrictions, the original entity is
        // returned; the entity built for non-administrators is then discarded.
        MetadataModelEntity newModelEntity = null;
        if (!session.isSystemAdministrator()) {

            // The copy takes the model id in string form and shares the original category id set;
            // its model is set only if restrictions are found.
            newModelEntity = new MetadataModelEntity();
            newModelEntity.setId(modelEntity.getModel().getId().toString());
            newModelEntity.setCategoryIdSet(modelEntity.getCategoryIdSet());

            RetrieveAllRestrictedMetadataFieldsForUserTask restrictedFieldForUserTask = new RetrieveAllRestrictedMetadataFieldsForUserTask(
                    session.getUserId());
            List<TeamsIdentifier> restrictedFieldIds = restrictedFieldForUserTask.execute(request, session).getResultObject();

            // The new model keeps the original's id, name and legacy id, so callers see the same
            // model identity with fewer fields.
            if (restrictedFieldIds != null && !restrictedFieldIds.isEmpty()) {
                MetadataModel newModel = new MetadataModel(modelEntity.getModel().getId(), modelEntity.getModel()
                        .getName());
                newModel.setLegacyId(modelEntity.getModel().getLegacyId());

                MetadataCategory[] categories = modelEntity.getModel().getCategories();

                if (categories != null) {
                    List<MetadataCategory> newCategoryList = new ArrayList<MetadataCategory>(categories.length);
                    // Every category is recreated with an empty element list and refilled, so a
                    // category whose fields are all restricted still appears, just empty.
                    for (int i = 0; i < categories.length; ++i) {
                        MetadataCategory newCategory = new MetadataCategory(categories[i].getId(),
                                categories[i].getName());
                        newCategory.setMetadataElementList(new ArrayList<MetadataElement>());

                        newCategory.setLegacyId(categories[i].getLegacyId());

                        List<MetadataElement> elementList = categories[i].getScalarFieldsAndMetadataTablesList();

                        for (MetadataElement elem : elementList) {
                            
                            MetadataElement element = elem;                            
                            // Non-tabular scalar fields are added as the original objects when
                            // allowed; any element that is not such a field falls to the table
                            // branch and is cast to MetadataTable.
                            if ((element.isField()) && (!element.isTabular())) {
                                MetadataField field = (MetadataField) element;
                                if (!restrictedFieldIds.contains(field.getId())) {
                                    newCategory.addMetadataElement(field);
                                }

                            } else {
                                log.debug("Processing table");
                                MetadataTable table = (MetadataTable) element;
                                MetadataTableField[] tableFields = table.getTableFields();
                                List<MetadataTableField> unRestrictedTabularFields = new ArrayList<MetadataTableField>();
                                List<MetadataTableField> restrictedTabularFields = new ArrayList<MetadataTableField>();
                                // Allowed table fields are cloned rather than reused, because the
                                // clones are re-parented below and the original fields must keep
                                // pointing at the original table.
                                for (MetadataTableField tblField : tableFields) {
                                    if (!restrictedFieldIds.contains(tblField.getId())) {
                                        unRestrictedTabularFields.add((MetadataTableField) MetadataUtils
                                                .createCloneForField(tblField));
                                    } else
                                        restrictedTabularFields.add(tblField);
                                }
                                // Equal sizes mean no column was restricted, so the original table
                                // is reused unchanged; for example 3 columns with 3 allowed keep
                                // the table, 3 columns with 2 allowed build a new one.
                                if (tableFields.length == unRestrictedTabularFields.size()) {
                                    newCategory.addMetadataElement(table);
                                } else {
                                    MetadataTable newTable = null;
                                    // When every column is restricted newTable stays null and the
                                    // table is left out of the category altogether.
                                    if (!unRestrictedTabularFields.isEmpty()) {
                                        newTable = MetadataUtils
                                                .createDeepClone(unRestrictedTabularFields.get(0)
                                                        .getParentTable());
                                        // The deep clone of the first clone's parent table gets
                                        // only the allowed columns; for columns X, Y, Z with Y
                                        // restricted it holds clones of X and Z, each re-parented
                                        // to the new table.
                                        newTable.setTableFields(unRestrictedTabularFields);

                                        for (MetadataTableField tableField : unRestrictedTabularFields) {
                                            tableField.setParentTable(newTable);
                                        }
                                    }
                                    if (newTable != null) {
                                        newCategory.addMetadataElement(newTable);
                                    }
                                }
                            }
                        }

                        newCategoryList.add(newCategory);
                    }

                    newModel.setCategories(newCategoryList);
                }
                newModelEntity.setModel(newModel);

                // Called after the model is attached to the entity, on the whole rebuilt model
                // including the scalar fields and unchanged tables shared with the original model.
                MetadataUtils.makeElementObjectImmutable(newModel);
            } else {
                newModelEntity = modelEntity;
            }
        } else {
            newModelEntity = modelEntity;
        }
        
        log.debug(">>filterFieldsFromModel()");
        return newModelEntity;
    }

    /**
     * Produces a result array of the same length and order as the input; each element goes through
     * filterFieldsFromModel, which runs the restriction task again, once per model.
     */
    public MetadataModelEntity[] filterFieldsFromModels(MetadataModelEntity[] modelEntities, TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        
        log.debug(">>filterFieldsFromModels()");
        // A null modelEntities array fails here, before any model is processed.
        MetadataModelEntity[] newModelEntities = new MetadataModelEntity[modelEntities.length];

        for (int i = 0; i < modelEntities.length; ++i) {
            newModelEntities[i] = filterFieldsFromModel(modelEntities[i], request, session);
        }
        log.debug(">>filterFieldsFromModels()");
        return newModelEntities;
    }
    
    /**
     * Reports whether any of the six displayed-field preferences of the current user contains the
     * given field id, reading raw string values from RetrieveUserPreferencesByIdTask.
     */
    private static Boolean isFieldDeletedHasUserPreferenceValue(TeamsIdentifier fieldIdsDeleted,
            SecuritySession session, TaskRequest request) {

       Boolean hasFieldDeletedHasUserPreferenceValue = false;
        try {
            List<TeamsIdentifier> preferenceIdList = new ArrayList<TeamsIdentifier>();
            preferenceIdList.add(SPREADSHEETVIEW_DISPLAYED_FIELDS);
            preferenceIdList.add(IMPORT_DISPLAYED_FIELDS);
            preferenceIdList.add(OBJECTEDITOR_DISPLAYED_FIELDS);
            preferenceIdList.add(OBJECTINSPECTOR_DISPLAYED_FIELDS);
            preferenceIdList.add(GALLERYVIEW_DISPLAYED_FIELDS);
            preferenceIdList.add(ADVANCEDSEARCH_DISPLAYED_FIELDS);

            // retrieve user preferences
            TeamsTask task = new RetrieveUserPreferencesByIdTask(session.getUserId(), preferenceIdList);

            TaskResult result = task.execute(request, session);

            Map<TeamsIdentifier, UserPreferenceValue> preferenceMap = (Map<TeamsIdentifier, UserPreferenceValue>) result.getResultObject();
            for (TeamsIdentifier prefId : preferenceIdList) {
                UserPreferenceValue value = preferenceMap.get(prefId);
                String strPrefValue = value.getValue();
                // A plain substring test, so the result is true whenever the id's text appears
                // anywhere in a stored value; the loop stops at the first preference that matches.
                if (strPrefValue.contains(fieldIdsDeleted.asString())) {
                    hasFieldDeletedHasUserPreferenceValue = true;
                    break;
                }
            }
        } catch (BaseTeamsException bte) {
            // Task failures are logged and swallowed, so the method answers false instead of
            // propagating the exception.
            log.error("Error while checking deleted field <" + fieldIdsDeleted + "> has any of user preferences");
        }
        return hasFieldDeletedHasUserPreferenceValue;
    }

    /**
     * Same check as isFieldDeletedHasUserPreferenceValue, searching the six preference strings for
     * a model id instead of a field id.
     */
    private static Boolean isModelDeletedHasUserPreferenceValue(TeamsIdentifier modelDeleted,
            SecuritySession session, TaskRequest request) {

       Boolean hasFieldDeletedHasUserPreferenceValue = false;
        try {
            List<TeamsIdentifier> preferenceIdList = new ArrayList<TeamsIdentifier>();
            preferenceIdList.add(SPREADSHEETVIEW_DISPLAYED_FIELDS);
            preferenceIdList.add(IMPORT_DISPLAYED_FIELDS);
            preferenceIdList.add(OBJECTEDITOR_DISPLAYED_FIELDS);
            preferenceIdList.add(OBJECTINSPECTOR_DISPLAYED_FIELDS);
            preferenceIdList.add(GALLERYVIEW_DISPLAYED_FIELDS);
            preferenceIdList.add(ADVANCEDSEARCH_DISPLAYED_FIELDS);

            // retrieve user preferences
            TeamsTask task = new RetrieveUserPreferencesByIdTask(session.getUserId(), preferenceIdList);

            TaskResult result = task.execute(request, session);

            Map<TeamsIdentifier, UserPreferenceValue> preferenceMap = (Map<TeamsIdentifier, UserPreferenceValue>) result.getResultObject();
            for (TeamsIdentifier prefId : preferenceIdList) {
                UserPreferenceValue value = preferenceMap.get(prefId);
                String strPrefValue = value.getValue();
                // Stops at the first preference whose stored string contains the model id's text.
                if (strPrefValue.contains(modelDeleted.asString())) {
                    hasFieldDeletedHasUserPreferenceValue = true;
                    break;
                }
            }
        } catch (BaseTeamsException bte) {
            log.error("Error while checking deleted Model <" + modelDeleted + "> has any of user preferences");
        }
        return hasFieldDeletedHasUserPreferenceValue;
    }
    
    /**
     * Removes every deleted field id from the current user's displayed-field preferences that are
     * associated with modelId, then saves only the entries that changed; errors are logged, never
     * thrown.
     */
    public static void updateUserPreferenceValueOnFieldDeleted(List<TeamsIdentifier> fieldIdsDeleted,
            String modelId, SecuritySession session, TaskRequest request) {
        try {          
            List<TeamsIdentifier> preferenceIdList = new ArrayList<TeamsIdentifier>();
            preferenceIdList.add(SPREADSHEETVIEW_DISPLAYED_FIELDS);
            preferenceIdList.add(IMPORT_DISPLAYED_FIELDS);
            preferenceIdList.add(OBJECTEDITOR_DISPLAYED_FIELDS);
            preferenceIdList.add(OBJECTINSPECTOR_DISPLAYED_FIELDS);
            preferenceIdList.add(GALLERYVIEW_DISPLAYED_FIELDS);
            preferenceIdList.add(ADVANCEDSEARCH_DISPLAYED_FIELDS);

            // retrieve user preferences
            TeamsTask task = new RetrieveUserPreferenceDataTask(session.getUserId(), preferenceIdList);

            TaskResult result = task.execute(request, session);

            // Unlike the id-based lookup, RetrieveUserPreferenceDataTask returns structured
            // UserPreferenceData lists per preference id, which searchAndDelete can edit in place.
            Map<TeamsIdentifier, List<UserPreferenceData>> preferenceMap = (Map<TeamsIdentifier, List<UserPreferenceData>>) result.getResultObject();
            Map<TeamsIdentifier, List<UserPreferenceData>> preferenceMapTobeUpdated = new HashMap<TeamsIdentifier, List<UserPreferenceData>>();
            // for every preference iterate
            for (TeamsIdentifier prefId : preferenceIdList) {
                // Each of the six preference ids is expected to have a list in the result map,
                // since the list is iterated without a null check.
                List<UserPreferenceData> values = preferenceMap.get(prefId);
                List<UserPreferenceData> prefDataToBeUpdated = new ArrayList<UserPreferenceData>();
                for (UserPreferenceData data : values) {
                    // Only top-level entries typed MODEL (any letter case) whose values include
                    // modelId exactly are touched, so preferences tied to other models keep their
                    // field lists.
                    if (data.getType().equalsIgnoreCase("MODEL") && data.getValues().contains(modelId)) {
                        log.debug("updateUserPreferenceValueOnFieldDeleted>> Preference[" + prefId
                                + "] has model " + modelId + " association...");
                        Boolean changed = false;
                        for (TeamsIdentifier deletedField : fieldIdsDeleted) {
                            // searchAndDelete is placed before the || so it runs for every deleted
                            // field; with changed first, short-circuiting would skip the remaining
                            // deletions once one had succeeded.
                            changed = searchAndDelete(data, deletedField.asString(), modelId,
                                    prefId.asString()) || changed;
                        }
                        if (changed) {
                            prefDataToBeUpdated.add(data);
                        }
                    }
                }
                // Preference ids with no changed entries are left out, so the save below writes
                // only preferences that actually lost a field.
                if (prefDataToBeUpdated.size() > 0) {
                    preferenceMapTobeUpdated.put(prefId, prefDataToBeUpdated);
                    log.debug("adding map to " + session.getUserId() + " prefId " + prefId.asString());
                }
            }
            // update preference if any
            if (preferenceMapTobeUpdated.keySet() != null && !(preferenceMapTobeUpdated.keySet().isEmpty())) {
                // A single SetUserPreferenceDataTask saves all changed preferences at once, and
                // only when at least one preference changed.
                task = new SetUserPreferenceDataTask(session.getUserId(), preferenceMapTobeUpdated);
                result = task.execute(request, session);
                log.debug("Updated preferences [" + preferenceMapTobeUpdated.keySet().size() + "] status "
                        + result.isResultSuccessful());
            }
        } catch (BaseTeamsException bte) {
            // Any failure in loading, pruning or saving ends up here, so a partial in-memory edit
            // that was never saved is simply dropped.
            log.error("Error while updated user preferences after removing deleted field <" + fieldIdsDeleted
                    + "> references", bte);
        }

    }
    
    /**
     * Single-field form of the method above; the field is passed as a string and compared against
     * trimmed preference values without letter case.
     */
    public static void updateUserPreferenceValueOnFieldDeleted(
            String deletedField,
            String modelId, SecuritySession session, TaskRequest request) {
        try {
            List<TeamsIdentifier> preferenceIdList = new ArrayList<TeamsIdentifier>();
            preferenceIdList.add(SPREADSHEETVIEW_DISPLAYED_FIELDS);
            preferenceIdList.add(IMPORT_DISPLAYED_FIELDS);
            preferenceIdList.add(OBJECTEDITOR_DISPLAYED_FIELDS);
            preferenceIdList.add(OBJECTINSPECTOR_DISPLAYED_FIELDS);
            preferenceIdList.add(GALLERYVIEW_DISPLAYED_FIELDS);
            preferenceIdList.add(ADVANCEDSEARCH_DISPLAYED_FIELDS);

            // retrieve user preferences
            TeamsTask task = new RetrieveUserPreferenceDataTask(session.getUserId(), preferenceIdList);

            TaskResult result = task.execute(request, session);

            Map<TeamsIdentifier, List<UserPreferenceData>> preferenceMap = (Map<TeamsIdentifier, List<UserPreferenceData>>) result.getResultObject();
            Map<TeamsIdentifier, List<UserPreferenceData>> preferenceMapTobeUpdated = new HashMap<TeamsIdentifier, List<UserPreferenceData>>();
            
            // for every preference iterate
            for (TeamsIdentifier prefId : preferenceIdList) {
                List<UserPreferenceData> values = preferenceMap.get(prefId);
                List<UserPreferenceData> prefDataToBeUpdated = new ArrayList<UserPreferenceData>();
                for (UserPreferenceData data : values) {
                    if (data.getType().equalsIgnoreCase("MODEL") && data.getValues().contains(modelId)) {
                        log.debug("updateUserPreferenceValueOnFieldDeleted>> Preference[" + prefId
                                + "] has model " + modelId + " association...");
                        Boolean changed = false;
                        // One searchAndDelete call covers the whole MODEL entry, since it recurses
                        // through all sub-preferences.
                        changed = searchAndDelete(data, deletedField, modelId, prefId.asString());
                        if (changed) {
                            prefDataToBeUpdated.add(data);
                        }
                    }
                }
                if (prefDataToBeUpdated.size() > 0) {
                    preferenceMapTobeUpdated.put(prefId, prefDataToBeUpdated);
                }
            }
            // update preference if any
            if (preferenceMapTobeUpdated.keySet() != null && !(preferenceMapTobeUpdated.keySet().isEmpty())) {
                task = new SetUserPreferenceDataTask(session.getUserId(), preferenceMapTobeUpdated);
                result = task.execute(request, session);
                log.debug("Updated preferences [" + preferenceMapTobeUpdated.keySet().size() + "] status "
                        + result.isResultSuccessful());
            }
        } catch (BaseTeamsException bte) {
            log.error("Error while updated user preferences after removing deleted field <" + deletedField
                    + "> references", bte);
        }

    }
    
    

    /**
     * Deletes the field from FIELD-typed data at this node and every sub-preference below it, and
     * returns true if anything was removed anywhere in that tree.
     */
    public static boolean searchAndDelete(UserPreferenceData userPrefData, String deletedField,
            String modelProcessing, String prefProcessing) {
        boolean status = false;

        if (log.isTraceEnabled()) {
            log.trace("searchAndDelete>> detached field [" + deletedField + "] from Preference["
                    + prefProcessing + "] in model [" + modelProcessing + "] association...");
        }
        // Only FIELD-typed nodes have their values pruned; MODEL and other types are passed
        // through and only their children are searched.
        if ("FIELD".equalsIgnoreCase(userPrefData.getType())) {
            Iterator<String> valueIterator = userPrefData.getValues().iterator();
            while (valueIterator.hasNext()) {
                String value = valueIterator.next();
                // Every matching value is removed, not just the first, and the stored value is
                // trimmed first; for example " f1 " or "F1" both match deletedField "f1".
                if (value.trim().equalsIgnoreCase(deletedField)) {
                    valueIterator.remove();
                    status = true;
                    if (log.isDebugEnabled()) {
                        log.debug("Removed detached (status " + status + ") field [" + deletedField
                                + "] from Preference[" + prefProcessing + "] in model [" + modelProcessing
                                + "] association...");
                    }
                }
            }
        }
        // A node with no sub-preferences ends the recursion with its own result.
        if (userPrefData.getSubPreferences() == null) {
            return status;
        }
        boolean childStatus = false;
        // The recursive call is made before being combined with status, so every child is pruned
        // even after an earlier one already reported a change.
        for (UserPreferenceData data : userPrefData.getSubPreferences()) {
            childStatus = searchAndDelete(data, deletedField, modelProcessing, prefProcessing);
            status = childStatus || status;
        }
        return status;
    }
    
    /**
     * Removes, recursively, the fields that come from an external data source
     * or are mapped to a database view.
     * 
     * @param collection
     * @param request
     * @param session
     * @param tablesMap cache of the metadata tables by table name
     */
    public static void removeViewOnlyFieldsFromCollection(MetadataCollection collection, TaskRequest request,
            SecuritySession session, Map<String, DatabaseTable> tablesMap) {
        
        // Recurses depth-first through containers and removes, from the collection that holds
        // them, fields that isEitherExternalDataSourceOrViewMapped flags; the shared tablesMap
        // lets every level reuse one table lookup.
        if(log.isTraceEnabled()){
            log.trace(">>removViewOnlyFieldsFromCollection()...");
        }
    
        boolean debug = log.isDebugEnabled();
        if(debug){
           log.debug("Processing collection ..."+ collection.getId() );
        }
        try {            
            // The element array is read once before the loop, and removals go through the
            // collection itself.
            MetadataElement[] elements = collection.getMetadataElements();
            for (int i = 0; i < elements.length; i++) {
                MetadataElement element = elements[i];
                // Containers are cast to MetadataCollection and handled by their own recursive
                // call, whose own try block keeps a failure inside a child from stopping the
                // parent's loop.
                if (element.isContainer()) {
                    if(debug)log.debug("Is a container :"+ element.getId() );
                    removeViewOnlyFieldsFromCollection( 
                            (MetadataCollection) element, request,
                            session, tablesMap);
                }else {
                    MetadataField field = (MetadataField) element;
                    // Non-container elements are assumed to be MetadataField; passing the same
                    // tablesMap means the potential-table lookup runs at most once when the map
                    // starts non-null and empty.
                    if (isEitherExternalDataSourceOrViewMapped(field, request, session, tablesMap)) {
                        collection.removeMetadataElement(field);
                        if(debug)log.debug("Removed removViewOnlyFieldsFromCollection field ..."+ field.getId() );
                    }                    
                }
            }  
        } catch (Exception e) {
            // An exception here ends processing of the remaining elements at this level, and
            // removals already made are kept; it is logged as a warning and not rethrown.
            log.warn("<<removeViewOnlyFieldsFromCollection: Error while filtering view only fields as..." + e.getMessage());
        }
        if (log.isTraceEnabled()) {
            log.trace("<<removeNonEditableFieldsFromCollection()");
        }
    }
    

    /**
     * Method to determine whether field is mapped to an external data source
     * or to a database view. An empty tables map is filled with the potential
     * metadata tables.
     */
    public static Boolean isEitherExternalDataSourceOrViewMapped(MetadataField field, TaskRequest request,
            SecuritySession session, Map<String, DatabaseTable> tablesMap) {
        
        // Answers true when the field has an external data source id, or when its table name maps
        // to a database table that reports itself as a view, and false otherwise.
        boolean isEitherExternalDataSourceOrViewMapped = false;
        
        // The external data source test comes first, so such fields never trigger the table
        // lookup.
        if(field.getExternalDatasourceId() != null) {
            return true ;
        }
        // A null map is replaced by a local one that is filled but lost on return, so a caller
        // passing null pays for the table lookup on every call.
        if (tablesMap == null) {
            tablesMap = new HashMap<String, DatabaseTable>();
        }
        // A non-null empty map is filled in place, which is how the caller's cache gets populated
        // for later calls.
        if (tablesMap == null || tablesMap.isEmpty()) {
            try {
               // Tables are keyed by their table name, so a later table with the same name
               // overwrites an earlier one.
               List<DatabaseTable> tables = (List<DatabaseTable>) new RetrieveAllPotentialMetadataTablesTask().execute(request, session)
                    .getResultObject();
               for(DatabaseTable table : tables) {
                   tablesMap.put(table.getTableName(), table);
               }
            } catch (Exception e) {
                // If the lookup fails the map may stay empty or partly filled, and the check below
                // then treats unmatched fields as not view-mapped.
                log.error("Checking whether field <" + field.getId() + "> mapped to VIEW is skipped as ");
                log.error(e);
            }
        }

        // A field whose table name is absent from the map, or maps to a regular table, falls
        // through to false.
        DatabaseTable mappedTable = tablesMap.get(field.getTableName());
        if (mappedTable != null && mappedTable.isView()) {
            return true;
        }
        return isEitherExternalDataSourceOrViewMapped;
    }
}
