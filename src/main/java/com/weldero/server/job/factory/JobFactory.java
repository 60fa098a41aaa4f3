/*
 * Builds one JobPluginService on the first call to getJobService and hands the same object back on
 * later calls. The class to build is read from the JOB_SERVICE_CONCRETE_CLASS system setting, and
 * the default implementation is used when the setting is absent. The object is created by
 * reflection. Any reflective failure is turned into a BaseTeamsException.
 */
package com.weldero.server.job.factory;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.JobPluginService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory class to instantiate various services related Job
 */
public class JobFactory {

    private static final Log log = LogFactory.getLog(JobFactory.class);

    /**
     * Created eagerly when the class loads, so getInstance needs no null check.
     */
    private static JobFactory instance = new JobFactory();

    /**
     * Static cache of the built service; it stays null until an instantiation succeeds.
     */
    private static JobPluginService jobService = null;

    private JobFactory() {
    }

    public static JobFactory getInstance() {
        return instance;
    }

    /**
     * Retrieves an instance of JobPluginService implementation as specified in the
     * JOB_SERVICE_CONCRETE_CLASS system setting. If not specified, default implementation
     * is used.
     *
     * @return JobPluginService implementation.
     * @throws BaseTeamsException
     */
    public JobPluginService getJobService() throws BaseTeamsException {
        log.trace(">>getJobService()");
        // A failed attempt leaves the cache null, so the next call reads the setting and tries
        // again.
        if (jobService == null) {
            try {
                String jobServiceConcreteClass = SystemSettingTaskHelper.getStringSystemSetting
                        ("JOB", "CONFIG",
                                "JOB_SERVICE_CONCRETE_CLASS",
                                "com.weldero.server.job.service.DefaultJobPluginServiceImpl");
                @SuppressWarnings("rawtypes")
                Class jobServiceClass = Class.forName(jobServiceConcreteClass);
                // The class needs an accessible no-argument constructor, and it must implement
                // JobPluginService or the cast throws ClassCastException, which is not caught
                // here.
                jobService = (JobPluginService) jobServiceClass.newInstance();
            } catch (ClassNotFoundException e) {
                // All three reflective failures are wrapped with the same error code and message,
                // keeping the cause.
                throw new BaseTeamsException(ErrorCode.COMMON.GEN, "An error occurred while instantiating job plugin service.", e);
            } catch (InstantiationException e) {
                throw new BaseTeamsException(ErrorCode.COMMON.GEN, "An error occurred while instantiating job plugin service.", e);
            } catch (IllegalAccessException e) {
                throw new BaseTeamsException(ErrorCode.COMMON.GEN, "An error occurred while instantiating job plugin service.", e);
            }
        }
        log.trace("<<getJobService()");
        return jobService;
    }
}
