/*
 * Consumes a queued map message for a bulk-edit job: it turns the serialized selection into asset
 * identifiers under a local session opened for the named login, writes those identifiers into
 * numbered text files in the given directory, links them to the job and publishes a workflow event
 * carrying the job id. onMessage drives the whole flow, and createAssetIdFilesInManagedDirectory
 * only splits the identifier list into files. Per-message state lives in locals. The finally block
 * logs out any session that was created and closes any storage context the tasks attached to the
 * shared TaskRequest.
 */
package com.eldanex.server.asset.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.interfaces.AuthenticationServiceLocal;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.server.job.task.SaveJobAssetsTask;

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
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Message driven bean responsible for handling asynchronous messages related to
 * asynchronous request to Create Bulk Edit Job and notify the user.
 * 
 */
@MessageDriven(activationConfig = { @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/eldanex/bulk-edit-job-creation"),
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") })
@Resources({ @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events") })
public class BulkEditJobCreationMessageBean implements MessageListener {

	private static final Log log = LogFactory.getLog(BulkEditJobCreationMessageBean.class);

	// Injected by the container; onMessage uses it only to mark the transaction for rollback when
	// processing fails.
	@Resource
	private MessageDrivenContext _context;

	protected MessageDrivenContext getMessageDrivenContext() {
		return _context;
	}

	public void onMessage(Message message) {
		log.trace(">>onMessage()");
		// Created before the try so the finally block can close whatever storage context the tasks
		// opened on it, even when an early step throws.
		TaskRequest taskRequest = new TaskRequest();
		SelectionContext context = null;
		SecuritySession internalSession = null;
		String loginName = null;
		AuthenticationServiceLocal authenticationServiceLocal = null;
		Context ctx = null;
		try {
			// A message that is not a MapMessage, or that lacks SELECTION_CONTEXT, throws here and
			// goes to the catch block, which requests a rollback.
			MapMessage mapMessage = (MapMessage) message;
			context = (SelectionContext) ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("SELECTION_CONTEXT"));
			SelectionContextTask selectionContextTask = new SelectionContextTask(context);
			loginName = mapMessage.getString("PARAMETER__LOGIN_NAME");
			Long jobId = mapMessage.getLong("JOB_ID");
			String destinationDirectory = mapMessage.getString("MANAGED_DIRECTORY");
			ctx = new InitialContext();
			authenticationServiceLocal = (AuthenticationServiceLocal) ctx
					.lookup("java:module/AuthenticationBean!com.eldanex.security.session.interfaces.AuthenticationServiceLocal");
			// The tasks below run under a server-side session created for the login named in the
			// message, not under the sender's own session.
			internalSession = authenticationServiceLocal.createLocalSession(loginName);
			//handle session logging
			if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
				LogUtils.setSessionLogData(internalSession, "ASYNC-SERVER");
			}
			// The selection is evaluated against current data at processing time, so the result
			// reflects the assets that match when the message is consumed.
			List<TeamsIdentifier> assetIdsToEdit = selectionContextTask
					.execute(taskRequest, internalSession).getResultObject();
			createAssetIdFilesInManagedDirectory(assetIdsToEdit,destinationDirectory);
			// A null or empty result skips linking assets to the job, but the success event below
			// is still published.
			if(assetIdsToEdit!=null && assetIdsToEdit.size()>0){
				List<AssetIdentifier> assetIds=new ArrayList<>();
				for(TeamsIdentifier assetId:assetIdsToEdit){
					// Each identifier is carried over through its string form, so the job stores
					// exactly the values that were written to the files.
					assetIds.add(new AssetIdentifier(assetId.asString()));
				}
				SaveJobAssetsTask saveJobAssetsTask = new SaveJobAssetsTask(jobId, assetIds);
				saveJobAssetsTask.execute(taskRequest, internalSession);
			}
			createAssetIdFilesInManagedDirectory(assetIdsToEdit,destinationDirectory);
			Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.BULK_EDIT_ASSETS_JOB_CREATION);
			// The job id serves as both object id and name, and it is also repeated in the JobId
			// data entry below.
			teamsEvent.setObjectData(jobId.toString(), jobId.toString(), "BULKEDITJOB");
			List<NameValue> dataList = new ArrayList<NameValue>(1);
			dataList.add(new NameValue("JobId", jobId.longValue()));
			teamsEvent.setData(dataList);
			teamsEvent.setMessage("Bulk Edit job created successfully.");
			// Sent with the internal session, so the event is attributed to the login named in the
			// message.
			EventPublisher.sendTeamsEvent(teamsEvent, false, internalSession);
		} catch (Throwable t) {
			log.error("error processing message" + t.getMessage());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			log.error(sw.toString());
			// Marks the container-managed transaction for rollback, so the work done in this call
			// and the receipt of the message are not committed.
			_context.setRollbackOnly();
		} finally {
			// Logout runs before the storage context is closed because LogoutTask itself executes
			// against the same taskRequest.
			try {
				// no session to log out of if session creation failed
				if (internalSession != null) {
					(new LogoutTask(true, internalSession.getUserId().toString(), null, Integer.valueOf(internalSession.getId()), false)).execute(
							taskRequest, internalSession);
				}
			} catch (BaseTeamsException ex) {
				log.warn("An error occurred while logging out");
				LogUtils.logException(ex, null, false);
			}
			try {
				if (taskRequest.getStorageContext() != null) {
					taskRequest.getStorageContext().close();
				}
			} catch (BaseTeamsException ex) {
				log.warn("An error occurred while closing connections");
				LogUtils.logException(ex, null, false);
			}
			// Pooled listener threads are reused, so the per-thread session log data set earlier
			// is cleared on every path.
			if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
				LogUtils.clearSessionLogData("ASYNC-SERVER");
			}
		}
		log.trace("<<onMessage()");
	}

	// Writes identifiers one per line, at most batchSize per file, as assetIdsList1, assetIdsList2
	// and so on. For example, with 2500 ids and a batch of 1000, files 1 and 2 hold 1000 each and
	// file 3 holds 500.
	private void createAssetIdFilesInManagedDirectory(List<TeamsIdentifier> teamsIds,String destinationDirectory) throws IOException, BaseTeamsException {
		int fileId=1;
		int teamsIdCount=0;
		File outputFile=new File(destinationDirectory,"assetIdsList"+fileId);
		// Checks the first output path against directory traversal before any file is written.
		FilenameConflictUtils.verifyFilePathForDataTraversal(outputFile); // Verifying for data traversal
		StringBuilder sb=new StringBuilder("");
		// The per-file limit comes from a system setting, with 1000 as the fallback value.
		int batchSize=SystemSettingTaskHelper.getIntSystemSetting("COMMON", "CLIENT", "BULK_OPERATIONS_ASSET_LIMIT",1000);
		for(TeamsIdentifier teamsId:teamsIds){
			// Flushes before adding the id at each multiple of batchSize. In the example, this
			// happens at counts 1000 and 2000, and the count of 0 is excluded so no empty first
			// file is written.
			if(teamsIdCount!=0 && teamsIdCount%batchSize==0){
				FileWriter fileWriter=new FileWriter(outputFile);
				BufferedWriter bufferedWriter=new BufferedWriter(fileWriter);
				bufferedWriter.write(sb.toString());
				bufferedWriter.close();
				// Pre-increment: the next file number is bumped before it is used in the name.
				outputFile=new File(destinationDirectory,"assetIdsList"+ ++fileId);
				sb.delete(0, sb.length());
			}
			sb.append(teamsId.asString()+"\n");
			teamsIdCount++;
		}
		// Writes the last partial or full batch. An empty list leaves sb empty, so no file is
		// created.
		if(sb.length()>0){
			outputFile=new File(destinationDirectory,"assetIdsList"+fileId);
			FileWriter fileWriter=new FileWriter(outputFile);
			BufferedWriter bufferedWriter=new BufferedWriter(fileWriter);
			bufferedWriter.write(sb.toString());
			bufferedWriter.close();
		}
	}

}
