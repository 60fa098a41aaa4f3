/*
 * Generates Spring Batch job XML files for published activity definitions that do not yet have one
 * for their current version. Each definition gets a directory named after it under the jobs data
 * directory. Its definition text is parsed, its actions are ordered from the start activity, and
 * the resulting XML is written as <name>V<version>.xml and passed to
 * ActivityUtils.updateBatchJobXML. Names that would resolve outside the expected directories are
 * skipped with a warning. The task takes no input and returns an empty result.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityAction;
import com.weldero.activity.ActivityDefinition;
import com.weldero.server.activity.ActivityBatchDefinition;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;
import com.weldero.server.activity.util.ActivityUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task converts all the published activity definitions into Spring Batch XML files.
 */

public class CreateBatchDefinitionsTask extends TeamsTask<Void> {

    private final static Log log = LogFactory.getLog(CreateBatchDefinitionsTask.class);

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        //Does not need any input parameter.
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>executeTask()");

        List<ActivityDefinitionEntity> activityDefinitionEntities = ActivityStorageManager.getInstance()
                                                                                          .retrievePublishedActDefintions(request.getStorageContext());

        // A null list from storage is treated as nothing to convert.
        if(activityDefinitionEntities != null)
        {
            for (ActivityDefinitionEntity activityDefinitionEntity : activityDefinitionEntities) {
                //Convert only the published activity definitions.
                ActivityDefinition activityDefinition = activityDefinitionEntity.getActivityDefinition();
                // The published flag is checked again on each definition, and entries with no
                // definition are skipped.
                if(activityDefinition != null && activityDefinition.isPublished())
                {
                    //Create a directory with the activity definition name
                    String activityDirPath = TeamsConstants.TEAMS_HOME_DIR + "/data/jobs/"+ activityDefinition.getName();
                    File activityDir = new File(activityDirPath);
                    // The name is used as a path segment, so the resolved directory must lie under
                    // the jobs directory. A name such as ../other resolves beside it and is
                    // skipped. So is an empty name, which resolves to the jobs directory itself.
                    if(!isWithinDirectory(new File(TeamsConstants.TEAMS_HOME_DIR + "/data/jobs"), activityDir)){
                        log.warn("Activity definition name does not resolve to a directory under the jobs directory. Activity Name - "+activityDefinition.getName());
                        continue;
                    }
                    if(!activityDir.exists()){
                        // mkdir creates only this last path level.
                        activityDir.mkdir();
                    }

                    //Check whether a Spring Batch job XML exists for the activity definition version. If the file does not exists then create else continue with next activity definition.
                    File activityFile = new File(activityDirPath+"/"+activityDefinition.getName()+"V"+ activityDefinitionEntity.getVersion()+".xml");
                    if(!activityFile.exists())
                    {

                        //Get the activity definition string
                        String definition = activityDefinition.getDefinition();
                        //Parse activity definition and set activities in the order of execution.
                        ActivityBatchDefinition activityBatchDefinition = ActivityUtils.parseActivityDefinition(definition);

                        if (activityBatchDefinition != null) {
                            LinkedHashMap<String, ActivityAction> activityActionMap = new LinkedHashMap<String, ActivityAction>();
                            // Actions are arranged into a LinkedHashMap starting from the start
                            // activity, so the map's insertion order is the order used when the
                            // XML is prepared.
                            ActivityUtils.arrangeActivityActions(activityBatchDefinition.getStartActivityId(), activityActionMap, new ArrayList<String>(), activityBatchDefinition);
                            activityBatchDefinition.setActivityActionMap(activityActionMap);

                            //Get the activity definition version
                            int version = activityDefinitionEntity.getVersion();
                            // The written file is named after the parsed batch definition's name,
                            // so that name gets its own containment check against the activity
                            // directory before anything is written.
                            if(!isWithinDirectory(activityDir, new File(activityDirPath+"/"+activityBatchDefinition.getName()+"V"+version+".xml"))){
                                log.warn("Batch job name does not resolve to a file under the activity directory. Batch job name - "+activityBatchDefinition.getName());
                                continue;
                            }
                            //Create a .XML file under <teams home>/data/jobs/<activitydefinition name>.
                            String xmlContent = ActivityUtils.prepareBatchJobXMLContent(version, activityBatchDefinition);
                            log.info("Creating Spring Batch job configuration file. File name - "+activityBatchDefinition.getName()+"V"+ version +".xml");
                            ActivityUtils.createBatchJobXML(activityDirPath+"/"+activityBatchDefinition.getName()+"V"+version+".xml", xmlContent);
                            //Update the batch job XML for this activity definition version.
                            ActivityUtils.updateBatchJobXML(activityBatchDefinition.getName(), version, true);
                        }
                    }
                }
            }
        }

        TaskResult<Void> taskResult = new TaskResult<Void>();

        log.trace("<<executeTask()");
        return taskResult;
    }

    /**
     * Compares canonical paths, which resolve . and .. segments, so a name containing .. cannot
     * climb out of the base. The separator appended to the base stops a sibling such as jobs2 from
     * matching jobs, and stops the base itself from counting as inside it. If either path cannot
     * be resolved, the IOException is treated as being outside the base.
     */
    private static boolean isWithinDirectory(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

}
