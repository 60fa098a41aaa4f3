package com.eldanex.server.container.util;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * This class contains helper methods for sending events as a result of
 * performing Container operations
 *
 * @see com.eldanex.event.EventPublisher
 */
public final class ContainerEventUtil {
    // Logger
    private static final Log log = LogFactory.getLog(ContainerEventUtil.class);

    private ContainerEventUtil() {
    }

    /**
     * Sends "Container Created Workflow" event for the Container created
     *
     * @param container
     * @param parentId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendCreateContainerEvent(Container container, String parentId, SecuritySession session)
            throws BaseTeamsException {
        // The second constructor argument differs per event kind here (4, 3, 8, 9); it is passed
        // through unchanged and its meaning is not defined in this class.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4,
                WorkflowEvents.CREATE_CONTAINER_EVENT_ID);
        // Container id, name and the "CONTAINER" object type identify the subject of the event;
        // getContainerId() and getContainerTypeId() must be non-null or this throws.
        teamsEvent.setObjectData(container.getContainerId().asString(), container.getName(), "CONTAINER");
        List<NameValue> dataList = new ArrayList<NameValue>(2);
        // parentId is stored as given, so a null parent is sent as a null value rather than being
        // omitted.
        dataList.add(new NameValue("Parent Container Id", parentId));
        dataList.add(new NameValue("Container Type Id", container.getContainerTypeId().asString()));
        teamsEvent.setData(dataList);
        teamsEvent.setMessage("Container is created successfully");
        // Published as a single event; the true flag is passed the same way by every method here
        // except the rendition event.
        EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }

    /**
     * Send Delete Container event for the deleted Containers
     *
     * @param assetIdentifiers
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendDeleteContainerEvent(AssetIdentifier[] assetIdentifiers, SecuritySession session)
            throws BaseTeamsException {
        // Send Event for the deleted asset
        Collection<Event> teamsEventCollection = new ArrayList<Event>();
        // One event is built per identifier and all are published together in one call; an empty
        // array still reaches sendTeamsEvents with a zero-length array.
        for (AssetIdentifier assetIdentifier : assetIdentifiers) {
            String id = assetIdentifier.asString();
            Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW,
                    3, WorkflowEvents.DELETE_CONTAINER_EVENT_ID);
            // Only the id is known after deletion, so the object name is sent as an empty string.
            teamsEvent.setObjectData(id, "", "CONTAINER");
            teamsEvent.setMessage("Container is deleted Successfully");
            teamsEventCollection.add(teamsEvent);
        }
        Event[] teamsEventArray = new Event[teamsEventCollection.size()];
        // toArray fills the presized array, so the reassignment returns the same instance.
        teamsEventArray = teamsEventCollection.toArray(teamsEventArray);
        EventPublisher.sendTeamsEvents(teamsEventArray, true, session);

    }

    /**
     * Sends "Asset Added to Containers Workflow" event for the Assets that are
     * added to the container
     *
     * @param childList
     * @param parentId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendAddedAssetsIntoContainerEvent(List<TeamsIdentifier> childList, TeamsIdentifier parentId,
            SecuritySession session) throws BaseTeamsException {

        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 8,
                WorkflowEvents.ADD_ASSETS_CONTAINER_EVENT_ID);

        teamsEvent.setObjectData(parentId.asString(), "", "CONTAINER");

        // Sized for the worst case where every child is distinct; duplicates leave unused
        // capacity.
        List<NameValue> dataList = new ArrayList<NameValue>(childList.size());

        // Filters repeated ids so each asset appears once in the event data, e.g. [A, B, A] yields
        // two "Asset Id" entries, A then B, keeping first-seen order.
        Set<String> uniqueIds = new HashSet<String>(childList.size());
        for (TeamsIdentifier identifier : childList) {
            // uniqueIds is created just above, so the null check never holds; the contains test
            // alone decides.
            if (uniqueIds == null || !uniqueIds.contains(identifier.asString())) {
                dataList.add(new NameValue("Asset Id", identifier.asString()));
                uniqueIds.add(identifier.asString());
            }
        }
        teamsEvent.setData(dataList);
        teamsEvent.setMessage("Assets are added sucessfully to container");
        EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }

    /**
     * Sends "Asset Removed from Containers Workflow" event for the Assets that
     * are removed from container
     *
     * @param childList
     * @param parentId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendRemovedAssetsFromContainerEvent(List<TeamsIdentifier> childList, TeamsIdentifier parentId,
            SecuritySession session) throws BaseTeamsException {

        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 8,
                WorkflowEvents.REMOVE_ASSETS_CONTAINER_EVENT_ID);

        teamsEvent.setObjectData(parentId.asString(), "", "CONTAINER");

        List<NameValue> dataList = new ArrayList<NameValue>(childList.size());

        // Unlike the add event, repeated ids are not filtered here, so [A, A] produces two "Asset
        // Id" entries.
        for (TeamsIdentifier identifier : childList) {
            dataList.add(new NameValue("Asset Id", identifier.asString()));
        }
        teamsEvent.setData(dataList);
        teamsEvent.setMessage("Assets are removed sucessfully from the container");
        EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }

    /**
     * Sends "Container Parent Added Workflow" event for the Containers that are
     * added, to the parent
     *
     * @param childList
     * @param parentId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendContainerParentAddedEvent(List<TeamsIdentifier> childList, TeamsIdentifier parentId,
            SecuritySession session) throws BaseTeamsException {

        // The added and removed parent events share one event id; only the message text tells them
        // apart.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 9,
                WorkflowEvents.PARENTS_CHANGED_CONTAINER_EVENT_ID);

        teamsEvent.setObjectData(parentId.asString(), "", "CONTAINER");
        // The parent id is embedded in the message as well as in the object data, so consumers
        // reading only the message still see it.
        teamsEvent.setMessage("Parent [" + parentId.asString() + "] is added for the below mentioned Containers");
        List<NameValue> dataList = new ArrayList<NameValue>(childList.size());

        for (TeamsIdentifier identifier : childList) {
            dataList.add(new NameValue("Container Id", identifier.asString()));
        }
        teamsEvent.setData(dataList);
        EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }

    /**
     * Sends "Container Parent Removed Workflow" event for the Containers that
     * are removed, from the parent
     *
     * @param childList
     * @param parentId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendContainerParentRemovedEvent(List<TeamsIdentifier> childList, TeamsIdentifier parentId,
            SecuritySession session) throws BaseTeamsException {

        // Same event id as the parent-added event; the message below is the only distinguishing
        // field.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 9,
                WorkflowEvents.PARENTS_CHANGED_CONTAINER_EVENT_ID);

        teamsEvent.setObjectData(parentId.asString(), "", "CONTAINER");
        teamsEvent.setMessage("Parent [" + parentId.asString() + "] is removed for the below mentioned Containers");
        List<NameValue> dataList = new ArrayList<NameValue>(childList.size());

        for (TeamsIdentifier identifier : childList) {
            dataList.add(new NameValue("Container Id", identifier.asString()));
        }
        teamsEvent.setData(dataList);
        EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }

    /**
     * Sends "Asset Copied Workflow" Event for the copied Assets
     *
     * @param asset
     * @param oldAssetId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendAssetCopiedEvent(Asset asset, String oldAssetId, SecuritySession session)
            throws BaseTeamsException {

        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW,
                9, WorkflowEvents.ASSET_COPIED_EVENT_ID);
        teamsEvent.setObjectData(asset.getAssetId().asString(), asset.getName(), "ASSET");
        // Fixed six entries; positions are set by index, so adding a field means growing the array
        // size too.
        NameValue[] nameValue = new NameValue[6];
        nameValue[0] = new NameValue("Old Asset Id", oldAssetId);
        nameValue[1] = new NameValue("Master Name", asset.getName());
        nameValue[2] = new NameValue("Master Mime", asset.getMimeType());
        // getOriginalAssetId() must be non-null, otherwise toString() throws.
        nameValue[3] = new NameValue("LOGICAL_UOI_ID", asset.getOriginalAssetId().toString());
        nameValue[4] = new NameValue("CONTENT_TYPE", asset.getContentType());
        // A missing content size is sent as a null value instead of the string "null".
        nameValue[5] = new NameValue("Content Size", asset.getContentSize() != null ? asset.getContentSize().toString()
                : null);

        teamsEvent.setData(nameValue);
        teamsEvent.setMessage("Asset Copied");
        EventPublisher.sendTeamsEvent(teamsEvent, true, session);

    }

    /**
     * Sends the given event for an updated rendition of the asset
     *
     * @param asset
     * @param eventId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendReditionUpdatedEvent(Asset asset, TeamsIdentifier eventId, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>sendReditionUpdatedEvent()");
        Event[] events = new Event[1];
        // The array holds two slots but only index 0 is filled, so the second entry stays null.
        NameValue[] nameValue = new NameValue[2];
        nameValue[0] = new NameValue("User Id", session.getUserId().toString());
        // The event data is passed through the constructor rather than setData, unlike the other
        // methods.
        Event event = new Event(EventConstants.EventContextType.WORKFLOW, 8, eventId, nameValue);
        event.setObjectType("CONTAINER");
        event.setObjectName(asset.getName());
        event.setObjectId(asset.getAssetId().asString());
        events[0] = event;
        // Published with false for the flag every other method sets to true.
        EventPublisher.sendTeamsEvents(events, false, session);
        log.trace("<<sendReditionUpdatedEvent()");
    }
}
