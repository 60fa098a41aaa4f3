/*
 * Answers a legacy source-links request for one asset: it loads the asset, fetches its outgoing
 * links (narrowed to one link type when the oper mode is 4 or above), and turns them into a
 * SrcLinksReply made of RelInfo and DestInfo records. executeTask stores the request and session
 * in fields before it calls any private builder, because loadAssetsFromIdSet and
 * saveLinksToDatabase run their sub-tasks with those fields. The oper mode picks the level of
 * detail: link types only, types plus the destinations of the first type, every type with its
 * destinations, or first-type destinations without asset data plus a saved search result of all
 * destination ids.
 */
package com.eldanex.server.asset.links.legacy.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.links.task.RetrieveLinksTask;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.links.entity.LinkEntity;
import com.eldanex.server.links.entity.LinkTypeEntity;
import com.eldanex.server.links.entity.LinkTypeEntityStorageManager;
import com.eldanex.server.search.task.CreateSearchResultWithIdsTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.xdr.StatMsg;
import evsara.uoi.engine.link.DestInfo;
import evsara.uoi.engine.link.IntInt;
import evsara.uoi.engine.link.RelInfo;
import evsara.uoi.engine.link.SrcLinksReply;
import evsara.uoi.engine.link.SrcLinksRequest;
import evsara.uoi.engine.link.SrcRelation;

public final class LegacyGetSrcLinksTask
    extends TeamsTask
{

    /**
     * Logger for this class.
     */
    private static final Log log = LogFactory.getLog(LegacyGetSrcLinksTask.class);

    /**
     * Request given at construction; read for the source value and type, the oper mode and the
     * link code.
     */
    private SrcLinksRequest _linkRequest;
    /**
     * Both set at the start of executeTask and reused by the helper methods for their sub-tasks,
     * so the helpers only work after that assignment.
     */
    private TaskRequest _request;
    private SecuritySession _session;

    public LegacyGetSrcLinksTask(SrcLinksRequest linkRequest)
    {
        super();
        _linkRequest = linkRequest;
    }

    @SuppressWarnings({ "unchecked" })
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        if (log.isDebugEnabled()) log.debug("Processing request " + _linkRequest);
        _request = request;
        _session = session;

        // retrieve the asset doing the link request
        AssetIdentifier assetId = new AssetIdentifier(_linkRequest.getSrcValue());
        // The asset is needed only as the source array for RetrieveLinksTask; the request fails
        // here if it cannot be loaded.
        AssetEntity asset = new RetrieveAssetTask(assetId, true).execute(request, session).getResultObject();

        if (log.isDebugEnabled()) log.debug("Asset retrieved.");
        TeamsIdentifier[] linkTypeIds = null;
        // oper modes 4 and above restrict the links to the requested link type
        if (_linkRequest.getOperMode() >= 4)
        {
            linkTypeIds = new TeamsIdentifier[] { new TeamsIdentifier(_linkRequest.getLinkCode()) };
        }
        TaskResult linksResult = new RetrieveLinksTask(asset.asArray(), linkTypeIds, RetrieveLinksTask.RETRIEVE_LINK_DESTINATIONS).execute(request, session);
        if (!linksResult.isResultSuccessful())
        {
            // The failing asset id is attached as the failed unit so the caller can tell which
            // source was rejected.
            BaseTeamsException bte = new BaseTeamsException("ComponentMsg131116", "Unable to retrieve links for asset " + assetId);
            bte.setIdsOfFailedUnits(assetId.asAssetIdArray());
            throw bte;
        }
        if (log.isDebugEnabled()) log.debug("links retrieved.");

        LinkEntity[] links = (LinkEntity[])linksResult.getResultObject();
        // The reply starts with a zero status and a source relation that echoes the requested
        // value and type with no RelInfo yet; the oper mode is copied so the caller sees which
        // form it asked for.
        SrcLinksReply reply = new SrcLinksReply(new StatMsg(null,0), new SrcRelation(_linkRequest.getSrcValue(), _linkRequest.getSrcType(), null), _linkRequest.getOperMode());
        // With no links the reply holds exactly one RelInfo with a null link type and an empty
        // dest array, whatever the oper mode; an unsupported mode therefore only raises an
        // exception when links exist.
        if (links == null || links.length == 0)
        {
            if (log.isDebugEnabled()) log.debug("No links found.");
            reply.getSrc().setRelInfo(new RelInfo[1]);
            reply.getSrc().getRelInfo()[0] = new RelInfo(null, new DestInfo[0]);

        }
        else
        {
            // need to build output depending on what was requested
            RelInfo[] linkInfo = null;
            // Map from link type id to LinkTypeEntity for this storage context;
            // getLinkTypesFromLinks needs it to turn each link's type id into a LinkType.
            TeamsIdMap linkTypeMap = LinkTypeEntityStorageManager.getInstance().retrieveLinkTypeIdToLinkTypeEntityMap(request.getStorageContext());
            // Modes 2 and 4 build the same output; they differ only in the link type filter
            // applied at retrieval, so with mode 4 and a link code of X every link is of type X
            // and that type is the first type.
            switch (_linkRequest.getOperMode())
            {
                case 1:
                    linkInfo = buildLinkInfoWithTypesOnly(links, linkTypeMap);
                    break;
                case 2:
                case 4:
                    linkInfo = buildLinkInfoWithTypesAndAssetsForFirstType(links, linkTypeMap, true);
                    break;
                case 3:
                    linkInfo = buildLinkInfoWithTypesAndAssets(links, linkTypeMap);
                    break;
                case 5:
                    linkInfo = buildLinkInfoWithTypesAndAssetsForFirstType(links, linkTypeMap, false);
                    // Saves the destinations of every retrieved link, not only those of the first
                    // type that the reply lists.
                    saveLinksToDatabase(reply, links);
                    break;
                default:
                    throw new BaseTeamsException("ComponentMsg65546", "Unsupported operMode parameter: " + _linkRequest.getOperMode());
            }
            reply.getSrc().setRelInfo(linkInfo);
        }

        TaskResult result = new TaskResult();
        result.setResultObject(reply);
        log.trace("<<executeTask()");
        return result;
    }

    /**
     * Collects the destination id of each link in array order, duplicates kept, and stores them as
     * a search result; the new result's id and the link count go into the reply's db field, e.g.
     * three links saved under result id 42 give IntInt(42, 3).
     */
    @SuppressWarnings({ "unchecked" })
    private void saveLinksToDatabase(SrcLinksReply reply, LinkEntity[] links)
        throws BaseTeamsException
    {
        log.trace(">>saveLinksToDatabase()");
        TeamsIdentifier[] ids = new TeamsIdentifier[links.length];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = links[i].getLink().getLinkDestinationId();
        }
        TaskResult<TeamsNumberIdentifier> result = new CreateSearchResultWithIdsTask(ids).execute(_request, _session);
        if (!result.isResultSuccessful())
        {

            throw new BaseTeamsException("ComponentMsg131123", "Unable to save links to the database.");
        }
        Long resultId = result.getResultObject().asLong();
        reply.setDb(new IntInt(resultId.intValue(), links.length));
        log.trace("<<saveLinksToDatabase()");

    }

    /**
     * Produces one RelInfo per distinct link type, each listing a DestInfo for every link of that
     * type with the destination asset's details; links are grouped by type in one pass, every
     * distinct destination is loaded once, and then each group is converted.
     */
    @SuppressWarnings({ "unchecked" })
    private RelInfo[] buildLinkInfoWithTypesAndAssets(LinkEntity[] links, TeamsIdMap linkTypeMap)
        throws BaseTeamsException
    {
        log.trace(">>buildLinkInfoWithTypesAndAssets()");

        LinkType[] linkTypes = getLinkTypesFromLinks(links, linkTypeMap);


        // map each link type id to the list of its links
        HashMap linkInfoMap = new HashMap(linkTypes.length, (float)1.0);
        // The lists must exist before the grouping loop, since it looks up a list for every link's
        // type id and adds to it without a null check.
        for (int i = 0; i < linkTypes.length; i++)
        {
            linkInfoMap.put(linkTypes[i].getId(), new ArrayList());
        }

        // now, iterate over links so we can load the data
        HashSet assetIdSet = new HashSet(links.length, (float)1.0);
        for (int i = 0; i < links.length; i++)
        {
            // add to asset set for loading
            assetIdSet.add(new AssetIdentifier(links[i].getLink().getLinkDestinationId().asString()));

            // The key is the link's type id, which must equal the LinkType id used to create the
            // list; links of one type keep their relative array order.
            ArrayList linkList = (ArrayList)linkInfoMap.get(links[i].getLink().getLinkTypeId());
            linkList.add(links[i].getLink());

        }

        // load asset data now && build map for easy access
        AssetEntity[] assets = loadAssetsFromIdSet(assetIdSet);
        AssetIdMap assetMap = AssetEntityUtil.buildAssetIdToAssetEntityMap(assets);

        RelInfo[] relInfo = new RelInfo[linkTypes.length];
        DestInfo[] dests = null;
        List linkList = null;
        Link link = null;
        for (int typeIdx = 0; typeIdx < linkTypes.length; typeIdx++)
        {
            // RelInfo order follows the array from getLinkTypesFromLinks, which comes from a
            // HashSet and not from the order of the links.
            relInfo[typeIdx] = new RelInfo(buildLegacyLinkType(linkTypes[typeIdx]), null);
            linkList = (List)linkInfoMap.get(linkTypes[typeIdx].getId());
            dests = new DestInfo[linkList.size()];
            for (int destIdx = 0; destIdx < dests.length; destIdx++)
            {
                link = (Link)linkList.get(destIdx);
                // A destination missing from the loaded assets yields null here, and its DestInfo
                // then carries only the link fields.
                AssetEntity asset = (AssetEntity)assetMap.getAssociatedObjectForTeamsId(link.getLinkDestinationId());
                dests[destIdx] = buildDestInfoFromLinkAndAsset(link, asset);
            }

            relInfo[typeIdx].setDestInfo(dests);
        }

        log.trace("<<buildLinkInfoWithTypesAndAssets()");
        return relInfo;
    }

    /**
     * @param links
     * @param linkTypeMap
     * @param loadAssetLinkData whether to load the linked assets' data into the dest infos
     */
    @SuppressWarnings({ "unchecked" })
    private RelInfo[] buildLinkInfoWithTypesAndAssetsForFirstType(LinkEntity[] links, TeamsIdMap linkTypeMap, boolean loadAssetLinkData)
        throws BaseTeamsException
    {
        // For each link of the first link type a DestInfo is built, optionally with asset data;
        // every other type appears only as a RelInfo with an empty dest list.
        log.trace(">>buildLinkInfoWithTypesAndAssetsForFirstType()");
        boolean debug = log.isDebugEnabled();
        LinkType[] linkTypes = getLinkTypesFromLinks(links, linkTypeMap);
        // links is non-empty here because executeTask only calls the builders when links exist, so
        // index 0 is always present; which type is first depends on HashSet iteration unless the
        // links share a single type.
        TeamsIdentifier firstTypeId = linkTypes[0].getId();
        if (debug) log.debug("First link type is " + firstTypeId);

        // for easy keeping
        ArrayList linkList = new ArrayList(links.length);
        HashSet assetIdSet = new HashSet(links.length, 1);

        // add all links of type firstTypeId to our internal array list
        for (int i = 0; i < links.length; i++)
        {
            if (firstTypeId.equals(links[i].getLink().getLinkTypeId()))
            {
                assetIdSet.add(new AssetIdentifier(links[i].getLink().getLinkDestinationId().asString()));
                linkList.add(links[i].getLink());
                if (debug) log.debug("Added " + links[i].getLink().getLinkDestinationId());
            }
        }

        // Stays null when asset data is not requested; the conversion loop below reads it only
        // under the same flag.
        AssetIdMap assetMap = null;
        if (loadAssetLinkData)
        {
            if (debug) log.debug("Retrieving asset data...");
            AssetEntity[] assets = loadAssetsFromIdSet(assetIdSet);
            assetMap = AssetEntityUtil.buildAssetIdToAssetEntityMap(assets);
        }

        // Every type gets a RelInfo with an empty dest array, and only the one at index 0 is
        // filled below, which matches firstTypeId because both come from the same linkTypes array.
        RelInfo[] ret = buildRelInfoFromLinkTypes(linkTypes);

        // now, convert links to DestInfo objects
        Link[] linksToAdd = (Link[])linkList.toArray(new Link[linkList.size()]);
        DestInfo[] dests = new DestInfo[linksToAdd.length];
        for (int i = 0; i < dests.length; i++)
        {
            if (loadAssetLinkData)
            {
                AssetEntity asset = (AssetEntity)assetMap.getAssociatedObjectForTeamsId(linksToAdd[i].getLinkDestinationId());
                dests[i] = buildDestInfoFromLinkAndAsset(linksToAdd[i], asset);
            }
            else
            {
                dests[i] = buildDestInfoFromLinkAndAsset(linksToAdd[i], null);
            }
        }
        ret[0].setDestInfo(dests);

        log.trace("<<buildLinkInfoWithTypesAndAssetsForFirstType()");
        return ret;
    }

    /**
     * The destination id string becomes the dest value, the dest type is always "UOI", and the
     * follow-latest flag becomes "Y" or "N"; content state, content type and name are set only
     * when an asset is given.
     */
    private DestInfo buildDestInfoFromLinkAndAsset(Link link, AssetEntity asset)
    {
        DestInfo ret = new DestInfo(link.getLinkDestinationId().asString());
        if (asset != null)
        {
            ret.setContentState(asset.getAsset().getContentState());
            ret.setContentType(asset.getAsset().getContentType());
            ret.setDestName(asset.getAsset().getName());
        }
        ret.setDestType("UOI");
        ret.setSeqNum(link.getSequence());
        String latest = (link.getFollowLatestVersionOfDestination()) ? "Y" : "N";
        ret.setUseLatestVersion(latest);
        return ret;
    }

    /**
     * Turns the id set into an array in set iteration order and loads those assets with the stored
     * request and session; a failed bulk load becomes an exception built from the per-unit result
     * details.
     */
    private AssetEntity[] loadAssetsFromIdSet(Set assetIdSet)
        throws BaseTeamsException
    {
        log.trace(">>loadAssetsFromIdSet()");
        AssetIdentifier[] assetIds = (AssetIdentifier[])assetIdSet.toArray(new AssetIdentifier[assetIdSet.size()]);
        TaskResult assetResult = new RetrieveAssetsTask(assetIds).execute(_request, _session);
        if (!assetResult.isResultSuccessful())
        {
            throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131126", "Unable to load linked assets", assetResult.getResultDetails());
        }
        log.trace("<<loadAssetsFromIdSet()");
        return (AssetEntity[])assetResult.getResultObject();
    }

    /**
     * Lists each distinct link type once, each with an empty dest array and no asset lookup.
     */
    @SuppressWarnings({ "unchecked" })
    private RelInfo[] buildLinkInfoWithTypesOnly(LinkEntity[] links, TeamsIdMap linkTypeMap)
    {
        log.trace(">>buildLinkInfoWithTypesOnly()");


        LinkType[] linkTypes = getLinkTypesFromLinks(links, linkTypeMap);
        log.trace("<<buildLinkInfoWithTypesOnly()");
        return buildRelInfoFromLinkTypes(linkTypes);
    }

    @SuppressWarnings({ "unchecked" })
    private RelInfo[] buildRelInfoFromLinkTypes(LinkType[] linkTypes)
    {
        RelInfo[] ret = new RelInfo[linkTypes.length];
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = new RelInfo(buildLegacyLinkType(linkTypes[i]), new DestInfo[0]);
        }
        return ret;
    }

    /**
     * Collects the distinct type ids of the links, then maps each through linkTypeMap to its
     * LinkType; every link's type id must be in the map, otherwise getLinkType is called on null
     * and throws a NullPointerException.
     */
    @SuppressWarnings({ "unchecked" })
    private LinkType[] getLinkTypesFromLinks(LinkEntity[] links, TeamsIdMap linkTypeMap)
    {
        log.trace(">>buildLinkTypeSetFromLinks()");
        // this method is used to build the set of link type ids found in the links array
        HashSet linkTypeIdSet = new HashSet(links.length, (float)1.0);
        for (int i = 0; i < links.length; i++)
        {
            linkTypeIdSet.add(links[i].getLink().getLinkTypeId());
        }

        // need to convert ids to link types
        HashSet linkTypeSet = new HashSet(linkTypeIdSet.size(), (float)1.0);
        LinkTypeEntity linkTypeEntity = null;
        Iterator ids = linkTypeIdSet.iterator();
        while (ids.hasNext())
        {
            linkTypeEntity = (LinkTypeEntity)linkTypeMap.asMap().get(ids.next());
            linkTypeSet.add(linkTypeEntity.getLinkType());
        }
        log.trace("<<buildLinkTypeSetFromLinks()");
        return (LinkType[])linkTypeSet.toArray(new LinkType[linkTypeSet.size()]);
    }


    /**
     * A missing reciprocal type becomes an empty string; the fourth and sixth fields are always
     * empty strings and the follow-latest flag becomes "Y" or "N".
     */
    private evsara.uoi.engine.link.LinkType buildLegacyLinkType(LinkType linkType)
    {
        String recipIdString = linkType.getReciprocalLinkTypeId() == null ? "" : linkType.getReciprocalLinkTypeId().asString();
        String latest = linkType.isFollowLatestVersionOfDestination() ? "Y" : "N";

        return new evsara.uoi.engine.link.LinkType(linkType.getId().asString(),
                linkType.getName(),
                recipIdString,
                "",
                latest,
                "",
                linkType.getStatus(),
                linkType.getDescription());
    }

    /**
     * No checks are made, so a null link request only shows up when executeTask first reads it.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    {
    // nothing to validate
    }

}
