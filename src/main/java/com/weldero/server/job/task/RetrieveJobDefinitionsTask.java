/*
 * Returns the job definitions that users are allowed to run, cached under the JOB_INFO group and
 * the JOB_DEFINITIONS key. When the cache holds no list or an empty one, it fetches every
 * definition from the job service. It keeps only those whose job type appears in the
 * comma-separated JOBS_ALLOWED_TO_USERS system setting and writes the result back to the cache.
 * Later calls return the cached list without reading the setting again, so a changed setting takes
 * effect only when the cache entry is rebuilt.
 */
package com.weldero.server.job.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.JobDefinition;
import com.weldero.server.job.factory.JobFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveJobDefinitionsTask extends TeamsTask<List<JobDefinition>> {
    private static final Log log = LogFactory.getLog(RetrieveJobDefinitionsTask.class);

    /**
     * Constructor
     */
    public RetrieveJobDefinitionsTask() {

    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Nothing.
    }

    @Override
    protected TaskResult<List<JobDefinition>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>executeTask");

        // Unchecked cast; the entry holds whatever this task last stored there.
        List<JobDefinition> jobDefinitionList = (List<JobDefinition>) CacheManager.getInstance().getCachedObject("JOB_INFO",
                "JOB_DEFINITIONS");

        // An empty cached list counts as a miss, so a filter that kept nothing causes a rebuild on
        // every call.
        if (jobDefinitionList == null || jobDefinitionList.size() == 0) {

            List<JobDefinition> jobDefinitions = JobFactory.getInstance().getJobService().retrieveJobDefintions();

            String jobTypeStr = SystemSettingTaskHelper.getSystemSetting("JOB", "CONFIG", "JOBS_ALLOWED_TO_USERS");

            log.debug("List of allowed jobs to user. Jobs : " + jobTypeStr);

            List<String> jobTypes = null;

            if (jobTypeStr != null) {
                // A value such as "A,B" gives the types A and B; StringUtils.split drops empty
                // tokens but does not trim, so "A, B" yields " B", which matches no type.
                jobTypes = Arrays.asList(StringUtils.split(jobTypeStr, ","));
            }

            if (jobDefinitions != null && jobDefinitions.size() > 0) {
                jobDefinitionList = new ArrayList<JobDefinition>();

                for (JobDefinition jobDefinition : jobDefinitions) {
                    // Without the setting, jobTypes is null and no definition passes, so the
                    // cached list is empty.
                    if (jobTypes != null && jobTypes.contains(jobDefinition.getJobType())) {
                        jobDefinitionList.add(jobDefinition);
                    }
                }
            }

            // When the service returns nothing, the value stored back is the null or empty list
            // that was read from the cache.
            CacheManager.getInstance().setCachedObject("JOB_INFO", "JOB_DEFINITIONS", jobDefinitionList);

        }

        TaskResult<List<JobDefinition>> taskResult = new TaskResult<List<JobDefinition>>();
        taskResult.setResultObject(jobDefinitionList);

        log.trace("<<executeTask");

        return taskResult;
    }

}
