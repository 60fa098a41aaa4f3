/*
 * Loads every stored cascading group through CascadingGroupEntityStorageManager and returns them
 * in a map keyed by identifier, keeping the order in which the stored map yields its entities. The
 * flags fixed at construction decide whether each group carries domain values. With loading off,
 * every group's value list is set to null. With loading on, values are fetched, filtered by
 * returnValuesType and attached only for groups that pass the domain manager rule in executeTask.
 * The task needs no request parameters, so its validation step does nothing, and
 * RetrieveCascadingGroupByIdsTask runs it to pick groups out of its result.
 */
package com.eldanex.server.metadata.cascading.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.CascadingGroupEntity;
import com.eldanex.server.metadata.entity.DomainValueValidationStorageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve all cascading groups with custom domain manager or return all cascading groups 
 */
public class RetrieveAllCascadingGroupsTask extends TeamsTask<Map<TeamsIdentifier, CascadingGroup>> {

                                private static final Log log = LogFactory.getLog(RetrieveAllCascadingGroupsTask.class);

                                /**
                                 * Define whether domain values are loaded for groups
                                 * with a custom domain manager. Default value is
                                 * false.
                                 */
                                private boolean _includeValuesForCustomDomainManagers = false;

                                /**
                                 * Define whether domain values to be loaded True will load domain values,
                                 * False will not load domain values. Default value is
                                 * false.
                                 */
                            private boolean _loadDomainValues = false;

                                /**
                                 * Define which type of values to be returned
                                 * validated/expired/mix.
                                 */
                                private String returnValuesType = DomainValueValidationStorageManager.VALUES_TYPE_ENUM.ALL_VALUES.name();

                                /**
                                 * Default constructor
                                 */
                                public RetrieveAllCascadingGroupsTask() {
                                }

                                /**
                                 * Constructor with input parameters.
                                 * 
                                 * @param loadDomainValues        - boolean value
                                 * @param includeValuesForCustomDomainManagers - boolean value
                                 */
                                public RetrieveAllCascadingGroupsTask(boolean loadDomainValues,
                                                               boolean includeValuesForCustomDomainManagers) {
                                               // returnValuesType keeps its ALL_VALUES default
                                               // here, so loaded values are filtered with that type
                                               // name.
                                               this._loadDomainValues = loadDomainValues;
                                               this._includeValuesForCustomDomainManagers = includeValuesForCustomDomainManagers;
                                }

                                /**
                                 * Constructor with input parameters.
                                 * 
                                 * @param     loadDomainValues  - boolean value
                                 * @param     includeValuesForCustomDomainManagers      - boolean value
                                 * @param         returnValuesType
                                 */
                                public RetrieveAllCascadingGroupsTask(boolean loadDomainValues,
                                                               boolean includeValuesForCustomDomainManagers,
                                                               String returnValuesType) {
                                               // The type name goes unchanged to
                                               // filterCascadingExpirationValues and is not checked
                                               // here; the default and
                                               // RetrieveCascadingGroupByIdsTask both pass a
                                               // VALUES_TYPE_ENUM name.
                                               this._loadDomainValues = loadDomainValues;
                                               this._includeValuesForCustomDomainManagers = includeValuesForCustomDomainManagers;
                                               this.returnValuesType = returnValuesType;
                                }

                                /**
                                 * A task built with the default constructor has loading off, so it
                                 * returns every group with a null value list.
                                 */
                                @Override
                                protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
                                                               throws BaseTeamsException { 
                                                // Nothing to validate.
                                }

                                @Override
                                protected TaskResult<Map<TeamsIdentifier, CascadingGroup>> executeTask(TaskRequest request, SecuritySession session)
                                                               throws BaseTeamsException {
                                                log.trace(">>>RetrieveAllCascadingGroupsTask");
                                                // The resources bundle the request's storage context
                                                // with the session for the storage manager call.
                                                ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);
                                                Map<TeamsIdentifier, CascadingGroupEntity> existingCascadingGroupEntityMap = CascadingGroupEntityStorageManager.getInstance().retrieveAllCascadingGroups(true, resources);
                                                // A LinkedHashMap sized to the entity count keeps
                                                // groups in the order the stored map iterates them.
                                                Map<TeamsIdentifier, CascadingGroup> cascadingGroupMap = new LinkedHashMap<TeamsIdentifier, CascadingGroup>(existingCascadingGroupEntityMap.size());
                                                
                                                for(CascadingGroupEntity entity : existingCascadingGroupEntityMap.values()){
                                                               
                                                               // All value changes below are made on the group
                                                               // returned by deepCopy, not on entity.getGroup()
                                                               // itself.
                                                               CascadingGroup group = entity.getGroup().deepCopy();
                                                               
                                                               if(_loadDomainValues){
                                                                              
                                                                              // Values are loaded when the entity has no domain
                                                                              // manager, when custom managers are included by
                                                                              // flag, or when the manager's runtime class name is
                                                                              // exactly the default manager's name, so a subclass
                                                                              // of it does not match. A custom manager with the
                                                                              // include flag false skips loading, and the group
                                                                              // keeps whatever value list the copy already holds.
                                                                              if(entity.getDomainManager() == null || 
                                                                                                              (entity.getDomainManager() != null && _includeValuesForCustomDomainManagers) || 
                                                                                                              (entity.getDomainManager() != null && entity.getDomainManager().getClass().getName().equals("com.eldanex.server.metadata.admin.entity.DefaultCascadingDomainManager"))){
                                                                                             
                                                                                             // Values arrive keyed by field value; only the map's
                                                                                             // values reach the group.
                                                                                             Map<Object,CascadingDomainValue> valueMap = CascadingGroupEntityStorageManager.getInstance().retrieveFieldValueToCascadingDomainValueMap(entity, request.getStorageContext(), session);
                                                                                             
                                                                                             // The filter gets the type name chosen at
                                                                                             // construction, and its result replaces the fetched
                                                                                             // map.
                                                                                             valueMap = DomainValueValidationStorageManager.getInstance().filterCascadingExpirationValues(returnValuesType,valueMap);
                                                                                             
                                                                                             // On a null filter result the group's value list is
                                                                                             // left as copied.
                                                                                             if(valueMap != null){
                                                                                                            // The new list follows the iteration order of the
                                                                                                            // filtered map.
                                                                                                            group.setCascadingDomainValues(new ArrayList<CascadingDomainValue>(valueMap.values()));
                                                                                             } 
                                                                              }
                                                               }else{
                                                                              
                                                                              // With loading off the list is cleared to null even
                                                                              // when the stored group had values, so callers see
                                                                              // no values at all.
                                                                              group.setCascadingDomainValues(null);
                                                               }
                                                               
                                                               // The key is a new TeamsIdentifier built from the
                                                               // entity id rather than the stored map's key;
                                                               // RetrieveCascadingGroupByIdsTask looks groups up by
                                                               // these keys, so its lookups succeed only when the
                                                               // caller's ids equal them.
                                                               cascadingGroupMap.put(new TeamsIdentifier(entity.getId()), group);
                                                }
                                                
                                                log.trace("<<<RetrieveAllCascadingGroupsTask");
                                                
                                                return MetadataAdminUtils.getInstance().createTaskResult(cascadingGroupMap);
                                }
}
