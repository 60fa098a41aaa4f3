/*
 * Listens on a JMS topic for map messages that describe a batch job activity, and writes its XML
 * definition under the jobs data directory, keyed by activity name and version. Before anything is
 * written, the name is checked so that both the activity directory and the file resolve inside the
 * jobs root. A new file is written, then updateBatchJobXML is called with true and the application
 * context is reloaded. If any of that fails, updateBatchJobXML is called with false and the file
 * is moved to a failed folder. Job and activity caches and job preferences are then cleared either
 * way.
 */
package com.weldero.server.activity.bean;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.TPrefJApi;
import com.weldero.server.activity.util.ActivityUtils;
import com.weldero.server.job.factory.BeanFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Message driven bean for creating spring batch job.
 */
@MessageDriven(activationConfig = {
        @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/CreateBatchJob"),
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic")
})
public class CreateBatchJobMDBean implements MessageListener {

    private static final Log log = LogFactory.getLog(CreateBatchJobMDBean.class);

    public void onMessage(Message message) {
        log.trace(">>onMessage");
        try {
            log.debug("Started processing message to create batch configuration file.");
            MapMessage mapMessage = (MapMessage) message;

            String activityName = (String) mapMessage.getObject("activityName");
            Integer version = (Integer) mapMessage.getObject("version");
            String xmlContent = mapMessage.getString("xmlContent");
            Boolean updateSettings = mapMessage.getBoolean("updateSettings");
            // For example, activity "Payroll" at version 3 maps to the directory jobs/Payroll and
            // the file jobs/Payroll/PayrollV3.xml under the home directory.
            String activityDirPath = TeamsConstants.TEAMS_HOME_DIR + "/data/jobs/" + activityName;
            File activityDir = new File(activityDirPath);
            String activityFilePath = activityDirPath + "/" + activityName + "V" + version + ".xml";
            File activityFile = new File(activityFilePath);
            // The activity name comes straight from the message, so segments such as "../" could
            // point outside the jobs root. Comparing canonical paths rejects such names before any
            // directory or file is touched.
            if (!isInsideDirectory(new File(TeamsConstants.TEAMS_HOME_DIR + "/data/jobs"), activityDir)
                    || !isInsideDirectory(activityDir, activityFile)) {
                log.error("Invalid activity name - " + activityName);
                log.trace("<<onMessage");
                return;
            }
            if (!activityDir.exists()) {
                activityDir.mkdir();
            }
            // An existing file for this name and version is left as it is, and neither the
            // rollback nor the cache clearing runs for it.
            if (!activityFile.exists()) {
                try {
                    ActivityUtils.createBatchJobXML(activityFilePath, xmlContent);
                    ActivityUtils.updateBatchJobXML(activityName, version, true);
                    BeanFactory.getInstance().reloadApplicationContext();
                } catch (Throwable e) {
                    ActivityUtils.updateBatchJobXML(activityName, version, false);
                    try {
                        if (activityFile.exists()) {
                            File failedDir = new File(TeamsConstants.TEAMS_HOME_DIR + File.separator + "data" + File.separator + "jobs" + File.separator + "failed");
                            if (!failedDir.exists()) {
                                failedDir.mkdir();
                            }
                            log.info("Moving Spring Batch configuration file to failed directory. Name - " + activityFile.getName());
                            // REPLACE_EXISTING lets a later failure of the same name and version
                            // overwrite a file left by an earlier failure.
                            Files.move(Paths.get(activityFile.getAbsolutePath()), Paths.get(failedDir + "/" + activityFile.getName()), StandardCopyOption.REPLACE_EXISTING);
                        }
                    } catch (IOException e1) {
                        log.error("An error occurred while moving file to failed directory", e1);
                    }
                    log.error(e);
                } finally {
                    // The caches are cleared whether creation succeeded or failed, so later reads
                    // pick up the current job list.
                    CacheManager.getInstance().removeCachedCategory("JOB_INFO");
                    CacheManager.getInstance().removeCachedCategory("ACTIVITY_INFO");
                    TPrefJApi tPrefJApi = new TPrefJApi();
                    // The default import and export settings are cleared only when the sender
                    // asked for it. The allowed-jobs entry is always cleared.
                    if (updateSettings != null && updateSettings) {
                        tPrefJApi.deleteCache("JOB", "CONFIG", "DEFAULT_IMPORT");
                        tPrefJApi.deleteCache("JOB", "CONFIG", "DEFAULT_EXPORT");
                    }
                    tPrefJApi.deleteCache("JOB", "CONFIG", "JOBS_ALLOWED_TO_USERS");
                }
            }
            log.debug("Created batch job configuration file. Filename - " + activityName + version + ".xml");
        } catch (JMSException | BaseTeamsException e) {
            log.error(e);
        }
        log.trace("<<onMessage");
    }

    // The separator is appended so that a sibling sharing the prefix, such as jobs2 next to jobs,
    // does not count as inside. The base directory itself also fails the test. If the canonical
    // paths cannot be resolved, an IOException is thrown and the file is treated as outside.
    static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

}
