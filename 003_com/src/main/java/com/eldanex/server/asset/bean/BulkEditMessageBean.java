/*
 * Consumes queued map messages that carry a serialized bulk-edit job and the requesting user's id,
 * and runs the edit as that user. onMessage deserializes the job, creates an impersonated session,
 * and passes both to the bulk-edit task. One TaskRequest is shared by the session task and the
 * edit task, and its storage context is closed when the message is done. Failures are logged only;
 * the transaction is not marked for rollback.
 */
package com.eldanex.server.asset.bean;

import com.eldanex.asset.BulkEditJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.BulkEditAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.CreateImpersonatedServerSessionTask;
import com.eldanex.user.UserIdentifier;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bulk Edit job execution in a Message Driven Bean
 */
@MessageDriven(activationConfig = { @ActivationConfigProperty(propertyName = "destination", propertyValue = "jms/eldanex/bulk-edit"), @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") })
@Resources(value = { @Resource(type = DataSource.class, mappedName = "java:/jdbc/teamsdb", name = "jdbc/teamsdb"), @Resource(type = ConnectionFactory.class, mappedName = "java:/JmsXA", name = "jms/eldanex/XAConnectionFactory"),
        @Resource(type = Destination.class, mappedName = "TEAMS/events", name = "jms/eldanex/EventDest") })
public class BulkEditMessageBean implements MessageListener {

    /** The log. */
    private static final Log log = LogFactory.getLog(BulkEditMessageBean.class);

    // Injected by the container and exposed through the getter; onMessage here does not use it.
    @Resource
    private MessageDrivenContext _context;

    protected MessageDrivenContext getMessageDrivenContext() {
        return _context;
    }

    /*
     * (non-Javadoc)
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    public void onMessage(Message message) {
        // Each message gets its own TaskRequest, which the session task and the edit task share
        // and the finally block cleans up.
        log.trace(">>onMessage()");
        TaskRequest taskRequest = new TaskRequest();
        BulkEditJob bulkEditJob = null;
        SecuritySession internalSession = null;

        try {
            // A non-map message throws ClassCastException, which is caught below and only logged.
            MapMessage mapMessage = (MapMessage) message;
            // The BULK_EDIT_JOB bytes must hold a serialized BulkEditJob, or the cast fails and
            // the error is logged.
            bulkEditJob = (BulkEditJob) ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("BULK_EDIT_JOB"));
            UserIdentifier userId = new UserIdentifier(mapMessage.getString("USER_ID"));

            // get an internal session for the relevant user since this is coming in from an asynch
            // call.
            internalSession = (SecuritySession) new CreateImpersonatedServerSessionTask(userId).execute(taskRequest, null).getResultObject();

            BulkEditAssetsTask task = new BulkEditAssetsTask(bulkEditJob);
            // The task's result is discarded, so success or failure shows only through thrown
            // exceptions.
            task.execute(taskRequest, internalSession);

        } catch (Throwable t) {
            // Throwable is logged with its full stack trace and not rethrown, and setRollbackOnly
            // is not called, so the container commits normally after a failure.
            log.error("error processing message" + t.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            log.error(sw.toString());
        } finally {
            // Runs on success and on failure; the context may be null, and a close failure is only
            // logged.
            if (taskRequest.getStorageContext() != null) {
                try {
                    taskRequest.getStorageContext().close();
                } catch (BaseTeamsException e) {
                    log.warn("An error occurred while closing connections");
                    LogUtils.logException(e, null, false);
                }
            }
        }
        log.trace("<<onMessage()");
    }
}
