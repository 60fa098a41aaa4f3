/*
 * Compares a metadata configuration with what is stored and reports, as MetadataValidationMessage
 * entries, what applying it would add, update or delete, without applying it. Each process step
 * loads the stored items of one kind into a map keyed by id, walks the incoming items reporting
 * adds and updates, removes every matched entry, and reports whatever is left in the map as a
 * deletion. executeTask runs the steps in a fixed order over one storage context and one message
 * list, and returns that same list as the result object. The scalar-field step fills a list of
 * field ids that the table step then reads to flag table fields reusing an id. Fields being
 * removed or made unsearchable are looked up in search configurations and saved searches through
 * separate read-only tasks, which need the security session that executeTask stores.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.CategoryFieldMapId;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.ModelCategoryMapId;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.CascadingGroupEntity;
import com.eldanex.server.metadata.entity.MetadataCategoryEntity;
import com.eldanex.server.metadata.entity.MetadataCategoryFieldMapEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.entity.MetadataModelCategoryMapEntity;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.entity.MetadataTableEntity;
import com.eldanex.server.search.task.RetrieveSavedSearchListByFieldIdTask;
import com.eldanex.server.search.task.RetrieveSearchConfigurationListByFieldIdTask;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Given a metadata configuration to apply, compares it with
 * what is in the installation and returns a list of validation messages
 * describing what would be added, updated or deleted.
 */
public class GetMetadataConfigurationDeltasTask extends TeamsTask {

    /**
     * The log
     */
    private static final Log log = LogFactory.getLog(GetMetadataConfigurationDeltasTask.class);

    /**
     * Configuration to compare, read at each executeTask call; processModels calls setLegacyId and
     * setObjectType on the models returned by its getModels().
     */
    private MetadataConfiguration _metadataConfiguration = null;

    /**
     * The caller's list, kept by reference: every step appends to it and executeTask returns it as
     * the result, so messages already in it stay at the front.
     */
    private List<MetadataValidationMessage> _validationMessages = null;

	/**
	 * Security session of the current executeTask call; isFieldUsedInSearches returns false while
	 * this is still null, so the search checks only work once executeTask has assigned it.
	 */
	private SecuritySession session;

    /**
     * Stores both arguments as given, with no checks; a null configuration only fails when
     * executeTask reads it.
     */
    public GetMetadataConfigurationDeltasTask(MetadataConfiguration metadataConfiguration, List<MetadataValidationMessage> validationMessages) {
        _metadataConfiguration = metadataConfiguration;
        _validationMessages = validationMessages;
    }

    /**
     * No request checks are made, since the task's inputs come from the constructor.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    }

    /**
     * Runs the comparison steps in order against the request's storage context and returns the
     * message list; a BaseTeamsException from any step propagates, after the caches are cleared in
     * finally.
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask");

        // scope the task and return result
        TaskResult taskResult = new TaskResult();

        // get the storage context
        StorageContext storageContext = request.getStorageContext();

        Session hibernateSession = storageContext.getHibernateSession();
        // Must be assigned before the steps run, because the field and table steps call
        // isFieldUsedInSearches, which reads this field.
        this.session = session;
        try {
            // Both caches are cleared before any retrieve call below and again in finally, so the
            // second clear happens whether the steps return or throw.
            MetadataEntityStorageManager.getInstance().clearLocalCache();
            MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();

            MetadataConfiguration configurationToApply = _metadataConfiguration;

            // Models go first; besides reporting, this step may reassign conflicting legacy ids on
            // the incoming models.
            processModels(configurationToApply.getModels(), storageContext, _validationMessages);
            processCategories(configurationToApply.getAllCategories(), storageContext, _validationMessages);
            processModelCategoryMap(configurationToApply.getMetadataModelCategoryMap(), storageContext, _validationMessages);
            // Filled by processMetadataFields with each valid scalar field id and then extended by
            // processMetadataTables; this call order is what lets a table field that reuses a
            // scalar field id be flagged.
            List<String> fieldIds = new ArrayList<String>();
            processMetadataFields(fieldIds, configurationToApply.getAllScalarMetadataFields(), storageContext, _validationMessages);
            processMetadataTables(fieldIds, configurationToApply.getAllMetadataTables(), storageContext, _validationMessages);
            
            processCategoryFieldMap(configurationToApply.getMetadataCategoryFieldMap(), storageContext, _validationMessages);
            // Cascading groups are retrieved through plugin resources built from the storage
            // context and the security session.
            processCascadingGroups(configurationToApply.getCascadingGroups(), storageContext,session, hibernateSession, _validationMessages);
            processLookupDomains(configurationToApply.getLookupDomains(), storageContext, hibernateSession, _validationMessages);
            log.trace("<<<ExecuteTask");
            taskResult.setResultObject(_validationMessages);
            return taskResult;
        } finally {
            MetadataEntityStorageManager.getInstance().clearLocalCache();
            MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();
        }

    }

    /**
     * Reports model adds (1000), name changes (1001), object type changes on models in use (707),
     * deletions (1002) and empty id or name errors (1108, 1109), after a first pass that resolves
     * legacy id conflicts.
     */
    private void processModels(MetadataModel[] modelsToApply, StorageContext storageContext, List<MetadataValidationMessage> messages)
            throws BaseTeamsException {

        // The first free legacy id is max(id) of the models table plus one, narrowed to int; for
        // example, a highest id of 40 gives 41.
        int nextId = (int) getNextLegacyModelId(storageContext.getJDBCConnection());

        // Stored models keyed by model id; entries are removed as incoming models match, so what
        // remains after the second loop is reported as deleted.
        Map existingIdToModelMap = MetadataEntityStorageManager.getInstance().retrieveAllModelsWithoutCategories(storageContext);

        // Legacy ids already taken by earlier incoming models, used to catch duplicates within the
        // new configuration.
        List legacyIds = new ArrayList();
        // Reset for each model at the start of the loop below.
        Boolean legacyIdConflicted = false;

        // Check for legacy ID conflicts here - we want to report these fast
        for (MetadataModel legacyIdModel : modelsToApply) {
            // One incoming model can raise several warnings in this pass but is reassigned at most
            // once.
            legacyIdConflicted = false;

            // Check against existing models
            for (Iterator<MetadataModelEntity> modelsToCheck = existingIdToModelMap.values().iterator(); modelsToCheck.hasNext();) {
                MetadataModelEntity modelToCheck = modelsToCheck.next();

                // Ignore it if there is no legacy ID assigned.
                if (legacyIdModel.getLegacyId() != 0) {

                    // Check to make sure no model exists with this legacy id
                    if (modelToCheck.getModel().getLegacyId() == legacyIdModel.getLegacyId()
                            && !(modelToCheck.getModel().getId().asString().equalsIgnoreCase(legacyIdModel.getId().asString()))) {

                        // Warning 1103: another stored model, compared by id ignoring case,
                        // already owns this legacy id; nextId in the arguments is the value the
                        // reassignment below will use.
                        Object[] args = { legacyIdModel.getLegacyId(), legacyIdModel.getId().asString(), nextId };
                        addValidationMessage(1103, MetadataValidationMessage.Severity.WARNING, args, messages);
                        legacyIdConflicted = true;
                    }

                    // Check whether a model with this ID exists with a different legacy id
                    else if (modelToCheck.getModel().getLegacyId() != legacyIdModel.getLegacyId()
                            && modelToCheck.getModel().getId().asString().equalsIgnoreCase(legacyIdModel.getId().asString())) {

                        // Warning 1105: the same model id is stored with a different legacy id,
                        // and the stored legacy id is reported.
                        Object[] args = { legacyIdModel.getId().asString(), modelToCheck.getModel().getLegacyId() };
                        addValidationMessage(1105, MetadataValidationMessage.Severity.WARNING, args, messages);

                        legacyIdConflicted = true;
                    }
                }
            }

            // Check against config ( conflicts within the new config)
            if (legacyIds != null) {
                // Only check if we set a legacy ID
                if (legacyIdModel.getLegacyId() != 0) {
                    // Warning 1104: an earlier model in this configuration already took this id.
                    // legacyIds holds values after any reassignment, so a model moved to 41 also
                    // blocks a later incoming 41.
                    if (legacyIds.contains(legacyIdModel.getLegacyId())) {

                        Object[] args = { legacyIdModel.getLegacyId(), legacyIdModel.getId().asString() };
                        addValidationMessage(1104, MetadataValidationMessage.Severity.WARNING, args, messages);
                        legacyIdConflicted = true;
                    }
                }
            }

            // Reassignment happens after every check for this model, so all warnings above quote
            // its original legacy id.
            if (legacyIdConflicted) {

                log.warn("Legacy id <" + legacyIdModel.getLegacyId() + "> of Model " + legacyIdModel.getId()
                        + " is conflicted with existing models; and hence auto-assigning legacyId as " + nextId
                        + ". See WARNINGS for more details.");
                // Reassigns the model and steps nextId by 10: starting from 41, the first
                // conflicted model gets 41 and the second 51. Models with legacy id 0 are never
                // checked or reassigned, and 0 is still added to legacyIds.
                legacyIdModel.setLegacyId(nextId);
                nextId += 10;
            }

            // Add to our list of legacy ids
            legacyIds.add(legacyIdModel.getLegacyId());
        }

        for (int i = 0; i < modelsToApply.length; i++) {
            MetadataModel newModel = modelsToApply[i];
            // The lookup uses the identifier object as the map key, unlike the case-insensitive
            // string comparison in the conflict pass above.
            MetadataModelEntity metadataModelEntity = (MetadataModelEntity) existingIdToModelMap.get(newModel.getId());

            // Check for model properties that cannot be empty
            if (newModel.getId().asString().length() == 0) {

                // Error 1108 for an empty id; the else-if chain reports only the first problem per
                // model. Neither error branch removes the map entry, so a stored model whose
                // incoming copy has an empty name is also reported as deleted.
                Object[] args = { "Model", newModel.getName() };
                addValidationMessage(1108, MetadataValidationMessage.Severity.ERROR, args, messages);
            }

            else if (newModel.getName().length() == 0) {

                Object[] args = { "Model", newModel.getId().asString() };
                addValidationMessage(1109, MetadataValidationMessage.Severity.ERROR, args, messages);
            }

            else if (metadataModelEntity == null) {

                // This is a new model

                if (log.isDebugEnabled()) {
                    log.debug("Adding new model, ID = " + newModel.getId());
                }

                // Info 1000: no stored model has this id.
                Object[] args = { "Model", newModel.getId().asString() };
                addValidationMessage(1000, MetadataValidationMessage.Severity.INFO, args, messages);

            } else {

                // This model exists, check if it has been updated

                // 1. Check the contents of the models
                boolean modelsDiffer = modelsDiffer(metadataModelEntity.getModel(), newModel);

                // Only names are compared (see modelsDiffer), so changes to other model properties
                // produce no 1001.
                if (modelsDiffer) {

                    if (log.isDebugEnabled()) {
                        log.debug("Updating model, ID = " + newModel.getId());
                    }

                    Object[] args = { newModel.getId().asString() };
                    addValidationMessage(1001, MetadataValidationMessage.Severity.INFO, args, messages);
                }

                // 2. check the object type columns. Empty string and null
                // are treated as the same: an empty string is converted
                // to null, which is a valid type indication
                if (newModel.getObjectType() != null && newModel.getObjectType().isEmpty()) {
                    newModel.setObjectType(null);
                }
                // When the stored model has no object type, no type check is made at all, even if
                // the incoming model sets one.
                if (metadataModelEntity.getModel().getObjectType() != null) {
                    boolean modelsTypeDiffer = modelsTypeDiffer(metadataModelEntity.getModel(), newModel);

                    if (modelsTypeDiffer) {
                        // A type change is only an error when rows in UOIS reference the model; if
                        // that query fails, isModelInUse returns false and no error is added.
                        boolean isModelUsedInAssets = isModelInUse(storageContext, newModel.getId().asString());
                        if (isModelUsedInAssets) {
                            Object[] args = { newModel.getId().asString(), metadataModelEntity.getModel().getObjectType(),
                                    newModel.getObjectType() };
                            // Error 707 carries the model id, the stored type and the new type.
                            addValidationMessage(707, MetadataValidationMessage.Severity.ERROR, args, messages);
                        }
                    }
                }
                // We processed the model, now it can be removed from the list.
                existingIdToModelMap.remove(newModel.getId());
            }
        }
        // Every stored model the second loop did not match gets one info 1002 message.
        for (Iterator modelsToDelete = existingIdToModelMap.values().iterator(); modelsToDelete.hasNext();) {
            MetadataModelEntity modelToDelete = (MetadataModelEntity) modelsToDelete.next();

            if (log.isDebugEnabled()) {
                log.debug("Deleting model, ID = " + modelToDelete.getModel().getId());
            }
            Object[] args = { modelToDelete.getModel().getId().asString() };
            addValidationMessage(1002, MetadataValidationMessage.Severity.INFO, args, messages);

        }
    }

    /**
     * Builds a message whose text is looked up by the id as a string, so 1002 becomes the key
     * "1002"; parameters are set only when args is non-null, and the message is appended to the
     * given list.
     */
    private void addValidationMessage(int messageId, MetadataValidationMessage.Severity severity, Object[] args,
            List<MetadataValidationMessage> messages) {

        MetadataValidationMessage message = new MetadataValidationMessage(messageId,
                MetadataValidationMessage.getString(messageId + ""), severity);
        if (args != null)
            message.setMessageParams(args);
        messages.add(message);
    }

    /**
     * Compares model-to-category links by their composite id only: a link in the configuration but
     * not stored gives 1020, a stored link absent from the configuration gives 1022, and links
     * present on both sides produce nothing.
     */
    private void processModelCategoryMap(MetadataModelCategoryMap[] modelCategoryMapToApply, StorageContext storageContext,
            List<MetadataValidationMessage> messages) throws BaseTeamsException {

        Map<ModelCategoryMapId, MetadataModelCategoryMapEntity> existingMapEntities = MetadataEntityStorageManager.getInstance()
                .retrieveIdToModelCategoryMap(storageContext);

        for (MetadataModelCategoryMap modelCategoryMap : modelCategoryMapToApply) {
            MetadataModelCategoryMapEntity modelCategoryMapEntity = existingMapEntities.get(modelCategoryMap
                    .getModelCategoryMapId());
            if (modelCategoryMapEntity == null) {

                Object[] args = { modelCategoryMap.getModelCategoryMapId().getModelId(),
                        modelCategoryMap.getModelCategoryMapId().getCategoryId() };
                addValidationMessage(1020, MetadataValidationMessage.Severity.INFO, args, messages);

            } else {
                // remove the entity from db collection.
                existingMapEntities.remove(modelCategoryMap.getModelCategoryMapId());
            }
        }

        // Entries still here were not matched by any incoming link.
        for (MetadataModelCategoryMapEntity entityToDelete : existingMapEntities.values()) {
            if (log.isDebugEnabled()) {
                log.debug("Deleting model category map , ID = " + entityToDelete.getModelCategoryMapId().getModelId() + " "
                        + entityToDelete.getModelCategoryMapId().getCategoryId());
            }
            Object[] args = { entityToDelete.getModelCategoryMapId().getModelId(),
                    entityToDelete.getModelCategoryMapId().getCategoryId() };
            addValidationMessage(1022, MetadataValidationMessage.Severity.INFO, args, messages);
        }
    }

    /**
     * Applies the model pattern to field groups: 1108 or 1109 for an empty id or name, 1010 for
     * new, 1011 when the name differs, 1012 for stored categories left unmatched. As in the model
     * step, the error branches leave the stored entry in the map, so it is also listed for
     * deletion.
     */
    @SuppressWarnings("unchecked")
    private void processCategories(MetadataCategory[] categoriesToApply, StorageContext storageContext,
            List<MetadataValidationMessage> messages) throws BaseTeamsException {

        // Categories keyed by id and loaded without their fields; only the category's own name is
        // compared.
        Map existingCategoryMap = MetadataEntityStorageManager.getInstance().retrieveAllCategoriesWithoutFields(storageContext);

        for (MetadataCategory metadataCategory : categoriesToApply) {

            // Looked up before the empty checks; on an empty id or name the result is not used.
            MetadataCategoryEntity categoryEntity = (MetadataCategoryEntity) existingCategoryMap.get(metadataCategory.getId());

            if (metadataCategory.getId().asString().length() == 0) {

                Object[] args = { "Field Group", metadataCategory.getName() };
                addValidationMessage(1108, MetadataValidationMessage.Severity.ERROR, args, messages);

            }

            else if (metadataCategory.getName().length() == 0) {

                Object[] args = { "Field Group", metadataCategory.getId().asString() };
                addValidationMessage(1109, MetadataValidationMessage.Severity.ERROR, args, messages);

            }

            else if (categoryEntity == null) {

                if (log.isDebugEnabled()) {
                    log.debug("Adding new category, ID = " + metadataCategory.getId());
                }

                Object[] args = { metadataCategory.getId().asString() };
                addValidationMessage(1010, MetadataValidationMessage.Severity.INFO, args, messages);
            }

            else {

                // This category exists, check for changes...

                boolean categoriesDiffer = metadataCategoriesDiffer(categoryEntity.getCategory(), metadataCategory);

                if (categoriesDiffer) {

                    if (log.isDebugEnabled()) {
                        log.debug("Updating category, ID = " + metadataCategory.getId());
                    }

                    Object[] args = { metadataCategory.getId().asString() };
                    addValidationMessage(1011, MetadataValidationMessage.Severity.INFO, args, messages);
                }

                existingCategoryMap.remove(metadataCategory.getId());
            }
        }

        for (Iterator categoriesToDelete = existingCategoryMap.values().iterator(); categoriesToDelete.hasNext();) {
            MetadataCategoryEntity entityToDelete = (MetadataCategoryEntity) categoriesToDelete.next();

            if (log.isDebugEnabled()) {
                log.debug("Deleting category, ID = " + entityToDelete.getCategory().getId());
            }

            Object[] args = { entityToDelete.getCategory().getId().asString() };
            addValidationMessage(1012, MetadataValidationMessage.Severity.INFO, args, messages);
        }

    }

    /**
     * Compares scalar fields: 1108 or 1109 for an empty id or name, 1030 for new, 1031 for
     * changed, 1032 for deleted, plus warning 702 or 703 when a deleted field is still used by a
     * search.
     */
    @SuppressWarnings("unchecked")
    private void processMetadataFields(List<String> fieldIds, MetadataField[] metadataFieldsToApply, StorageContext storageContext,
            List<MetadataValidationMessage> messages) throws BaseTeamsException {

        Map existingFieldsMap = MetadataEntityStorageManager.getInstance().retrieveAllFieldIdToEntityMap(storageContext);

        for (MetadataField metadataField : metadataFieldsToApply) {

            // Check for field properties that cannot be empty
            if (metadataField.getId().asString().length() == 0) {

                Object[] args = { "Field", metadataField.getName() };
                addValidationMessage(1108, MetadataValidationMessage.Severity.ERROR, args, messages);
                // Fields failing the empty checks are skipped entirely, including the fieldIds
                // list and the map removal.
                continue;
            }

            else if (metadataField.getName().length() == 0) {

                Object[] args = { "Field", metadataField.getId().asString() };
                addValidationMessage(1109, MetadataValidationMessage.Severity.ERROR, args, messages);
                continue;
            }

            MetadataFieldEntity metadataFieldEntity = (MetadataFieldEntity) existingFieldsMap.get(metadataField.getId());

            // Recorded before the existence check, so both new and existing scalar ids reach the
            // table step's duplicate check.
            fieldIds.add(metadataField.getId().asString());

            if (metadataFieldEntity == null) {

                if (log.isDebugEnabled()) {
                    log.debug("Adding new field, ID = " + metadataField.getId());
                }

                Object[] args = { metadataField.getId().asString() };
                addValidationMessage(1030, MetadataValidationMessage.Severity.INFO, args, messages);
            }

            else {

                // This field exists, check for changes

                boolean fieldsDiffer = metadataFieldsDiffer(metadataFieldEntity.getMetadataField(), metadataField);

                if (fieldsDiffer) {

                    if (log.isDebugEnabled()) {
                        log.debug("Updating field, ID = " + metadataField.getId());
                    }

                    // Uses the stored field's id, which is the one the lookup matched.
                    Object[] args = { metadataFieldEntity.getMetadataField().getId().asString() };
                    addValidationMessage(1031, MetadataValidationMessage.Severity.INFO, args, messages);

                }

                // Removes by the entity's id, while the lookup above used metadataField.getId().
                existingFieldsMap.remove(metadataFieldEntity.getEntityId());

            }
        }

        for (Iterator fieldsToDelete = existingFieldsMap.values().iterator(); fieldsToDelete.hasNext();) {
            MetadataFieldEntity fieldEntityToDelete = (MetadataFieldEntity) fieldsToDelete.next();

            if (log.isDebugEnabled()) {
                log.debug("Deleting field, ID = " + fieldEntityToDelete.getMetadataField().getId());
            }

            Object[] args = { fieldEntityToDelete.getMetadataField().getId().asString() };
            addValidationMessage(1032, MetadataValidationMessage.Severity.INFO, args, messages);

            // One read-only search lookup per deleted field; with no session set this is always
            // false.
            boolean fieldIsUsedInSearches = isFieldUsedInSearches(fieldEntityToDelete.getMetadataField().getId());
            if (fieldIsUsedInSearches) {
                // If this field is used in any existing search, also add a warning
                if (fieldEntityToDelete.getMetadataField().isTabular()) {

                    // Tabular fields get 703 and all others 702; both carry only the field id.
                    Object[] args2 = { fieldEntityToDelete.getMetadataField().getId().asString() };
                    addValidationMessage(703, MetadataValidationMessage.Severity.WARNING, args2, messages);

                } else {

                    Object[] args2 = { fieldEntityToDelete.getMetadataField().getId().asString() };
                    addValidationMessage(702, MetadataValidationMessage.Severity.WARNING, args2, messages);
                }
            }
        }

    }

    /**
     * Simply checks if the given field is used in any search
     * configuration or saved search or not
     * 
     * @param fieldId
     *            The id of the metadata field for which the check has to be
     *            made @return <code>true</code> if the specified metadata
     *            field is used in any one of existing saved search settings <br>
     *            <code>false</code> if the specified metadata field is not
     *            used in any one of existing saved search setting
     */
    public boolean isFieldUsedInSearches(TeamsIdentifier fieldId) {
        // Runs on its own read-only storage context rather than the task's, and closes it in
        // finally. Search configurations are checked first; saved searches are queried only when
        // none are found, and a non-empty result from either returns true.
        List<SearchConfiguration> searchConfigurations = null;
        List<Search> searches = null;
        // Without the session set by executeTask the search tasks cannot run, so the method
        // answers false instead.
        if (session == null) {
        	log.warn("isFieldUsedInSearches>>Since Session is passed as null, method doesn't proceed further");
        	return false;
        }
        // create task request
        TaskRequest request = null;
        try {
            // get the storage context
            StorageContext context = new com.eldanex.server.storage.internal.StorageContext();
            context.setReadOnlyMode(true);
            request = new TaskRequest(context);

            // get the search configurations using the field
            RetrieveSearchConfigurationListByFieldIdTask retrieveSearchConfigurationListByFieldIdTask = new RetrieveSearchConfigurationListByFieldIdTask(
                    fieldId, false);
            TaskResult result = retrieveSearchConfigurationListByFieldIdTask.execute(request, session);
            searchConfigurations = (List<SearchConfiguration>) result.getResultObject();
            if (searchConfigurations != null && searchConfigurations.size() > 0) {
                return true;
            } else {
                RetrieveSavedSearchListByFieldIdTask retrieveSavedSearchListByFieldIdTask = new RetrieveSavedSearchListByFieldIdTask(
                        fieldId, "fixed", false);
                result = retrieveSavedSearchListByFieldIdTask.execute(request, session);
                searches = (List<Search>) result.getResultObject();
                if (searches != null && searches.size() > 0) {
                    return true;
                }
            }
        } catch (BaseTeamsException bte) {
            // A failing search task is logged and treated as no usage, so the caller adds no
            // warning.
            log.error("Error while searching using field : " + fieldId.asString());
        } finally {
            try {
                // Closes the private context on every path, including the early returns above.
                request.getStorageContext().close();
            } catch (BaseTeamsException e) {
                log.debug("caught BaseTeamsException while closing connection " + e);
            }
        }
        return false;
    }

    /**
     * Compares tables and their fields: 1040, 1041 and 1042 for added, renamed and deleted tables,
     * 1043, 1044 and 1045 for table fields, 1046 when a table field id is already in fieldIds, and
     * search warnings 702, 703, 705 and 706.
     */
    private void processMetadataTables(List<String> fieldIds, MetadataTable[] metadataTablesToApply, StorageContext storageContext,
            List<MetadataValidationMessage> messages) throws BaseTeamsException {

        Map existingTableMap = MetadataEntityStorageManager.getInstance().retrieveAllMetadataTableAndFieldEntitiesMap(
                storageContext);

        // Entity ids of tables with a field found in searches; only the deletion loop reads it to
        // decide warning 706, and it may hold the same id several times.
        List<TeamsIdentifier> searchableMetadataTables = new ArrayList<TeamsIdentifier>();

        for (MetadataTable metadataTable : metadataTablesToApply) {

            MetadataTableEntity metadataTableEntity = (MetadataTableEntity) existingTableMap.get(metadataTable.getId());

            if (metadataTableEntity == null) {

                if (log.isDebugEnabled()) {
                    log.debug("Adding new Table, ID = " + metadataTable.getId());
                }

                Object[] args = { metadataTable.getId().asString() };
                addValidationMessage(1040, MetadataValidationMessage.Severity.INFO, args, messages);

                MetadataTableField[] metadataTableFields = metadataTable.getTableFields();
                for (MetadataTableField metadataTableField : metadataTableFields) {

                    if (log.isDebugEnabled()) {
                        log.debug("Adding new Table Field, ID = " + metadataTableField.getId());
                    }
                    // Checked against scalar ids and every table field id seen so far, so a repeat
                    // across or within tables gives error 1046 and is not added again; info 1043
                    // is reported either way.
                    if (fieldIds.contains(metadataTableField.getId().asString())) {
                        Object[] args2 = { metadataTableField.getId().asString(), metadataTable.getId().asString() };
                        addValidationMessage(1046, MetadataValidationMessage.Severity.ERROR, args2, messages);
                    } else
                        fieldIds.add(metadataTableField.getId().asString());

                    Object[] args2 = { metadataTableField.getId().asString() };
                    addValidationMessage(1043, MetadataValidationMessage.Severity.INFO, args2, messages);
                }

            }

            else {

                // table exists, check for changes

                boolean tablesDiffer = metadataTablesDiffer(metadataTableEntity.getTable(), metadataTable);

                if (tablesDiffer) {

                    if (log.isDebugEnabled()) {
                        log.debug("Updating table, ID = " + metadataTable.getId());
                    }

                    Object[] args = { metadataTable.getId().asString() };
                    addValidationMessage(1041, MetadataValidationMessage.Severity.INFO, args, messages);
                }

                // Check table fields

                MetadataTableField[] metadataTableFields = metadataTable.getTableFields();
                MetadataTableField[] existingMetadataTableFields = metadataTableEntity.getTable().getTableFields();

                // Sized to the stored field count with load factor 1, so for example 3 fields fit
                // in a table of 4 with no resize; entries left after the loop are the deleted
                // fields.
                Map<TeamsIdentifier, MetadataTableField> existingTableFieldMap = new HashMap<TeamsIdentifier, MetadataTableField>(
                        existingMetadataTableFields.length, 1);

                for (MetadataTableField metadataTableField : existingMetadataTableFields) {
                    existingTableFieldMap.put(metadataTableField.getId(), metadataTableField);
                }

                for (MetadataTableField metadataTableField : metadataTableFields) {
                	
                    // Same duplicate check as for a new table, run before the stored-field lookup.
                    if (fieldIds.contains(metadataTableField.getId().asString())) {
                        Object[] args2 = { metadataTableField.getId().asString(), metadataTable.getId().asString() };
                        addValidationMessage(1046, MetadataValidationMessage.Severity.ERROR, args2, messages);
                    } else
                        fieldIds.add(metadataTableField.getId().asString());

                    MetadataTableField existingTableField = existingTableFieldMap.get(metadataTableField.getId());

                    if (existingTableField == null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Adding table field, ID = " + metadataTableField.getId());
                        }

                        Object[] args2 = {metadataTableField.getId().asString()};
                        addValidationMessage(1043, MetadataValidationMessage.Severity.INFO, args2, messages);
                    }

                    else {

                        // Same lookup as existingTableField just above, so it is non-null here.
                        MetadataTableField existingField = existingTableFieldMap.get(metadataTableField.getId());

                        // Table fields are compared on the full scalar field property set.
                        boolean tableFieldsDiffer = metadataTableFieldsDiffer(existingField, metadataTableField);

                        if (tableFieldsDiffer) {

                      
                            if (log.isDebugEnabled()) {
                                log.debug("Updating table field, ID = " + metadataTableField.getId());
                            }

                            Object[] args2 = { metadataTableField.getId().asString() };
                            addValidationMessage(1044, MetadataValidationMessage.Severity.INFO, args2, messages);

                        }
                        
                     // check if the field is no longer searchable
                        if (!metadataTableField.isSearchable()) {
                        	// check if the field is used in any saved search or not
                        	boolean fieldIsUsedInSearches = isFieldUsedInSearches(metadataTableField.getId());
                        	// Warning 705 passes the identifier object rather than its string, and
                        	// the table's entity id is recorded. This runs for every unsearchable
                        	// field, whether or not it was searchable before.
                        	if (fieldIsUsedInSearches) {
                        		Object[] args2 = { metadataTableField.getId() };
                        		addValidationMessage(705, MetadataValidationMessage.Severity.WARNING, args2, messages);
                        		// add search table to the list
                        		searchableMetadataTables.add(metadataTableEntity.getEntityId());
                        	}
                        }  

                        // Matched fields are removed so the loop below sees only stored fields
                        // missing from the incoming table.
                        existingTableFieldMap.remove(metadataTableField.getId());
                    }
                    
                }

                // Now, any remaining existing table fields are no longer
                // relevant

                for (MetadataTableField tableFieldToDelete : existingTableFieldMap.values()) {

                    if (log.isDebugEnabled()) {
                        log.debug("Deleting table field, ID = " + tableFieldToDelete.getId());
                    }

                    Object[] args2 = { tableFieldToDelete.getId().asString() };
                    addValidationMessage(1045, MetadataValidationMessage.Severity.INFO, args2, messages);

                    // Same 702 or 703 split as for scalar fields, and the table is recorded; this
                    // table is removed from existingTableMap below, so that record never leads to
                    // 706.
                    boolean fieldIsUsedInSearches = isFieldUsedInSearches(tableFieldToDelete.getId());
                    if(fieldIsUsedInSearches) {
                    	if (tableFieldToDelete.isTabular()) {
                    		Object[] args2_= { tableFieldToDelete.getId().asString() };
                        	addValidationMessage(703, MetadataValidationMessage.Severity.WARNING, args2_, messages);
                    	} else {
                    		Object[] args2_= { tableFieldToDelete.getId().asString() };
                        	addValidationMessage(702, MetadataValidationMessage.Severity.WARNING, args2_, messages);
                    	}
                    	// add search table to the list
                    	searchableMetadataTables.add(metadataTableEntity.getEntityId());
                    }
                }

                // Removes by entity id, while the lookup above used metadataTable.getId().
                existingTableMap.remove(metadataTableEntity.getEntityId());

            }
        }

        // Now, any remaining Tables are no longer needed in the metadata

        for (Iterator tablesToDelete = existingTableMap.values().iterator(); tablesToDelete.hasNext();) {
            // Tables still in the map are absent from the configuration: each of their fields is
            // reported as deleted (1045) before the table itself (1042).
            MetadataTableEntity tableEntityToDelete = (MetadataTableEntity) tablesToDelete.next();
            MetadataTableField[] tableFieldsToDelete = tableEntityToDelete.getTable().getTableFields();

            for (MetadataTableField tableFieldToDelete : tableFieldsToDelete) {

                if (log.isDebugEnabled()) {
                    log.debug("Deleting table field, ID = " + tableFieldToDelete.getId());
                }

                Object[] args2 = { tableFieldToDelete.getId().asString() };
                addValidationMessage(1045, MetadataValidationMessage.Severity.INFO, args2, messages);

                boolean fieldIsUsedInSearches = isFieldUsedInSearches(tableFieldToDelete.getId());
                if (fieldIsUsedInSearches) {
                	// Fields of a deleted table always get 703, without the tabular check used
                	// elsewhere, and they mark the table for warning 706.
                	Object[] args2_= { tableFieldToDelete.getId().asString() };
                    addValidationMessage(703, MetadataValidationMessage.Severity.WARNING, args2_, messages);
                    // add search table to the list
                	searchableMetadataTables.add(tableEntityToDelete.getEntityId());
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("Deleting table, ID = " + tableEntityToDelete.getTable().getId());
            }

            Object[] args2 = { tableEntityToDelete.getTable().getId().asString() };
            addValidationMessage(1042, MetadataValidationMessage.Severity.INFO, args2, messages);
            
            // True when any field of this table was found in a search in the loop just above;
            // warning 706 carries the entity id.
            boolean tableUsedInSearches = searchableMetadataTables.contains(tableEntityToDelete.getEntityId());
            if (tableUsedInSearches) {
            	Object[] args2_ = { tableEntityToDelete.getEntityId() };
                addValidationMessage(706, MetadataValidationMessage.Severity.WARNING, args2_, messages);
            }
        }
    }

    /**
     * Same presence-only comparison as processModelCategoryMap, for category-to-field links: 1050
     * for new links and 1052 for stored links missing from the configuration.
     */
    private void processCategoryFieldMap(MetadataCategoryFieldMap[] categoryFieldMapToApply, StorageContext storageContext,
            List<MetadataValidationMessage> messages) throws BaseTeamsException {

        Map<CategoryFieldMapId, MetadataCategoryFieldMapEntity> existingMapEntities = MetadataEntityStorageManager.getInstance()
                .retrieveIdToCategoryFieldMap(storageContext);

        for (MetadataCategoryFieldMap categoryFieldMap : categoryFieldMapToApply) {
            MetadataCategoryFieldMapEntity categoryFieldMapEntity = existingMapEntities.get(categoryFieldMap
                    .getCategoryFieldMapId());
            if (categoryFieldMapEntity == null) {

                Object[] args = { categoryFieldMap.getCategoryFieldMapId().getCategoryId(),
                        categoryFieldMap.getCategoryFieldMapId().getFieldId() };
                addValidationMessage(1050, MetadataValidationMessage.Severity.INFO, args, messages);

            } else {
                // remove the entity from db collection.
                existingMapEntities.remove(categoryFieldMap.getCategoryFieldMapId());
            }
        }

        for (MetadataCategoryFieldMapEntity entityToDelete : existingMapEntities.values()) {
            if (log.isDebugEnabled()) {
                log.debug("Deleting category field map , ID = " + entityToDelete.getCategoryFieldMapId().getCategoryId() + " "
                        + entityToDelete.getCategoryFieldMapId().getFieldId());
            }
            Object[] args = { entityToDelete.getCategoryFieldMapId().getCategoryId(),
                    entityToDelete.getCategoryFieldMapId().getFieldId() };
            addValidationMessage(1052, MetadataValidationMessage.Severity.INFO, args, messages);
        }
    }

    /**
     * Reports lookup domains as new (1060), changed (1061) or deleted (1062), keyed by domain id.
     */
    private void processLookupDomains(LookupDomain[] lookupDomainsToApply, StorageContext storageContext, Session hibernateSession, List<MetadataValidationMessage> messages)

            throws BaseTeamsException {

        Map<TeamsIdentifier, MetadataFieldDomainEntity> existingDomainsMap = MetadataFieldDomainEntityStorageManager.getInstance()
                .retrieveAllDomains(storageContext);

        for (LookupDomain lookupDomain : lookupDomainsToApply) {

            MetadataFieldDomainEntity existingDomainEntity = existingDomainsMap.get(lookupDomain
                    .getDomainId());

            if (existingDomainEntity == null) {

                if (log.isDebugEnabled()) {
                    log.debug("Adding new comain, ID = " + lookupDomain.getDomainId());
                }

                Object[] args = { lookupDomain.getDomainId().asString() };
                addValidationMessage(1060, MetadataValidationMessage.Severity.INFO, args, messages);

            } else {

                boolean lookupDomainsDiffer = lookupDomainsDiffer(existingDomainEntity.getDomain(), lookupDomain);

                if (lookupDomainsDiffer) {

                    if (log.isDebugEnabled()) {
                        log.debug("Updating domain, ID = " + lookupDomain.getDomainId());
                    }

                    Object[] args = { lookupDomain.getDomainId().asString() };
                    addValidationMessage(1061, MetadataValidationMessage.Severity.INFO, args, messages);
                }

            }

            // Removed whether or not it was found; removing an absent key leaves the map
            // unchanged, so only unmatched stored domains reach the deletion loop.
            existingDomainsMap.remove(lookupDomain.getDomainId());
        }

        for (MetadataFieldDomainEntity metadataFieldDomainEntity : existingDomainsMap.values()) {

            if (log.isDebugEnabled()) {
                log.debug("Deleting domain, ID = " + metadataFieldDomainEntity.getDomain().getDomainId());
            }

            Object[] args = { metadataFieldDomainEntity.getDomain().getDomainId().asString() };
            addValidationMessage(1062, MetadataValidationMessage.Severity.INFO, args, messages);
        }
    }
    
    /**
     * Reports cascading groups as new (1060), changed (1061) or deleted (1062), judging changes
     * with MetadataAdminUtils.cascadingGroupsDiffer. If the incoming array or the stored map is
     * null, nothing is reported.
     */
    private void processCascadingGroups(CascadingGroup[] cascadingGroupsToApply, StorageContext storageContext, 
    		SecuritySession session,Session hibernateSession, List<MetadataValidationMessage> messages)
    		throws BaseTeamsException {
    	
    	// Plugin resources wrap the task's storage context and the security session for the group
    	// lookup.
    	ServerPluginResources resources = new ServerPluginResources(storageContext, session);
    	Map<TeamsIdentifier, CascadingGroupEntity> existingCascadingGroupMap = CascadingGroupEntityStorageManager.getInstance().
    			retrieveAllCascadingGroups(false, resources);
    	
    	if(cascadingGroupsToApply!=null && existingCascadingGroupMap!=null) {
    		for (CascadingGroup cascadingGroup : cascadingGroupsToApply) {
    			CascadingGroupEntity existingCascadingGroupEntity = 
    					existingCascadingGroupMap.get(cascadingGroup.getId());
    			if(existingCascadingGroupEntity == null) {
    				if (log.isDebugEnabled()) {
                        log.debug("Adding new cascading group, ID = " + cascadingGroup.getId());
                    }

                    Object[] args = { cascadingGroup.getId().asString() };
                    addValidationMessage(1060, MetadataValidationMessage.Severity.INFO, args, messages);
    			} else {
    				boolean cascadingGrpDiffer = MetadataAdminUtils.getInstance().cascadingGroupsDiffer(existingCascadingGroupEntity.getGroup(), cascadingGroup);
    				if(cascadingGrpDiffer) {
    					if (log.isDebugEnabled()) {
                            log.debug("Updating cascading group, ID = " + cascadingGroup.getId());
                        }

                        Object[] args = { cascadingGroup.getId().asString() };
                        addValidationMessage(1061, MetadataValidationMessage.Severity.INFO, args, messages);
    				}
    			}
    			// Removed for every incoming group, matched or not.
    			existingCascadingGroupMap.remove(cascadingGroup.getId());
    		}
    		// Stored groups not present in the configuration.
    		for(CascadingGroupEntity cascadingGroupEntity : existingCascadingGroupMap.values()) {
    			
    			if (log.isDebugEnabled()) {
                    log.debug("Deleting domain, ID = " + cascadingGroupEntity.getGroup().getId());
                }

                Object[] args = { cascadingGroupEntity.getGroup().getId().asString() };
                addValidationMessage(1062, MetadataValidationMessage.Severity.INFO, args, messages);
    		}
    	}
    
    }

    /**
     * model1 is the stored model and model2 the incoming one. Only names are compared, and a null
     * stored name counts as unchanged: stored null against incoming "Photos" gives false.
     */
    private boolean modelsDiffer(MetadataModel model1, MetadataModel model2) {

        boolean modelsDiffer = false;
        if (model1.getName() != null && !model1.getName().equals(model2.getName())) {
            modelsDiffer = true;

        }
        return modelsDiffer;
    }

    /**
     * True when the stored type is null and the new one is not, or when the stored type is set and
     * not equal to the new one, a new null included; stored "IMAGE" against new null gives true.
     */
    private boolean modelsTypeDiffer(MetadataModel model1, MetadataModel model2) {

        boolean modelsDiffer = false;
        if (((model1.getObjectType() == null) && (model2.getObjectType() != null))
                || (model1.getObjectType() != null && !(model1.getObjectType().equals(model2.getObjectType())))) {
            modelsDiffer = true;

        }
        return modelsDiffer;
    }

    /**
     * Each reference property differs only when the stored value is non-null and not equal to the
     * incoming one, so null to a value is not a change: stored prompt null with new "Title" gives
     * false, while stored "Title" with new null gives true. The length and the flag getters are
     * compared with != directly.
     */
    private boolean metadataFieldsDiffer(MetadataField metadataField1, MetadataField metadataField2) {

        boolean fieldsDiffer = false;
        if ((metadataField1.getColumnName() != null && !metadataField1.getColumnName().equals(metadataField2.getColumnName()))
                || (metadataField1.getDataLength() != metadataField2.getDataLength())
                || (metadataField1.getDataType() != null && !metadataField1.getDataType().equals(metadataField2.getDataType()))
                || (metadataField1.getDefaultValue() != null && !metadataField1.getDefaultValue().equals(
                        metadataField2.getDefaultValue()))
                || (metadataField1.getDescription() != null && !metadataField1.getDescription().equals(
                        metadataField2.getDescription()))
                || (metadataField1.getDomainId() != null && !metadataField1.getDomainId().equals(metadataField2.getDomainId()))
                || (metadataField1.getEditType() != null && !metadataField1.getEditType().equals(metadataField2.getEditType()))
                || (metadataField1.getExternalDatasourceId() != null && !metadataField1.getExternalDatasourceId().equals(
                        metadataField2.getExternalDatasourceId()))
                || (metadataField1.getInstructions() != null && !metadataField1.getInstructions().equals(
                        metadataField2.getInstructions()))
                || (metadataField1.getName() != null && !metadataField1.getName().equals(metadataField2.getName()))
                || (metadataField1.getOptions() != null && !metadataField1.getOptions().equals(metadataField2.getOptions()))
                || (metadataField1.getPrompt() != null && !metadataField1.getPrompt().equals(metadataField2.getPrompt()))
                || (metadataField1.getTableName() != null && !metadataField1.getTableName().equals(metadataField2.getTableName()))
                || (metadataField1.getValidationRule() != null && !metadataField1.getValidationRule().equals(
                        metadataField2.getValidationRule()))
                || (metadataField1.getSearchableScopeId() != null && !metadataField1.getSearchableScopeId().equals(
                        metadataField2.getSearchableScopeId()))

                || (metadataField1.isDisplayable() != metadataField2.isDisplayable())
                || (metadataField1.isDomained() != metadataField2.isDomained())
                || (metadataField1.isEditable() != metadataField2.isEditable())
                || (metadataField1.isEnabled() != metadataField2.isEnabled())
                || (metadataField1.isExternal() != metadataField2.isExternal())
                || (metadataField1.isRequired() != metadataField2.isRequired())
                || (metadataField1.isSearchable() != metadataField2.isSearchable())
                || (metadataField1.isSortable() != metadataField2.isSortable())
                || (metadataField1.getRestrictionId() != null && !metadataField1.getRestrictionId().equals(metadataField2.getRestrictionId()))
                || (metadataField1.getCascadingGroupId() != null && !metadataField1.getCascadingGroupId().equals(metadataField2.getCascadingGroupId())))
            {
            fieldsDiffer = true;
        }
        return fieldsDiffer;
    }

    /**
     * Name-only comparison, stored value first; a null stored name never differs.
     */
    private boolean metadataCategoriesDiffer(MetadataCategory category1, MetadataCategory category2) {

        boolean categoriesDiffer = false;
        if (category1.getName() != null && !category1.getName().equals(category2.getName())) {
            categoriesDiffer = true;
        }
        return categoriesDiffer;
    }

    /**
     * Compares the datatype, implementation class, name, query, and the query's display column,
     * join column and table name, each under the same stored-non-null rule as
     * metadataFieldsDiffer.
     */
    private boolean lookupDomainsDiffer(LookupDomain lookupDomain1, LookupDomain lookupDomain2) {

        boolean domainsDiffer = false;
        if ((lookupDomain1.getDatatype() != null && !lookupDomain1.getDatatype().equals(lookupDomain2.getDatatype()))
                || (lookupDomain1.getImplementationClass() != null && !lookupDomain1.getImplementationClass().equals(
                        lookupDomain2.getImplementationClass()))
                || (lookupDomain1.getName() != null && !lookupDomain1.getName().equals(lookupDomain2.getName()))
                || (lookupDomain1.getQuery() != null && !lookupDomain1.getQuery().equals(lookupDomain2.getQuery()))
                || (lookupDomain1.getQueryDisplayColumnName() != null && !lookupDomain1.getQueryDisplayColumnName().equals(
                        lookupDomain2.getQueryDisplayColumnName()))
                || (lookupDomain1.getQueryJoinColumnName() != null && !lookupDomain1.getQueryJoinColumnName().equals(
                        lookupDomain2.getQueryJoinColumnName()))
                || (lookupDomain1.getQueryTableName() != null && !lookupDomain1.getQueryTableName().equals(
                        lookupDomain2.getQueryTableName()))) {
            domainsDiffer = true;
        }
        return domainsDiffer;
    }

    /**
     * Name-only, as for categories; the caller checks table fields separately.
     */
    private boolean metadataTablesDiffer(MetadataTable table1, MetadataTable table2) {

        boolean tablesDiffer = false;
        if (table1.getName() != null && !table1.getName().equals(table2.getName())) {
            tablesDiffer = true;
        }
        return tablesDiffer;
    }

    /**
     * A MetadataTableField is passed straight to metadataFieldsDiffer, so table fields are
     * compared on exactly the scalar field properties.
     */
    private boolean metadataTableFieldsDiffer(MetadataTableField tableField1, MetadataTableField tableField2) {

        boolean tableFieldsDiffer = false;
        if (metadataFieldsDiffer(tableField1, tableField2)) {
            tableFieldsDiffer = true;
        }
        return tableFieldsDiffer;
    }

    /**
     * Returns one more than the highest id in col_categories, read through JDBCUtil.runSqlGetLong
     * on the given connection.
     */
    private long getNextLegacyCategoryId(Connection connection) throws BaseTeamsException {
        StringBuilder sql = new StringBuilder(50);
        sql.append("select max(id) from col_categories");

        long id = JDBCUtil.runSqlGetLong(connection, sql.toString());
        return id + 1;
    }

    /**
     * Same max-plus-one query on the models table; processModels uses the result as the first
     * replacement legacy id.
     */
    private long getNextLegacyModelId(Connection connection) throws BaseTeamsException {
        StringBuilder sql = new StringBuilder(50);
        sql.append("select max(id) from models");

        long id = JDBCUtil.runSqlGetLong(connection, sql.toString());
        return id + 1;
    }

    /**
     * Wraps the SQLException in a BaseTeamsException with a fixed message id and the debug text,
     * keeps the SQL error as its cause, and throws; it never returns normally.
     */
    private void throwSQLException(SQLException e, String debugMsg) throws BaseTeamsException {

        String msgId = "message.error.user.sql.exception";
        BaseTeamsException bte = new BaseTeamsException(msgId, debugMsg);
        bte.initCause(e);

        throw bte;
    }

    /**
     * Checks whether any row in UOIS references the given model.
     * 
     * @param modelId
     *            The id of the model to check.
     * @return true if the model is in use, false otherwise or on error.
     */
    private boolean isModelInUse(StorageContext storageContext, String modelId) {

        boolean modelInUse = false;

        PreparedStatement modelQueryStatement = null;
        ResultSet modelUsageQueryResult = null;

        // Counts the UOIS rows that reference the model, with the id bound as a parameter.
        String modelUsageQuery = "SELECT COUNT(*) FROM UOIS WHERE META_MODEL_ID = ?";

        try {

            // get the JDBC connection
            Connection connection = storageContext.getJDBCConnection();

            // Uses the task's own connection, which stays open; only the statement and result set
            // are closed in finally.
            modelQueryStatement = connection.prepareStatement(modelUsageQuery);
            modelQueryStatement.setString(1, modelId);
            modelUsageQueryResult = modelQueryStatement.executeQuery();

            while (modelUsageQueryResult.next()) {
                // The count is read as a string and parsed; any parse or SQL failure goes to the
                // catch and leaves the result false.
                String strCount = modelUsageQueryResult.getString(1);
                int count = Integer.parseInt(strCount);
                if (count > 0)
                    modelInUse = true;
            }
        } catch (Exception e) {
            // Every exception is logged and absorbed, so callers get "not in use" on failure.
            log.error("ERROR retrieving model usage: " + e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(modelQueryStatement, modelUsageQueryResult);
        }

        return modelInUse;
    }
}
