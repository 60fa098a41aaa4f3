/*
 * Builds workflow events that describe container lifecycle and membership changes, and publishes
 * them through EventPublisher on behalf of the caller's session. Each static method follows the
 * same sequence: construct a WORKFLOW Event with a specific WorkflowEvents id, set its object data
 * (id, display name and a "CONTAINER" or "ASSET" tag), attach NameValue detail entries and a
 * message, and then publish. The methods keep no shared mutable state and impose no call order, so
 * they can be called independently from any server code that has just completed the matching
 * container operation.
 */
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
 * The utility class used for Container events
 * 
 *
 */
public final class ContainerEventUtil 
{
    /**
     * The logger instance
     */
    private final static Log log = LogFactory.getLog(ContainerEventUtil.class);

    /**
     * Do not allow to instantiate the class
     */
    private ContainerEventUtil() 
    {
        
    }
    /**
     * Sends Container Create event.
     */
    public static void sendCreateContainerEvent(Container container, String parentId, SecuritySession session) throws BaseTeamsException
    {
        
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 4,
                WorkflowEvents.CREATE_CONTAINER_EVENT_ID);
        // The created container itself is the event's object, identified by its id string and
        // name; the parent and type ids travel separately as detail entries.
        teamsEvent.setObjectData(container.getContainerId().asString(), container.getName(), "CONTAINER");
        List<NameValue> dataList = new ArrayList<NameValue>(2);
        // The parent id is stored exactly as passed, so the caller decides what it holds for a
        // container that has no parent.
        dataList.add(new NameValue("Parent Container Id", parentId));
        dataList.add(new NameValue("Container Type Id", container.getContainerTypeId().asString()));
        teamsEvent.setData(dataList);
        teamsEvent.setMessage("Container is created successfully");
        EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }

    /**
     * Creates one event per deleted identifier and publishes all of them in a single
     * sendTeamsEvents call rather than one call per container; for an empty array, an empty event
     * array is published.
     */
    public static void sendDeleteContainerEvent(AssetIdentifier[] assetIdentifiers, SecuritySession session) throws BaseTeamsException
    {
        Collection<Event> teamsEventCollection = new ArrayList<Event>();
        for (AssetIdentifier assetIdentifier : assetIdentifiers)
        {
            String id = assetIdentifier.asString();
            Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 3,
                    WorkflowEvents.DELETE_CONTAINER_EVENT_ID);
            // Only the id is known here, so the object name is left blank.
            teamsEvent.setObjectData(id, "", "CONTAINER");
            teamsEvent.setMessage("Container is deleted Successfully");
            teamsEventCollection.add(teamsEvent);
        }
        // The array is sized exactly to the collection, so toArray fills and returns this same
        // array instead of allocating a new one.
        Event[] teamsEventArray = new Event[teamsEventCollection.size()];
        teamsEventArray = teamsEventCollection.toArray(teamsEventArray);
        EventPublisher.sendTeamsEvents(teamsEventArray, true, session);
    }

    /**
     * 
     * 
     * @param childList      : Assets
     * @param parentId       : Container ID
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendAddedAssetsIntoContainerEvent(List<TeamsIdentifier> childList, TeamsIdentifier parentId, SecuritySession session)
            throws BaseTeamsException
    {
        // Emits a single event for the whole batch: the target container is the object and every
        // distinct asset becomes one "Asset Id" detail entry.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 8,
                WorkflowEvents.ADD_ASSETS_CONTAINER_EVENT_ID);
        teamsEvent.setObjectData(parentId.asString(), "", "CONTAINER");
        List<NameValue> dataList = new ArrayList<NameValue>(childList.size());
        // Skip duplicate asset ids
        Set<String> uniqueIds = new HashSet<String>(childList.size());
        for (TeamsIdentifier identifier : childList)
        {
            if (uniqueIds != null && uniqueIds.contains(identifier.asString()))
                continue;
            dataList.add(new NameValue("Asset Id", identifier.asString()));
            uniqueIds.add(identifier.asString());
        }
        teamsEvent.setData(dataList);
        teamsEvent.setMessage("Assets are added sucessfully to container");
        EventPublisher.sendTeamsEvent(teamsEvent, true, session);

    }

    /**
     * 
     * 
     * @param childList
     * @param parentId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendRemovedAssetsFromContainerEvent(List<TeamsIdentifier> childList, TeamsIdentifier parentId, SecuritySession session)
            throws BaseTeamsException
    {
        // Mirrors the add-assets event, but no duplicates are removed here, so a repeated
        // identifier in childList produces a repeated "Asset Id" entry.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 8,
                WorkflowEvents.REMOVE_ASSETS_CONTAINER_EVENT_ID);
        teamsEvent.setObjectData(parentId.asString(), "", "CONTAINER");
        List<NameValue> dataList = new ArrayList<NameValue>(childList.size());
        for (TeamsIdentifier identifier : childList)
        {
            dataList.add(new NameValue("Asset Id", identifier.asString()));
        }
        teamsEvent.setData(dataList);
        teamsEvent.setMessage("Assets are removed sucessfully from the container");
        EventPublisher.sendTeamsEvent(teamsEvent, true, session);

    }

    /**
     * Sends an event when a parent container is assigned to a child container
     * 
     * @param childList
     * @param parentId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendContainerParentAddedEvent(List<TeamsIdentifier> childList, TeamsIdentifier parentId, SecuritySession session)
            throws BaseTeamsException
    {
        // Adding and removing a parent share PARENTS_CHANGED_CONTAINER_EVENT_ID and the same data
        // layout; the two events differ only in their message text.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 9,
                WorkflowEvents.PARENTS_CHANGED_CONTAINER_EVENT_ID);
        // The parent is the event's object and each child container is listed as a "Container Id"
        // entry, so a single event covers all children.
        teamsEvent.setObjectData(parentId.asString(), "", "CONTAINER");
        teamsEvent.setMessage("Parent [" + parentId.asString() + "] is added for the below mentioned Containers");
        List<NameValue> dataList = new ArrayList<NameValue>(childList.size());
        for (TeamsIdentifier identifier : childList)
        {
            dataList.add(new NameValue("Container Id", identifier.asString()));
        }
        teamsEvent.setData(dataList);
        EventPublisher.sendTeamsEvent(teamsEvent, true, session);

    }

    /**
     * sends an event when a parent container is removed from a child container
     * 
     * @param childList
     * @param parentId
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendContainerParentRemovedEvent(List<TeamsIdentifier> childList, TeamsIdentifier parentId, SecuritySession session)
            throws BaseTeamsException
    {
        // Mirrors sendContainerParentAddedEvent; only the message wording says that the parent was
        // removed rather than added.
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 9,
                WorkflowEvents.PARENTS_CHANGED_CONTAINER_EVENT_ID);
        teamsEvent.setObjectData(parentId.asString(), "", "CONTAINER");
        teamsEvent.setMessage("Parent [" + parentId.asString() + "] is removed for the below mentioned Containers");
        List<NameValue> dataList = new ArrayList<NameValue>(childList.size());
        for (TeamsIdentifier identifier : childList)
        {
            dataList.add(new NameValue("Container Id", identifier.asString()));
        }
        teamsEvent.setData(dataList);
        EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }

    /**
     * Send asset copied event after copy assets
     */
    public static void sendAssetCopiedEvent(Asset asset, String oldAssetId, SecuritySession session) throws BaseTeamsException
    {
        Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 9,
                WorkflowEvents.ASSET_COPIED_EVENT_ID);
        // The newly created copy is the event's object, tagged "ASSET", and the source asset is
        // referenced only through the "Old Asset Id" entry.
        teamsEvent.setObjectData(asset.getAssetId().asString(), asset.getName(), "ASSET");
        NameValue[] nameValue = new NameValue[1];
        nameValue[0] = new NameValue("Old Asset Id", oldAssetId);
        // Uses the array form of setData with one element, unlike the other methods, which pass a
        // List.
        teamsEvent.setData(nameValue);
        teamsEvent.setMessage("Asset Copied");
        EventPublisher.sendTeamsEvent(teamsEvent, true, session);
    }
}
