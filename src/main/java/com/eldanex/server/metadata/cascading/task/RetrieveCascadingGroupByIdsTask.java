/*
 * Returns the cascading groups for a list of ids by running RetrieveAllCascadingGroupsTask over
 * all groups and picking the requested ones from its result. Values, when loaded, are filtered to
 * validated values only.
 */
package com.eldanex.server.metadata.cascading.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.entity.DomainValueValidationStorageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the Cascading Group for given list of group ids.
 * 
 */
public class RetrieveCascadingGroupByIdsTask extends TeamsTask<Map<TeamsIdentifier,CascadingGroup>> {

   private static final Log log = LogFactory.getLog(RetrieveCascadingGroupByIdsTask.class);

   private List<TeamsIdentifier> groupIds;   
   private boolean includeValuesForCustomDomainManagers = false;
   /**
    * Both flags stay false unless the three-argument constructor is used, so groups then come back
    * without values.
    */
   private boolean loadDomainValues = false;
   
   /**
    * Constructor with list of ids.
    * @param groupIds - List of TeamsIdentifier objects.
    */
   public RetrieveCascadingGroupByIdsTask(List<TeamsIdentifier> groupIds) {
      this.groupIds = groupIds;
   }
   
   /**
    * Constructor with input Cascading Group Ids
    * @param groupIds                    - List
    * @param loadDomainValues            - boolean
    * @param includeValuesForCustomDomainManagers  - boolean
    */
   public RetrieveCascadingGroupByIdsTask(List<TeamsIdentifier> groupIds, boolean loadDomainValues, boolean includeValuesForCustomDomainManagers){
          this.groupIds = groupIds;
          this.loadDomainValues = loadDomainValues;
      this.includeValuesForCustomDomainManagers = includeValuesForCustomDomainManagers;
   }
   
   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException { 
      assertParameterNotNull(" Cascading Group Ids", groupIds);
      assertListNotEmpty(" Cascading Group Ids", groupIds);
   }

   @Override
   protected TaskResult<Map<TeamsIdentifier,CascadingGroup>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
      log.trace(">>>RetrieveCascadingGroupByIdsTask");
      
      // The type name is fixed to VALIDATED_VALUES here, unlike the ALL_VALUES default of that
      // task.
      RetrieveAllCascadingGroupsTask task = new RetrieveAllCascadingGroupsTask(loadDomainValues  , includeValuesForCustomDomainManagers, DomainValueValidationStorageManager.VALUES_TYPE_ENUM.VALIDATED_VALUES.name());
      
      Map<TeamsIdentifier, CascadingGroup> groupMap = task.execute(request, session).getResultObject();
      
      Map<TeamsIdentifier,CascadingGroup> groups = new HashMap<TeamsIdentifier,CascadingGroup>();
      
      // When no groups are stored the result is empty, whatever ids were asked for.
      if(groupMap != null && !groupMap.isEmpty()){

         for(TeamsIdentifier id : groupIds){
            
            // Every requested id gets an entry. An id with no stored group maps to null, a
            // repeated id yields one entry, and the HashMap keeps no order of ids.
            groups.put(id, groupMap.get(id));
         }
      }
      
      log.trace("<<<RetrieveCascadingGroupByIdsTask");
      return MetadataAdminUtils.getInstance().createTaskResult(groups);
   }
}
