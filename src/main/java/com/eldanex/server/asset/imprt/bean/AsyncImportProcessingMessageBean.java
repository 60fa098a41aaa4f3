/*
 * Consumes the async import messages that AssetImportBean.performAsyncImportJob sends. Each
 * message's serialized job and login name are deserialized, and a local session is created for
 * that user. The job is then run with ProcessImportJobTask under that session. Any failure is
 * logged and the container transaction is marked for rollback. The finally block logs the
 * temporary session out only after a successful run, and closes the storage contexts of both task
 * requests.
 */
package com.eldanex.server.asset.imprt.bean;

import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.imprt.task.ProcessImportJobTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.LogoutCleanupTask;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Message-Driven Bean implementation class for: AsyncImportProcessingMessageBean
 *
 */
@MessageDriven(activationConfig = {
        @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/eldanex/AsyncImportProcessingQueue"),
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")})
@Resources(value = {
        @Resource(name = "jdbc/teamsdb", type = DataSource.class, lookup = "java:jboss/jdbc/teamsdb"),
        @Resource(name = "jms/eldanex/EventDest", type = Destination.class, lookup = "java:global/jms/TEAMS/events")})
public class AsyncImportProcessingMessageBean implements MessageListener {

    private static final Log log = LogFactory.getLog(AsyncImportProcessingMessageBean.class);
    // Injected by the container; used to mark the transaction for rollback and, in finally, to
    // read that flag back.
    @Resource
    private MessageDrivenContext context;

    /**
     * @see MessageListener#onMessage(Message)
     */
    @Override
    public void onMessage(Message message) {
        ImportJob importJob = null;
        String loginName = null;
        SecuritySession internalSession = null;
        // Two requests keep session creation and the import work on separate storage contexts;
        // both are closed in finally whatever the outcome.
        TaskRequest taskRequest = new TaskRequest();
        TaskRequest localSesssionCreationTaskRequest = new TaskRequest();

        log.trace("<<onMessage of AsyncImportProcessingMessageBean");
        try {
            // A message that is not a MapMessage fails this cast, and the catch below handles it
            // like any other failure.
            MapMessage mapMessage = (MapMessage) message;
            // Each key is checked before it is read, so a missing job or user leaves that local
            // null, and it is passed on as null to the tasks below.
            if (mapMessage.getObject("IMPORT_JOB") != null) {
                importJob = ((ImportJob) ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("IMPORT_JOB")));
            }

            if (mapMessage.getObject("PARAMETER__USER_ID") != null) {
                loginName = ((String) ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("PARAMETER__USER_ID")));
            }

            CreateLocalSessionTask createLocalSessionTask = new CreateLocalSessionTask(loginName);
            // Runs directly rather than through a session bean, with a null session, since no
            // session exists yet for this user.
            TaskResult<SecuritySession> taskResult = createLocalSessionTask.execute(localSesssionCreationTaskRequest, null);
            internalSession = taskResult.getResultObject();

            if (LogUtils.IS_SESSION_LOGGING_ENABLED)
                LogUtils.setSessionLogData(internalSession, "ASYNC-SERVER");

            ProcessImportJobTask importTask = new ProcessImportJobTask(importJob);
            importTask.execute(taskRequest, internalSession);

        } catch (Throwable t) {
            log.error("Unable to process given import job " + message + ":");
            if (t instanceof BaseTeamsException) {
                LogUtils.logException((BaseTeamsException) t);
            } else {
                log.error(ExceptionUtils.getStackTrace(t));
            }
            // Marks the container transaction for rollback; the finally block reads this flag to
            // decide whether to log out.
            context.setRollbackOnly();
        } finally {

            try {
                // Logout happens only after a successful run; after a rollback, or if session
                // creation never produced a session, no logout task is run.
                if ((loginName != null) && (internalSession != null) && !context.getRollbackOnly()) {
                    log.debug("logging out the new session created ");
                    new LogoutCleanupTask(internalSession.getId(), internalSession.getUserId().toString())
                    .execute(taskRequest, internalSession);
                    log.debug("logged out the new session created ");
                }

                // Both contexts are closed even after a failure, because finally runs in every
                // case; a BaseTeamsException while closing is only logged.
                localSesssionCreationTaskRequest.getStorageContext().close();
                taskRequest.getStorageContext().close();
            } catch (BaseTeamsException bte) {
                log.warn("An error occurred while closing connections");
                LogUtils.logException(bte, null, false);
            }

            // Clears the ASYNC-SERVER session log data set before the import, so it is not left
            // behind for later messages.
            if (LogUtils.IS_SESSION_LOGGING_ENABLED)
                LogUtils.clearSessionLogData("ASYNC-SERVER");
        }

        log.trace("<<onMessage of AsyncImportProcessingMessageBean");
    }
}
