/*
 * Builds and publishes the workflow events for the life of a managed directory: creation, update,
 * deletion, content staged and content data staged. The five public senders share one recipe and
 * differ only in the workflow event type and the message text. Each one logs the directory id,
 * creates a WORKFLOW-context Event, and tags it with the directory id, its directory name and the
 * object type "MANAGEDDIRECTORY". It then attaches three name-value pairs and hands the event to
 * EventPublisher. The create, delete and content-staged senders are called by the tasks in this
 * package, which skip them when the request suppresses event sending.
 */
package com.eldanex.server.manageddirectory.task;

import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * This class handles sending workflow event notifications related to managed directories
 * 
 */
public class ManagedDirectoryEventUtil
{
	/**
	 * Each sender logs at debug level through this logger before building its event.
	 */
	public static final Log log = LogFactory.getLog(ManagedDirectoryEventUtil.class);

	/**
	 * The directory and its id must be non-null. The id is dereferenced in the log line and in the
	 * object data, so a null id throws a NullPointerException before anything is published.
	 * CreateManagedDirectoryTask calls this only after the id and the fully qualified path are
	 * set.
	 */
	public static void sendCreateManagedDirectoryEvent(ManagedDirectory managedDirectory, SecuritySession session) throws BaseTeamsException
	{
		log.debug("Sending create managed directory event for the managed directory:" + managedDirectory.getManagedDirectoryId().toString());

		Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.CREATE_MANAGED_DIRECTORY_WF);
		// The object data carries the id as a string, the directory name and the fixed type tag.
		// CreateManagedDirectoryTask fills the directory name with the id when none was given.
		teamsEvent.setObjectData(managedDirectory.getManagedDirectoryId().asString(), managedDirectory.getDirectoryName(), "MANAGEDDIRECTORY");

		// A capacity of 3 matches the three entries added below.
		List<NameValue> dataList = new ArrayList<NameValue>(3);
		// The entry under the key CurrentWorkItemId carries the directory's downloadable flag as
		// its value.
		dataList.add(new NameValue("CurrentWorkItemId", managedDirectory.isDownloadable()));
		// A missing process instance id is sent as an empty string rather than null.
		dataList.add(new NameValue("ProcessInstanceId", getProcessInstanceIdStr(managedDirectory)));
		dataList.add(new NameValue("ManagedDirectoryFullPath", managedDirectory.getFullyQualifiedPath()));
		teamsEvent.setData(dataList);
		teamsEvent.setMessage("Managed Directory is created successfully");

		// Publishing can throw BaseTeamsException. The exception propagates to the calling task
		// after that task has already saved or changed the directory.
		EventPublisher.sendTeamsEvent(teamsEvent, false, session);
	}

	/**
	 * Sends the same payload as the create event, with only the event type and the message
	 * changed.
	 */
	public static void sendUpdateManagedDirectoryEvent(ManagedDirectory managedDirectory, SecuritySession session) throws BaseTeamsException
	{
		log.debug("Sending update managed directory event for the managed directory:" + managedDirectory.getManagedDirectoryId().toString());

		Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.UPDATE_MANAGED_DIRECTORY_WF);
		teamsEvent.setObjectData(managedDirectory.getManagedDirectoryId().asString(), managedDirectory.getDirectoryName(), "MANAGEDDIRECTORY");

		List<NameValue> dataList = new ArrayList<NameValue>(3);
		dataList.add(new NameValue("CurrentWorkItemId", managedDirectory.isDownloadable()));
		dataList.add(new NameValue("ProcessInstanceId", getProcessInstanceIdStr(managedDirectory)));
		dataList.add(new NameValue("ManagedDirectoryFullPath", managedDirectory.getFullyQualifiedPath()));
		teamsEvent.setData(dataList);
		teamsEvent.setMessage("Managed Directory is updated successfully");

		EventPublisher.sendTeamsEvent(teamsEvent, false, session);
	}

	/**
	 * DeleteManagedDirectoryTask calls this after removing the record and the folder. The path in
	 * the payload therefore names a location that was just deleted or was never there.
	 */
	public static void sendDeleteManagedDirectoryEvent(ManagedDirectory managedDirectory, SecuritySession session) throws BaseTeamsException
	{
		log.debug("Sending delete managed directory event for the managed directory:" + managedDirectory.getManagedDirectoryId().toString());

		Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.DELETE_MANAGED_DIRECTORY_WF);
		teamsEvent.setObjectData(managedDirectory.getManagedDirectoryId().asString(), managedDirectory.getDirectoryName(), "MANAGEDDIRECTORY");

		List<NameValue> dataList = new ArrayList<NameValue>(3);
		dataList.add(new NameValue("CurrentWorkItemId", managedDirectory.isDownloadable()));
		dataList.add(new NameValue("ProcessInstanceId", getProcessInstanceIdStr(managedDirectory)));
		dataList.add(new NameValue("ManagedDirectoryFullPath", managedDirectory.getFullyQualifiedPath()));
		teamsEvent.setData(dataList);
		teamsEvent.setMessage("Managed Directory is deleted successfully");

		EventPublisher.sendTeamsEvent(teamsEvent, false, session);
	}

	/**
	 * ContentStagedTask calls this with the directory it re-read after updating the content-staged
	 * flag.
	 */
	public static void sendManagedDirectoryContentStagedEvent(ManagedDirectory managedDirectory, SecuritySession session) throws BaseTeamsException
	{
		log.debug("Sending content staged to managed directory event for the managed directory:" + managedDirectory.getManagedDirectoryId().toString());

		Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.MANAGED_DIRECTORY_CONTENT_STAGED_WF);
		teamsEvent.setObjectData(managedDirectory.getManagedDirectoryId().asString(), managedDirectory.getDirectoryName(), "MANAGEDDIRECTORY");

		List<NameValue> dataList = new ArrayList<NameValue>(3);
		dataList.add(new NameValue("CurrentWorkItemId", managedDirectory.isDownloadable()));
		dataList.add(new NameValue("ProcessInstanceId", getProcessInstanceIdStr(managedDirectory)));
		dataList.add(new NameValue("ManagedDirectoryFullPath", managedDirectory.getFullyQualifiedPath()));
		teamsEvent.setData(dataList);
		teamsEvent.setMessage("Content to Managed Directory is staged successfully");

		EventPublisher.sendTeamsEvent(teamsEvent, false, session);
	}

	/**
	 * Sends the same payload as the content staged event, under the content data staged event
	 * type.
	 */
	public static void sendManagedDirectoryContentDataStagedEvent(ManagedDirectory managedDirectory, SecuritySession session) throws BaseTeamsException
	{
		log.debug("Sending content data staged to managed directory event for the managed directory:" + managedDirectory.getManagedDirectoryId().toString());

		Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.MANAGED_DIRECTORY_CONTENT_DATA_STAGED_WF);
		teamsEvent.setObjectData(managedDirectory.getManagedDirectoryId().asString(), managedDirectory.getDirectoryName(), "MANAGEDDIRECTORY");

		List<NameValue> dataList = new ArrayList<NameValue>(3);
		dataList.add(new NameValue("CurrentWorkItemId", managedDirectory.isDownloadable()));
		dataList.add(new NameValue("ProcessInstanceId", getProcessInstanceIdStr(managedDirectory)));
		dataList.add(new NameValue("ManagedDirectoryFullPath", managedDirectory.getFullyQualifiedPath()));
		teamsEvent.setData(dataList);
		teamsEvent.setMessage("Content Data to Managed Directory is staged successfully");

		EventPublisher.sendTeamsEvent(teamsEvent, false, session);
	}
	
	/**
	 * If a valid processInstanceId is present on a ManagedDirectory object grab it's
	 * string representation.
	 * 
	 * Otherwise send a blank string.
	 * 
	 * @param managedDirectory
	 * @return
	 */
	private static String getProcessInstanceIdStr(ManagedDirectory managedDirectory)
	{
		// For example, a directory saved without a process instance id yields "", so the
		// ProcessInstanceId entry is present in every event's data.
		ProcessInstanceId processInstanceId = managedDirectory.getProcessInstanceId();
		String processInstanceIdStr = "";
		if (processInstanceId != null)
		{
			processInstanceIdStr = processInstanceId.toString();
		}
		return processInstanceIdStr;

	}
}
