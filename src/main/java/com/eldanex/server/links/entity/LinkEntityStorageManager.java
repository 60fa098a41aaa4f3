/*
 * Creates, updates, deletes and queries link rows through the Hibernate session held by a
 * StorageContext, and turns each HibernateException into a BaseTeamsException. Each read picks a
 * named query from the SecuritySession: non-administrators get a variant bound to their user id,
 * and system administrators get a variant with no user parameter. Multi-id lookups pass their id
 * list through HibernateUtil's batchable parameter-list execution. The traversal entry point seeds
 * a frontier with one source id and calls the source lookups level by level, collecting links and
 * moving unvisited destinations into the next frontier. Two methods run native SQL on TEAMS_LINKS
 * rows of type 'USR-AST'.
 */
package com.eldanex.server.links.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;

public class LinkEntityStorageManager implements TeamsStorageManager {

    /**
     * Sentinel for numOfLinkIterations meaning the walk continues until a level adds no new
     * destination ids; the traversal tests for it before any decrement, so it is never counted
     * down.
     */
    private static final int UNLIMITED_LINK_ITERATIONS = -1;
    
	private static final Log log = LogFactory.getLog(LinkEntityStorageManager.class);

	/**
	 * Each query name is the fully qualified class name plus a suffix, so it must match a query
	 * registered under exactly that name in the Hibernate mappings.
	 */
	private static final String SOURCE_QUERY =
		LinkEntityStorageManager.class.getName() + ".RETRIEVE_LINKS_FROM_SRC";

	private static final String SOURCE_WITH_TYPES_QUERY =
		LinkEntityStorageManager.class.getName() + ".RETRIEVE_LINKS_FROM_SRC_W_TYPES";

	private static final String DEST_QUERY =
		LinkEntityStorageManager.class.getName() + ".RETRIEVE_LINKS_FROM_DEST";

	private static final String DEST_WITH_TYPES_QUERY =
		LinkEntityStorageManager.class.getName() + ".RETRIEVE_LINKS_FROM_DEST_W_TYPES";
	
	private static final String SOURCE_AND_DEST_QUERY =
		LinkEntityStorageManager.class.getName() + ".RETRIEVE_LINKS_FROM_SOURCE_AND_DEST";

	/**
	 * The _FOR_ADMIN variants are chosen when the session is a system administrator, and no
	 * teamsUserId is bound on them.
	 */
	private static final String SOURCE_QUERY_FOR_ADMIN =
		LinkEntityStorageManager.class.getName() + ".RETRIEVE_LINKS_FROM_SRC_FOR_ADMIN";

	private static final String SOURCE_WITH_TYPES_QUERY_FOR_ADMIN =
		LinkEntityStorageManager.class.getName() + ".RETRIEVE_LINKS_FROM_SRC_W_TYPES_FOR_ADMIN";

	private static final String DEST_QUERY_FOR_ADMIN =
		LinkEntityStorageManager.class.getName() + ".RETRIEVE_LINKS_FROM_DEST_FOR_ADMIN";

	private static final String DEST_WITH_TYPES_QUERY_FOR_ADMIN =
		LinkEntityStorageManager.class.getName() + ".RETRIEVE_LINKS_FROM_DEST_W_TYPES_FOR_ADMIN";
	
	private static final String SOURCE_AND_DEST_QUERY_FOR_ADMIN =
		LinkEntityStorageManager.class.getName() + ".RETRIEVE_LINKS_FROM_SOURCE_AND_DEST_FOR_ADMIN";
	
	private static final String DELETE_LINK_QUERY =
		LinkEntityStorageManager.class.getName() + ".DELETE_LINK";

	/**
	 * Eagerly built singleton, and the private constructor makes getInstance the only way to reach
	 * it; the class keeps no per-call state in fields, so callers share only what they pass in.
	 */
	private final static LinkEntityStorageManager _instance = new LinkEntityStorageManager();
	
	private LinkEntityStorageManager() {}
	
	/**
	 * The single instance for this class.
	 * 
	 * @return The single instance for this class.
	 */
	public static final LinkEntityStorageManager getInstance() {
		return _instance;
	}

	/**
	 * Wraps each Link in a new LinkEntity in input order and hands the whole array to
	 * HibernateUtil.batchSaveEntities, so the returned array lines up index for index with the
	 * input. A null or empty array throws IllegalArgumentException before the session is touched.
	 */
	public LinkEntity[] createNewLinks(Link[] links, StorageContext context) 
		throws BaseTeamsException {
		
		log.debug(">>saveNewLinks()");
		if (links == null || links.length == 0) {
			throw new IllegalArgumentException("links cannot be null for save.");
		}
		
		LinkEntity[] ret = new LinkEntity[links.length];
		try {
			Session hibernateSession = context.getHibernateSession();
			
			boolean debug = log.isDebugEnabled();
			
			List entitiesList = new ArrayList();
			
			for (int i = 0; i < links.length; i++) {
				if (debug) { log.debug("Saving link " + links[i]); }
				ret[i] = new LinkEntity(links[i]);
			}
			
			HibernateUtil.batchSaveEntities(Arrays.asList(ret), hibernateSession);
			
			log.debug("Flush complete.");
		} catch (HibernateException e) {
			// The failure text lists every input link with its index and is used both for the log
			// and for the thrown exception; for two links it reads "HibernateException saving
			// links [", then "\nLink 0:…\nLink 1:…", then "]:" and the cause.
			StringBuffer buf = new StringBuffer("HibernateException saving links [");
			for (int i = 0; i < links.length; i++) {
				buf.append("\nLink ").append(i).append(":").append(links[i]);
			}
			buf.append("]:").append(e);
			log.error(buf.toString(), e);
			throw new BaseTeamsException("message.error.default", buf.toString(), e);
		}
		log.debug("<<saveNewLinks()");
		return ret;
	}
	
	/**
	 * Reattaches each entity with Session.update and then flushes once, so all the updates reach
	 * the database inside this call. A failure on any entity or during the flush is reported with
	 * the full entity list. A null or empty array is rejected first.
	 */
	public void updateLinkEntities(LinkEntity[] linkEntities, StorageContext context) 
		throws BaseTeamsException {
		
		log.debug(">>updateLinkEntities()");
		if (linkEntities == null || linkEntities.length == 0) {
			throw new IllegalArgumentException("linkEntities cannot be null for update.");
		}
		
		try {
			Session hibernateSession = context.getHibernateSession();
			boolean debug = log.isDebugEnabled();
			
			for (int i = 0; i < linkEntities.length; i++) {
				if (debug) { log.debug("Updating link " + linkEntities[i]); }
				hibernateSession.update(linkEntities[i]);
			}
			
			log.debug("Perfroming flush...");
			// Flushing here rather than at commit raises database errors inside this try, where
			// they are wrapped together with the entity list.
			hibernateSession.flush();
			log.debug("Flush complete.");
		} catch (HibernateException e) {
			StringBuffer buf = new StringBuffer("HibernateException updating links [");
			for (int i = 0; i < linkEntities.length; i++) {
				buf.append("\nLink ").append(i).append(":").append(linkEntities[i]);
			}
			buf.append("]:").append(e);
			log.error(buf.toString(), e);
			throw new BaseTeamsException("message.error.default", buf.toString(), e);
		}
		log.debug("<<updateLinkEntities()");
	}
	
	/**
	 * Returns links whose source is any of sourceIds and whose type is any of linkTypeIds, limited
	 * to the caller's user id unless the caller is an administrator. It never returns null: no
	 * match gives an empty array.
	 */
	public LinkEntity[] retrieveLinksFromSources(TeamsIdentifier[] sourceIds, TeamsIdentifier[] linkTypeIds, 
		StorageContext context, SecuritySession session) throws BaseTeamsException {

		log.debug(">>retrieveLinksFromSources()");
		LinkEntity[] ret;
		try {
			Session hibernateSession = context.getHibernateSession();
			
			String[] typeIds = TeamsIdUtil.buildStringArrayFromIds(linkTypeIds);

			Query q;
			if (!session.isSystemAdministrator()) {
				q = hibernateSession.getNamedQuery(SOURCE_WITH_TYPES_QUERY);
				q.setString("teamsUserId", session.getUserId().asString());
			} else {
				q = hibernateSession.getNamedQuery(SOURCE_WITH_TYPES_QUERY_FOR_ADMIN);
			}
			
			// The link types are bound directly as one parameter list, while the source ids are
			// handed to the batchable helper under the name sourceIdList.
			q.setParameterList("linkTypeIdList", typeIds);
			
			List linksList = HibernateUtil.executeBatchableQueryWithParamList(q, "sourceIdList",  
				TeamsIdUtil.buildStringListFromIds(sourceIds));
			
			if (linksList.size() == 0) {
				log.debug("No links found.");
				ret = new LinkEntity[0];
			} else {
				ret = (LinkEntity[]) linksList.toArray(
					new LinkEntity[linksList.size()]);
			}
			
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		log.debug("<<retrieveLinksFromSources()");
		return ret;
	}
	
	/**
	 * Unlike the array-returning lookups, this binds single ids as plain strings and returns the
	 * query's list as it comes, typed as LinkEntity through an unchecked assignment.
	 */
	public List<LinkEntity> retrieveAllLinksFromSourceAndDestination(
		TeamsIdentifier sourceId, TeamsIdentifier destId,  
		StorageContext context, SecuritySession session) throws BaseTeamsException {

		log.debug(">>retrieveLinksFromSourceAndDestination()");
		List<LinkEntity> linksList;
		try {
			Session hibernateSession = context.getHibernateSession();
			Query q;
			if (!session.isSystemAdministrator()) {
				q = hibernateSession.getNamedQuery(SOURCE_AND_DEST_QUERY);
				q.setString("teamsUserId", session.getUserId().asString());
			} else {
				q = hibernateSession.getNamedQuery(SOURCE_AND_DEST_QUERY_FOR_ADMIN);
			}
			q.setString("sourceId", sourceId.asString());
			q.setString("destId", destId.asString());
			linksList = q.list();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		log.debug("<<retrieveLinksFromSourceAndDestination()");
		return linksList;
	}
	
	/**
	 * The links from the source to the destination that are of the given link type.
	 */
	public List<LinkEntity> retrieveAllLinksFromSourceAndDestinationByLinkType(
		TeamsIdentifier sourceId, TeamsIdentifier destId, TeamsIdentifier linkTypeId,
		StorageContext context, SecuritySession session) throws BaseTeamsException {
		List<LinkEntity> linksOfType = new ArrayList<LinkEntity>();
		List<LinkEntity> links = retrieveAllLinksFromSourceAndDestination(sourceId, destId, context, session);
		if (links != null) {
			for (LinkEntity linkEntity : links) {
				// Filtering happens in memory after every link between the pair has been fetched;
				// entries whose getLink() is null are skipped, and a null list from the lookup
				// yields an empty result. linkTypeId must not be null, because equalsId is called
				// on it.
				if (linkEntity.getLink() != null && linkTypeId.equalsId(linkEntity.getLink().getLinkTypeId())) {
					linksOfType.add(linkEntity);
				}
			}
		}
		return linksOfType;
	}

	/**
	 * Same flow as retrieveLinksFromSources without the type filter; the traversal uses it when
	 * linkTypeIds is null.
	 */
	public LinkEntity[] retrieveLinksFromSourcesForAllLinkTypes(TeamsIdentifier[] sourceIds,
		StorageContext context, SecuritySession session) throws BaseTeamsException {
		
		log.debug(">>retrieveLinksFromSourcesForAllLinkTypes()");
		LinkEntity[] ret;
		try {
			Session hibernateSession = context.getHibernateSession();
			Query q;
			if (!session.isSystemAdministrator()) {
				q = hibernateSession.getNamedQuery(SOURCE_QUERY);
				q.setString("teamsUserId", session.getUserId().asString());
			} else {
				q = hibernateSession.getNamedQuery(SOURCE_QUERY_FOR_ADMIN);
			}
			
			List linksList = HibernateUtil.executeBatchableQueryWithParamList(q, "sourceIdList",  
				TeamsIdUtil.buildStringListFromIds(sourceIds));
			
			if (linksList.size() == 0) {
				log.debug("No links found.");
				ret = new LinkEntity[0];
			} else {
				ret = (LinkEntity[]) linksList.toArray(
					new LinkEntity[linksList.size()]);
			}
			
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		log.debug("<<retrieveLinksFromSourcesForAllLinkTypes()");
		return ret;
	}

	/**
	 * Breadth-first walk from one source, with one lookup per level covering the whole frontier.
	 * numOfLinkIterations caps the number of levels: null or -1 means no cap, 1 returns only links
	 * leaving sourceId, and 2 adds the links leaving their destinations. Zero and negatives other
	 * than -1 behave like 1, since no recursion happens. Links are returned in discovery order,
	 * including links that point back to nodes already visited.
	 */
	public LinkEntity[] retrieveLinksFromSourceByTraversingLinkTypes(TeamsIdentifier sourceId, 
		TeamsIdentifier[] linkTypeIds, Integer numOfLinkIterations,
		StorageContext context, SecuritySession session) throws BaseTeamsException {

		log.trace(">>retrieveLinksFromSourcesByTraversingLinkTypes()");
		
		if (numOfLinkIterations == null)
		    numOfLinkIterations = LinkEntityStorageManager.UNLIMITED_LINK_ITERATIONS;
		
		if (log.isDebugEnabled()) {
		    log.debug("Source: " + sourceId);
		    log.debug("Link types: ");
		    if (linkTypeIds != null) {
		        for (int i = 0; i < linkTypeIds.length; i++) {
		            log.debug("\t" + linkTypeIds[i]);
		        }
		    }
		    log.debug("Num iterations = " + numOfLinkIterations);
		    log.debug("Session id = " + session.getId());
		}
		
		/*
		 * set to hold the ids of all the src ids processed. used to prevent
		 * circular traversal of links.
		 */
		Set<TeamsIdentifier> traversedIdSet = new HashSet<TeamsIdentifier>();

		/*
		 * Set to hold all the links to be traversed on this iteration.
		 */
		Set<TeamsIdentifier> idsToTraverseSet = new HashSet<TeamsIdentifier>();

		/*
		 * Hold all the traversed links.
		 */
		Collection<LinkEntity> links = new ArrayList<LinkEntity>();
		
		// The visited set stays empty until the first lookup finds links, so sourceId is only
		// marked traversed once it has outgoing links.
		idsToTraverseSet.add(sourceId);
		
		traverseLinks(links, idsToTraverseSet, traversedIdSet, linkTypeIds, 
			numOfLinkIterations, context, session);
		
		log.trace("<<retrieveLinksFromSourcesByTraversingLinkTypes()");

		return links.toArray(new LinkEntity[links.size()]);
	}

	/**
	 * Runs one level and recurses for the next. The three collections are shared across calls:
	 * links only grows, idsToTraverseSet is cleared and refilled as the next frontier, and
	 * traversedIdSet gains each frontier that produced links. Recursion depth equals the number of
	 * levels walked.
	 */
	private void traverseLinks(Collection<LinkEntity> links, Set<TeamsIdentifier> idsToTraverseSet,
		Set<TeamsIdentifier> traversedIdSet, TeamsIdentifier[] linkTypeIds, 
		int numOfLinkIterations, StorageContext context, SecuritySession session) 
		throws BaseTeamsException {

		log.trace(">>traverseLinks()");
		
		if (log.isDebugEnabled()) {
		    log.debug("Traversing links. Num of link iterations remaining (-1 = unlimited): " + numOfLinkIterations);
		    for (TeamsIdentifier srcId : idsToTraverseSet) {
		        log.debug("Source id " + srcId);
		    }
		}
		
		TeamsIdentifier[] srcIds = idsToTraverseSet.toArray(new TeamsIdentifier[idsToTraverseSet.size()]);

		LinkEntity[] destLinks;
		
		// Only a null linkTypeIds selects the all-types query; any non-null array, including an
		// empty one, goes through the typed query.
		if (linkTypeIds == null) {
			// Use all link types
			destLinks = retrieveLinksFromSourcesForAllLinkTypes(srcIds, context, session);
		} else {
			// Use the specified link types
			destLinks = retrieveLinksFromSources(srcIds, linkTypeIds, context, session);
		}
		
		if (destLinks != null && destLinks.length > 0) {
			// The current frontier is marked visited before its destinations are checked, so a
			// self-link or a link back into this level is not queued again.
			traversedIdSet.addAll(idsToTraverseSet);
			idsToTraverseSet.clear();
			boolean debug = log.isDebugEnabled();
			for (int i = 0; i < destLinks.length; i++) {
			    
				LinkEntity destLink = destLinks[i];
				if (debug) {
				    log.debug("Found link " + 
				        destLink.getLink().toString());
				}
				links.add(destLink);

				// Example: with links A->B and B->A and source A, level one collects A->B and
				// queues B. Level two collects B->A, but A is already traversed, so the frontier
				// empties and the walk stops with both links.
				if (! traversedIdSet.contains(destLink.getLink().getLinkDestinationId())) {
					idsToTraverseSet.add(destLink.getLink().getLinkDestinationId());
					if (debug) {
					    log.debug("Link needs further traversal");
					}
				} else if (debug) {
				    log.debug("Link has already been processed");
				}
			}
			
			// Recursion needs both new ids and remaining budget; with a budget of 3 the calls see
			// 3, then 2, then 1, and the last call stops after collecting its level.
			if ((!idsToTraverseSet.isEmpty())
			        && (numOfLinkIterations == LinkEntityStorageManager.UNLIMITED_LINK_ITERATIONS || numOfLinkIterations > 1)) {
			    
			    // We still need to traverse more, recursively call this method
			    
			    if (numOfLinkIterations != LinkEntityStorageManager.UNLIMITED_LINK_ITERATIONS)
			        numOfLinkIterations--;
			    
				traverseLinks(links, idsToTraverseSet, traversedIdSet, linkTypeIds, 
					numOfLinkIterations, context, session);
			}
		} else {
		    log.debug("Link traversal complete - no more destination links");
		}
		log.trace("<<traverseLinks()");
	}
	
	/**
	 * Destination-side counterpart of retrieveLinksFromSources: it matches on destIdList and the
	 * given link types, with the same admin split and the same empty-array result.
	 */
	public LinkEntity[] retrieveLinksToDestinations(TeamsIdentifier[] destIds, 
		TeamsIdentifier[] linkTypeIds, StorageContext context, SecuritySession session) 
		throws BaseTeamsException {
		
		log.debug(">>retrieveLinksToDestinations()");
		LinkEntity[] ret;
		try {
			Session hibernateSession = context.getHibernateSession();
			String[] typeIds = TeamsIdUtil.buildStringArrayFromIds(linkTypeIds);
			Query q;
			if (!session.isSystemAdministrator()) {
				q = hibernateSession.getNamedQuery(DEST_WITH_TYPES_QUERY);
				q.setString("teamsUserId", session.getUserId().asString());
			} else {
				q = hibernateSession.getNamedQuery(DEST_WITH_TYPES_QUERY_FOR_ADMIN);
			}
			
			q.setParameterList("linkTypeIdList", typeIds);
			
			List linksList = HibernateUtil.executeBatchableQueryWithParamList(q, "destIdList",  
				TeamsIdUtil.buildStringListFromIds(destIds));
			
			if (linksList.size() == 0) {
				log.debug("No links found.");
				ret = new LinkEntity[0];
			} else {
				ret = (LinkEntity[]) linksList.toArray(
					new LinkEntity[linksList.size()]);
			}
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		log.debug("<<retrieveLinksToDestinations()");
		return ret;
	}
	
	/**
	 * Destination-side counterpart of retrieveLinksFromSourcesForAllLinkTypes.
	 */
	public LinkEntity[] retrieveLinksToDestinationsForAllLinkTypes(TeamsIdentifier[] destIds,
		StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.debug(">>retrieveLinksToDestinationsForAllLinkTypes()");
		LinkEntity[] ret;
		try {
			Session hibernateSession = context.getHibernateSession();
			Query q;
			if (!session.isSystemAdministrator()) {
				q = hibernateSession.getNamedQuery(DEST_QUERY);
				q.setString("teamsUserId", session.getUserId().asString());
			} else {
				q = hibernateSession.getNamedQuery(DEST_QUERY_FOR_ADMIN);
			}
			
			List linksList = HibernateUtil.executeBatchableQueryWithParamList(q, "destIdList",  
				TeamsIdUtil.buildStringListFromIds(destIds));
			
			if (linksList.size() == 0) {
				log.debug("No links found.");
				ret = new LinkEntity[0];
			} else {
				ret = (LinkEntity[]) linksList.toArray(
					new LinkEntity[linksList.size()]);
			}
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		log.debug("<<retrieveLinksToDestinationsForAllLinkTypes()");
		return ret;
	}
	
	/**
	 * Deletes each given entity through the session and flushes once at the end. A null array
	 * raises NullPointerException, which is not wrapped because only HibernateException is caught.
	 */
	public void deleteLinkEntities(LinkEntity[] links, StorageContext context) 
		throws BaseTeamsException {
		
		log.debug(">>deleteLinkEntities()");
		try {
			Session hibernateSession = context.getHibernateSession();
			
			boolean debug = log.isDebugEnabled();
			
			for (int i = 0; i < links.length; i++) {
				hibernateSession.delete(links[i]);
				if (debug) { log.debug("Deleted link " + links[i]); }
			}
			
			hibernateSession.flush();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
		log.debug("<<deleteLinkEntities()");
	}
	
	/**
	 * Delete link entities by their link id.
	 * @param linkIds Array of link ids to delete
	 * @param context The storage context
	 * @return The total number of rows deleted.
	 * @throws BaseTeamsException
	 */
	public int deleteLinkEntitiesById(LinkIdentifier[] linkIds, final StorageContext context) 
		throws BaseTeamsException {
		
		log.debug(">>deleteLinkEntitiesById()");
		int total_rows_deleted = 0;
		try {
			boolean debug = log.isDebugEnabled();

			Session hibernateSession = context.getHibernateSession();
			// One named bulk delete is rebound and executed for each identifier, matching on
			// source, destination and link type. The row counts are summed, so an id with no
			// matching row adds zero; for ids [X, X, Y] where X and Y exist, the total is 1 + 0 +
			// 1 = 2.
			Query delQuery = hibernateSession.getNamedQuery(DELETE_LINK_QUERY);
			
			/*
			 * Set up the delete query for re-use.
			 */
			for (int i = 0; i < linkIds.length; i++) {
				LinkIdentifier id = linkIds[i];
				delQuery.setString("srcId", id.getSourceId().asString());
				delQuery.setString("destId", id.getDestinationId().asString());
				delQuery.setString("linkType", id.getLinkTypeId().asString());
				
				int rows = delQuery.executeUpdate();
				if (rows == 0 && debug) { 
					log.debug("No link found for delete: " + id); 
				}
				total_rows_deleted += rows;
				
				if (debug) { log.debug("Deleted link " + id); }
			}
			
			hibernateSession.flush();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.default", "database error", e);
		}
        
		log.debug("<<deleteLinkEntitiesById()");
		return total_rows_deleted;
	}

    /**
     * Returns the members of assetIdList that the user has a 'USR-AST' link to. The join matches
     * the link's destination against an asset's LATEST_UOI_ID and reports that row's UOI_ID, so a
     * subscription held on the latest id is found through the asset id the caller asked about.
     * Duplicates collapse in the set, and assetIdList must not be null.
     */
    public Set<AssetIdentifier> retrieveSubscribedAssetIdsSet(
        String userUoiId, List<AssetIdentifier> assetIdList,
    	StorageContext context, SecuritySession session) 
    throws BaseTeamsException {

        log.trace(">>retrieveSubscribedAssetIdsSet()"); 
        Set<AssetIdentifier> result = new HashSet<AssetIdentifier>();
        List<String> stringIdList = new ArrayList<String>(assetIdList.size());
        for(TeamsIdentifier i : assetIdList) {
            stringIdList.add(i.asString());
        }

        String sqlQuery =
            "select alu.uoi_id as subscribedId from at_latest_uoi alu\n" +
            "join TEAMS_LINKS tl on alu.LATEST_UOI_ID = tl.DEST_VALUE\n" +
            "where tl.SRC_VALUE = :userUoiId and alu.UOI_ID in" +
            " (:assetIdList) and tl.LINK_TYPE = 'USR-AST'";
        try {

        	Session hibernateSession = context.getHibernateSession();
            SQLQuery q = hibernateSession.createSQLQuery(sqlQuery);

            // Declaring the one scalar column makes each result row a single String rather than an
            // Object[], which is what lets the list be read as List<String>.
            q.addScalar("subscribedId", StandardBasicTypes.STRING);
            q.setString("userUoiId", userUoiId);
            List<String> subscribedList = 
                HibernateUtil.executeBatchableQueryWithParamList(q, "assetIdList", 
                    stringIdList);
            if (subscribedList != null) {
                for(String id : subscribedList) {
                    result.add(new AssetIdentifier(id));
                }
            }
        } catch (HibernateException e) {
			String message = "Database error";
			throw new BaseTeamsException("message.error.common.database.error", message, e);
        }
        log.trace("<<retrieveSubscribedAssetIdsSet()"); 
        return result;
    }

    /**
     * Removes the user's subscriptions: the USR-AST links from the user's uoi id.
     */
    public int removeSubscriptionEntries(String userUoiId, StorageContext context)
    throws BaseTeamsException {
        log.trace(">>removeSubscriptionEntries()");
        int rows = 0;
        try {
            // This native bulk delete returns the affected row count, which is 0 when the user has
            // no subscriptions. LinkEntity objects already loaded in the session are not updated
            // by it.
            SQLQuery q = context.getHibernateSession().createSQLQuery(
                "delete from TEAMS_LINKS where SRC_VALUE = :userUoiId and LINK_TYPE = 'USR-AST'");
            q.setString("userUoiId", userUoiId);
            rows = q.executeUpdate();
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }
        log.trace("<<removeSubscriptionEntries()");
        return rows;
    }
}
