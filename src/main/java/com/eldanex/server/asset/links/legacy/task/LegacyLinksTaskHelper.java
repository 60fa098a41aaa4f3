/*
 * Static helpers that turn legacy RelInfo arrays (one entry per link type code, each holding
 * destination entries) into the forms used by the link tasks in this package: new Link objects,
 * LinkIdentifiers for removal, distinct link type ids, and a test for a remove-by-type request.
 * Each walks relInfo by type and then by destination. The value "-1" acts as a marker in two
 * places: as the single dest value of a remove-by-type request and as a type code that stands for
 * every known link type. Only buildLinkIdsFromRelInfo runs a sub-task, using the request and
 * session it is given.
 */
package com.eldanex.server.asset.links.legacy.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.links.LinkType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.links.task.RetrieveLinkTypesTask;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.link.DestInfo;
import evsara.uoi.engine.link.RelInfo;

public final class LegacyLinksTaskHelper
{

    /**
     * Logger for this class.
     */
    private static final Log log = LogFactory.getLog(LegacyLinksTaskHelper.class);

    /**
     * A request removes links by link type when it has a single link type
     * with a single dest whose value is "-1".
     */
    protected static boolean isRemoveLinksByLinkTypeRequest(RelInfo[] relInfo)
    {
        boolean isRemoveByLinkType = false;
        // For example one type with dests ["-1"] gives true, while two types, or one type whose
        // dests are ["-1", "d"], give false; a null dest value in the single dest throws at
        // equals.
        if (relInfo.length == 1)
        {
            DestInfo[] dests = relInfo[0].getDestInfo();
            if (dests != null && dests.length == 1)
            {
                if (dests[0].getDestValue().equals("-1"))
                {
                    isRemoveByLinkType = true;
                }
            }
        }
        return isRemoveByLinkType;
    }

    /**
     * Builds one Link from the asset to each dest of each type, carrying its sequence number and a
     * follow-latest flag that is true only for exactly "Y"; types with null or empty dests add
     * nothing, and duplicates are kept, so type A with two dests plus type B with none gives two
     * links.
     */
    @SuppressWarnings({ "unchecked" })
    protected static final Link[] buildLinksFromRelInfo(AssetIdentifier assetId, RelInfo[] relInfo)
    {
        log.trace(">>buildLinksFromRelInfo()");
        boolean debug = log.isDebugEnabled();

        ArrayList linkList = new ArrayList();


        for (int typeIdx = 0; typeIdx < relInfo.length; typeIdx++)
        {
            // create link type id (all links of same type)
            TeamsIdentifier linkTypeId = new TeamsIdentifier(relInfo[typeIdx].getLinkInfo().getCode());
            if (debug) log.debug("Processing link type " + linkTypeId);

            DestInfo[] dests = relInfo[typeIdx].getDestInfo();
            if (dests != null && dests.length > 0)
            {
                for (int destIdx = 0; destIdx < dests.length; destIdx++)
                {
                    Link link = new Link(assetId, new TeamsIdentifier(dests[destIdx].getDestValue()), linkTypeId);
                    link.setSequence(dests[destIdx].getSeqNum());
                    link.setFollowLatestVersionOfDestination("Y".equals(dests[destIdx].getUseLatestVersion()));
                    linkList.add(link);
                    if (debug) log.debug("Added link " + link);
                }
            }
            else
            {
                log.debug("No dests found.");
            }
        }
        log.trace("<<buildLinksFromRelInfo()");
        return (Link[])linkList.toArray(new Link[linkList.size()]);

    }

    @SuppressWarnings({ "unchecked" })
    protected static final TeamsIdentifier[] getLinkTypeIdsFromRelInfo(RelInfo[] relInfo)
    {
        log.trace(">>getLinkTypeIdsFromRelInfo()");
        // A set, so a type code repeated across entries yields one id; destinations are ignored
        // and the result order follows set iteration.
        HashSet typeIdSet = new HashSet();
        boolean debug = log.isDebugEnabled();
        for (int i = 0; i < relInfo.length; i++)
        {
            TeamsIdentifier typeId = new TeamsIdentifier(relInfo[i].getLinkInfo().getCode());
            typeIdSet.add(typeId);
            if (debug) log.debug("Added link type " + typeId);
        }
        TeamsIdentifier[] typeIds = (TeamsIdentifier[])typeIdSet.toArray(new TeamsIdentifier[typeIdSet.size()]);
        log.trace("<<getLinkTypeIdsFromRelInfo()");
        return typeIds;
    }

    /**
     * A link type code of "-1" expands each dest to links of every known link type.
     */
    @SuppressWarnings({ "unchecked" })
    protected static final LinkIdentifier[] buildLinkIdsFromRelInfo(AssetIdentifier assetId, RelInfo[] relInfo, TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        // Builds the identifiers of the links to remove; for a "-1" type code each dest expands to
        // one id per known link type, e.g. two dests with three known types give six ids, while
        // other codes give one id per dest.
        log.trace(">>buildLinkIdsFromRelInfo()");

        // for the returned links
        boolean debug = log.isDebugEnabled();
        ArrayList<LinkIdentifier> linkList = new ArrayList<LinkIdentifier>();

        // for removing all links
        TeamsIdentifier[] allLinkTypeIds = null;

        for (int typeIdx = 0; typeIdx < relInfo.length; typeIdx++)
        {
            // create link type id (all links of same type)
            TeamsIdentifier linkTypeId = new TeamsIdentifier(relInfo[typeIdx].getLinkInfo().getCode());
            final boolean allLinks = "-1".equals(relInfo[typeIdx].getLinkInfo().getCode());
            if (allLinks)
            {
                log.debug("Processing all link types");
                // All link types are loaded at most once per call, on the first "-1" entry, and
                // reused by any later "-1" entries.
                if (allLinkTypeIds == null)
                {
                    log.debug("Loading link type ids...");
                    LinkType[] allTypes = new RetrieveLinkTypesTask().execute(request, session).getResultObject();
                    allLinkTypeIds = new TeamsIdentifier[allTypes.length];
                    for (int i = 0; i < allTypes.length; i++)
                    {
                        allLinkTypeIds[i] = allTypes[i].getId();
                    }
                }
            }
            else if (debug) log.debug("Processing link type " + linkTypeId);

            DestInfo[] dests = relInfo[typeIdx].getDestInfo();
            if (dests != null && dests.length > 0)
            {
                for (int destIdx = 0; destIdx < dests.length; destIdx++)
                {
                    if (!allLinks)
                    {
                        LinkIdentifier linkId = new LinkIdentifier(assetId
                                , new TeamsIdentifier(dests[destIdx].getDestValue()), linkTypeId);
                        linkList.add(linkId);
                        if (debug) log.debug("Added link id " + linkId);
                    }
                    else
                    {
                        for (int allLinkIdx = 0; allLinkIdx < allLinkTypeIds.length; allLinkIdx++)
                        {
                            LinkIdentifier linkId = new LinkIdentifier(assetId
                                    , new TeamsIdentifier(dests[destIdx].getDestValue()), allLinkTypeIds[allLinkIdx]);
                            linkList.add(linkId);
                            if (debug) log.debug("Added link id " + linkId);
                        }
                    }
                }
            }
            else
            {
                log.debug("No dests found.");
            }
        }
        log.trace("<<buildLinkIdsFromRelInfo()");
        return linkList.toArray(new LinkIdentifier[linkList.size()]);
    }


}
