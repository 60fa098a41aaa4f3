/*
 * Builds a map from each given source id to the link type objects of the links it holds.
 * executeTask first asks LinkTypeEntityStorageManager for a map of source id to link type id list.
 * It uses extractDistinctLinkTypeIdsFromMap only to check whether any ids exist, then loads the
 * full id-to-entity map from the storage context. It converts each source's id list into link
 * types in the same order. If a referenced link type has no entity, the whole task fails; when
 * nothing is found, an empty map is returned.
 */
package com.eldanex.server.asset.links.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.links.entity.LinkTypeEntity;
import com.eldanex.server.links.entity.LinkTypeEntityStorageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a task for retrieving the link types associated with specified asset source ids.
 */
public final class RetrieveLinkTypesForSourcesTask extends TeamsTask<TeamsIdMap>
{
    private static final Log log = LogFactory.getLog(RetrieveLinkTypesForSourcesTask.class);

    /**
     * Source ids passed straight to the storage manager; validation does not check them, so null
     * reaches that call unchanged.
     */
    private TeamsIdentifier[] _sourceIds;

    /**
     * Creates a task to retrieve the link types (if any) associated with the specified sources.
     *
     * @param sourceIds The source ids for which link types will be retrieved.
     */
    public RetrieveLinkTypesForSourcesTask(TeamsIdentifier[] sourceIds)
    {
        setSourceIds(sourceIds);
    }

    /**
     * Flattens every id list in the map into one set, so duplicates across sources collapse; for
     * example, lists [A, B] and [B, C] give the three ids A, B and C in HashSet order.
     */
    private TeamsIdentifier[] extractDistinctLinkTypeIdsFromMap(TeamsIdMap map)
    {
        log.debug(">>extractDistinctLinkTypeIdsFromMap()");
        
        boolean debug = log.isDebugEnabled();

        HashSet idSet = new HashSet();

        Iterator idLists = map.getAssociatedObjects().iterator();
        
        while (idLists.hasNext())
        {
            Iterator ids = ((List) idLists.next()).iterator();

            while (ids.hasNext())
            {
                Object o = ids.next();

                // The contains check only gates the debug message; add alone would already ignore
                // duplicates.
                if (!idSet.contains(o))
                {
                    idSet.add(o);

                    if (debug)
                    {
                        log.debug("Added id " + o);
                    }
                }
            }
        }
        
        log.debug("<<extractDistinctLinkTypeIdsFromMap()");
        
        return (TeamsIdentifier[]) idSet.toArray(new TeamsIdentifier[idSet.size()]);
    }

    /**
     * Both storage lookups use the request's storage context, so they read from the same store.
     */
    protected TaskResult<TeamsIdMap> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.debug(">>executeTask()");

        TaskResult<TeamsIdMap> result = new TaskResult<TeamsIdMap>();

        log.debug("Retrieving data...");

        TeamsIdMap srcIdToIdListMap =
                LinkTypeEntityStorageManager.getInstance().retrieveSourceIdToLinkTypeIdListMap(
                        _sourceIds, request.getStorageContext(), session);

        if (log.isDebugEnabled())
        {
            log.debug("Data retrieved: " + srcIdToIdListMap);
        }

        TeamsIdMap map = new TeamsIdMap();

        // A null map from storage skips all conversion, and the task still succeeds with an empty
        // map.
        if (srcIdToIdListMap != null)
        {
            // The distinct ids are used only for this emptiness test; the entity lookup that
            // follows loads the id-to-entity map with no filter.
            TeamsIdentifier[] linkTypeIds = extractDistinctLinkTypeIdsFromMap(srcIdToIdListMap);

            if (linkTypeIds != null && linkTypeIds.length != 0)
            {
                TeamsIdMap idToEntityMap =
                        LinkTypeEntityStorageManager.getInstance().retrieveLinkTypeIdToLinkTypeEntityMap(
                                request.getStorageContext());


                Iterator srcIds = srcIdToIdListMap.getTeamsIdSet().iterator();

                boolean debug = log.isDebugEnabled();

                // The output keeps one entry per source id in the storage map, including sources
                // whose id list is empty, which get an empty list.
                while (srcIds.hasNext())
                {
                    TeamsIdentifier srcId = (TeamsIdentifier) srcIds.next();

                    if (debug)
                    {
                        log.debug("Processing source id " + srcId);
                    }

                    List idList = (List) srcIdToIdListMap.getAssociatedObjectForTeamsId(srcId);

                    // Sized to the id count, because each id adds exactly one link type or aborts
                    // the task.
                    ArrayList linkTypeList = new ArrayList(idList.size());

                    // Associate the from-id to a list to store the link types.
                    map.putTeamsIdAndAssociatedObject(srcId, linkTypeList);

                    // Put the link types for the from-id into the list.
                    Iterator ids = idList.iterator();

                    while (ids.hasNext())
                    {
                        TeamsIdentifier linkTypeId = (TeamsIdentifier) ids.next();

                        LinkTypeEntity linkType = (LinkTypeEntity) idToEntityMap.getAssociatedObjectForTeamsId(linkTypeId);

                        // A missing entity throws instead of being skipped, so the caller never
                        // receives a map with link types silently missing; the message points to
                        // stale caches after link types are added or removed.
                        if (linkType == null)
                        {
                            String msg = "Unable to find link for link type " + linkTypeId +
                                          ". Please validate that you have cleared caches after " +
                                          "adding or removing link types";

                            log.error(msg);

                            throw new BaseTeamsException("ComponentMsg327685", msg, linkTypeId);
                        }

                        linkTypeList.add(linkType.getLinkType());

                        if (debug)
                        {
                            log.debug("Added link type" + linkType.getLinkType());
                        }
                    }
                }
            }
            else
            {
                log.debug("Assets contain no links.");
            }
        }

        // The map is stored through the result details; on every non-throwing path it is non-null,
        // possibly empty.
        result.getResultDetails().setResultObject(map);

        log.debug("<<executeTask()");

        return result;
    }

    public void setSourceIds(TeamsIdentifier[] sourceIds)
    {
        _sourceIds = sourceIds;
    }

    /**
     * Validation is deliberately empty, so any source id array, including null, reaches
     * executeTask.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
    }

}
