/*
 * Imports transformer definitions, with their arguments, configuration attributes and instances,
 * by running other server tasks. executeTask first loads this server's user groups and
 * transformers and groups the imported child records by transformer id. It then creates each
 * imported transformer whose id and name are both new, deletes and re-adds one whose id already
 * exists when overwrite is on, or skips it otherwise. After each create or re-add,
 * processTransformerMappings adds the arguments, then the configuration attributes, then the
 * instances. User-group references in delivery templates are remapped from the exported ids to
 * this server's ids by matching group paths. Each error path logs, annotates the exception and
 * throws, which stops the run at that transformer.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.admin.configurations.NumericIdToStringMap;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.export.templates.DeliveryTemplateException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.task.RetrieveAllUserGroupsTask;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.task.AddOrUpdateTransformerInfoTask;
import com.eldanex.server.transformer.task.AddTransformerArgumentTask;
import com.eldanex.server.transformer.task.AddTransformerConfigurationAttributeTask;
import com.eldanex.server.transformer.task.AddTransformerInstanceTask;
import com.eldanex.server.transformer.task.DeleteTransformerInfoTask;
import com.eldanex.server.transformer.task.RetrieveAllTransformerInfoTask;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoEntityTask;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConfigAttributes;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInfoSortOptions;
import com.eldanex.transformer.TransformerInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task whose result is the list of transformers it created or replaced; isOverwrite comes from
 * AdminImportBaseTask.
 */
public class AdminImportTransformersTask extends AdminImportBaseTask<List<TransformerInfo>> {

    private static final Log log = LogFactory.getLog(AdminImportTransformersTask.class);

    /**
     * Imported data to apply. The argument, configuration-attribute and instance lists link to
     * their parent through a transformer id, and each may be null or empty.
     */
    List<TransformerInfo> transformers;
    List<TransformerArgument> transformerArguments;
    List<TransformerConfigAttributes> transformerConfigurationAttributes;
    List<TransformerInstance> transformerInstances;
    /**
     * Maps each user group id as it was in the export to that group's path. Paths are what tie
     * exported groups to the groups that exist on this server.
     */
    NumericIdToStringMap userGroupIdToPathMap;

    /**
     * Keeps the given lists and map by reference without copying them. Null checks happen later,
     * in validateRequestAndParameters.
     */
    public AdminImportTransformersTask(List<TransformerInfo> trsformers, List<TransformerArgument> trsformerArguments,
                                       List<TransformerConfigAttributes> trsformerConfigurationAttributes, 
                                       List<TransformerInstance> trsformerInstances, NumericIdToStringMap userGroupIdToPathMap,
                                       boolean isOverwrite) {
        this.transformers = trsformers;
        this.transformerArguments = trsformerArguments;
        this.transformerConfigurationAttributes = trsformerConfigurationAttributes;
        this.transformerInstances = trsformerInstances;
        this.userGroupIdToPathMap = userGroupIdToPathMap;
        // Chooses between replacing and skipping an imported transformer whose id already exists
        // here.
        this.isOverwrite = isOverwrite;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        assertParameterNotNull("transformers", this.transformers);
        assertParameterNotNull("userGroupIdToPathMap", userGroupIdToPathMap);
        assertParameterNotNull("userGroupIdToPathMap.idToStringMap", userGroupIdToPathMap.getIdToStringMap());
    }

    @Override
    protected TaskResult<List<TransformerInfo>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        // Returns a result whose result object was never set, so no existing data is read and
        // nothing is written.
        if (isConfigurationEmpty(this.transformers)) {
            return new TaskResult<List<TransformerInfo>>();
        }

        // The three maps are keyed by transformer id, so each transformer can later collect its
        // own child records. A get on an id with no records returns null, and the process methods
        // treat that null as empty.
        Map<TeamsIdentifier, List<TransformerArgument>> transformerIdToArgumentsMap = new HashMap<TeamsIdentifier, List<TransformerArgument>>();
        Map<TeamsIdentifier, Map<String, String>> transformerIdToConfigurationAttributesMap = new HashMap<TeamsIdentifier, Map<String, String>>();
        Map<TeamsIdentifier, List<TransformerInstance>> transformerIdToInstancesMap = new HashMap<TeamsIdentifier, List<TransformerInstance>>();
        List<TransformerInfo> addedTransformers = new ArrayList<TransformerInfo>();
        List<TransformerInfo> updatedTransformers = new ArrayList<TransformerInfo>();
        List<TransformerInfo> finalTransformerList = new ArrayList<TransformerInfo>();
        // Exported id to path, taken from the import. The map on the next line reverses the
        // direction for this server: path to id.
        Map<TeamsNumberIdentifier, String> xmlUserGroupIdToPathMap = userGroupIdToPathMap.getIdToStringMap();
        Map<String, TeamsNumberIdentifier> existingUserGroupPathToIdMap = new HashMap<String, TeamsNumberIdentifier>();

        // Get the existing User Groups
        try {
            RetrieveAllUserGroupsTask retrieveExistingTask = new RetrieveAllUserGroupsTask();
            // RetrieveAllUserGroupsTask returns its groups as a UserGroup array, so the result is
            // cast and wrapped in a list.
            List<UserGroup> existingUserGroups = Arrays.asList((UserGroup[])retrieveExistingTask.execute(request, session).getResultObject());

            for(UserGroup userGroup : existingUserGroups){
                // If two groups share a path, the one that comes later overwrites the earlier, and
                // the last one's id wins.
                existingUserGroupPathToIdMap.put(userGroup.getPath(), userGroup.getId());
            }

        } catch (BaseTeamsException bte) {
            log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "User Groups") + bte.getMessage());
            String errorText = "Error retrieving existing User Groups";
            // Adds a readable message to the exception before rethrowing. Every catch of a task
            // failure here passes true, while the exceptions this class builds itself pass false.
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
        }
        
        // Groups the arguments by parent and keeps their input order. For example, A1(T1), A2(T2),
        // A3(T1) gives T1 → [A1, A3] and T2 → [A2].
        if(this.transformerArguments != null && !this.transformerArguments.isEmpty()) {
            List<TransformerArgument> arguments;
            for(TransformerArgument transformerArgument : this.transformerArguments) {
                if(transformerIdToArgumentsMap.containsKey(transformerArgument.getTransformerID())) {
                    arguments = transformerIdToArgumentsMap.get(transformerArgument.getTransformerID());
                    arguments.add(transformerArgument);
                } else {
                    arguments = new ArrayList<TransformerArgument>();
                    arguments.add(transformerArgument);
                    transformerIdToArgumentsMap.put(transformerArgument.getTransformerID(), arguments);
                }
            }
        }
        
        if(this.transformerConfigurationAttributes != null && !this.transformerConfigurationAttributes.isEmpty()) {
            for(TransformerConfigAttributes attributes : this.transformerConfigurationAttributes) {
                // Holds one attribute map per transformer. A later record with the same
                // transformer id replaces the earlier map; it is not merged with it.
                transformerIdToConfigurationAttributesMap.put(attributes.getTransformerId(), attributes.getTransformerConfigurationAttributes());
            }
        }
        
        // Groups the instances by parent in the same way the arguments are grouped above.
        if(this.transformerInstances != null && !this.transformerInstances.isEmpty()) {
            List<TransformerInstance> instances;
            for(TransformerInstance transformerInstance : this.transformerInstances) {
                if(transformerIdToInstancesMap.containsKey(transformerInstance.getTransformerId())) {
                    instances = transformerIdToInstancesMap.get(transformerInstance.getTransformerId());
                    instances.add(transformerInstance);
                } else {
                    instances = new ArrayList<TransformerInstance>();
                    instances.add(transformerInstance);
                    transformerIdToInstancesMap.put(transformerInstance.getTransformerId(), instances);
                }
            }
        }

        List<TeamsIdentifier> existingTransformerIds = new ArrayList<TeamsIdentifier>();
        List<String> existingTransformerNames = new ArrayList<String>();
        Map<TeamsIdentifier, String> transformerIdToNameMap = new HashMap<TeamsIdentifier, String>();

        try {
            // Lists every existing transformer using default sort options. Their ids and names
            // feed the duplicate checks in the loop below.
            RetrieveAllTransformerInfoTask retrieveAllTransformerInfoTask = new RetrieveAllTransformerInfoTask(Arrays.asList(new TransformerInfoSortOptions()));
            List<TransformerInfo> existingTransformers = retrieveAllTransformerInfoTask.execute(request, session).getResultObject();
            // A null or empty result leaves both lists empty, so every imported transformer counts
            // as new.
            if(existingTransformers != null && !existingTransformers.isEmpty()) {
                for(TransformerInfo transformer : existingTransformers) {
                    existingTransformerIds.add(transformer.getId());
                    existingTransformerNames.add(transformer.getName());
                    transformerIdToNameMap.put(transformer.getId(), transformer.getName());
                }
            }

        } catch (BaseTeamsException bte) {
            log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "Transformers") + bte.getMessage());
            String errorText = "Error retrieving existing Transformers";
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
        }

        for (TransformerInfo transformer : transformers) {

            // System transformers are skipped before any duplicate check. They never appear in the
            // returned list.
            if (transformer.isSystemTransformer()) {
                log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: system config is not allowed to change.", "Transformer", transformer.getId().toString(), transformer.getName()));
                continue;
            }

            // new
            if (!AdminImportUtils.isDuplicateTeamId(transformer.getId(), existingTransformerIds)) {

                // A new id still needs a name that is free. Names are compared only with those
                // collected before the loop.
                if (!AdminImportUtils.isDuplicateName(transformer.getName(), existingTransformerNames)) {
                    int legacyTransformerId = 0;

                    try {
                        // Resets the legacy id before creation. The legacy id the created
                        // transformer gets back is read from the task's result and later written
                        // onto each of its arguments.
                        transformer.setLegacyId(0);
                        AddOrUpdateTransformerInfoTask addOrUpdateTransformerInfoTask = new AddOrUpdateTransformerInfoTask(transformer, false);
                        TransformerInfo newTransformer = addOrUpdateTransformerInfoTask.execute(request, session).getResultObject();
                        legacyTransformerId = newTransformer.getLegacyId();
                        // The imported object is recorded, not the one the task returned, so the
                        // result holds the imported data.
                        addedTransformers.add(transformer);
                        log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.", "Transformer", transformer.getId().toString(), transformer.getName()));

                    } catch (BaseTeamsException bte) {
                        log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                                "Transformer", transformer.getId().toString(), transformer.getName()) + bte.getMessage());
                        String errorText = String.format("Error creating Transformer [Id: %s; Name: %s]", transformer.getId().toString(), transformer.getName());
                        addErrorMessageToExceptionData(bte, errorText, true);
                        throw bte;

                    }
                    // Runs only after creation succeeds, because the arguments need the new legacy
                    // id.
                    processTransformerMappings(transformer, transformerIdToArgumentsMap.get(transformer.getId()), transformerIdToConfigurationAttributesMap.get(transformer.getId()), 
                                               transformerIdToInstancesMap.get(transformer.getId()), legacyTransformerId, xmlUserGroupIdToPathMap, existingUserGroupPathToIdMap, session, request);

                } else {
                    log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.", "Transformer", transformer.getId().toString(), transformer.getName()));
                    String errorText = String.format("Unable to create Transformer [Id: %s; Name: %s] due to a name conflict. Transformer names must be unique",
                                                     transformer.getId().toString(), transformer.getName());

                    // Builds a new exception rather than skipping this transformer. One name
                    // conflict ends the whole import at this point.
                    BaseTeamsException bte = new BaseTeamsException("message.error.adminimport.name-conflict", errorText);
                    addErrorMessageToExceptionData(bte, errorText, false);
                    throw bte;
                }

            } else {
                if (this.isOverwrite) {
                    
                    // Puts the grouped arguments, or null if there are none, on the transformer
                    // before it is written again.
                    transformer.setArguments(transformerIdToArgumentsMap.get(transformer.getId()));
                    
                    TransformerInfo currentInfo = null;
                    
                    try {
                        RetrieveTransformerInfoEntityTask retrieveTransformerInfoEntityTask = new RetrieveTransformerInfoEntityTask();
                        retrieveTransformerInfoEntityTask.setTransformerId(transformer.getId());
                        // Reads the stored definition with the mode check turned off. This
                        // captures its legacy id before the delete below removes it.
                        retrieveTransformerInfoEntityTask.setIgnoreModeCheck(true);
                        TransformerInfoEntity entity = retrieveTransformerInfoEntityTask.execute(request, session).getResultObject();
                        currentInfo = entity.getTransformerInfo();
                    } catch (BaseTeamsException bte) {
                        log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                                "Transformer", transformer.getId().toString(), transformer.getName()) + bte.getMessage());
                        String errorText = String.format("Error retrieving existing Transformer definition [Id: %s; Name: %s]",
                                transformer.getId().toString(), transformer.getName());
                        addErrorMessageToExceptionData(bte, errorText, true);
                        throw bte;
                    }
                    
                    log.info("Updating attributes");

                    try {
                        // Overwrite means delete and then add again. The stored legacy id is put
                        // back so the re-added transformer and its arguments keep the same legacy
                        // id.
                        DeleteTransformerInfoTask deleteTransformerInfoTask = new DeleteTransformerInfoTask(transformer.getId());
                        deleteTransformerInfoTask.execute(request, session);

                        transformer.setLegacyId(currentInfo.getLegacyId());
                        AddOrUpdateTransformerInfoTask addOrUpdateTransformerInfoTask = new AddOrUpdateTransformerInfoTask(transformer, false);
                        addOrUpdateTransformerInfoTask.execute(request, session);
                        updatedTransformers.add(transformer);

                    } catch (BaseTeamsException bte) {
                        log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                "Transformer", transformer.getId().toString(), transformer.getName()) + bte.getMessage());
                        String errorText = String.format("Error updating Transformer [Id: %s; Name: %s]", transformer.getId().toString(), transformer.getName());
                        addErrorMessageToExceptionData(bte, errorText, true);
                        throw bte;

                    }
                    // Passes the legacy id read before the delete, not the one returned by the
                    // add, which is not captured.
                    processTransformerMappings(transformer, transformerIdToArgumentsMap.get(transformer.getId()), transformerIdToConfigurationAttributesMap.get(transformer.getId()), 
                                               transformerIdToInstancesMap.get(transformer.getId()), currentInfo.getLegacyId(), xmlUserGroupIdToPathMap, existingUserGroupPathToIdMap, session, request);
                    log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.",
                                           "Transformer", transformer.getId().toString(), transformer.getName()));

                } else {
                    // With overwrite off, an existing id is left as it is and is not included in
                    // the result.
                    log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: skip.", "Transformer", transformer.getId().toString(), transformer.getName()));
                }
            }
        }
        
        // The result lists all created transformers first and then all replaced ones, so it does
        // not follow the input order.
        finalTransformerList.addAll(addedTransformers);
        finalTransformerList.addAll(updatedTransformers);

        TaskResult<List<TransformerInfo>> result = new TaskResult<List<TransformerInfo>>();
        result.setResultObject(finalTransformerList);

        return result;
    }
    
    /**
     * Applies a transformer's child records in a fixed order: arguments, then configuration
     * attributes, then instances. A failure in one step throws and the later steps are not run.
     */
    private void processTransformerMappings(TransformerInfo transformer, List<TransformerArgument> transformerArguments,
                                            Map<String, String> transformerConfigurationAttributes, List<TransformerInstance> transformerInstances,
                                            int legacyTransformerId,
                                            Map<TeamsNumberIdentifier, String> xmlUserGroupIdToPathMap, Map<String, TeamsNumberIdentifier> existingUserGroupPathToIdMap, 
                                            SecuritySession session, TaskRequest request)
                                                    throws BaseTeamsException {
        log.info(String.format("(Processing attributes mapping) Import Configuration -> [Type: %s] -> [Id: %s; Name: %s].", "Transformer", transformer.getId().toString(), transformer.getName()));
        this.processTransformerArguments(transformer, transformerArguments, legacyTransformerId, session, request);
        log.info(String.format("(Processing configuration attributes mapping) Import Configuration -> [Type: %s] -> [Id: %s; Name: %s].", "Transformer", transformer.getId().toString(), transformer.getName()));
        this.processTransformerConfigurationAttributes(transformer, transformerConfigurationAttributes, session, request);
        log.info(String.format("(Processing instances mapping) Import Configuration -> [Type: %s] -> [Id: %s; Name: %s].", "Transformer", transformer.getId().toString(), transformer.getName()));
        this.processTransformerInstances(transformer, transformerInstances, xmlUserGroupIdToPathMap, existingUserGroupPathToIdMap, session, request);
    }

    private void processTransformerArguments(TransformerInfo transformer, List<TransformerArgument> transformerArguments, int legacyTransformerId,
                                           SecuritySession session, TaskRequest request) throws BaseTeamsException {
        // Null or an empty list only logs a message. This covers transformers that have no
        // arguments in the import.
        if(transformerArguments != null && !transformerArguments.isEmpty()) {
            for(TransformerArgument transformerArgument : transformerArguments) {
                try {
                    // The int legacy id is widened to long and wrapped as a TeamsNumberIdentifier.
                    // Each argument gets its parent's legacy id, for example 57 becomes
                    // TeamsNumberIdentifier(57L).
                    transformerArgument.setLegacyTransformerId(new TeamsNumberIdentifier((long)legacyTransformerId));

                    AddTransformerArgumentTask addTransformerArgumentsTask = new AddTransformerArgumentTask(transformerArgument);
                    addTransformerArgumentsTask.execute(request, session);
                    log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.",
                                           "Transformer Argument", transformerArgument.getId().toString(), transformerArgument.getName()));

                } catch (BaseTeamsException bte) {
                    log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                               "Transformer Argument", transformerArgument.getId().toString(), transformerArgument.getName()) + bte.getMessage());
                    String errorText = String.format("Error creating Transformer Argument [Id: %s; Name: %s]",
                                                     transformerArgument.getId().toString(), transformerArgument.getName());
                    addErrorMessageToExceptionData(bte, errorText, true);
                    throw bte;
                }
            }
        } else {
            log.info(String.format("(Import attributes mapping empty) Import Configuration -> [Type: %s] -> [Id: %s; Name: %s].",
                                   "Transformer", transformer.getId().toString(), transformer.getName()));
        }
    }
    
    private void processTransformerConfigurationAttributes(TransformerInfo transformer, Map<String, String> transformerConfigurationAttributes,
                                           SecuritySession session, TaskRequest request) throws BaseTeamsException {
        if(transformerConfigurationAttributes != null && !transformerConfigurationAttributes.isEmpty()) {
            try {
                // Sends the whole attribute map in one task call, keyed by the transformer id
                // rather than the legacy id. A failure therefore adds none of this transformer's
                // attributes through this call.
                AddTransformerConfigurationAttributeTask addTransformerConfigurationAttributeTask = 
                    new AddTransformerConfigurationAttributeTask(transformer.getId(), transformerConfigurationAttributes);
                addTransformerConfigurationAttributeTask.execute(request, session);
                log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.",
                                       "Transformer Configuration Attributes", "(Transformer Id) " + transformer.getId().toString(), "(Transformer Name) " + transformer.getName()));

            } catch (BaseTeamsException bte) {
                log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                           "Transformer Configuration Attributes", "(Transformer Id) " + transformer.getId().toString(), "(Transformer Name) " + transformer.getName()) + bte.getMessage());
                String errorText = String.format("Error creating Transformer Configuration Attributes for Transformer [Id: %s; Name: %s]",
                                                 transformer.getId().toString(), transformer.getName());
                addErrorMessageToExceptionData(bte, errorText, true);
                throw bte;
            }
        } else {
            log.info(String.format("(Import configuration attributes mapping empty) Import Configuration -> [Type: %s] -> [Id: %s; Name: %s].",
                                   "Transformer", transformer.getId().toString(), transformer.getName()));
        }
    }
    
    private void processTransformerInstances(TransformerInfo transformer, List<TransformerInstance> transformerInstances,
                                             Map<TeamsNumberIdentifier, String> xmlUserGroupIdToPathMap, Map<String, TeamsNumberIdentifier> existingUserGroupPathToIdMap,
                                             SecuritySession session, TaskRequest request)
                                                     throws BaseTeamsException {
        if(transformerInstances != null && !transformerInstances.isEmpty()) {
            
            for(TransformerInstance transformerInstance : transformerInstances) {
                // Runs before the add and outside the try block below. An unknown-group exception
                // from it reaches the caller without the "Error creating Transformer Instance"
                // message added.
                this.validateTransformerInstanceData(transformerInstance, xmlUserGroupIdToPathMap, existingUserGroupPathToIdMap);

                try {
                    AddTransformerInstanceTask addTransformerInstanceTask =
                            new AddTransformerInstanceTask(transformerInstance);
                    addTransformerInstanceTask.execute(request, session);
                    log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.",
                                           "Transformer Instance", transformerInstance.getId().toString(), transformerInstance.getName()));
                    
                } catch (BaseTeamsException bte) {
                    log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                                            "Transformer Instance", transformerInstance.getId().toString(), transformerInstance.getName()) + bte.getMessage());
                    String errorText = String.format("Error creating Transformer Instance [Id: %s; Name: %s]",
                                                     transformerInstance.getId().toString(), transformerInstance.getName());
                    addErrorMessageToExceptionData(bte, errorText, true);
                    throw bte;
                }
            }
        } else {
            log.info(String.format("(Import instances mapping empty) Import Configuration -> [Type: %s] -> [Id: %s; Name: %s].",
                                   "Transformer", transformer.getId().toString(), transformer.getName()));
        }
    }
    
    private void validateTransformerInstanceData(TransformerInstance transformerInstance, Map<TeamsNumberIdentifier, String> xmlUserGroupIdToPathMap,
                                                 Map<String, TeamsNumberIdentifier> existingUserGroupPathToIdMap) throws BaseTeamsException {

        // Only delivery templates carry user-group references. Other instance types are added
        // without any change.
        if(transformerInstance instanceof DeliveryTemplate) {
            DeliveryTemplate deliveryTemplate = (DeliveryTemplate)transformerInstance;

            List<DeliveryTemplateException> exceptionList = deliveryTemplate.getDeliveryTemplateException();
            // A null exception list becomes an empty list, so the remap loop has something to
            // iterate. An empty list remaps to another empty list.
            if(exceptionList == null) {
                deliveryTemplate.setDeliveryTemplateException(new ArrayList<DeliveryTemplateException>());
            }
            
            if(deliveryTemplate.getDeliveryTemplateException() != null){
                // remap the exported user group ids to the ids of the existing groups with the same path
                this.mapUserGroups(deliveryTemplate, xmlUserGroupIdToPathMap, existingUserGroupPathToIdMap);
            }
        }
    }
    

    
    /**
     * Rebuilds a template's exception list by translating each group id through its path. For
     * example, exported id 12 with path "/Sales", where "/Sales" has id 40 here, becomes new
     * DeliveryTemplateException(40). Each new entry is built from the group id alone.
     */
    private void mapUserGroups(DeliveryTemplate deliveryTemplate, Map<TeamsNumberIdentifier, String> xmlUserGroupIdToPathMap, Map<String, TeamsNumberIdentifier> existingUserGroupPathToIdMap
                               ) throws BaseTeamsException {

        List<DeliveryTemplateException> xmlDeliveryTemplateExceptions = deliveryTemplate.getDeliveryTemplateException();
        String xmlUserGroupPath;
        List<DeliveryTemplateException> newDeliveryTemplateExceptions = new ArrayList<DeliveryTemplateException>();
        for (DeliveryTemplateException deliveryTemplateException : xmlDeliveryTemplateExceptions) {
            // A null path means the export map has no entry for this id. That case goes to the
            // error branch, the same as a path with no matching group on this server.
            xmlUserGroupPath = xmlUserGroupIdToPathMap.get(deliveryTemplateException.getGroupId());
            if (xmlUserGroupPath != null && existingUserGroupPathToIdMap.containsKey(xmlUserGroupPath)) {
                newDeliveryTemplateExceptions.add(new DeliveryTemplateException(existingUserGroupPathToIdMap.get(xmlUserGroupPath)));
            } else {
                log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> unknown user group [User Group Id: %s; Path: %s].", "Transformer Instance", 
                                        deliveryTemplateException.getGroupId().toString(), xmlUserGroupPath));
                String errorText = String.format("Unable to create Transformer Instance [Id: %s; Name: %s] due to an unknown User Group [Id: %s; Path: %s]",
                        deliveryTemplate.getId().toString(), deliveryTemplate.getName(), deliveryTemplateException.getGroupId().toString(),
                        xmlUserGroupPath);
                BaseTeamsException bte = new BaseTeamsException("message.error.security.user.group.does.not.exist", errorText);
                addErrorMessageToExceptionData(bte, errorText, false);
                // The first reference that cannot be matched throws. The template keeps its
                // original list and the instance is not added.
                throw bte;
            }
        }

        // The list is replaced only after every entry has been matched, so a template never holds
        // a mix of exported and local ids.
        deliveryTemplate.setDeliveryTemplateException(newDeliveryTemplateExceptions);
    }

}
