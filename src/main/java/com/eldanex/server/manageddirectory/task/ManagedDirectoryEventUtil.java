/*
 * Builds and publishes workflow events about a managed directory's lifecycle: created, updated,
 * deleted, content staged and content data staged. Each method makes an Event in the WORKFLOW
 * context with its own workflow constant and sets the object data to the directory id string, its
 * directory name and the type MANAGEDDIRECTORY. It then attaches a list of name-value entries and
 * a message, and hands the event to EventPublisher.sendTeamsEvent. The task classes call these
 * after their storage work and skip them when the request suppresses event sending. Every method
 * needs a non-null directory with a non-null id, since both the debug log and the object data
 * dereference it.
 */
package com.eldanex.server.manageddirectory.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * A class containing utilities for event publishing
 *
 */
public class ManagedDirectoryEventUtil {
	
	/**
	 * Public and static, so one logger is shared by all the send methods.
	 */
	public final static Log log = LogFactory.getLog(ManagedDirectoryEventUtil.class);
	
	/**
	 * CreateManagedDirectoryTask calls this only after the record is saved and the fully qualified
	 * path is set, so the payload carries the real id and path.
	 */
	public static void sendCreateManagedDirectoryEvent(ManagedDirectory managedDirectory, SecuritySession session) throws BaseTeamsException {
	    log.debug("Sending create managed directory event for the managed directory:" + managedDirectory.getManagedDirectoryId().toString());
	    Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.CREATE_MANAGED_DIRECTORY_WF);
		teamsEvent.setObjectData(managedDirectory.getManagedDirectoryId().asString(), managedDirectory.getDirectoryName(), "MANAGEDDIRECTORY");
		// The JobId entry is always present: it holds the job id as a string, or null when the
		// directory has no job.
		List<NameValue> dataList = new ArrayList<NameValue>(3);
        dataList.add(new NameValue("CurrentWorkItemId",managedDirectory.isDownloadable()));
        dataList.add(new NameValue("JobId",getJobIdStr(managedDirectory)));
        dataList.add(new NameValue("ManagedDirectoryFullPath", managedDirectory.getFullyQualifiedPath()));
        teamsEvent.setData(dataList);
		teamsEvent.setMessage("Managed Directory is created successfully");
		EventPublisher.sendTeamsEvent(teamsEvent, false, session);
	}
	
    /**
     * Same payload as the create event; only the workflow constant and the message differ.
     */
    public static void sendUpdateManagedDirectoryEvent(ManagedDirectory managedDirectory, SecuritySession session) throws BaseTeamsException{
        log.debug("Sending update managed directory event for the managed directory:"
                + managedDirectory.getManagedDirectoryId().toString());
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.UPDATE_MANAGED_DIRECTORY_WF);
        teamsEvent.setObjectData(managedDirectory.getManagedDirectoryId().asString(), managedDirectory.getDirectoryName(), "MANAGEDDIRECTORY");
        List<NameValue> dataList = new ArrayList<NameValue>(3);
        dataList.add(new NameValue("CurrentWorkItemId",managedDirectory.isDownloadable()));
        dataList.add(new NameValue("JobId",getJobIdStr(managedDirectory)));
        dataList.add(new NameValue("ManagedDirectoryFullPath", managedDirectory.getFullyQualifiedPath()));
        teamsEvent.setData(dataList);
        teamsEvent.setMessage("Managed Directory is updated successfully");
        EventPublisher.sendTeamsEvent(teamsEvent, false, session);
    }
    
    /**
     * DeleteManagedDirectoryTask calls this after removing the record and the folder, so the path
     * sent may no longer exist on disk.
     */
    public static void sendDeleteManagedDirectoryEvent(ManagedDirectory managedDirectory, SecuritySession session) throws BaseTeamsException{
        log.debug("Sending delete managed directory event for the managed directory:"
                + managedDirectory.getManagedDirectoryId().toString());
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.DELETE_MANAGED_DIRECTORY_WF);
        teamsEvent.setObjectData(managedDirectory.getManagedDirectoryId().asString(), managedDirectory.getDirectoryName(), "MANAGEDDIRECTORY");
        List<NameValue> dataList = new ArrayList<NameValue>(3);
        dataList.add(new NameValue("CurrentWorkItemId",managedDirectory.isDownloadable()));
        dataList.add(new NameValue("JobId",getJobIdStr(managedDirectory)));
        dataList.add(new NameValue("ManagedDirectoryFullPath", managedDirectory.getFullyQualifiedPath()));
        teamsEvent.setData(dataList);
        teamsEvent.setMessage("Managed Directory is deleted successfully");
        EventPublisher.sendTeamsEvent(teamsEvent, false, session);
    }
	
    /**
     * Unlike the other events, JobId is added as a long and left out entirely when null, and a
     * DATA_MAP entry is added. The directory's process instance, when it has one, goes as
     * ProcessInstanceId: the id by which BPMRouteActiveStepBean routes that process.
     */
    public static void sendManagedDirectoryContentStagedEvent(ManagedDirectory managedDirectory, SecuritySession session) throws BaseTeamsException {
        log.debug("Sending content staged to managed directory event for the managed directory:" + managedDirectory.getManagedDirectoryId().toString());
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.MANAGED_DIRECTORY_CONTENT_STAGED_WF);
        teamsEvent.setObjectData(managedDirectory.getManagedDirectoryId().asString(), managedDirectory.getDirectoryName(), "MANAGEDDIRECTORY");

        // Up to five entries may be added here; the capacity of 3 only sizes the first allocation,
        // and the list grows as needed.
        List<NameValue> dataList = new ArrayList<NameValue>(3);
        dataList.add(new NameValue("CurrentWorkItemId", managedDirectory.isDownloadable()));
        // A job id of 42 is sent here as the long 42, whereas getJobIdStr gives the other events
        // the string "42".
        if(managedDirectory.getJobId() != null) dataList.add(new NameValue("JobId", managedDirectory.getJobId().longValue()));
        if(managedDirectory.getProcessInstanceId() != null) dataList.add(new NameValue("ProcessInstanceId", managedDirectory.getProcessInstanceId().asString()));
        dataList.add(new NameValue("ManagedDirectoryFullPath", managedDirectory.getFullyQualifiedPath()));
        // The DATA_MAP value is this one-entry map, serialized by ObjectSerializationUtils and
        // then Base64-encoded, so a receiver must decode and deserialize it to read
        // isContentStaged.
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("isContentStaged", true);
        try {
            dataList.add(new NameValue("DATA_MAP", new String(Base64.encodeBase64(ObjectSerializationUtils.serializeObject(data)))));
        } catch (IOException e) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
        }
        teamsEvent.setData(dataList);
        teamsEvent.setMessage("Content to Managed Directory is staged successfully");
        EventPublisher.sendTeamsEvent(teamsEvent, false, session);
    }
    
    /**
     * Same three entries as the create event, with JobId as a nullable string, under the content
     * data staged constant.
     */
    public static void sendManagedDirectoryContentDataStagedEvent(ManagedDirectory managedDirectory, SecuritySession session) throws BaseTeamsException {
        log.debug("Sending content data staged to managed directory event for the managed directory:" + managedDirectory.getManagedDirectoryId().toString());
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.MANAGED_DIRECTORY_CONTENT_DATA_STAGED_WF);
        teamsEvent.setObjectData(managedDirectory.getManagedDirectoryId().asString(), managedDirectory.getDirectoryName(), "MANAGEDDIRECTORY");

        List<NameValue> dataList = new ArrayList<NameValue>(3);
        dataList.add(new NameValue("CurrentWorkItemId", managedDirectory.isDownloadable()));
        dataList.add(new NameValue("JobId", getJobIdStr(managedDirectory)));
        dataList.add(new NameValue("ManagedDirectoryFullPath", managedDirectory.getFullyQualifiedPath()));
        teamsEvent.setData(dataList);
        teamsEvent.setMessage("Content Data to Managed Directory is staged successfully");
        EventPublisher.sendTeamsEvent(teamsEvent, false, session);
    }
 
    /**
     * String.valueOf on a Long resolves to the Object overload, which would turn null into the
     * text "null"; the guard keeps a missing job as a real null, while 42 becomes "42".
     */
    private static String getJobIdStr(ManagedDirectory managedDirectory) {
        String jobIdStr = null;
        Long jobId = managedDirectory.getJobId();
        if (jobId != null)
            jobIdStr = String.valueOf(jobId);
        return jobIdStr;
    }
}
