/*
 * Consumes queued map messages that describe a bulk-edit selection and turns them into on-disk
 * identifier lists plus a workflow event. onMessage resolves the serialized selection to asset
 * identifiers under an impersonated session for the requesting user. It then calls
 * createAssetIdFilesInManagedDirectory to write those identifiers in numbered batch files, and
 * publishes a workflow event carrying the job id and process instance id. One TaskRequest is
 * shared by every task in a message, and its storage context is closed when the message is done.
 * Any failure marks the container transaction for rollback.
 */
package com.eldanex.server.asset.bean;

import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.CreateImpersonatedServerSessionTask;
import com.eldanex.user.UserIdentifier;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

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

import evsara.common.common.WorkflowEvents;

/**
 * Bulk Edit job creation in a Message Driven Bean
 */
@MessageDriven(activationConfig = {
        @ActivationConfigProperty(propertyName = "destination", propertyValue = "jms/eldanex/bulk-edit-job-creation"),
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") })
@Resources(value = {
        @Resource(type = DataSource.class, mappedName = "java:/jdbc/teamsdb", name = "jdbc/teamsdb"),
        @Resource(type = ConnectionFactory.class, mappedName = "java:/JmsXA", name = "jms/eldanex/XAConnectionFactory"),
        @Resource(type = Destination.class, mappedName = "TEAMS/events", name = "jms/eldanex/EventDest") })
public class BulkEditJobCreationMessageBean implements MessageListener {

    /** The log. */
    private static final Log log = LogFactory.getLog(BulkEditJobCreationMessageBean.class);

    // Read once when the class loads, defaulting to 1000; it is the most identifiers written to
    // any one file.
    private static final int batchSize = Preferences.getIntPreference(
            "COMMON", "CLIENT",
            "BULK_OPERATIONS_ASSET_LIMIT", 1000);

    // Injected by the container; onMessage uses it to mark the transaction for rollback on
    // failure.
    @Resource
    private MessageDrivenContext _context;

    protected MessageDrivenContext getMessageDrivenContext() {
        return _context;
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
      */
    public void onMessage(Message message) {
        // Reads the message fields, opens an impersonated session, resolves the selection, writes
        // the files and publishes the event, in that order; a failure at any step skips the steps
        // after it.
        log.trace(">>onMessage()");
        TaskRequest taskRequest = new TaskRequest();
        SelectionContext context = null;
        SecuritySession internalSession = null;

        try {
            // Assumes a MapMessage; any other message type throws ClassCastException, which the
            // catch below turns into a rollback.
            MapMessage mapMessage = (MapMessage) message;
            context = (SelectionContext) ObjectSerializationUtils.deserializeObject(mapMessage
                    .getBytes("SELECTION_CONTEXT"));

            // Only constructed here; it runs later, once the impersonated session exists.
            SelectionContextTask selectionContextTask = new SelectionContextTask(context);
            UserIdentifier userId = new UserIdentifier(mapMessage.getString("USER_ID"));
            // The primitive long is boxed, and the same value is later used as both the id and the
            // name of the event's object data.
            Long jobId = mapMessage.getLong("JOB_ID");
            String destinationDirectory = mapMessage.getString("MANAGED_DIRECTORY");

            // get an internal session for the relevant user since this is coming in from an asynch
            // call.
            internalSession = (SecuritySession) new CreateImpersonatedServerSessionTask(userId).execute(taskRequest,
                    null).getResultObject();

            // Runs the selection under the impersonated session with the same TaskRequest, and the
            // result is cast unchecked to a list of identifiers.
            List<TeamsIdentifier> assetIdsToEdit = (List<TeamsIdentifier>) selectionContextTask.execute(
                    taskRequest, internalSession).getResultObject();

            // Files are written before the event is built, so the event is published only after
            // every file is written; an IOException skips the event and rolls back.
            createAssetIdFilesInManagedDirectory(assetIdsToEdit, destinationDirectory);

            Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.BULK_EDIT_ASSETS_JOB_CREATION);
            teamsEvent.setObjectData(jobId.toString(), jobId.toString(), "BULKEDITJOB");

            List<NameValue> dataList = new ArrayList<NameValue>(3);
            // The event data holds one entry, the ProcessInstanceId string copied unchanged from
            // the message.
            dataList.add(new NameValue("ProcessInstanceId", mapMessage.getString("ProcessInstanceId")));
            teamsEvent.setData(dataList);
            teamsEvent.setMessage("Bulk Edit job created successfully.");
            EventPublisher.sendTeamsEvent(teamsEvent, false, internalSession);
        } catch (Throwable t) {
            // Catching Throwable keeps every failure inside onMessage; the message and then the
            // full stack trace, rendered into a string, are logged as errors.
            log.error("error processing message" + t.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            log.error(sw.toString());
            // Marks the container-managed transaction for rollback instead of rethrowing.
            _context.setRollbackOnly();
        } finally {
            // Runs on success and on failure; the context may be null when no task set one, and a
            // close failure is only logged so it cannot change the outcome.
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

    // Splits the identifiers into files named assetIdsList1, assetIdsList2 and so on, one
    // identifier per line, at most batchSize per file; with batchSize 1000 and 2500 identifiers
    // the files hold 1000, 1000 and 500, while an empty list writes no file and a file of the same
    // name is overwritten.
    private void createAssetIdFilesInManagedDirectory(List<TeamsIdentifier> teamsIds, String destinationDirectory)
            throws IOException {
        int fileId = 1;
        int teamsIdCount = 0;
        File outputFile = new File(destinationDirectory, "assetIdsList" + fileId);
        StringBuilder sb = new StringBuilder("");

        for (TeamsIdentifier teamsId : teamsIds) {
            // The flush happens when the first identifier of a new batch arrives, not after the
            // last one of the full batch; at count 1000 file 1 is written and the name moves to
            // file 2 before identifier 1001 is appended.
            if (teamsIdCount != 0 && teamsIdCount % batchSize == 0) {
                FileWriter fileWriter = new FileWriter(outputFile);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                bufferedWriter.write(sb.toString());
                bufferedWriter.close();
                // The pre-increment advances fileId before the next name is built.
                outputFile = new File(destinationDirectory, "assetIdsList" + ++fileId);
                sb.delete(0, sb.length());
            }
            sb.append(teamsId.asString() + "\n");
            teamsIdCount++;
        }
        // Writes the remaining partial or full batch left after the loop; nothing is written when
        // the list was empty.
        if (sb.length() > 0) {
            outputFile = new File(destinationDirectory, "assetIdsList" + fileId);
            FileWriter fileWriter = new FileWriter(outputFile);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(sb.toString());
            bufferedWriter.close();
        }
    }

}
