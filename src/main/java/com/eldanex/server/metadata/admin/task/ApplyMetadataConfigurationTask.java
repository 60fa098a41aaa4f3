/*
 * Reconciles the stored metadata schema with a supplied MetadataConfiguration, then archives that
 * configuration as XML and clears caches. The schema covers lookup domains, cascading groups,
 * scalar fields, tables with their fields, categories, models, and the model-category and
 * category-field links. executeTask locks the server and logs out all users, runs one process step
 * per kind of element through a shared Hibernate session, and unlocks the server in a finally
 * block. Each step matches incoming elements to stored entities by id: missing ones are saved,
 * changed ones updated, and leftover stored ones deleted, but leftover domains and cascading
 * groups are deleted only at the end. The field and table steps fill instance lists of indexable
 * field ids that processModels reads to decide which models need setIndexPriMetadata, so those
 * steps must run first.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.LogUtils;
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
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.CascadingGroupEntity;
import com.eldanex.server.metadata.entity.DomainValueValidationStorageManager;
import com.eldanex.server.metadata.entity.MetadataCategoryEntity;
import com.eldanex.server.metadata.entity.MetadataCategoryFieldMapEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.entity.MetadataModelCategoryMapEntity;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.entity.MetadataTableEntity;
import com.eldanex.server.metadata.entity.MetadataTableFieldEntity;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.search.task.DeleteSavedSearchTask;
import com.eldanex.server.search.task.DeleteSearchConfigurationTask;
import com.eldanex.server.search.task.LockSearchConfigurationTask;
import com.eldanex.server.search.task.RetrieveSavedSearchListByFieldIdTask;
import com.eldanex.server.search.task.RetrieveSavedSearchListByModelIdTask;
import com.eldanex.server.search.task.RetrieveSearchConfigurationListByFieldIdTask;
import com.eldanex.server.search.task.RetrieveSearchConfigurationListByModelIdTask;
import com.eldanex.server.security.session.task.LogoutAllUsersTask;
import com.eldanex.server.security.session.task.UpdateServerLockTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.ClearCachesTask;
import com.eldanex.solr.SolrConstants;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Task that applies a metadata configuration to the database and archives the applied configuration.
 */
public class ApplyMetadataConfigurationTask extends MetadataWorkInProgressTask<List<MetadataValidationMessage>>
{
    /**
     * Variable holding reference to java log implementation
     */
    private static final Log log = LogFactory.getLog(ApplyMetadataConfigurationTask.class);

    /** The configuration we're applying. */
    private MetadataConfiguration _metadataConfiguration = null;

    /**
     * Maps each model's legacy id to the ids of its indexed fields as stored before this apply. It
     * is loaded once in executeTask before any field or model changes, and
     * checkIfPriNeededForModel reads it to find fields that left or joined a model's indexed set.
     */
    private Map<Long, List<String>> _modelIdToIndexedFieldIdMap = null;

    /** List of ids of fields that were modified and are indexable (searchable or sortable) **/
    private List<String> _modifiedIndexableFieldIdList = new ArrayList<String>();
    /**
     * Ids of every configured scalar or table field that is enabled and searchable or sortable,
     * whether or not it changed. processMetadataFields and processMetadataTables fill it, and
     * processModels copies it into a TreeSet, so order and repeats do not matter.
     */
    private List<String> _allIndexableFieldIdList = new ArrayList<String>();
    /**
     * Subdirectory of TeamsConstants.TEAMS_HOME_DIR where saveAppliedConfigurationInArchive writes
     * each applied configuration.
     */
    private static final String ARCHIVE_DIRECTORY = "archive";

    /**
     * Security session of the running apply, assigned in executeTask. clearCaches, deleteSearches,
     * the search lookups and the cascading-group plugin resources read this field, so it stays
     * null until executeTask sets it.
     */
    private SecuritySession session = null;


    /**
     * Constructs the task.
     * @param metadataConfiguration the configuration to apply
     */
    public ApplyMetadataConfigurationTask(MetadataConfiguration metadataConfiguration)
    {
        // The configuration is kept by reference, and the process steps change it in place: empty
        // ids are cleared to null and legacy ids are assigned. The archived XML therefore shows
        // those changes.
        _metadataConfiguration = metadataConfiguration;
    }

    /**
     * Apply the configuration.
     * @param request The task request
     * @param session The current security session.
     * @return TaskResult holding the validation messages.
     * @throws BaseTeamsException Indicates that a problem occurred during the task execution.
     */
    protected TaskResult<List<MetadataValidationMessage>> executeTask(TaskRequest request,
    		 SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>ExecuteTask");

    	// One result object and one message list serve the whole apply, and every process step
    	// receives errorMessages.
    	TaskResult<List<MetadataValidationMessage>> taskResult =
    		new TaskResult<List<MetadataValidationMessage>>();
    	// Each addValidationMessage call below is followed at once by a throw, so when executeTask
    	// returns normally this list is still empty. A failing step adds its message and then
    	// throws, so the result object is never returned for that run.
    	List<MetadataValidationMessage> errorMessages = new ArrayList<MetadataValidationMessage>();

        StorageContext storageContext = request.getStorageContext();
        // All entity saves, updates and deletes go through this one Hibernate session. Each step
        // flushes after every write, so a database error shows up at the element that caused it
        // and its catch block can name that element.
        Session hibernateSession = storageContext.getHibernateSession();

        try
        {

            // Lock server
    	    UpdateServerLockTask lockServer =
                new UpdateServerLockTask(true);
            // The server is locked before users are logged out and before any data changes. The
            // finally block unlocks it again whether the apply finishes or throws.
            lockServer.execute(request, session);

            LogoutAllUsersTask logoutUsers =
                new LogoutAllUsersTask(true);
            // Ends all user sessions after the lock is in place and before the first stored
            // element is touched.
            logoutUsers.execute(request, session);

            // Clears both storage managers' local caches so the retrievals that follow do not
            // return entries cached before the apply. The finally block clears them again after
            // the last write.
            MetadataEntityStorageManager.getInstance().clearLocalCache();
            MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();

            // Captured before any field, category or model changes, so it records the indexed
            // field ids each model had under the old schema.
            _modelIdToIndexedFieldIdMap = MetadataEntityStorageManager.getInstance().loadModelIdToIndexedFieldIdMap(storageContext);

            // This is only an alias: the steps below read and change the same object held in
            // _metadataConfiguration.
            MetadataConfiguration configurationToApply = _metadataConfiguration;

            // check if lookup domain entries need to be added and updated (not deleted yet)
            Collection<MetadataFieldDomainEntity> domainsToDelete=
                processLookupDomainsAddAndUpdate(configurationToApply.getLookupDomains(),
                    storageContext, hibernateSession, errorMessages);

        	// Must be set before the cascading groups are processed, because the plugin resources
        	// and the search lookup and delete helpers called from that point on read this field.
        	this.session = session;
            // check if cascading group entries need to be added and updated (not deleted yet)
            Collection<CascadingGroupEntity> cascadingGroupsToDelete =
                processCascadingGroupAddAndUpdate(configurationToApply.getCascadingGroups(), storageContext,
                		hibernateSession, errorMessages);

            // check if the field entries need to be added, updated or deleted
            processMetadataFields(configurationToApply.getAllScalarMetadataFields(),
                    storageContext, hibernateSession, errorMessages);

            // check if the table entries need to be added, updated or deleted
            processMetadataTables(configurationToApply.getAllMetadataTables(),
                storageContext, hibernateSession, errorMessages);

            // check if the category entries need to be added, updated or deleted
            processCategories(configurationToApply.getAllCategories(),
                storageContext, hibernateSession, errorMessages);

            // check if the model entries need to be added, updated or deleted
            processModels(configurationToApply.getModels(), storageContext,
                hibernateSession, errorMessages);

            // check if the model-category mapping entries need to be added, updated or deleted
            processModelCategoryMap(configurationToApply.getMetadataModelCategoryMap(),
                storageContext, hibernateSession, errorMessages);

            // Category-field links are reconciled after categories, scalar fields and tables, so
            // each new link's category and field have already been saved when they come from this
            // configuration.
            processCategoryFieldMap(configurationToApply.getMetadataCategoryFieldMap(),
                storageContext, hibernateSession, errorMessages);
                
            // Leftover cascading groups are deleted only here, after scalar fields and table
            // fields, which carry a cascading group id, have been updated or removed.
            processDeleteCascadingGroup(cascadingGroupsToDelete,hibernateSession, storageContext, errorMessages);

            // do these last
            processLookupDomainsDelete(domainsToDelete, hibernateSession, errorMessages);
            
            // These three calls run only after every database step succeeded. A thrown exception
            // skips deleteWorkInProgressFile and the archive write alike.
            deleteWorkInProgressFile();
            // Archives the configuration as it stands after the steps above changed it.
            saveAppliedConfigurationInArchive();
            // clearCaches logs and swallows its own failure, so a finished apply is not turned
            // into an error by it.
            clearCaches(request);

            log.trace("<<<ExecuteTask");
            taskResult.setResultObject(errorMessages);
            return taskResult;
        }
        finally
        {
            // Clear cache
            MetadataEntityStorageManager.getInstance().clearLocalCache();
            // Runs on success and on failure, so entities cached while the apply ran are dropped
            // before the lock is released.
            MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();

            // Unlock server
            UpdateServerLockTask unlockServer =
                new UpdateServerLockTask(false);
            // The unlock uses the method's session parameter, not the field. If the unlock itself
            // throws, Java's finally rules let that exception replace any exception already in
            // flight.
            unlockServer.execute(request, session);
        }
    }

    /**
     * Iterate through model elements and compare them with configuration elements.
     * Add, update or delete model elements based on the contents of the configuration
     *
     * @param modelsToApply Models elements from configuration
     * @param storageContext The current storage context
     * @param hibernateSession The current Hibernate session
     * @param errorMessages Any error messages that resulted from processing the request
     */
    private void processModels(MetadataModel[] modelsToApply,
            StorageContext storageContext, Session hibernateSession,
            List<MetadataValidationMessage> errorMessages) throws BaseTeamsException
    {
        // The next model legacy id is the models table's max(id) plus one. The long returned by
        // getNextLegacyModelId is narrowed to int by the cast.
        int nextModelId = (int) getNextLegacyModelId(storageContext.getJDBCConnection());

        // Raw map from model id to stored model entity. Each entry matched by the configuration is
        // removed below, so the entries left at the end are deleted.
        Map existingIdToModelMap = MetadataEntityStorageManager.getInstance().
            retrieveAllModelsWithoutCategories(storageContext);

        // Raise nextModelId above every legacy id already present in the incoming models. Example:
        // with a database max of 9, nextModelId starts at 10; if one incoming model has legacy id
        // 15, the next generated id is 16. The check runs once for each incoming model, so an
        // empty database still takes the incoming legacy ids into account.
        for (MetadataModel legacyIdModel : modelsToApply)
        {
            if (legacyIdModel.getLegacyId() >= nextModelId)
            {
                nextModelId = legacyIdModel.getLegacyId() + 1;
            }
        	Iterator<MetadataModelEntity> modelsToCheck = existingIdToModelMap.values().iterator();

            while (modelsToCheck.hasNext())
            {
                MetadataModelEntity modelToCheck = modelsToCheck.next();

                if (legacyIdModel.getLegacyId() >= nextModelId)
                {
                	// On import of an existing but non-zero legacy id, if that value is >= the next default,
                	// bump that default so that the next legacy id is unique
                    nextModelId = legacyIdModel.getLegacyId() + 1;
                }
            }
        }

        // The TreeSet copies give quick lookups and drop repeated ids from the lists the field and
        // table steps filled.
        Set<String> modifiedIndexableFieldIdSet = new TreeSet<String>(_modifiedIndexableFieldIdList);
        Set<String> allIndexableFieldIdSet = new TreeSet<String>(_allIndexableFieldIdList);
        // On their own, fields in this set never cause setIndexPriMetadata when they join or leave
        // a model. Only a change to one of them does, through requiredFieldModified.
        Set<String> requiredFieldIdSet = new TreeSet<String>();
        // Starts from SolrConstants.REQUIRED_FIELDS and adds two fixed field ids.
        Collections.addAll(requiredFieldIdSet, SolrConstants.REQUIRED_FIELDS);
        requiredFieldIdSet.add("ELDANEX.FIELD.ASSET ID");
        requiredFieldIdSet.add("ELDANEX.FIELD.SECURITY POLICIES");
        // Becomes true when any field whose indexing attributes changed is in requiredFieldIdSet.
        // Every model that still exists then gets setIndexPriMetadata in checkIfPriNeededForModel.
        // Example: modified list [F1, "ELDANEX.FIELD.ASSET ID"] sets it at the second entry and
        // stops.
        boolean requiredFieldModified = false;
        // check whether a required field was modified
        for (String modifiedFieldId : _modifiedIndexableFieldIdList)
        {
        	if (requiredFieldIdSet.contains(modifiedFieldId))
        	{
        		requiredFieldModified = true;
        		break;
        	}
        }

        // Each configured model is looked up by id in the stored map. Absent means insert; present
        // means compare, update if changed, and check indexing.
        for (int i = 0; i < modelsToApply.length; i++)
        {
            MetadataModel newModel = modelsToApply[i];
            MetadataModelEntity metadataModelEntity = (MetadataModelEntity)
                existingIdToModelMap.get(newModel.getId());

            // An empty object type on the incoming model becomes null before it is compared or
            // saved, so modelsDiffer treats empty and null alike on that side.
            if (newModel.getObjectType() != null && newModel.getObjectType().isEmpty())
            {
            	newModel.setObjectType(null);
            }

            if (metadataModelEntity == null)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Adding new model, ID = " + newModel.getId());
                }

                // A new model keeps any non-zero legacy id it carries, and zero takes the counter.
                // Example: with nextModelId at 16, the first such model gets 16 and the next gets
                // 17.
                if (newModel.getLegacyId() == 0)
                {
                    newModel.setLegacyId(nextModelId++);
                }

                // The entity is given the string form of the model identifier as its id.
                MetadataModelEntity newModelEntity = new MetadataModelEntity();
                newModelEntity.setModel(newModel);
                newModelEntity.setId(newModel.getId().asString());

                try
                {
                    // A new model is flagged for index work straight away, keyed by its new legacy
                    // id, before its entity is saved.
                    SearchEntityStorageManager.getInstance().
                    	setIndexPriMetadata(new Long(newModel.getLegacyId()),
                            "NONE", storageContext);

                    hibernateSession.save(newModelEntity);
                    // Flushing at once makes a constraint error surface here, where the catch can
                    // name the model.
                    hibernateSession.flush();
                }

                catch (HibernateException hex)
                {
                	// The model id fills the message placeholder. The same formatted text, plus
                	// the cause's message joined by a colon and two spaces, becomes the exception
                	// text. Example: text T and cause message C give "T:  C".
                	Object[] args = {newModel.getId().asString()};
                    addValidationMessage(
                        1100,
                        MetadataValidationMessage.Severity.ERROR,
                        args, errorMessages);

                    StringBuffer errorMessage = new StringBuffer();
                    errorMessage.append(getValidationMessageText(
                            1100,
                            MetadataValidationMessage.Severity.ERROR, args));
                    if (hex.getCause() != null)
                    {
                        errorMessage.append(":  ");
                        errorMessage.append(hex.getCause().getMessage());
                    }

                    String msgId          = "message.error.metadata.admin.model.add";
                    // The wrapped exception keeps the Hibernate error as its cause and ends the
                    // whole apply. executeTask's finally block still clears the caches and unlocks
                    // the server.
                    throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                }
            }

            else
            {
                // Only name and object type count as a change for a model. Other incoming values
                // are written only when one of those two differs.
                if (modelsDiffer(metadataModelEntity.getModel(), newModel))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Updating model, ID = " + newModel.getId());
                    }
                    try
                    {
                        // Use legacy id from model in database:  this one came from config data
                        newModel.setLegacyId(metadataModelEntity.getModel().getLegacyId());
                        // The stored legacy id was copied onto the incoming model just before this
                        // line, so an update keeps the model's legacy id even when the
                        // configuration carries another.
                        metadataModelEntity.setModel(newModel);
                        hibernateSession.update(metadataModelEntity);
                        hibernateSession.flush();
                    }

                    catch (HibernateException hex)
                    {
                    	Object[] args = {newModel.getId().asString()};
                        addValidationMessage(
                            1101,
                            MetadataValidationMessage.Severity.ERROR,
                            args, errorMessages);

                        StringBuffer errorMessage = new StringBuffer();
                        errorMessage.append(getValidationMessageText(
                                1101,
                                MetadataValidationMessage.Severity.ERROR, args));
                        if (hex.getCause() != null)
                        {
                            errorMessage.append(":  ");
                            errorMessage.append(hex.getCause().getMessage());
                        }

                        String msgId          = "message.error.metadata.admin.model.update";
                        throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                    }
                }

                // schedule an index pri for the model if its indexed fields changed
                checkIfPriNeededForModel(metadataModelEntity, newModel, requiredFieldModified,
                		modifiedIndexableFieldIdSet, allIndexableFieldIdSet, requiredFieldIdSet, storageContext);
                // checkIfPriNeededForModel runs for every matched model, changed or not. Removing
                // the entry leaves in the map only stored models that the configuration does not
                // list.
                existingIdToModelMap.remove(newModel.getId());
            }
        }

        // Models left in the map are absent from the configuration and are deleted one at a time.
        Iterator modelsToDelete = existingIdToModelMap.values().iterator();

        while (modelsToDelete.hasNext())
        {
        	MetadataModelEntity modelToDelete = (MetadataModelEntity) modelsToDelete.next();

            if (log.isDebugEnabled())
            {
                log.debug("Deleting model, ID = " + modelToDelete.getModel().getId());
            }

            try
            {
                // The entity delete is queued first, then the saved searches and search
                // configurations tied to the model are removed through their own tasks. The flush
                // comes after that clean-up.
                hibernateSession.delete(modelToDelete);

                // Both lookups use the session field. A lookup failure returns null, which
                // deleteSearches treats as nothing to delete.
                List<SearchConfiguration> searchConfigurations =
                		getModelSearchConfigurationList(modelToDelete.getModel().getId(), session);

                List<Search> searches = getModelSearches(modelToDelete.getModel().getId(), session);

                deleteSearches( searches, searchConfigurations, storageContext );

                hibernateSession.flush();
            }

            catch (HibernateException hex)
            {
            	Object[] args = {modelToDelete.getModel().getId().asString()};
                addValidationMessage(
                    1102,
                    MetadataValidationMessage.Severity.ERROR,
                    args, errorMessages);

                StringBuffer errorMessage = new StringBuffer();
                errorMessage.append(getValidationMessageText(
                        1102,
                        MetadataValidationMessage.Severity.ERROR, args));
                if (hex.getCause() != null)
                {
                    errorMessage.append(":  ");
                    errorMessage.append(hex.getCause().getMessage());
                }

                String msgId          = "message.error.metadata.admin.model.delete";
                throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
            }
        }
    }

    /**
     * Build set of indexed field ids for model.
     * Iterate through mappings to get category ids for model, then iterate through mappings to get
     * all fields ids (index-able fields only) for those categories
     */
    private Set<String> getIndexedFieldIdSet(MetadataConfiguration mc,
    		TeamsIdentifier modelId, Set<String> allIndexableFieldIdSet)
    {
    	// Works from the configuration's links, not the database. For each model-category link of
    	// this model, it scans every category-field link and keeps the fields of that category
    	// that appear in allIndexableFieldIdSet. The cost grows with the product of the two link
    	// counts.
    	List<String> indexedFieldIdList = new ArrayList<String>();
        MetadataModelCategoryMap[] metadataModelCategoryMaps = mc.getMetadataModelCategoryMap();
        for (MetadataModelCategoryMap metadataModelCategoryMap : metadataModelCategoryMaps)
        {
        	// Model ids are compared as strings: the link's model id against the identifier's
        	// asString form.
        	if (metadataModelCategoryMap.getModelId().equals(modelId.asString()))
        	{
                MetadataCategoryFieldMap[] metadataCategoryFieldMaps = mc.getMetadataCategoryFieldMap();
                for (MetadataCategoryFieldMap metadataCategoryFieldMap : metadataCategoryFieldMaps)
                {
                	if (metadataCategoryFieldMap.getCategoryId().equals(metadataModelCategoryMap.getCategoryId()) &&
                	    allIndexableFieldIdSet.contains(metadataCategoryFieldMap.getFieldId()))
                	{
                		indexedFieldIdList.add(metadataCategoryFieldMap.getFieldId());
                	}
                }

        	}
        }
        // The TreeSet removes a field reached through two categories. Example: model M linked to
        // C1 and C2, both mapping indexable field F, yields {F}.
        return new TreeSet<String>(indexedFieldIdList);
    }

    /**
     * Iterate through model-category mapping elements and compare them with configuration elements.
     * Add, update or delete model-category mappings elements based on the contents of the configuration
     *
     * @param modelCategoryMapToApply Models elements from configuration
     * @param storageContext The current storage context
     * @param hibernateSession The current Hibernate session
     * @param errorMessages Any error messages that resulted from processing the request
     */
    private void processModelCategoryMap(MetadataModelCategoryMap[] modelCategoryMapToApply,
            StorageContext storageContext, Session hibernateSession,
            List<MetadataValidationMessage> errorMessages) throws BaseTeamsException
    {
        // Stored links are keyed by their composite ModelCategoryMapId. Each matched key is
        // removed, so the links remaining after the loop are deleted.
        Map<ModelCategoryMapId, MetadataModelCategoryMapEntity> existingMapEntities =
            MetadataEntityStorageManager.getInstance().retrieveIdToModelCategoryMap(storageContext);

        for (MetadataModelCategoryMap modelCategoryMap : modelCategoryMapToApply)
        {
        	MetadataModelCategoryMapEntity modelCategoryMapEntity =
                existingMapEntities.
                get(modelCategoryMap.getModelCategoryMapId());

            // A link with no stored counterpart is saved as a new entity that wraps the
            // configuration's link object.
            if (modelCategoryMapEntity == null)
            {
            	modelCategoryMapEntity = new MetadataModelCategoryMapEntity();
            	modelCategoryMapEntity.setMetadataModelCategoryMap(modelCategoryMap);

                try
                {
                    hibernateSession.save(modelCategoryMapEntity);
                    hibernateSession.flush();
                }

                catch (HibernateException hex)
                {
                	// Both parts of the key fill the message: the model id first, then the
                	// category id.
                	Object[] args = {modelCategoryMap.getModelCategoryMapId().getModelId(),
                			modelCategoryMap.getModelCategoryMapId().getCategoryId()};
                    addValidationMessage(
                        1120,
                        MetadataValidationMessage.Severity.ERROR,
                        args, errorMessages);

                    StringBuffer errorMessage = new StringBuffer();
                    errorMessage.append(getValidationMessageText(
                            1120,
                            MetadataValidationMessage.Severity.ERROR, args));
                    if (hex.getCause() != null)
                    {
                        errorMessage.append(":  ");
                        errorMessage.append(hex.getCause().getMessage());
                    }

                    String msgId          = "message.error.metadata.admin.model.category.map.add";
                    throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                }
            }

            else
            {
                // Only the category sequence is compared. equals is called on the incoming
                // sequence, so the configuration must supply a sequence for every link that
                // already exists.
                if (!modelCategoryMap.getCategorySequence().equals(
                		modelCategoryMapEntity.getCategorySequence()))
                {
                	modelCategoryMapEntity.setMetadataModelCategoryMap(modelCategoryMap);

                    try
                    {
                        hibernateSession.update(modelCategoryMapEntity);
                        hibernateSession.flush();
                    }

                    catch (HibernateException hex)
                    {
                    	Object[] args = {modelCategoryMap.getModelCategoryMapId().getModelId(),
                    			modelCategoryMap.getModelCategoryMapId().getCategoryId()};
                        addValidationMessage(
                            1121,
                            MetadataValidationMessage.Severity.ERROR,
                            args, errorMessages);

                        StringBuffer errorMessage = new StringBuffer();
                        errorMessage.append(getValidationMessageText(
                                1121,
                                MetadataValidationMessage.Severity.ERROR, args));
                        if (hex.getCause() != null)
                        {
                            errorMessage.append(":  ");
                            errorMessage.append(hex.getCause().getMessage());
                        }

                        String msgId          = "message.error.metadata.admin.model.category.map.update";
                        throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                    }
                }

                // The entry is removed whether or not the sequence changed, so an unchanged link
                // is kept as it is.
                existingMapEntities.remove(modelCategoryMap.getModelCategoryMapId());
            }
        }

        // Links still in the map are absent from the configuration. Each is deleted and flushed on
        // its own, so the first failure names that link.
        for (MetadataModelCategoryMapEntity entityToDelete : existingMapEntities.values())
        {
            if (log.isDebugEnabled())
            {
                log.debug("Deleting model category map , ID = " +
                		entityToDelete.getModelCategoryMapId().getModelId() + " " +
                		entityToDelete.getModelCategoryMapId().getCategoryId());
            }

            try
            {
            	hibernateSession.delete(entityToDelete);
                hibernateSession.flush();
            }

            catch (HibernateException hex)
            {
            	Object[] args = {entityToDelete.getModelCategoryMapId().getModelId(),
            			entityToDelete.getModelCategoryMapId().getCategoryId()};
                addValidationMessage(
                    1122,
                    MetadataValidationMessage.Severity.ERROR,
                    args, errorMessages);

                StringBuffer errorMessage = new StringBuffer();
                errorMessage.append(getValidationMessageText(
                        1122,
                        MetadataValidationMessage.Severity.ERROR, args));
                if (hex.getCause() != null)
                {
                    errorMessage.append(":  ");
                    errorMessage.append(hex.getCause().getMessage());
                }

                String msgId          = "message.error.metadata.admin.model.category.map.delete";
                throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
            }
        }
    }

    /**
     * Iterate through category elements and compare them with configuration elements.
     * Add, update or delete category elements based on the contents of the configuration
     *
     * @param categoriesToApply Category elements from configuration
     * @param storageContext The current storage context
     * @param hibernateSession The current Hibernate session
     * @param errorMessages Any error messages that resulted from processing the request
     */
    private void processCategories(MetadataCategory[] categoriesToApply, StorageContext storageContext,
            Session hibernateSession, List<MetadataValidationMessage> errorMessages) throws BaseTeamsException
    {
        // The next category legacy id is max(id) of col_categories plus one. Unlike models, a new
        // category always takes this counter and any legacy id it brought is overwritten.
        int nextCategoryId = (int) getNextLegacyCategoryId(storageContext.getJDBCConnection());
        Map existingCategoryMap =
            MetadataEntityStorageManager.getInstance().retrieveAllCategoriesWithoutFields(storageContext);

        for (MetadataCategory metadataCategory : categoriesToApply)
        {
            MetadataCategoryEntity categoryEntity = (MetadataCategoryEntity)
                existingCategoryMap.get(metadataCategory.getId());

            if (categoryEntity == null)
            {
                // Example: with a stored max of 4, the first new category gets 5 and the second
                // gets 6.
                metadataCategory.setLegacyId(nextCategoryId++);
                MetadataCategoryEntity newCategoryEntity = new MetadataCategoryEntity();
                newCategoryEntity.setId(metadataCategory.getId().asString());
                newCategoryEntity.setCategory(metadataCategory);

                if (log.isDebugEnabled())
                {
                    log.debug("Adding new category, ID = " + metadataCategory.getId());
                }

                try
                {
                    hibernateSession.save(newCategoryEntity);
                    hibernateSession.flush();
                }

                catch (HibernateException hex)
                {
                	Object[] args = {metadataCategory.getId().asString()};
                    addValidationMessage(
                        1110,
                        MetadataValidationMessage.Severity.ERROR,
                        args, errorMessages);

                    StringBuffer errorMessage = new StringBuffer();
                    errorMessage.append(getValidationMessageText(
                            1110,
                            MetadataValidationMessage.Severity.ERROR, args));
                    if (hex.getCause() != null)
                    {
                        errorMessage.append(":  ");
                        errorMessage.append(hex.getCause().getMessage());
                    }

                    String msgId          = "message.error.metadata.admin.category.add";
                    throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                }
            }

            else
            {
                // Categories are compared by name only.
                if (metadataCategoriesDiffer(categoryEntity.getCategory(), metadataCategory))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Updating category, ID = " + metadataCategory.getId());
                    }
                    try
                    {
                        // Use legacy id from category in database:  this one came from config data
                        metadataCategory.setLegacyId(categoryEntity.getCategory().getLegacyId());
                        // The legacy id was copied from the stored category on the line before, so
                        // an update never changes it.
                        categoryEntity.setCategory(metadataCategory);
                        hibernateSession.update(categoryEntity);
                        hibernateSession.flush();
                    }

                    catch (HibernateException hex)
                    {
                    	Object[] args = {metadataCategory.getId().asString()};
                        addValidationMessage(
                            1111,
                            MetadataValidationMessage.Severity.ERROR,
                            args, errorMessages);

                        StringBuffer errorMessage = new StringBuffer();
                        errorMessage.append(getValidationMessageText(
                                1111,
                                MetadataValidationMessage.Severity.ERROR, args));
                        if (hex.getCause() != null)
                        {
                            errorMessage.append(":  ");
                            errorMessage.append(hex.getCause().getMessage());
                        }

                        String msgId          = "message.error.metadata.admin.category.update";
                        throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                    }
                }

                // Removing matched categories leaves only those absent from the configuration for
                // the delete loop.
                existingCategoryMap.remove(metadataCategory.getId());
            }
        }

        // Leftover categories are deleted directly; unlike the model and field steps, this step
        // removes no searches.
        Iterator categoriesToDelete = existingCategoryMap.values().iterator();

        while (categoriesToDelete.hasNext())
        {
            MetadataCategoryEntity entityToDelete = (MetadataCategoryEntity) categoriesToDelete.next();

            if (log.isDebugEnabled())
            {
                log.debug("Deleting category, ID = " + entityToDelete.getCategory().getId());
            }
            try
            {
                hibernateSession.delete(entityToDelete);
                hibernateSession.flush();
            }

            catch (HibernateException hex)
            {
            	Object[] args = {entityToDelete.getCategory().getId().asString()};
                addValidationMessage(
                    1112,
                    MetadataValidationMessage.Severity.ERROR,
                    args, errorMessages);

                StringBuffer errorMessage = new StringBuffer();
                errorMessage.append(getValidationMessageText(
                        1112,
                        MetadataValidationMessage.Severity.ERROR, args));
                if (hex.getCause() != null)
                {
                    errorMessage.append(":  ");
                    errorMessage.append(hex.getCause().getMessage());
                }

                String msgId          = "message.error.metadata.admin.category.delete";
                throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
            }
        }
    }

    /**
     * Iterate through cascading group elements and compare them with configuration elements.
     * Add, update cascading group based on the contents of the configuration file.
     *
     * @param cascadingGroupsToApply Cascading Groupelements from configuration
     * @param storageContext The current storage context
     * @param hibernateSession The current Hibernate session
     * @param errorMessages Any error messages that resulted from processing the request
     */
    Collection<CascadingGroupEntity> processCascadingGroupAddAndUpdate(CascadingGroup[] cascadingGroupsToApply, StorageContext storageContext,
            Session hibernateSession, List<MetadataValidationMessage> errorMessages) throws BaseTeamsException
    {

        // Reads every stored cascading group through plugin resources built from the storage
        // context and the session field, which executeTask sets just before this call.
        Map<TeamsIdentifier, CascadingGroupEntity> existingCascadingGroupMap =
        	CascadingGroupEntityStorageManager.getInstance().retrieveAllCascadingGroups(false, new ServerPluginResources(storageContext, session));
        // With no incoming array, nothing is matched or removed, so every stored group is returned
        // and processDeleteCascadingGroup later deletes it.
        if (cascadingGroupsToApply != null && existingCascadingGroupMap != null)
        {
            for (CascadingGroup cascadingGroup : cascadingGroupsToApply)
            {
            	CascadingGroupEntity existingCascadingGroupEntity =
            		existingCascadingGroupMap.get(cascadingGroup.getId());
                if (existingCascadingGroupEntity == null)
                {
                    CascadingGroupEntity newCascadingGroupEntity = new CascadingGroupEntity();
                    newCascadingGroupEntity.setGroup(cascadingGroup);
                    // The new entity's id is the group identifier's teams id.
                    newCascadingGroupEntity.setId(cascadingGroup.getId().getTeamsId());

                    if (log.isDebugEnabled())
                    {
                        log.debug("Adding new cascading group, ID = " + cascadingGroup.getId());
                    }
                    try
                    {
                       // Writes go through CascadingGroupEntityStorageManager rather than
                       // hibernateSession directly, and this method does not flush.
                       CascadingGroupEntityStorageManager.getInstance().addOrUpdateCascadingGroup( newCascadingGroupEntity, storageContext );
                    }

                    catch (HibernateException hex)
                    {
                    	Object[] args = {cascadingGroup.getId().asString()};
                        addValidationMessage(
                            1171,
                            MetadataValidationMessage.Severity.ERROR,
                            args, errorMessages);

                        StringBuffer errorMessage = new StringBuffer();
                        errorMessage.append(getValidationMessageText(
                            1171,
                            MetadataValidationMessage.Severity.ERROR, args));
                        if (hex.getCause() != null)
                        {
                            errorMessage.append(":  ");
                            errorMessage.append(hex.getCause().getMessage());
                        }

                        String msgId          = "message.error.metadata.admin.cascading.group.add";
                        throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                    }
                }
                else
                {
                	MetadataAdminUtils metadataAdminUtils = MetadataAdminUtils.getInstance();
                    // MetadataAdminUtils decides what counts as a change for a cascading group.
                    if (metadataAdminUtils.cascadingGroupsDiffer(existingCascadingGroupEntity.getGroup(),
                    		cascadingGroup))
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("Updating cascading field group , ID = " + cascadingGroup.getId());
                        }
                        try
                        {
                            existingCascadingGroupEntity.setGroup(cascadingGroup);
                            CascadingGroupEntityStorageManager.getInstance().addOrUpdateCascadingGroup(
                            		existingCascadingGroupEntity,
                                    storageContext);
                        }

                        catch (HibernateException hex)
                        {
                        	Object[] args = {cascadingGroup.getId().asString()};
                            addValidationMessage(
                                1172,
                                MetadataValidationMessage.Severity.ERROR,
                                args, errorMessages);

                            StringBuffer errorMessage = new StringBuffer();
                            errorMessage.append(getValidationMessageText(
                                    1172,
                                    MetadataValidationMessage.Severity.ERROR, args));
                            if (hex.getCause() != null)
                            {
                                errorMessage.append(":  ");
                                errorMessage.append(hex.getCause().getMessage());
                            }

                            String msgId          = "message.error.metadata.admin.cascading.group.update";
                            throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                        }
                    }

                    // The entry is removed for changed and unchanged groups alike, so only
                    // unmentioned groups stay in the map.
                    existingCascadingGroupMap.remove(cascadingGroup.getId());
                }
            }
        }

        // Returns the stored groups the configuration did not mention. executeTask deletes them
        // after fields and tables are reconciled.
        return existingCascadingGroupMap.values();
    }

    /**
     * Iterate through field elements and compare them with configuration elements.
     * Add, update or delete field elements based on the contents of the configuration
     *
     * @param metadataFieldsToApply Field elements from configuration
     * @param storageContext The current storage context
     * @param hibernateSession The current Hibernate session
     * @param errorMessages Any error messages that resulted from processing the request
     */
    private void processMetadataFields(MetadataField[] metadataFieldsToApply, StorageContext storageContext,
            Session hibernateSession, List<MetadataValidationMessage> errorMessages) throws BaseTeamsException
    {
        // Raw map of every stored scalar field by id. Matched entries are removed, and the rest
        // are deleted along with the searches that use them.
        Map existingFieldsMap = MetadataEntityStorageManager.getInstance().
            retrieveAllFieldIdToEntityMap(storageContext);

        for (MetadataField metadataField : metadataFieldsToApply)
        {
        	MetadataFieldEntity metadataFieldEntity = (MetadataFieldEntity) existingFieldsMap.get(
                metadataField.getId());

        	// replace ids and names given as empty values with null
        	TeamsIdentifier domainId = metadataField.getDomainId();
        	TeamsIdentifier extSourceId = metadataField.getExternalDatasourceId();
            // Empty domain and external datasource ids become null before comparison because
            // teamsIdHasChanged treats an empty identifier and null as different.
            if (domainId != null && domainId.getTeamsId().equals(""))
        	{
        		metadataField.setDomainId(null);
        	}
            if (extSourceId != null && extSourceId.getTeamsId().equals(""))
        	{
        		metadataField.setExternalDatasourceId(null);
        	}
            // The same rule covers scope id, table name, column name and cascading group id: an
            // empty value is stored as null.
            if (metadataField.getSearchableScopeId() != null
                && metadataField.getSearchableScopeId().equals(""))
            {
                metadataField.setSearchableScopeId(null);
            }
            if (metadataField.getTableName() != null
	            && metadataField.getTableName().equals(""))
            {
            	metadataField.setTableName(null);
            }
            if (metadataField.getColumnName() != null
	            && metadataField.getColumnName().equals(""))
            {
            	metadataField.setColumnName(null);
            }
            if (metadataField.getCascadingGroupId() != null
            		&& metadataField.getCascadingGroupId().asString().equals(""))
            {
            	metadataField.setCascadingGroupId(null);
            }

            // Indexability is recorded before the add/update split, so unchanged fields count too.
            // processModels needs this full set to work out each model's indexed fields.
            if (fieldIsIndexable(metadataField))
            {
            	_allIndexableFieldIdList.add(metadataField.getId().asString());
            }

            // No stored field has this id, so it is inserted with the string form of its
            // identifier as entity id.
            if (metadataFieldEntity == null)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Adding new field, ID = " + metadataField.getId());
                }

                metadataFieldEntity = new MetadataFieldEntity();
                metadataFieldEntity.setMetadataField(metadataField);
                metadataFieldEntity.setId(metadataField.getId().asString());

                try
                {
                    hibernateSession.save(metadataFieldEntity);
                    hibernateSession.flush();
                }

                catch (HibernateException hex)
                {
                	Object[] args = {metadataField.getId().asString()};
                    addValidationMessage(
                        1130,
                        MetadataValidationMessage.Severity.ERROR,
                        args, errorMessages);

                    StringBuffer errorMessage = new StringBuffer();
                    errorMessage.append(getValidationMessageText(
                            1130,
                            MetadataValidationMessage.Severity.ERROR, args));
                    if (hex.getCause() != null)
                    {
                        errorMessage.append(":  ");
                        errorMessage.append(hex.getCause().getMessage());
                    }

                    String msgId          = "message.error.metadata.admin.field.add";
                    throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                }
            }

            else
            {
            	// metadataFieldsDiffer also clears empty ids on the stored field in place before
            	// comparing.
            	if (metadataFieldsDiffer(metadataFieldEntity.getMetadataField(), metadataField))
                {
                	// Only an update whose indexing attributes changed is listed as modified. A
                	// field entering or leaving indexing is picked up instead by the change in a
                	// model's indexed field set.
                	if (metadataFieldsIndexingDiffer(metadataFieldEntity.getMetadataField(), metadataField))
                	{
                		_modifiedIndexableFieldIdList.add(metadataField.getId().asString());
                	}
                    if (log.isDebugEnabled())
                    {
                        log.debug("Updating field, ID = " + metadataField.getId());
                    }

                    try
                    {
                    	// When a field that was searchable and enabled becomes unsearchable or
                    	// disabled, the saved searches and search configurations using it are
                    	// deleted before the field is updated. Example: stored searchable and
                    	// enabled, incoming searchable=false: the searches go. Incoming still
                    	// searchable and enabled: nothing is deleted.
                    	if (metadataFieldEntity.getMetadataField().getSearchable() && metadataFieldEntity.getMetadataField().getEnabled() && (!metadataField.getSearchable() ||!metadataField.getEnabled()))
                    	{
                    		List<SearchConfiguration> searchConfigurations = getFieldSearchConfiguration(
                				metadataFieldEntity.getEntityId(), session);

		                    List<Search> searches = getFieldsSavedSearches(
		                    	metadataFieldEntity.getEntityId(), session);

		                    deleteSearches( searches, searchConfigurations, storageContext );
                    	}

                        // The stored entity takes the whole incoming field, not just the
                        // attributes that differed.
                        metadataFieldEntity.setMetadataField(metadataField);
                        hibernateSession.update(metadataFieldEntity);

                        hibernateSession.flush();
                    }

                    catch (HibernateException hex)
                    {
                    	Object[] args = {metadataField.getId().asString()};
                        addValidationMessage(
                            1131,
                            MetadataValidationMessage.Severity.ERROR,
                            args, errorMessages);

                        StringBuffer errorMessage = new StringBuffer();
                        errorMessage.append(getValidationMessageText(
                            1131,
                            MetadataValidationMessage.Severity.ERROR, args));
                        if (hex.getCause() != null)
                        {
                            errorMessage.append(":  ");
                            errorMessage.append(hex.getCause().getMessage());
                        }

                        String msgId          = "message.error.metadata.admin.field.update";
                        throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                    }
                }

                // Removing the matched entry leaves only fields absent from the configuration for
                // deletion.
                existingFieldsMap.remove(metadataFieldEntity.getEntityId());
            }
        }

        // Fields not listed in the configuration are deleted one at a time.
        Iterator fieldsToDelete = existingFieldsMap.values().iterator();

        while (fieldsToDelete.hasNext())
        {
        	MetadataFieldEntity fieldEntityToDelete = (MetadataFieldEntity) fieldsToDelete.next();

            if (log.isDebugEnabled())
            {
                log.debug("Deleting field, ID = " + fieldEntityToDelete.getMetadataField().getId());
            }
            try
            {
            	// Searches that use the field are removed through their own tasks before the field
            	// entity itself is deleted.
            	List<SearchConfiguration> searchConfigurations = getFieldSearchConfiguration(
            		fieldEntityToDelete.getMetadataField().getId(), session);

            	List<Search> searches = getFieldsSavedSearches(
            		fieldEntityToDelete.getMetadataField().getId(), session);

            	deleteSearches( searches, searchConfigurations, storageContext );

                hibernateSession.delete(fieldEntityToDelete);
                hibernateSession.flush();
            }

            catch (HibernateException hex)
            {
            	Object[] args = {fieldEntityToDelete.getMetadataField().getId().asString()};
                addValidationMessage(
                    1132,
                    MetadataValidationMessage.Severity.ERROR,
                    args, errorMessages);

                StringBuffer errorMessage = new StringBuffer();
                errorMessage.append(getValidationMessageText(
                        1132,
                        MetadataValidationMessage.Severity.ERROR, args));
                if (hex.getCause() != null)
                {
                    errorMessage.append(":  ");
                    errorMessage.append(hex.getCause().getMessage());
                }

                String msgId          = "message.error.metadata.admin.field.add";
                throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
            }
        }

        // A last flush pushes anything still pending in the session before the table step starts.
        hibernateSession.flush();
    }

    /**
     * Iterate through metadata table elements and compare them with configuration elements.
     * Add, update or delete tables and their fields based on the contents of the configuration
     *
     * @param metadataTablesToApply MetaData table elements from configuration
     * @param storageContext The current storage context
     * @param hibernateSession The current Hibernate session
     * @param errorMessages Any error messages that resulted from processing the request
     */
    private void processMetadataTables(MetadataTable[] metadataTablesToApply,
    		StorageContext storageContext, Session hibernateSession, List<MetadataValidationMessage> errorMessages)
        throws BaseTeamsException
    {
    	// The next table legacy id is meta_tables max(id) plus one. Every new table takes the
    	// counter, whatever legacy id it carried.
    	int nextTableId = (int) getNextLegacyMetaTableId(storageContext.getJDBCConnection());
        // Each stored table entity comes with its table fields, which the update branch compares
        // one by one.
        Map existingTableMap = MetadataEntityStorageManager.getInstance().
            retrieveAllMetadataTableAndFieldEntitiesMap(storageContext);

        for (MetadataTable metadataTable : metadataTablesToApply)
        {
            MetadataTableEntity metadataTableEntity = (MetadataTableEntity)
                existingTableMap.get(metadataTable.getId());

            if (metadataTableEntity == null)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Adding new Table, ID = " + metadataTable.getId());
                }

                // Example: with a stored max of 7, new tables get 8, 9 and so on in configuration
                // order.
                metadataTable.setLegacyId(nextTableId++);
                metadataTableEntity = new MetadataTableEntity();
                metadataTableEntity.setTable(metadataTable);
                metadataTableEntity.setId(metadataTable.getId().asString());

                try
                {
                    // The table row is saved and flushed before its fields, and each field is then
                    // saved with this table's id as its parent.
                    hibernateSession.save(metadataTableEntity);
                    hibernateSession.flush();
                }

                catch (HibernateException hex)
                {
                	Object[] args = {metadataTable.getId().asString()};
                    addValidationMessage(
                        1140,
                        MetadataValidationMessage.Severity.ERROR,
                        args, errorMessages);

                    StringBuffer errorMessage = new StringBuffer();
                    errorMessage.append(getValidationMessageText(
                            1140,
                            MetadataValidationMessage.Severity.ERROR, args));
                    if (hex.getCause() != null)
                    {
                        errorMessage.append(":  ");
                        errorMessage.append(hex.getCause().getMessage());
                    }

                    String msgId          = "message.error.metadata.admin.meta_table.add";
                    throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                }

                // now add the fields for the metadata table
                MetadataTableField[] metadataTableFields = metadataTable.getTableFields();

                // Every field of a new table is inserted; there is nothing stored to compare
                // against.
                for (MetadataTableField metadataTableField : metadataTableFields)
                {
                	// replace empty values with null
                	if (metadataTableField.getExternalDatasourceId() != null
                    	&& metadataTableField.getExternalDatasourceId().asString().length() == 0)
                	{
                		// Note the branch: a table field with a non-empty external datasource is
                		// made not editable; a field whose datasource id was empty keeps its
                		// editable flag, after that id is cleared to null, as does one with none.
                		metadataTableField.setExternalDatasourceId(null);
                	}
                    else if (metadataTableField.getExternalDatasourceId() != null)
                    {
                        metadataTableField.setEditable(false);
                    }
                	// Empty domain, scope, restriction and cascading group ids are stored as null.
                	if (metadataTableField.getDomainId() != null
                    	&& metadataTableField.getDomainId().asString().length() == 0)
                	{
                		metadataTableField.setDomainId(null);
                	}
                    if (metadataTableField.getSearchableScopeId() != null
                        && metadataTableField.getSearchableScopeId().equals(""))
                    {
                    	metadataTableField.setSearchableScopeId(null);
                    }
                    if (metadataTableField.getRestrictionId() != null &&
                        metadataTableField.getRestrictionId().equals(""))
                    {
                        metadataTableField.setRestrictionId(null);
                    }
                    if (metadataTableField.getCascadingGroupId() != null &&
                    		metadataTableField.getCascadingGroupId().asString().length() == 0)
                    {
                    	metadataTableField.setCascadingGroupId(null);
                    }

                    // In this branch indexability is checked after the empty ids are cleared.
                    if (fieldIsIndexable(metadataTableField))
                    {
                    	_allIndexableFieldIdList.add(metadataTableField.getId().asString());
                    }

                    if (log.isDebugEnabled())
                    {
                        log.debug("Adding new Table Field, ID = " + metadataTableField.getId());
                    }

                    MetadataTableFieldEntity metadataTableFieldEntity =
                    	new MetadataTableFieldEntity();
                    metadataTableFieldEntity.setMetadataTableField(metadataTableField);
                    metadataTableFieldEntity.setId(metadataTableField.getId().asString());
                    // Each field entity records its parent table and its position from
                    // getMetaTableSeq.
                    metadataTableFieldEntity.setParentTableId(metadataTable.getId());
                    metadataTableFieldEntity.setMetaTableSeq(metadataTableField.getMetaTableSeq());

                    try
                    {
                        hibernateSession.save(metadataTableFieldEntity);
                        hibernateSession.flush();
                    }

                    catch (HibernateException hex)
                    {
                    	// The message argument is read back from the entity's field, which is the
                    	// same object just set on it.
                    	Object[] args = {metadataTableFieldEntity.getMetadataField().getId().asString()};
                        addValidationMessage(
                        	1143,
                        	MetadataValidationMessage.Severity.ERROR,
                            args, errorMessages);

                        StringBuffer errorMessage = new StringBuffer();
                        errorMessage.append(getValidationMessageText(
                            1143,
                            MetadataValidationMessage.Severity.ERROR, args));
                        if (hex.getCause() != null)
                        {
                            errorMessage.append(":  ");
                            errorMessage.append(hex.getCause().getMessage());
                        }

                        String msgId          = "message.error.metadata.admin.table_field.add";
                        throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                    }
                }
            }

            else
            {
                // A table counts as changed only when its name differs. Its fields are reconciled
                // below whether or not the name changed.
                if (metadataTablesDiffer(metadataTableEntity.getTable(), metadataTable))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Updating table, ID = " + metadataTable.getId());
                    }

                    try
                    {
                        metadataTableEntity.setTable(metadataTable);
                        hibernateSession.update(metadataTableEntity);
                        hibernateSession.flush();
                    }

                    catch (HibernateException hex)
                    {
                        Object[] args = {metadataTableEntity.getTable().getId().asString()};
                        addValidationMessage(
                            1141,
                            MetadataValidationMessage.Severity.ERROR,
                            args, errorMessages);

                        StringBuffer errorMessage = new StringBuffer();
                        errorMessage.append(getValidationMessageText(
                            1141,
                            MetadataValidationMessage.Severity.ERROR, args));
                        if (hex.getCause() != null)
                        {
                            errorMessage.append(":  ");
                            errorMessage.append(hex.getCause().getMessage());
                        }

                        String msgId = "message.error.metadata.admin.table_field.update";
                        throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                    }
                }

                MetadataTableField[] metadataTableFields = metadataTable.getTableFields();
                MetadataTableField[] existingMetadataTableFields = metadataTableEntity.getTable().getTableFields();
                // Stored fields are indexed by id. A capacity equal to their count with load
                // factor 1.0 keeps the map from resizing. Example: 5 fields give 8 buckets and a
                // threshold of 8.
                Map<TeamsIdentifier, MetadataTableField> existingTableFieldMap =
                    new HashMap<TeamsIdentifier, MetadataTableField>(existingMetadataTableFields.length, 1.0f);

                for (MetadataTableField metadataTableField : existingMetadataTableFields)
                {
                    existingTableFieldMap.put(metadataTableField.getId(), metadataTableField);
                }

                for (MetadataTableField metadataTableField : metadataTableFields)
                {
                	// Indexability is read here before the empty ids are cleared; the enabled,
                	// searchable and sortable flags it reads are not touched by that clearing.
                	if (fieldIsIndexable(metadataTableField))
                    {
                    	_allIndexableFieldIdList.add(metadataTableField.getId().asString());
                    }
                	MetadataTableField existingTableField =
                        existingTableFieldMap.get(metadataTableField.getId());

                	if (metadataTableField.getExternalDatasourceId() != null
                    	&& metadataTableField.getExternalDatasourceId().asString().length() == 0)
                	{
                		metadataTableField.setExternalDatasourceId(null);
                	}
                	if (metadataTableField.getDomainId() != null
                    	&& metadataTableField.getDomainId().asString().length() == 0)
                	{
                		metadataTableField.setDomainId(null);
                	}
                	if (metadataTableField.getCascadingGroupId() != null &&
                			metadataTableField.getCascadingGroupId().asString().length() == 0)
                	{
                		metadataTableField.setCascadingGroupId(null);
                	}
                    if (metadataTableField.getSearchableScopeId() != null &&
                        metadataTableField.getSearchableScopeId().equals(""))
                    {
                        metadataTableField.setSearchableScopeId(null);
                    }

                    // A field not among the table's stored fields is inserted under the existing
                    // table.
                    if (existingTableField == null)
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("Adding table field, ID = " + metadataTableField.getId());
                        }

                        MetadataTableFieldEntity metadataTableFieldEntity = new MetadataTableFieldEntity();
                        metadataTableFieldEntity.setMetadataTableField(metadataTableField);
                        metadataTableFieldEntity.setId(metadataTableField.getId().asString());
                        metadataTableFieldEntity.setParentTableId(metadataTable.getId());
                        metadataTableFieldEntity.setMetaTableSeq(metadataTableField.getMetaTableSeq());

                        try
                        {
                            hibernateSession.save(metadataTableFieldEntity);
                            hibernateSession.flush();
                        }

                        catch (HibernateException hex)
                        {
                        	Object[] args = {metadataTableFieldEntity.getMetadataField().getId().asString()};
                            addValidationMessage(
                                1143,
                                MetadataValidationMessage.Severity.ERROR,
                                args, errorMessages);

                            StringBuffer errorMessage = new StringBuffer();
                            errorMessage.append(getValidationMessageText(
                                1143,
                                MetadataValidationMessage.Severity.ERROR, args));
                            if (hex.getCause() != null)
                            {
                                errorMessage.append(":  ");
                                errorMessage.append(hex.getCause().getMessage());
                            }

                            String msgId          = "message.error.metadata.admin.table_field.add";
                            throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                        }
                    }

                    else
                    {
                        // Hibernate's load returns the persistent entity or a proxy for this id.
                        // If no row exists, the error appears when the proxy is first used.
                        MetadataTableFieldEntity existingEntity =
                            hibernateSession.load(MetadataTableFieldEntity.class,
                                metadataTableField.getId().asString());

                        // Table fields differ when any scalar field attribute differs or the table
                        // sequence changed.
                        if (metadataTableFieldsDiffer(existingEntity.getMetadataTableField(),
                        		metadataTableField))
                        {
                        	if (metadataFieldsIndexingDiffer(existingEntity.getMetadataTableField(),
                        		metadataTableField))
                        	{
                        		_modifiedIndexableFieldIdList.add(metadataTableField.getId().asString());
                        	}
                            if (log.isDebugEnabled())
                            {
                                log.debug("Updating table field, ID = " + metadataTableField.getId());
                            }

                            try
                            {
                                // This is the same rule as for scalar fields: searches using the
                                // field are deleted when it stops being both searchable and
                                // enabled.
                                if (existingEntity.getMetadataField().getSearchable() &&
                                	existingEntity.getMetadataField().getEnabled() &&
                                	(!metadataTableField.getSearchable() || !metadataTableField.getEnabled()))
                                {
                                    List<SearchConfiguration> searchConfigurations = getFieldSearchConfiguration(
                                    	metadataTableField.getId(), session);

                                    List<Search> searches = getFieldsSavedSearches(
                                    	metadataTableField.getId(), session);

                                    deleteSearches( searches, searchConfigurations, storageContext );

                                }

                            	existingEntity.setMetadataTableField(metadataTableField);
                            	// A null sequence in the configuration leaves the entity's stored
                            	// sequence column as it was.
                            	if (metadataTableField.getMetaTableSeq() != null)
                            	{
                            		existingEntity.setMetaTableSeq(metadataTableField.getMetaTableSeq());
                            	}

                                hibernateSession.update(existingEntity);
                                hibernateSession.flush();
                            }

                            catch (HibernateException hex)
                            {
                            	Object[] args = {metadataTableField.getId().asString()};
                                addValidationMessage(
                                    1144,
                                    MetadataValidationMessage.Severity.ERROR,
                                    args, errorMessages);

                                StringBuffer errorMessage = new StringBuffer();
                                errorMessage.append(getValidationMessageText(
                                        1144,
                                        MetadataValidationMessage.Severity.ERROR, args));
                                if (hex.getCause() != null)
                                {
                                    errorMessage.append(":  ");
                                    errorMessage.append(hex.getCause().getMessage());
                                }

                                String msgId          = "message.error.metadata.admin.table_field.update";
                                throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                            }
                        }

                        // Removing matched fields leaves only stored fields this table no longer
                        // lists.
                        existingTableFieldMap.remove(metadataTableField.getId());
                    }
                }

                // Stored fields the configuration dropped from this table are deleted, each after
                // the searches that use it.
                Iterator existingTableFieldsToDelete = existingTableFieldMap.values().iterator();

                while (existingTableFieldsToDelete.hasNext())
                {
                    MetadataTableField tableFieldToDelete = (MetadataTableField) existingTableFieldsToDelete.next();
                    MetadataTableFieldEntity entityToDelete = hibernateSession.load(
                        MetadataTableFieldEntity.class, tableFieldToDelete.getId().asString());

                    if (log.isDebugEnabled())
                    {
                        log.debug("Deleting table field, ID = " + tableFieldToDelete.getId());
                    }
                    try
                    {
                    	List<SearchConfiguration> searchConfigurations = getFieldSearchConfiguration(
                    		entityToDelete.getMetadataField().getId(), session);

                    	List<Search> searches = getFieldsSavedSearches(
                    		entityToDelete.getMetadataField().getId(), session);

                    	deleteSearches( searches, searchConfigurations, storageContext );

                        hibernateSession.delete(entityToDelete);
                        hibernateSession.flush();
                    }

                    catch (HibernateException hex)
                    {
                    	Object[] args = {entityToDelete.getMetadataTableField().getId().asString()};
                        addValidationMessage(
                            1145,
                            MetadataValidationMessage.Severity.ERROR,
                            args, errorMessages);

                        StringBuffer errorMessage = new StringBuffer();
                        errorMessage.append(getValidationMessageText(
                        	1145,
                        	MetadataValidationMessage.Severity.ERROR, args));
                        if (hex.getCause() != null)
                        {
                            errorMessage.append(":  ");
                            errorMessage.append(hex.getCause().getMessage());
                        }

                        String msgId =
                        	"message.error.metadata.admin.table_field.delete";
                        throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                    }
                }

                // Removing the matched table leaves only tables missing from the configuration.
                existingTableMap.remove(metadataTableEntity.getEntityId());
            }
        }

        // now delete any tables and table fields that were not in the configuration
        Iterator tablesToDelete = existingTableMap.values().iterator();

        // For each leftover table, every one of its fields is deleted with its searches first, and
        // the table row is deleted last.
        while (tablesToDelete.hasNext())
        {
        	MetadataTableEntity tableEntityToDelete = (MetadataTableEntity) tablesToDelete.next();
            MetadataTableField[] tableFieldsToDelete = tableEntityToDelete.getTable().getTableFields();

            for (MetadataTableField tableFieldToDelete : tableFieldsToDelete)
            {
                MetadataTableFieldEntity entityToDelete =
                	hibernateSession.load(MetadataTableFieldEntity.class,
                        tableFieldToDelete.getId().asString());

                if (log.isDebugEnabled())
                {
                    log.debug("Deleting table field, ID = " + tableFieldToDelete.getId());
                }
                try
                {
                	List<SearchConfiguration> searchConfigurations = getFieldSearchConfiguration(
                    	entityToDelete.getMetadataField().getId(), session);

                	List<Search> searches = getFieldsSavedSearches(
                    	entityToDelete.getMetadataField().getId(), session);

                	deleteSearches( searches, searchConfigurations, storageContext );

                	hibernateSession.delete(entityToDelete);
                    hibernateSession.flush();
                }

                catch (HibernateException hex)
                {
                	Object[] args = {entityToDelete.getMetadataTableField().getId().asString()};
                    addValidationMessage(
                        1145,
                        MetadataValidationMessage.Severity.ERROR,
                        args, errorMessages);

                    StringBuffer errorMessage = new StringBuffer();
                    errorMessage.append(getValidationMessageText(
                            1145,
                            MetadataValidationMessage.Severity.ERROR, args));
                    if (hex.getCause() != null)
                    {
                        errorMessage.append(":  ");
                        errorMessage.append(hex.getCause().getMessage());
                    }

                    String msgId          = "message.error.metadata.admin.table_field.delete";
                    throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                }
            }

            if (log.isDebugEnabled())
            {
                log.debug("Deleting table, ID = " + tableEntityToDelete.getTable().getId());
            }

            try
            {
            	// By this point the loop above has deleted and flushed the table's fields one by
            	// one.
            	hibernateSession.delete(tableEntityToDelete);
                hibernateSession.flush();
            }

            catch (HibernateException hex)
            {
            	Object[] args = {tableEntityToDelete.getTable().getId().asString()};
                addValidationMessage(
                    1142,
                    MetadataValidationMessage.Severity.ERROR,
                    args, errorMessages);

                StringBuffer errorMessage = new StringBuffer();
                errorMessage.append(getValidationMessageText(
                        1142,
                        MetadataValidationMessage.Severity.ERROR, args));
                if (hex.getCause() != null)
                {
                    errorMessage.append(":  ");
                    errorMessage.append(hex.getCause().getMessage());
                }

                String msgId          = "message.error.metadata.admin.meta_table.delete";
                throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
            }
        }
    }

    /**
     * Iterate through category-field mapping elements and compare them with configuration elements.
     * Add, update or delete category-field mappings elements based on the contents of the configuration
     *
     * @param categoryFieldMapToApply category-field mappings elements from configuration
     * @param storageContext The current storage context
     * @param hibernateSession The current Hibernate session
     * @param errorMessages Any error messages that resulted from processing the request
     */
    private void processCategoryFieldMap(MetadataCategoryFieldMap[] categoryFieldMapToApply,
            StorageContext storageContext, Session hibernateSession,
            List<MetadataValidationMessage> errorMessages) throws BaseTeamsException
    {
        // Stored links are keyed by CategoryFieldMapId. Matched keys are removed, and the rest are
        // deleted after the loop.
        Map<CategoryFieldMapId, MetadataCategoryFieldMapEntity> existingMapEntities =
            MetadataEntityStorageManager.getInstance().retrieveIdToCategoryFieldMap(storageContext);

        for (MetadataCategoryFieldMap categoryFieldMap : categoryFieldMapToApply)
        {
            MetadataCategoryFieldMapEntity categoryFieldMapEntity =
                existingMapEntities.get(categoryFieldMap.getCategoryFieldMapId());

            if (categoryFieldMapEntity == null)
            {
                categoryFieldMapEntity = new MetadataCategoryFieldMapEntity();
                categoryFieldMapEntity.setMetadataCategoryFieldMap(categoryFieldMap);

                try
                {
                    hibernateSession.save(categoryFieldMapEntity);
                    hibernateSession.flush();
                }

                catch (HibernateException hex)
                {
                	Object[] args = {categoryFieldMap.getCategoryFieldMapId().getCategoryId(),
                			categoryFieldMap.getCategoryFieldMapId().getFieldId()};
                    addValidationMessage(
                        1150,
                        MetadataValidationMessage.Severity.ERROR,
                        args, errorMessages);

                    StringBuffer errorMessage = new StringBuffer();
                    errorMessage.append(getValidationMessageText(
                            1150,
                            MetadataValidationMessage.Severity.ERROR, args));
                    if (hex.getCause() != null)
                    {
                        errorMessage.append(":  ");
                        errorMessage.append(hex.getCause().getMessage());
                    }

                    String msgId          = "message.error.metadata.admin.category.field.map.add";
                    throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                }
            }

            else
            {
                // Only the field sequence is compared, and equals is called on the incoming value,
                // so existing links need a non-null sequence in the configuration.
                if (!categoryFieldMap.getFieldSequence().equals(
                		categoryFieldMapEntity.getFieldSequence()))
                {
                    try
                    {
                    	categoryFieldMapEntity.setMetadataCategoryFieldMap(categoryFieldMap);
                        hibernateSession.update(categoryFieldMapEntity);
                        hibernateSession.flush();
                    }

                    catch (HibernateException hex)
                    {
                    	Object[] args = {categoryFieldMap.getCategoryFieldMapId().getCategoryId(),
                			categoryFieldMap.getCategoryFieldMapId().getFieldId()};
                        addValidationMessage(
                            1151,
                            MetadataValidationMessage.Severity.ERROR,
                            args, errorMessages);

                        StringBuffer errorMessage = new StringBuffer();
                        errorMessage.append(getValidationMessageText(
                            1151,
                            MetadataValidationMessage.Severity.ERROR, args));
                        if (hex.getCause() != null)
                        {
                            errorMessage.append(":  ");
                            errorMessage.append(hex.getCause().getMessage());
                        }

                        String msgId          = "message.error.metadata.admin.category.field.map.update";
                        throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                    }
                }

                // The entry is removed whether or not it changed, so an unchanged link is kept.
                existingMapEntities.remove(categoryFieldMap.getCategoryFieldMapId());
            }
        }

        // Links absent from the configuration are deleted, each with its own flush.
        for (MetadataCategoryFieldMapEntity entityToDelete : existingMapEntities.values())
        {
            if (log.isDebugEnabled())
            {
                log.debug("Deleting category field map , ID = " +
                		entityToDelete.getCategoryFieldMapId().getCategoryId() + " " +
                		entityToDelete.getCategoryFieldMapId().getFieldId());
            }

            try
            {
            	hibernateSession.delete(entityToDelete);
                hibernateSession.flush();
            }

            catch (HibernateException hex)
            {
            	Object[] args = {entityToDelete.getCategoryFieldMapId().getCategoryId(),
        			entityToDelete.getCategoryFieldMapId().getFieldId()};
                addValidationMessage(
                    1152,
                    MetadataValidationMessage.Severity.ERROR,
                    args, errorMessages);

                StringBuffer errorMessage = new StringBuffer();
                errorMessage.append(getValidationMessageText(
                        1152,
                        MetadataValidationMessage.Severity.ERROR, args));
                if (hex.getCause() != null)
                {
                    errorMessage.append(":  ");
                    errorMessage.append(hex.getCause().getMessage());
                }

                String msgId          = "message.error.metadata.admin.category.field.map.delete";
                throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
            }
        }
    }
    
    /**
     * Iterate through lookup domain elements and compare them with configuration elements.
     * Add and update domain elements based on the contents of the configuration. Then return
     * the remaining domain entities so they can be deleted later.
     *
     * @param lookupDomainsToApply Domain elements from configuration
     * @param storageContext The current storage context
     * @param hibernateSession The current Hibernate session
     * @param errorMessages Any error messages that resulted from processing the request
     * @return The domains that are left unprocessed
     */
    private Collection<MetadataFieldDomainEntity> processLookupDomainsAddAndUpdate(LookupDomain[] lookupDomainsToApply,
            StorageContext storageContext,
            Session hibernateSession,
            List<MetadataValidationMessage> errorMessages) throws BaseTeamsException
    {
        // Every stored domain by id. Matched domains are removed, and the remainder is returned
        // for deletion at the end of the apply.
        Map<TeamsIdentifier, MetadataFieldDomainEntity> existingDomainsMap =
                MetadataFieldDomainEntityStorageManager.getInstance().retrieveAllDomains(storageContext);
        
	    // The preference defaults to "N". After trimming, only "Y" in any case turns off the
	    // domain-value save below. Example: " y " becomes "y" and disables it, while "N" or "yes"
	    // leave it on.
	    String EXCLUDE_DOMAIN_VALUES_VALIDATION_APPLY = Preferences.getPreference("WEB", "ADMIN", "EXCLUDE_DOMAIN_VALUES_VALIDATION_APPLY", "N").trim();
	    boolean allowSavingDomainValuesWithValidations = !EXCLUDE_DOMAIN_VALUES_VALIDATION_APPLY.equalsIgnoreCase("Y");

        for (LookupDomain lookupDomain : lookupDomainsToApply)
        {
            MetadataFieldDomainEntity existingDomainEntity = existingDomainsMap.get(
                lookupDomain.getDomainId());

            if (existingDomainEntity == null)
            { 
                MetadataFieldDomainEntity newDomainEntity = new MetadataFieldDomainEntity();
                newDomainEntity.setDomain(lookupDomain);
                newDomainEntity.setId(lookupDomain.getDomainId().asString());

                // A class name made only of whitespace is cleared to null along with the entity's
                // domain manager, so the next check sees null.
                if (null != lookupDomain.getImplementationClass() && 0 == lookupDomain.getImplementationClass().trim().length())
                {
                	lookupDomain.setImplementationClass(null);
                    newDomainEntity.setDomainManager(null);
                }

                // Any non-empty implementation class clears all five query settings on the
                // incoming domain before it is saved.
                if (null != lookupDomain.getImplementationClass() && 0 < lookupDomain.getImplementationClass().length())
                {
                    // implementation class takes priority over the query selection elements, so we null them out.
                	lookupDomain.setQuery(null);
                	lookupDomain.setQueryTableName(null);
                	lookupDomain.setQueryJoinColumnName(null);
                	lookupDomain.setQueryDisplayColumnName(null);
                	lookupDomain.setQuerySortColumnName(null);
                }

                // For a new domain, an empty sort column is stored as null.
                if (null != lookupDomain.getQuerySortColumnName() &&
                    0 == lookupDomain.getQuerySortColumnName().length())
                {
                	lookupDomain.setQuerySortColumnName(null);
                }

                if (log.isDebugEnabled())
                {
                    log.debug("Adding new domain, ID = " + lookupDomain.getDomainId());
                }

                try
                {
                    // saveOrUpdate is used for the insert, and the flush surfaces any error while
                    // the domain id is known.
                    hibernateSession.saveOrUpdate(newDomainEntity);
                    hibernateSession.flush();
                }

                catch (HibernateException hex)
                {
                    Object[] args = {lookupDomain.getDomainId().asString()};
                    addValidationMessage(
                        1160,
                        MetadataValidationMessage.Severity.ERROR,
                        args, errorMessages);

                    StringBuffer errorMessage = new StringBuffer();
                    errorMessage.append(getValidationMessageText(
                            1160,
                            MetadataValidationMessage.Severity.ERROR, args));
                    if (hex.getCause() != null)
                    {
                        errorMessage.append(":  ");
                        errorMessage.append(hex.getCause().getMessage());
                    }

                    String msgId = "message.error.metadata.admin.domain.add";
                    throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                }
            }

            else
            {
                // The comparison runs on the incoming values as given, before the class-name
                // clean-up below.
                if (lookupDomainsDiffer(existingDomainEntity.getDomain(), lookupDomain))
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Updating domain, ID = " + lookupDomain.getDomainId());
                    }
                    // This is the same clean-up as for new domains: a blank class name becomes
                    // null and the entity's domain manager is cleared.
                    if (null != lookupDomain.getImplementationClass() &&
                        0 == lookupDomain.getImplementationClass().trim().length())
                    {
                    	lookupDomain.setImplementationClass(null);
                        existingDomainEntity.setDomainManager(null);
                    }
                    if (null != lookupDomain.getImplementationClass() &&
                        0 < lookupDomain.getImplementationClass().length())
                    {
                    	// implementation class takes priority over the query selection elements, so we null them out.
                    	lookupDomain.setQuery(null);
                    	lookupDomain.setQueryTableName(null);
                    	lookupDomain.setQueryJoinColumnName(null);
                    	lookupDomain.setQueryDisplayColumnName(null);
                    	lookupDomain.setQuerySortColumnName(null);
                    }
                    try
                    {
                        // The stored entity takes the whole cleaned-up incoming domain.
                        existingDomainEntity.setDomain(lookupDomain);

                        hibernateSession.update(existingDomainEntity);
                        hibernateSession.flush();
                    }

                    catch (HibernateException hex)
                    {
                        Object[] args = {lookupDomain.getDomainId().asString()};
                        addValidationMessage(
                            1161,
                            MetadataValidationMessage.Severity.ERROR,
                            args, errorMessages);

                        StringBuffer errorMessage = new StringBuffer();
                        errorMessage.append(getValidationMessageText(
                                1161,
                                MetadataValidationMessage.Severity.ERROR, args));
                        if(hex.getCause() != null)
                        {
                            errorMessage.append(":  ");
                            errorMessage.append(hex.getCause().getMessage());
                        }
                        String msgId = "message.error.metadata.admin.domain.update";
                        throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
                    }
                }

                // The entry is removed for changed and unchanged domains alike, so only domains
                // absent from the configuration are returned.
                existingDomainsMap.remove(lookupDomain.getDomainId());
            }
            
    	    // Runs for every configured domain, whether new, changed or unchanged, after its entry
    	    // was written, and uses the Hibernate session directly.
    	    if (allowSavingDomainValuesWithValidations) {
    	        // If the preference is not set, insert any validation domain values configured for this domain
    	        // after the associated domain entry is added/updated in the database.
        		DomainValueValidationStorageManager.getInstance().saveOrUpdateDomainValues(lookupDomain, hibernateSession);
    	    }

            log.debug("...In processLookupDomainsAddAndUpdate "+allowSavingDomainValuesWithValidations+" DomainId "+lookupDomain.getDomainId()+" Query: "+lookupDomain.getQuery());
        }
        
        // The caller holds these until processLookupDomainsDelete, which runs after every other
        // step.
        return existingDomainsMap.values();
    }
    
    /**
     * Delete remaining domain entries from the database.
     * @param domainsToDelete The domains that are to be deleted
     * @param hibernateSession The current Hibernate session
     * @param errorMessages Any error messages that resulted from processing the request
     */
    private void processLookupDomainsDelete(Collection<MetadataFieldDomainEntity> domainsToDelete,
            Session hibernateSession,
            List<MetadataValidationMessage> errorMessages) throws BaseTeamsException
    {
    	// Deletes each leftover domain with its own flush, so the first failure stops the loop and
    	// names that domain.
    	for (MetadataFieldDomainEntity metadataFieldDomainEntity : domainsToDelete)
    	{
            if (log.isDebugEnabled())
            {
                log.debug("Deleting domain, ID = " + metadataFieldDomainEntity.getDomain().getDomainId());
            }

            try
            {
                hibernateSession.delete(metadataFieldDomainEntity);
                hibernateSession.flush();
            }

            catch (HibernateException hex)
            {
                Object[] args = {metadataFieldDomainEntity.getDomain().getDomainId().asString()};
                addValidationMessage(
                    1162,
                    MetadataValidationMessage.Severity.ERROR,
                    args, errorMessages);

                StringBuffer errorMessage = new StringBuffer();
                errorMessage.append(getValidationMessageText(
                        1162,
                        MetadataValidationMessage.Severity.ERROR, args));
                if(hex.getCause() != null)
                {
                    errorMessage.append(":  ");
                    errorMessage.append(hex.getCause().getMessage());
                }

                String msgId = "message.error.metadata.admin.domain.delete";
                throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
            }
    	}
    }

    /**
     * Delete remaining cascading group entries from the database.
     * @param cascadingGroupsToDelete The cascading groups that are to be deleted
     * @param hibernateSession The current Hibernate session
     * @param storageContext The current storage context
     * @param errorMessages Any error messages that resulted from processing the request
     */
    void processDeleteCascadingGroup(Collection<CascadingGroupEntity> cascadingGroupsToDelete,
    		Session hibernateSession, StorageContext storageContext,
            List<MetadataValidationMessage> errorMessages) throws BaseTeamsException
    {
    	// Deletion goes through CascadingGroupEntityStorageManager with no flush here. A Hibernate
    	// error is wrapped the same way as in the other steps.
    	for (CascadingGroupEntity cascadingGroupEntity : cascadingGroupsToDelete)
    	{
            if (log.isDebugEnabled())
            {
                log.debug("Deleting cascading group, ID = " + cascadingGroupEntity.getGroup().getId().asString());
            }

            try
            {
               CascadingGroupEntityStorageManager.getInstance().deleteCascadingGroup( cascadingGroupEntity, storageContext );
            }

            catch (HibernateException hex)
            {
                Object[] args = {cascadingGroupEntity.getGroup().getId().asString()};
                addValidationMessage(
                    1162,
                    MetadataValidationMessage.Severity.ERROR,
                    args, errorMessages);

                StringBuffer errorMessage = new StringBuffer();
                errorMessage.append(getValidationMessageText(
                    1162,
                    MetadataValidationMessage.Severity.ERROR, args));
                if(hex.getCause() != null)
                {
                    errorMessage.append(":  ");
                    errorMessage.append(hex.getCause().getMessage());
                }

                String msgId = "message.error.metadata.admin.cascading.group.delete";
                throw LogUtils.logException(new BaseTeamsException(msgId, errorMessage.toString(), hex));
            }
    	}
    }

    /**
     * Executes the ValidateMetadataConfigurationTask on the current metadata
     * configuration
     *
     * @param metadataConfig
     * @param request
     * @param session
     * @param errorMessages
     * @return List of validation messages
     */
    private List validateMetadataConfiguration(MetadataConfiguration metadataConfig,
             TaskRequest request, SecuritySession session, List errorMessages)
        throws BaseTeamsException
    {
        log.trace(">>>ValidateMetadataConfiguration");

        ValidateMetadataConfigurationTask validateTask =
            new ValidateMetadataConfigurationTask(metadataConfig);
        TaskResult result = validateTask.execute(request, session);
        errorMessages = (List) result.getResultObject();

        //if there weren't any problems validating the metadata config...
        if (result.isResultSuccessful())
        {
            log.trace("<<<ValidateMetadataConfiguration");
        }
        else
        {
            log.trace("<<<ValidateMetadataConfiguration");
        }

        return errorMessages;
    }

    private void generateTassetDTD(TaskRequest taskRequest,
             SecuritySession securitySession, List errorMessages)
        throws BaseTeamsException
    {
        GenerateTassetDtdTask generateDTD = new GenerateTassetDtdTask();
        generateDTD.execute(taskRequest, securitySession);
    }

    /**
     * Compares name and object type only, using null-aware string comparison.
     */
    private boolean modelsDiffer(MetadataModel model1, MetadataModel model2)
    {
        boolean modelsDiffer = false;

        if (stringHasChanged(model1.getName(), model2.getName()) ||
             stringHasChanged(model1.getObjectType(), model2.getObjectType()))
        {
            modelsDiffer = true;
        }

        return modelsDiffer;
    }

    /**
     * Changes the first, stored, field in place: empty external datasource, domain and scope ids
     * become null, so they compare equal to a null incoming value. After that, any single
     * difference among the listed strings, ids, data length and flags makes the fields differ.
     */
    private boolean metadataFieldsDiffer(MetadataField metadataField1,
            MetadataField metadataField2)
    {
        boolean fieldsDiffer = false;

		// Only the stored side is cleaned here; the callers have already cleared empty values on
		// the incoming side.
		if (metadataField1.getExternalDatasourceId() != null
			&& metadataField1.getExternalDatasourceId().asString().length() == 0)
		{
			metadataField1.setExternalDatasourceId(null);
		}
		if (metadataField1.getDomainId() != null
			&& metadataField1.getDomainId().asString().length() == 0)
		{
			metadataField1.setDomainId(null);
		}

        // treat an empty searchable scope id as null
        if (null != metadataField1.getSearchableScopeId()
            && metadataField1.getSearchableScopeId().equals(""))
        {
            metadataField1.setSearchableScopeId(null);
        }

        // One differing attribute is enough. The boolean flags such as displayable, facetable and
        // trigger field are compared directly.
        if (stringHasChanged(metadataField1.getColumnName(), metadataField2.getColumnName()) ||
            metadataField1.getDataLength() != metadataField2.getDataLength() ||
            stringHasChanged(metadataField1.getDataType(), metadataField2.getDataType()) ||
            stringHasChanged(metadataField1.getDefaultValue(), metadataField2.getDefaultValue()) ||
            stringHasChanged(metadataField1.getDescription(), metadataField2.getDescription()) ||
            teamsIdHasChanged(metadataField1.getDomainId(), metadataField2.getDomainId()) ||
            teamsIdHasChanged(metadataField1.getRestrictionId(), metadataField2.getRestrictionId()) ||
            stringHasChanged(metadataField1.getEditType(), metadataField2.getEditType()) ||
            teamsIdHasChanged(metadataField1.getExternalDatasourceId(), metadataField2.getExternalDatasourceId()) ||
            stringHasChanged(metadataField1.getInstructions(), metadataField2.getInstructions()) ||
            stringHasChanged(metadataField1.getName(), metadataField2.getName()) ||
            stringHasChanged(metadataField1.getOptions(), metadataField2.getOptions()) ||
            stringHasChanged(metadataField1.getPrompt(), metadataField2.getPrompt()) ||
            stringHasChanged(metadataField1.getTableName(), metadataField2.getTableName()) ||
            stringHasChanged(metadataField1.getValidationRule(), metadataField2.getValidationRule()) ||
            stringHasChanged(metadataField1.getSearchableScopeId(),
                metadataField2.getSearchableScopeId()) ||
            metadataField1.isDisplayable() != metadataField2.isDisplayable() ||
            metadataField1.isDomained() != metadataField2.isDomained() ||
            metadataField1.isEditable() != metadataField2.isEditable() ||
            metadataField1.isEnabled() != metadataField2.isEnabled() ||
            metadataField1.isFacetable() != metadataField2.isFacetable() ||
            metadataField1.isRequired() != metadataField2.isRequired() ||
            metadataField1.isSearchable() != metadataField2.isSearchable() ||
            metadataField1.isSortable() != metadataField2.isSortable() ||
            metadataField1.isTriggerField() != metadataField2.isTriggerField() ||
        	teamsIdHasChanged(metadataField1.getCascadingGroupId(), metadataField2.getCascadingGroupId()))
        {
            fieldsDiffer = true;
        }

        return fieldsDiffer;
    }
    
    /**
     * Tells whether a field that is indexable both before and after changed in a way that matters
     * for indexing. The callers add such ids to _modifiedIndexableFieldIdList.
     */
    private boolean metadataFieldsIndexingDiffer(MetadataField metadataField1,
    		MetadataField metadataField2)
    {
    	// If either side is not indexable, the answer is false. A field entering or leaving
    	// indexing changes the model's indexed set instead, and checkIfPriNeededForModel catches
    	// that.
    	if (!fieldIsIndexable(metadataField1) || !fieldIsIndexable(metadataField2))
    	{
    		return false;
    	}

    	// Only sortable switching on counts; switching it off alone does not. Example: stored
    	// sortable=false, incoming true gives true.
    	if (metadataField2.isSortable() && !metadataField1.isSortable())
    	{
    		return true;
    	}
        // empty and null table or column names count as equal here
        if (stringHasChangedEmptyNullEquivalent(metadataField1.getTableName(),
                metadataField2.getTableName()))
    	{
    		// Example: stored table name null and incoming "" count as equal, while null and "T"
    		// count as changed.
    		return true;
    	}
        if (stringHasChangedEmptyNullEquivalent(metadataField1.getColumnName(),
                metadataField2.getColumnName()))
        {
    		return true;
        }
    	if (stringHasChanged(metadataField1.getDataType(), metadataField2.getDataType()))
    	{
    		return true;
    	}
    	if (teamsIdHasChanged(metadataField1.getDomainId(), metadataField2.getDomainId()))
    	{
    		return true;
    	}
    	if (teamsIdHasChanged(metadataField1.getExternalDatasourceId(), 
    			metadataField2.getExternalDatasourceId()))
    	{
    		return true;
    	}
    	if (teamsIdHasChanged(metadataField1.getCascadingGroupId(), 
    			metadataField2.getCascadingGroupId()))
    	{
    		return true;
    	}
        if (stringHasChanged(metadataField1.getSearchableScopeId(),
                metadataField2.getSearchableScopeId()))
        {
    		return true;
        }
        // Restriction changes count only when the incoming field has a searchable scope and one
        // side has a restriction id while the other has none. A switch from one restriction id to
        // another does not count here.
        if (null != metadataField2.getSearchableScopeId() &&
        	((null == metadataField1.getRestrictionId() && null != metadataField2.getRestrictionId()) ||
        	(null != metadataField1.getRestrictionId() && null == metadataField2.getRestrictionId())))
        {
    		return true;
        }

    	return false;
    }

    /**
     * Categories are compared by name only.
     */
    private boolean metadataCategoriesDiffer(MetadataCategory category1, MetadataCategory category2)
    {
        boolean categoriesDiffer = false;

        if (stringHasChanged(category1.getName(), category2.getName()))
        {
            categoriesDiffer = true;
        }

        return categoriesDiffer;
    }

    /**
     * Domains are compared on datatype, implementation class, name, the query settings and the
     * cacheable flag, using null-aware string comparison.
     */
    private boolean lookupDomainsDiffer(LookupDomain lookupDomain1, LookupDomain lookupDomain2)
    {
        boolean domainsDiffer = false;

        if (stringHasChanged(lookupDomain1.getDatatype(), lookupDomain2.getDatatype()) ||
            stringHasChanged(lookupDomain1.getImplementationClass(), lookupDomain2.getImplementationClass()) ||
            stringHasChanged(lookupDomain1.getName(), lookupDomain2.getName()) ||
            stringHasChanged(lookupDomain1.getQuery(), lookupDomain2.getQuery()) ||
            stringHasChanged(lookupDomain1.getQueryDisplayColumnName(), lookupDomain2.getQueryDisplayColumnName()) ||
            stringHasChanged(lookupDomain1.getQueryJoinColumnName(), lookupDomain2.getQueryJoinColumnName()) ||
            stringHasChanged(lookupDomain1.getQuerySortColumnName(), lookupDomain2.getQuerySortColumnName()) ||
            stringHasChanged(lookupDomain1.getQueryTableName(), lookupDomain2.getQueryTableName()) ||
            lookupDomain1.isCacheable() != lookupDomain2.isCacheable())
        {
            domainsDiffer = true;
        }

        return domainsDiffer;
    }

    /**
     * Tables are compared by name only; their fields are compared separately.
     */
    private boolean metadataTablesDiffer(MetadataTable table1, MetadataTable table2)
    {
        boolean tablesDiffer = false;

        if (stringHasChanged(table1.getName(), table2.getName()))
        {
            tablesDiffer = true;
        }

        return tablesDiffer;
    }

    /**
     * Adds the table sequence to the scalar field comparison, which also clears empty ids on the
     * stored side.
     */
    private boolean metadataTableFieldsDiffer(MetadataTableField tableField1,
        MetadataTableField tableField2)
    {
        boolean tableFieldsDiffer = false;

        // Example: stored sequence 3 with incoming null gives 3.equals(null), which is false, so
        // they differ. With both null there is no sequence difference.
        if (metadataFieldsDiffer(tableField1, tableField2) ||
            (tableField1.getMetaTableSeq() == null && tableField2.getMetaTableSeq() != null) ||
            (tableField1.getMetaTableSeq() != null &&
            	!tableField1.getMetaTableSeq().equals(tableField2.getMetaTableSeq())))
        {
            tableFieldsDiffer = true;
        }

        return tableFieldsDiffer;
    }

    /**
     * Returns the largest stored category id plus one. What runSqlGetLong returns for an empty
     * table decides the first id.
     */
    private long getNextLegacyCategoryId(Connection connection) throws BaseTeamsException
    {
        StringBuilder sql = new StringBuilder(50);
        sql.append("select max(id) from col_categories");
        
        long id  = JDBCUtil.runSqlGetLong(connection, sql.toString());
        return id + 1;
    }

    /**
     * Returns the largest stored model id plus one, with the same empty-table rule as for
     * categories.
     */
    private long getNextLegacyModelId(Connection connection) throws BaseTeamsException
    {
        StringBuilder sql = new StringBuilder(50);
        sql.append("select max(id) from models");

        long id  = JDBCUtil.runSqlGetLong(connection, sql.toString());
        return id + 1;
    }

    /**
     * Returns the largest stored metadata table id plus one.
     */
    private long getNextLegacyMetaTableId(Connection connection) throws BaseTeamsException
    {
        StringBuilder sql = new StringBuilder(50);
        sql.append("select max(id) from meta_tables");

        long id  = JDBCUtil.runSqlGetLong(connection, sql.toString());
        return id + 1;
    }

    private void throwSQLException(SQLException e, String debugMsg) throws BaseTeamsException
    {
    	String msgId = "message.error.user.sql.exception";
        BaseTeamsException bte = new BaseTeamsException(msgId, debugMsg);
        bte.initCause(e);
        throw bte;
    }

    /**
     * Looks up the message text with the numeric id as a string key, for example 1130 becomes
     * "1130". It attaches args when given and appends the message to the shared list.
     */
    private void addValidationMessage(int messageId,
        MetadataValidationMessage.Severity severity, Object[] args,
        List<MetadataValidationMessage> messages)
    {
        MetadataValidationMessage message = new MetadataValidationMessage(messageId,
            MetadataValidationMessage.getString(messageId + ""), severity);
        if (args != null)
            message.setMessageParams(args);
        messages.add(message);
    }
    
    /**
     * Builds the same message as addValidationMessage but returns its formatted description
     * instead of listing it. The catch blocks use it for the exception text.
     */
    private String getValidationMessageText(int messageId,
            MetadataValidationMessage.Severity severity, Object[] args)
    {
        MetadataValidationMessage message = new MetadataValidationMessage(messageId,
            MetadataValidationMessage.getString(messageId + ""), severity);
        if (args != null)
            message.setMessageParams(args);
        return message.getFormattedDescription();
    }

    /**
     * Performs no checks for this task.
     */
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // intentionally empty
    }
    
    /**
     * Runs ClearCachesTask with the caller's request and the session field. A BaseTeamsException
     * is logged as a warning and not rethrown.
     */
    private void clearCaches(TaskRequest request)
    {
    	try
    	{
    		ClearCachesTask clearCachesTask = new ClearCachesTask();
    		clearCachesTask.execute(request, session);
    	}
    	catch (BaseTeamsException be)
    	{
    		// Just log the message, don't fail the operation over a cache.
    		log.warn("Error clearing caches after apply : " + be);
    	}
    }
    
    /**
     * Writes the configuration as XML to TEAMS_HOME_DIR/archive/MetadataConfiguration.xml.<current
     * epoch milliseconds>, so each apply adds a new file unless two applies fall in the same
     * millisecond.
     */
    private void saveAppliedConfigurationInArchive() throws BaseTeamsException
    {
		String fileDirectory = TeamsConstants.TEAMS_HOME_DIR + File.separator + ARCHIVE_DIRECTORY;
		// The suffix is new Date().getTime(), the current time in milliseconds.
		String fileName = "MetadataConfiguration.xml" + 
			"." + (new Date().getTime());
		String fullFileName = fileDirectory + File.separator + fileName;
		
		try {
	    	File archiveDirectory = new File(fileDirectory);
			if (!archiveDirectory.exists())
			{
				// forceMkdir also creates any missing parent directories.
				FileUtils.forceMkdir(archiveDirectory);
			}
			String xmlData = JaxbSerializationUtil.serializeObjectToString(_metadataConfiguration);

		    // getBytes uses the platform default charset, and the whole file is written in one
		    // call.
		    FileUtils.writeByteArrayToFile(new File(fullFileName), xmlData.getBytes());
		   }
		   catch (Exception e)
		   {
			   // Any failure, serialization included, becomes a BaseTeamsException that carries
			   // only the localized message; the original exception is not passed on as cause.
			   throw new BaseTeamsException("message.error.metadata.admin.configuration.archive", 
					   e.getLocalizedMessage());
		   }
	}
    
    /**
     * Deletes saved searches first, then search configurations, each through its own task with a
     * fresh TaskRequest on the given storage context and the session field. Null lists and null
     * entries are skipped. The first failure is logged with the item's name and id and rethrown,
     * so later items are not deleted.
     */
    private void deleteSearches(List<Search> searches1, List<SearchConfiguration>searches2, 
    		StorageContext storageContext)
    throws BaseTeamsException
    {

		if(searches1 != null)
	    {
			for(Search s : searches1 )
			{
				if(s != null)
				{
					try
			        {
						// Each saved search is deleted by its id through DeleteSavedSearchTask.
						DeleteSavedSearchTask deleteSavedSearchTask = new DeleteSavedSearchTask(s.getId());
				        deleteSavedSearchTask.execute(new TaskRequest(storageContext), session);
			        }
			        catch (Exception e)
			        {
			        	log.error("Error while deleting Search [" + s.getName() +
			        		"] id = " + s.getId(), e);
			        	// Any exception is wrapped with the saved-search message id and keeps the
			        	// original as cause.
			        	throw new BaseTeamsException(
			        		"message.error.metadata.admin.savedsearch.delete", 
			        		"Error while deleting Search", e);
			        }
		        }
			}
	    }
			
		if(searches2 != null)
	    {
			for(SearchConfiguration s : searches2 )
			{
				if(s != null)
				{
					try
			        {
			        	
			        	// lock the search configuration before deleting it
			        	LockSearchConfigurationTask lockSearchConfigurationTask
		        		= new LockSearchConfigurationTask( s.getId() );
			        	
		        		// For each configuration the lock task runs first and the delete task
		        		// second.
		        		TaskResult result= lockSearchConfigurationTask.execute(
		        			new TaskRequest(storageContext), session);
			        
			        	DeleteSearchConfigurationTask deleteSearchConfigurationTask = 
		        			new DeleteSearchConfigurationTask(s.getId());

		        		// A failure in either task falls to the same catch and stops the loop.
		        		result = deleteSearchConfigurationTask.execute(new TaskRequest(storageContext), session);
			        }
			        catch (Exception e)
			        {
			        	log.error("Error while deleting Advanced Search Configuration [" + s.getName() +
				        	"] id = " + s.getId(), e);
				        throw new BaseTeamsException(
				        	"message.error.metadata.admin.asc.delete", 
				        	"Error while deleting Advanced Search Configuration", e);
			        }
		        }
			}
	    }

	}
    
    /**
     * Fetches the search configurations that use the model through a new read-only storage
     * context, separate from the apply's own.
     */
    @SuppressWarnings("unchecked")
    private List<SearchConfiguration> getModelSearchConfigurationList(TeamsIdentifier modelId, SecuritySession session)
    {
    	List<SearchConfiguration> searchConfigurations = null;
    	
    	try
    	{
    		// The read-only context is built fresh for each lookup and is not shared with the
    		// apply's writes.
    		StorageContext context = new StorageContext();
    		context.setReadOnlyMode(true);
			TaskRequest request = new TaskRequest(context);

			RetrieveSearchConfigurationListByModelIdTask
				retrieveSearchConfigurationListByModelIdTask =
					new RetrieveSearchConfigurationListByModelIdTask(modelId, false);
			
			TaskResult result = retrieveSearchConfigurationListByModelIdTask.execute(request, session);
			
	    	searchConfigurations = (List<SearchConfiguration>) result.getResultObject();
	    	return searchConfigurations;
		} 
    	catch (BaseTeamsException bte)
    	{
			log.error("Error while searching using model : " + 
				modelId.asString() + " session " + session);
			// A BaseTeamsException is logged and yields null, which deleteSearches skips.
			return null;
		}
    }
    
    /**
     * Fetches the model's saved searches the same way, through a separate read-only context, and
     * returns null on a BaseTeamsException.
     */
    @SuppressWarnings("unchecked")
    private List<Search> getModelSearches(TeamsIdentifier modelId, SecuritySession session)
    {
    	List<Search> searches = null;
    	
    	try
    	{
    		StorageContext context = new StorageContext();
    		context.setReadOnlyMode(true);
			TaskRequest request = new TaskRequest(context);

			RetrieveSavedSearchListByModelIdTask
				retrieveSavedSearchListByModelIdTask =
				new RetrieveSavedSearchListByModelIdTask(modelId, "fixed", false);
			
			TaskResult result = retrieveSavedSearchListByModelIdTask.execute(request, session);
			
	    	searches = (List<Search>) result.getResultObject();
	    	return searches;
		} 
    	catch (BaseTeamsException bte)
    	{
			log.error("Error while searching using model : " + modelId.asString() + 
				" session " + session);
			return null;
		}
    }

    /**
     * Public lookup of the search configurations that use a field, through a new read-only
     * context. On failure it logs the error message and returns null.
     */
    @SuppressWarnings("unchecked")
   	public List<SearchConfiguration> getFieldSearchConfiguration(TeamsIdentifier fieldId, SecuritySession session) {
   		
   		List<SearchConfiguration> searchConfigurations = null;
   		
   		try
   		{
       		StorageContext context = new StorageContext();
    		context.setReadOnlyMode(true);
			TaskRequest request = new TaskRequest(context);

			RetrieveSearchConfigurationListByFieldIdTask retrieveSearchConfigurationListByFieldIdTask = new RetrieveSearchConfigurationListByFieldIdTask(fieldId, false);

   			TaskResult result = retrieveSearchConfigurationListByFieldIdTask.execute(request, session);

       		searchConfigurations = (List<SearchConfiguration>) result.getResultObject();
	    	return searchConfigurations;
   		} 
   		catch (BaseTeamsException bte)
   		{
   			log.error("getFieldSearchConfiguration>>Error while searching using field : " + fieldId.asString() + 
				" session " + session + " error is " + bte.getMessage());
			return null;
   		}
   	}
       
    /**
     * Public lookup of the saved searches that use a field, through a new read-only context. On
     * failure it logs the error message and returns null.
     */
    @SuppressWarnings("unchecked")
    public List<Search> getFieldsSavedSearches(TeamsIdentifier fieldId, SecuritySession session)
    {
    	List<Search> searches = null;

    	try
    	{
    		StorageContext context = new StorageContext();
    		context.setReadOnlyMode(true);
			TaskRequest request = new TaskRequest(context);

			RetrieveSavedSearchListByFieldIdTask retrieveSavedSearchListByFieldIdTask = new RetrieveSavedSearchListByFieldIdTask(fieldId, "fixed", false);

			TaskResult result = retrieveSavedSearchListByFieldIdTask.execute(request, session);

			searches = (List<Search>) result.getResultObject();
			return searches;
   		} 
		catch (BaseTeamsException bte)
		{
   			log.error("getFieldUsedInSearches>>Error while searching using field : " + fieldId.asString() + 
   				" session " + session + " error is " + bte.getMessage());
			return null;
		}
	}

    /**
     * Decides whether an existing model needs setIndexPriMetadata by comparing its old indexed
     * fields with the new ones built from the configuration. It stops after the first call, so a
     * model is flagged at most once per apply.
     */
    private void checkIfPriNeededForModel(MetadataModelEntity
		metadataModelEntity, MetadataModel newModel,
		boolean requiredFieldModified, Set<String> modifiedIndexableFieldIdSet,
		Set<String> allIndexableFieldIdSet, Set<String> requiredFieldIdSet,
		StorageContext storageContext)
    {
    	if (requiredFieldModified)
    	{
    		// a modified required field always needs an index pri for the model
    		SearchEntityStorageManager.getInstance().
				setIndexPriMetadata(new Long(newModel.getLegacyId()),
				 	"NONE", storageContext);
    		return;
    	}
    	
    	// The new set comes from the configuration's links filtered by allIndexableFieldIdSet.
    	// This method removes entries from it while checking.
    	Set<String> newIndexedFieldIdSet = getIndexedFieldIdSet(_metadataConfiguration,
    			newModel.getId(), allIndexableFieldIdSet);
    	// The old list is keyed by the stored model's legacy id and was captured before any
    	// changes.
    	List<String> oldIndexedFieldIdList = _modelIdToIndexedFieldIdMap.get(new Long(metadataModelEntity.getModel().getLegacyId()));
    	// A null list means the model had no indexed fields before, so only the added-field check
    	// below applies. Example: old null and new {A}, with A not required, gives the flag.
    	if (oldIndexedFieldIdList != null)
    	{
        	// Example: old [A, B], new {A, C}, modified set empty. A is still indexed and
        	// unmodified, so it leaves the new set. B is gone and not required, so the flag is
        	// set. Had B been required, the loop would end and C, if not required, would set it
        	// below.
        	for (String oldIndexedFieldId : oldIndexedFieldIdList)
        	{
        		// if none of the modified fields are indexed and no fields were added/removed
        		// for this model, no reindexing is needed
        		if (newIndexedFieldIdSet.contains(oldIndexedFieldId))
        		{
            		if (modifiedIndexableFieldIdSet.contains(oldIndexedFieldId))
            		{
                		SearchEntityStorageManager.getInstance().
        					setIndexPriMetadata(new Long(newModel.getLegacyId()),
        						"NONE", storageContext);
                		return;
            		}
            		// Removing kept fields leaves only fields newly indexed for the model for the
            		// final loop.
            		newIndexedFieldIdSet.remove(oldIndexedFieldId);
        		}
        		// a removed field only needs an index pri when it is not a required field
        		else if (!requiredFieldIdSet.contains(oldIndexedFieldId))
        		{
            		SearchEntityStorageManager.getInstance().
    					setIndexPriMetadata(new Long(newModel.getLegacyId()),
    						"NONE", storageContext);
            		return;
        		}
        	}
    	}
    	// still need to check whether any non-required fields were added to indexing
    	for (String newIndexedfieldId : newIndexedFieldIdSet)
    	{
    		// Any remaining non-required field is newly indexed for this model, which is enough to
    		// set the flag.
    		if (!requiredFieldIdSet.contains(newIndexedfieldId))
    		{
        		SearchEntityStorageManager.getInstance().
					setIndexPriMetadata(new Long(newModel.getLegacyId()),
						"NONE", storageContext);
        		return;
    		}
    	}
    }

    /**
     * A field is indexable when it is enabled and either searchable or sortable. Example: enabled,
     * unsearchable and sortable gives true; disabled and searchable gives false.
     */
    private boolean fieldIsIndexable(MetadataField metadataField)
    {
    	if ( metadataField.isEnabled() &&
    		(metadataField.isSearchable() || metadataField.isSortable()))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * Null-safe inequality: two nulls are equal, but null and "" count as changed.
     */
    private boolean stringHasChanged(String first, String second) 
    {
    	if (first == null && second != null ||
        first != null && !first.equals(second))
        {
        	return true;
        }
        return false;
    }

    /**
     * Like stringHasChanged except that null and "" are equal. Example: (null, "") gives false,
     * ("", "T") gives true, and ("T", null) gives true.
     */
    private boolean stringHasChangedEmptyNullEquivalent(String first,String second)
    {
        if (first == null || first.isEmpty())
        {
            if (second != null && !second.isEmpty())
            {
                return true;
            }
        }
        else
        {
            if (!first.equals(second))
            {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Null-safe inequality on identifiers using TeamsIdentifier.equals; two nulls are equal.
     */
    private boolean teamsIdHasChanged( TeamsIdentifier first, TeamsIdentifier second)
    {
    	if (first == null && second != null ||
        first != null && !first.equals(second))
        {
        	return true;
        }
        return false;
    }
    
}
