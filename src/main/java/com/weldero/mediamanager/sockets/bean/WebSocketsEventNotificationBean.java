/*
 * Turns each workflow or job event arriving on a JMS queue into web socket notifications and hands
 * them, with their recipients, to the shared WebSocketsCommunicationManager. onMessage rebuilds
 * the event into the srcEvent field and builds a notification list from the event id. For each
 * notification it picks recipients by category and passes both to the manager. The helper methods
 * read srcEvent and share one lazily created TaskRequest, so onMessage must set srcEvent before
 * they run. Whatever storage context that request opened is closed once the message has been
 * handled.
 */
package com.weldero.mediamanager.sockets.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.container.task.GetContainersByIdTask;
import com.eldanex.server.security.session.task.AuthenticateUserSessionTask;
import com.eldanex.server.security.task.RetrieveUserGroupUsersTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.weldero.job.JobClass;
import com.weldero.mediamanager.sockets.ActivityNotification;
import com.weldero.mediamanager.sockets.AssignmentNotification;
import com.weldero.mediamanager.sockets.DownloadContentNotification;
import com.weldero.mediamanager.sockets.FolderNotification;
import com.weldero.mediamanager.sockets.GenericNotification;
import com.weldero.mediamanager.sockets.Notification;
import com.weldero.mediamanager.sockets.ReviewJobSyncNotification;
import com.weldero.mediamanager.sockets.WebSocketsCommunicationManager;
import com.weldero.mediamanager.sockets.WebSocketsConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Bound to a JMS queue through activation config; the XA connection factory is declared as a
 * resource for the container to inject or look up.
 */
@MessageDriven(activationConfig =
{
        @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/ws-event-notify"),
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")})
@Resources(
{@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA")})
public class WebSocketsEventNotificationBean implements MessageListener
{

    private static final Log log = LogFactory.getLog(WebSocketsEventNotificationBean.class);
    // Created lazily by getTaskRequest and shared by every backend task run for the current
    // message; onMessage closes its storage context when it is non-null.
    private TaskRequest request = null;
    // Event rebuilt from the incoming message; every helper below reads recipients, ids and data
    // from it instead of taking it as an argument.
    private Event srcEvent = null;
    // Nothing in this class assigns it, so getActiveWebSocketUsers reads the manager's session map
    // while this stays null.
    private Set<UserIdentifier> activeWebSocketUsers = null;

    @Override
    public void onMessage(Message message)
    {
        log.trace(">>onMessage()");
        try
        {
            // The cast assumes a MapMessage; any other message type throws ClassCastException,
            // which the Throwable catch below logs, and nothing is sent.
            srcEvent = EventUtils.buildEvent((MapMessage) message);
            // A null list means the import finished with failures and no container id, so nothing
            // is sent for this event.
            List<Notification> notifications = getNotificationForEvents();
            // Incase of failures on folder import job, we ignore the import event source.
            if (notifications != null && notifications.size() > 0) {
                for (Notification notification:notifications) {
                    // Recipients are resolved per notification, because one activity event can
                    // yield both a folder notification and an activity notification with different
                    // categories.
                    Set<UserIdentifier> applicableUsers = getApplicableActiveUsersForNotification(notification);
                    WebSocketsCommunicationManager.getInstance().handleEventNotification(notification, applicableUsers);
                }
            }
        }
        catch (Throwable t)
        {
            // Catching Throwable keeps any failure from escaping the listener; the message is only
            // logged, never retried from here.
            log.error("An error occurred while sending data to socket clients: " + t, t);
        }
        finally
        {
            if (request != null)
            {
                try
                {
                    // Runs even after an exception, so backend connections opened by group lookups
                    // or session checks are released for this message.
                    request.getStorageContext().close();
                }
                catch (BaseTeamsException e)
                {
                    log.warn("Unable to release connections..");
                }
            }
        }
        log.trace("<<onMessage()");
    }

    // Picks the notification class by which id set in WebSocketsConstants holds the event id, then
    // sets the event type from the exact id. Object id, name and message default to the event's
    // own values, but the folder branch overrides them. Example: ACTIVITY_COMPLETED_WF with data
    // ACTIVITY_CLASS=import and Container Id=42 returns two entries: first a folder notification
    // for object 42, then the activity notification.
    private List<Notification> getNotificationForEvents()
    {
        List<Notification> notifications = new ArrayList<Notification>();
        Notification notification = null;
        TeamsIdentifier eventId = srcEvent.getEventId();
        log.trace("Constructing notification from event with id:" + eventId + " for object:" + srcEvent.getObjectId());

        String type = null;
        String objId = srcEvent.getObjectId();
        String objName = srcEvent.getObjectName();
        String message = srcEvent.getMessage();

        // Branches are checked in order and the id sets don't share members, so each event id
        // matches at most one branch; an unmatched id falls through to GenericNotification with a
        // null type.
        if (WebSocketsConstants.ACTIVITY_EVENT_IDS.contains(eventId))
        {
            notification = new ActivityNotification();
            if (WorkflowEvents.ACTIVITY_COMPLETED_WF.equals(eventId))
            {
                type = ActivityNotification.TYPE.ACTIVITY_COMPLETED.name();
                String containerId = null;
                boolean importCompletedEvent =false;
                // Names are matched case-insensitively here, so "container id" also counts; a
                // later entry with the same name overwrites the earlier value.
                for(NameValue eData : srcEvent.getData()){
                    if("Container Id".equalsIgnoreCase(eData.getName())){
                        containerId = eData.getValue();
                    }else if("ACTIVITY_CLASS".equalsIgnoreCase(eData.getName()) && JobClass.IMPORT.name().equalsIgnoreCase(eData.getValue())){
                        importCompletedEvent =true;
                    }
                }
                // The extra folder notification needs both the import activity class and a
                // container id; without the id there is no folder to refresh.
                if(importCompletedEvent && containerId!=null){
                    FolderNotification folderNotification = new FolderNotification();
                    folderNotification.setEventType(FolderNotification.TYPE.FOLDER_CONTENTS_UPDATED.name());
                    folderNotification.setMessage("Folder Contents Updated");
                    folderNotification.setObjectId(containerId);
                    folderNotification.setObjectName("Assets added into folder");
                    notifications.add(folderNotification);
                }
            }
            else if (WorkflowEvents.ACTIVITY_STARTED_WF.equals(eventId))
            {
                type = ActivityNotification.TYPE.ACTIVITY_STARTED.name();
            }
        }
        else if (WebSocketsConstants.FOLDER_EVENT_IDS.contains(eventId))
        {
            // The event's own message is replaced with a fixed text for every folder notification.
            notification = new FolderNotification();
            type = FolderNotification.TYPE.FOLDER_CONTENTS_UPDATED.name();
            message = "Folder Contents Updated";

            // Import results are reported against the target container rather than the job object,
            // so objId and objName are swapped out below.
            if (EventConstants.IMPORT_JOB_FINISHED_EVENT_ID.equals(eventId))
            {
                String containerId = null;
                int failedCount = 0;
                for (NameValue eData : srcEvent.getData())
                {
                    if ("Container Id".equalsIgnoreCase(eData.getName()))
                    {
                        containerId = eData.getValue();
                    }
                    else if ("Fail Count".equalsIgnoreCase(eData.getName()))
                    {
                        // A non-numeric "Fail Count" throws NumberFormatException, which reaches
                        // the catch in onMessage, so no notification goes out for that event.
                        failedCount = Integer.parseInt(eData.getValue());
                    }
                }
                // Example: Fail Count 3 with no Container Id returns null. Fail Count 0 with no
                // Container Id continues, leaving objId null.
                if (containerId == null && failedCount > 0)
                {
                    return null;
                }
                objId = containerId;
                objName = "Assets imported into folder";
            }
        }
        else if (WebSocketsConstants.DOWNLOAD_EVENT_IDS.contains(eventId))
        {
            notification = new DownloadContentNotification();

            if (EventConstants.EXPORT_JOB_FINISHED_EVENT_ID.equals(eventId))
            {
                type = DownloadContentNotification.TYPE.DOWNLOAD_CONTENT_READY.name();
            }
        }
        else if (WebSocketsConstants.TASK_EVENT_IDS.contains(eventId))
        {
            notification = new AssignmentNotification();

            if (EventConstants.TASK_STARTED_EVENT_ID.equals(eventId))
            {
                type = AssignmentNotification.TYPE.ASSIGNMENT_CREATED.name();
            }
            else if (EventConstants.TASK_UPDATED_EVENT_ID.equals(eventId))
            {
                type = AssignmentNotification.TYPE.ASSIGNMENT_UPDATED.name();
            }
            else if (EventConstants.TASK_COMPLETED_EVENT_ID.equals(eventId))
            {
                type = AssignmentNotification.TYPE.ASSIGNMENT_COMPLETED.name();
            }
            else if(EventConstants.TASK_ASSIGNEES_UPDATED_EVENT_ID.equals(eventId))
            {
                type = AssignmentNotification.TYPE.ASSIGNMENT_REASSIGNED.name();
            }
        }
        else if (WebSocketsConstants.REVIEW_EVENT_IDS.contains(eventId))
        {
            notification = new ReviewJobSyncNotification();
            if (WorkflowEvents.REVIEWJOB_ASSETS_SYNC_STARTED_WF.equals(eventId))
            {
                type = ReviewJobSyncNotification.TYPE.HIGHTAIL_SYNC_STARTED.name();
            }
            else if (WorkflowEvents.REVIEWJOB_ASSETS_SYNC_COMPLETED_WF.equals(eventId))
            {
                type = ReviewJobSyncNotification.TYPE.HIGHTAIL_SYNC_COMPLETED.name();
            }
        }
        //other handlers goes here for remaining notifications
        else
        {
            notification = new GenericNotification();
        }
        // Shared setters run for every branch; type stays null when the id is in a set but matches
        // none of the inner checks.
        notification.setEventType(type);
        notification.setMessage(message);
        notification.setObjectId(objId);
        notification.setObjectName(objName);
        // Data is filtered by the notification's category, so the category getter must already
        // reflect the concrete class chosen above.
        Map<String, String> notificationData = getNotificationDataFromEvent(srcEvent, notification);
        notification.setData(notificationData);
        notifications.add(notification);
        return notifications;
    }

    // Copies only a fixed allowlist of event data entries per category, matching names
    // case-sensitively. Categories not listed here, such as folders, get no data. Returns null
    // rather than an empty map when nothing matched.
    private Map<String, String> getNotificationDataFromEvent(Event srcEvent, Notification notification)
    {
        Map<String, String> data = new HashMap<String, String>();
        NameValue[] eventData = srcEvent.getData();
        if (eventData != null)
        {
            for (NameValue eData : eventData)
            {
                if (notification.getCategory().equals(Notification.CATEGORY.ACTIVITIES))
                {
                    if (eData.getName().equals("ACTIVITY_CLASS"))
                    {
                        // Some keys are lowercased, such as "activity_class", while others like
                        // ACTIVITY_NAME, SYNC_STATUS and ACTIVITY_ID keep their case; clients read
                        // them by these exact keys.
                        data.put("ACTIVITY_CLASS".toLowerCase(), eData.getValue());
                    }
                    else if (eData.getName().equals("ACTIVITY_NAME"))
                    {
                        data.put("ACTIVITY_NAME", eData.getValue());
                    }
                }
                else if (notification.getCategory().equals(Notification.CATEGORY.ASSIGNMENTS))
                {
                    if (eData.getName().equals("Task Completed By"))
                    {
                        data.put("Task Completed By".toLowerCase(), eData.getValue());
                    }
                    else if (eData.getName().equals("Task Updated By"))
                    {
                        data.put("Task Updated By".toLowerCase(), eData.getValue());
                    }
                }
                else if (notification.getCategory().equals(Notification.CATEGORY.DOWNLOADS))
                {
                    if (eData.getName().equals("EXPORT_ZIP_NAME"))
                    {
                        data.put("EXPORT_ZIP_NAME".toLowerCase(), eData.getValue());
                    }
                    else if (eData.getName().equals("EXPORT_SIZE"))
                    {
                        data.put("EXPORT_SIZE".toLowerCase(), eData.getValue());
                    }
                    else if (eData.getName().equals("TRANSFER_SCHEME_NAME"))
                    {
                        data.put("TRANSFER_SCHEME_NAME".toLowerCase(), eData.getValue());
                    }
                }
                else if (notification.getCategory().equals(Notification.CATEGORY.REVIEWS))
                {
                    if ("SYNC_STATUS".equals(eData.getName()))
                    {
                        data.put("SYNC_STATUS", eData.getValue());
                    }
                    else if ("ACTIVITY_ID".equals(eData.getName()))
                    {
                        data.put("ACTIVITY_ID", eData.getValue());
                    }
                }
            }
        }
        // Example: a download event carrying only an unrelated entry gives an empty map, so the
        // notification's data is set to null.
        return data.isEmpty() ? null : data;
    }

    // Activity, review and folder notifications go only to the user who raised the event, and
    // assignments go to the task's assignees. Downloads go to the raising user only when the job
    // is marked downloadable. Any other case, including a non-downloadable download, returns an
    // empty set.
    private Set<UserIdentifier> getApplicableActiveUsersForNotification(Notification notification)
    {
        Set<UserIdentifier> userIds = new HashSet<UserIdentifier>();
        Notification.CATEGORY category = notification.getCategory();
        if (category.equals(Notification.CATEGORY.ACTIVITIES))
        {
            // Send notification to the user who raised the activity event..
            userIds.add(srcEvent.getUserId());
            return userIds;
        }
        else if (category.equals(Notification.CATEGORY.DOWNLOADS))
        {
            // Only downloadable jobs notify the user who raised the event
            if (hasDownloadContent(notification))
            {
                userIds.add(srcEvent.getUserId());
                return userIds;
            }
        }
        else if (Notification.CATEGORY.REVIEWS.equals(category))
        {
            // Send notification to user who raised the review sync event..
            userIds.add(srcEvent.getUserId());
            return userIds;
        }
        else if (category.equals(Notification.CATEGORY.ASSIGNMENTS))
        {
            // Assignment recipients can be groups, explicit user lists or all active users,
            // resolved from the event data below.
            userIds.addAll(getAllAssignmentUsers(notification));
            return userIds;
        }
        else if (category.equals(Notification.CATEGORY.FOLDERS))
        {
            // Send notification to user who started the folder import event..
            userIds.add(srcEvent.getUserId());
            return userIds;
        }
        return userIds;
    }

    // Reassignment events carry both existing and new assignee groups and users, while other task
    // events carry one group and one user list. Results are merged into a set, so a user found by
    // both group and id appears once.
    private Collection<UserIdentifier> getAllAssignmentUsers(Notification notification)
    {
        Set<UserIdentifier> userIds = new HashSet<UserIdentifier>();
        TeamsIdentifier eventId = srcEvent.getEventId();
        NameValue[] eventData = srcEvent.getData();
        String uIds = null;
        String userGroupId = null;
        String existingUserGroupId = null;
        String assignedUserGroupId = null;
        String existingUserIds = null;
        String assignedUserIds = null;
        // The event id check sits inside the loop, so each entry is read under the key names for
        // its event kind; entries under the other kind's names are ignored.
        for (NameValue data : eventData)
        {
            if (EventConstants.TASK_ASSIGNEES_UPDATED_EVENT_ID.equals(eventId))
            {
                if (data.getName().equals("Task Existng Assigned User Group"))
                {
                    existingUserGroupId = data.getValue();
                }
                else if (data.getName().equals("Task Existng Assigned User Ids"))
                {
                    existingUserIds = data.getValue();
                }

                else if (data.getName().equals("Task Newly Assigned User Group"))
                {
                    assignedUserGroupId = data.getValue();
                }
                else if (data.getName().equals("Task Newly Assigned User Ids"))
                {
                    assignedUserIds = data.getValue();
                }

            }
            else
            {
                if (data.getName().equals("Task Assigned Group"))
                {
                    userGroupId = data.getValue();
                }
                else if (data.getName().equals("Task Assigned Users"))
                {
                    uIds = data.getValue();
                }
            }

        }
        // Both the old and new assignees are notified on reassignment, so removed and added users
        // both see the change.
        if (EventConstants.TASK_ASSIGNEES_UPDATED_EVENT_ID.equals(eventId))
        {
            if (StringUtils.isNotBlank(existingUserGroupId) || StringUtils.isNotBlank(assignedUserGroupId))
            {
                // Group id "1" on either side short-circuits to every user with an open web socket
                // session, and the explicit user id lists are then skipped.
                if ("1".equals(existingUserGroupId) || "1".equals(assignedUserGroupId))
                {
                    // All users group..
                    userIds.addAll(getActiveWebSocketUsers());
                    return userIds;
                }

                // Get all user ids for the user groups and send the notification.
                userIds.addAll(getUserIdsForGroup(existingUserGroupId));

                // Get all user ids for the newly assigned user groups and send the notification.
                userIds.addAll(getUserIdsForGroup(assignedUserGroupId));
            }

            // Now Add Newly Assigned User Ids and Existing assigned user ids
            userIds.addAll(getUserIdsFromString(assignedUserIds));
            userIds.addAll(getUserIdsFromString(existingUserIds));
        }
        else
        {
            // Same group rule as the reassignment branch: "1" means all active socket users, and
            // other ids are expanded through the group lookup.
            if (StringUtils.isNotBlank(userGroupId))
            {
                if (userGroupId.equals("1"))
                {
                    // All users group..
                    userIds.addAll(getActiveWebSocketUsers());
                    return userIds;
                }

                // Get all user ids and send the notification.
                userIds.addAll(getUserIdsForGroup(userGroupId));
            }
            // Explicit user ids are added after any group members; a blank list adds nothing.
            userIds.addAll(getUserIdsFromString(uIds));
        }


        return userIds;
    }

    // The manager's map key set serves as the active-user set; callers only pass it to addAll, so
    // it is not changed here.
    private Set<UserIdentifier> getActiveWebSocketUsers()
    {

        return activeWebSocketUsers == null ? WebSocketsCommunicationManager.getInstance().getUserWebSocketSessions().keySet() : activeWebSocketUsers;
    }

    // Expands a numeric group id into member user ids with a backend task. A blank id gives an
    // empty set. A non-numeric id or a backend error is logged as a warning and also gives an
    // empty set, so one bad group doesn't block other recipients.
    private Set<UserIdentifier> getUserIdsForGroup(String userGroupId)
    {
        Set<UserIdentifier> userIds = new HashSet<UserIdentifier>();
        if (StringUtils.isNotBlank(userGroupId))
        {
            List<TeamsUser> users;
            try
            {
                // Runs with a null security session and the shared TaskRequest, so its storage
                // context is closed in onMessage's finally block.
                users = (List<TeamsUser>) new RetrieveUserGroupUsersTask(new TeamsNumberIdentifier(Long.valueOf(userGroupId))).execute(getTaskRequest(), (SecuritySession) null)
                        .getResultObject();
                if (users != null && !users.isEmpty())
                {
                    for (TeamsUser user : users)
                    {
                        userIds.add(user.getUserId());
                    }
                }
            }
            catch (NumberFormatException e)
            {
                log.warn("Invalid group id:" + userGroupId);
            }
            catch (BaseTeamsException e)
            {
                log.warn("Error occurred while retrieving user group:" + userGroupId);
            }
        }
        return userIds;
    }

    // Splits a comma-separated id list without trimming; example: "u1,u2" gives two identifiers,
    // while "u1, u2" keeps the leading space in " u2".
    private Set<UserIdentifier> getUserIdsFromString(String uIdsString)
    {
        Set<UserIdentifier> uIds = new HashSet<UserIdentifier>();
        if (StringUtils.isNotBlank(uIdsString))
        {
            String[] userIds = uIdsString.split(",");
            if (userIds != null && userIds.length > 0)
            {
                for (String id : userIds)
                {
                    uIds.add(new UserIdentifier(id));
                }
            }
        }
        return uIds;
    }

    // True only when an "isDownloadable" entry, name matched case-insensitively, has the value
    // "true" in any case. Null event data returns false without the trace log.
    private boolean hasDownloadContent(Notification notification)
    {
        String jobId = srcEvent.getObjectId();
        boolean isDownloadableJob = false;
        NameValue data[] = srcEvent.getData();
        if (data != null)
        {
            for (NameValue dataEntry : data)
            {
                if (dataEntry.getName().equalsIgnoreCase("isDownloadable") && dataEntry.getValue().equalsIgnoreCase(Boolean.TRUE.toString()))
                {
                    isDownloadableJob = true;
                    break;
                }
            }
            if (!isDownloadableJob)
            {
                log.trace("Ignoring notification for non downloadable job:" + jobId);
            }

        }
        return isDownloadableJob;
    }

    // Lazily creates the per-message request so that group lookups and session checks share one
    // storage context.
    private TaskRequest getTaskRequest()
    {
        if (request == null)
        {
            request = new TaskRequest();
        }
        return request;
    }

    // Authenticates each session in turn and returns the first that passes, or null when none does
    // or the set is null or empty. Each session that fails has its socket connections closed
    // through the manager before the next is tried.
    private SecuritySession getSecuritySession(Set<SecuritySession> sessions)
    {
        SecuritySession session = null;
        if (sessions != null && !sessions.isEmpty())
        {
            AuthenticateUserSessionTask task = new AuthenticateUserSessionTask();
            for (SecuritySession s : sessions)
            {
                try
                {
                    // The result is discarded; only whether execute throws decides if the session
                    // is still valid.
                    task.execute(getTaskRequest(), s).getResultObject();
                    session = s;
                    break;
                }
                catch (BaseTeamsException e)
                {
                    log.warn("Session with id:" + s.getId() + " is invalidated, retrying with a different session..");
                    // Close the connection corresponding to this OTMM session.
                    WebSocketsCommunicationManager.getInstance().closeConnectionsForOtmmUserSession(s.getUserId(), s.getId());
                }
            }
        }
        return session;
    }


    // Checks whether the user can see the notification's object, using the first still-valid
    // session of that user. No valid session means false. Root folder ids pass without a lookup.
    // Otherwise the object must load as a container, and its name replaces the notification's
    // object name, so this call changes the notification it checks.
    private boolean hasViewPermissionForObjects(Notification notification, UserIdentifier uId)
    {
        Set<SecuritySession> sessions = WebSocketsCommunicationManager.getInstance().getOtmmUserSessions(uId);
        try
        {
            String objId = notification.getObjectId();
            SecuritySession session = getSecuritySession(sessions);
            if (session == null)
            {
                return false;
            }
            // A null object id makes the TeamsIdentifier constructor or the root check fail, which
            // lands in the catch below and returns false.
            boolean isRootFolder = isRootIdentifier(new TeamsIdentifier(objId), session);
            // Root folders are not checked against the ACL.
            if (isRootFolder)
            {
                return true;
            }
            List<AssetIdentifier> list = new ArrayList<AssetIdentifier>();
            list.add(new AssetIdentifier(objId));
            AssetDataLoadRequest dataLoadRequest = new AssetDataLoadRequest();
            GetContainersByIdTask task = new GetContainersByIdTask(list, dataLoadRequest);
            // The container load runs under the user's session, so an empty result means the user
            // can't see the object.
            List<Container> containers = task.execute(getTaskRequest(), session).getResultObject();
            if (containers == null || containers.isEmpty())
            {
                return false;
            }
            // Set the object name from the loaded container.
            notification.setObjectName(containers.get(0).getName());

        }
        catch (Exception e)
        {
            // Every exception, including backend errors unrelated to access rights, is reported as
            // missing permission and suppresses the notification for this user.
            log.trace("Ignoring notifcation for the user:" + uId.asString() + " as user doesn't have required permissions");
            return false;
        }
        return true;
    }

    // An id is a root when it equals the public tree id or the session user's id followed by "N"
    // or "Y", compared case-insensitively. Example: for user id u7, "u7Y" and "u7n" are roots, but
    // "u7" alone is not.
    private static boolean isRootIdentifier(TeamsIdentifier teamsId, SecuritySession session)
    {
        String id = teamsId.asString();
        if (!((NestedTreeUtils.PUBLIC_TREE_ID.asString() + "N").equalsIgnoreCase(id)) && !((NestedTreeUtils.PUBLIC_TREE_ID.asString() + "Y").equalsIgnoreCase(id))
                && !((session.getUserId().asString() + "N").equalsIgnoreCase(id)) && !((session.getUserId().asString() + "Y").equalsIgnoreCase(id)))
        {
            return false;
        }
        return true;
    }


}
