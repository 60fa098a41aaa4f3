/*
 * Looks up cascading groups by name through CascadingGroupEntityStorageManager and returns them
 * keyed by each group's prompt, in the order the storage manager lists the entities. Names that
 * match nothing are not an error: a size mismatch only logs a warning.
 */
package com.eldanex.server.metadata.cascading.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.CascadingGroupEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Java Object which contains implementation for retrieving Cascading groups using the given group names
 * 
 *
 */
public class RetrieveCascadingGroupByNamesTask extends TeamsTask<Map<String,CascadingGroup>> {

                private static final Log log = LogFactory.getLog(RetrieveCascadingGroupByNamesTask.class);

                private List<String> groupNames;

                /**
                 * Constructor with list of cascading group names
                 * 
                 * @param groupNames
                 *                The cascading group names
                 */
                public RetrieveCascadingGroupByNamesTask(List<String> groupNames) {
                               this.groupNames = groupNames;
                }

                @Override
                protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
                               assertParameterNotNull("Cascading group Names ", groupNames);
                               assertListNotEmpty("Cascading group Names ", groupNames);
                }

                @Override
                protected TaskResult<Map<String, CascadingGroup>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
                               log.trace(">>>RetrieveCascadingGroupByNamesTask");
                               
                               // The storage manager call takes the request's storage context and
                               // session bundled as plugin resources.
                               ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);
                               
                               List<CascadingGroupEntity> existingCascadingGroupEntities = CascadingGroupEntityStorageManager.getInstance().retrieveCascadingGroupByNames(groupNames, resources);
                               Map<String, CascadingGroup> map = new LinkedHashMap<String, CascadingGroup>(); 
                               // The map holds the groups returned by entity.getGroup(), with none
                               // of the value filtering that the id-based tasks apply.
                               for(CascadingGroupEntity entity : existingCascadingGroupEntities){
                                              // Keys are the prompts of the found groups, not the
                                              // requested strings, so callers must look groups up
                                              // by prompt; two entities with the same prompt leave
                                              // one entry, the last.
                                              map.put(entity.getGroup().getPrompt(), entity.getGroup());
                               }
                               
                               // Two found groups sharing a prompt also leave fewer entries than
                               // names, so the warning does not always mean a name matched
                               // nothing.
                               if(map.size() != groupNames.size()){
                                              log.warn(" Some given cascading group names are invalid");
                               }

                               log.trace(">>>RetrieveCascadingGroupByNamesTask");
                               return MetadataAdminUtils.getInstance().createTaskResult(map);
                }
}
