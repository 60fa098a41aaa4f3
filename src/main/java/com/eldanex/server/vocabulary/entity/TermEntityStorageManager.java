package com.eldanex.server.vocabulary.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Provides access to get/set taxonomy related information in database via Hibernate Api.
 * No business logic is implemented in this class.
 * 
 *
 */
public final class TermEntityStorageManager
{
	private static final Log log = LogFactory.getLog(TermEntityStorageManager.class);

	private static final String RETRIEVE_TERM_ASSIGNMENTS_QUERY = "com.eldanex.server.vocabulary.entity.TermEntityStorageManager." +
		"RETRIEVE_TERM_ASSIGNMENTS_QUERY";
	private static final String RETRIEVE_TERM_ASSIGNMENTS_FOR_DELETE_QUERY = "com.eldanex.server.vocabulary.entity.TermEntityStorageManager." +
		"RETRIEVE_TERM_ASSIGNMENTS_FOR_DELETE_QUERY";
	private static final String RETRIVE_TERMS_BY_ID_QUERY = "com.eldanex.server.vocabulary.entity.TermEntityStorageManager." +
		"RETRIEVE_TERMS_BY_ID_QUERY";

	/**
	 * Eagerly created singleton; the class has no fields besides constants, so the one shared
	 * instance holds no per-call state.
	 */
	private static final TermEntityStorageManager _instance = new TermEntityStorageManager();
	
	/**
	 * accessor for singleton instance of this class
	 * @return - singleton instance
	 */
	public static final TermEntityStorageManager getInstance()
	{
	    return _instance;
	};

	private TermEntityStorageManager()
	{
	    // intentionally blank
	}

	/**
	 * Retrieves terms assigned to a List of entities.
	 * 
	 * @param entityIds
	 * @param context
	 * 
	 * @throws BaseTeamsException
	 */
	public TeamsIdMap retrieveTermsAssignedToEntities(TeamsIdentifier[] entityIds, StorageContext context)
	throws BaseTeamsException
	{
		log.debug(">>retrieveTermsAssignedToEntities()");
		
		TeamsIdMap map;
		
		try
		{
			Session hibernateSession	= context.getHibernateSession();
			Query q						= hibernateSession.getNamedQuery(RETRIEVE_TERM_ASSIGNMENTS_QUERY);
			
			map = HibernateUtil.retrieveAssignedEntities(entityIds, q, hibernateSession);
		}
		catch (HibernateException e)
		{
			// HibernateException is wrapped so callers only deal with BaseTeamsException; the
			// cause is kept.
			throw new BaseTeamsException("message.error.default", "database error", e);
		}

		log.debug("<<retrieveTermsAssignedToEntities()");

		return map;
	
	}

	/**
	 * Unassigns terms from entities
	 * @param entityIdToTermIdListMap - entity id to term Id map
	 * @throws BaseTeamsException
	 */
	public void unassignTermsFromEntities(TeamsIdMap entityIdToTermIdListMap, StorageContext context)
	throws BaseTeamsException
	{
		log.debug(">>unassignTermsFromEntities()");
		
		// Unlike the methods around it, this call does not catch HibernateException here.
		HibernateUtil.removeAssignmentsFromEntities(entityIdToTermIdListMap, com.eldanex.server.vocabulary.entity.TermAssignment.class, context);
		
		log.debug("<<unassignTermsFromEntities()");
	}
	
	/**
	 * unassign all terms from entities
	 * @param entityIds The entities which will have all of their term relationships removed.
	 * @param context The db connection context information
	 * @throws BaseTeamsException
	 */
	public void unassignAllTermsFromEntities(TeamsIdentifier[] entityIds, StorageContext context) throws BaseTeamsException
	{
		log.debug(">>unassignAllTermsFromEntities()");
		
		try
		{
			Session hibernateSession	= context.getHibernateSession();
			Query q						= hibernateSession.getNamedQuery(RETRIEVE_TERM_ASSIGNMENTS_FOR_DELETE_QUERY);
			
			HibernateUtil.removeAllAssignmentsFromEntities(entityIds, q, hibernateSession);
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default", "database error", e);
		}

		log.debug("<<unassignAllTermsFromEntities()");
	}

	
	/**
	 * Assigns terms to entities.
	 * 
	 * @param entityIdToTermIdListMap Map [key: entityId values: List of terms]
	 * @throws BaseTeamsException
	 */
	public void assignTermsToEntities (TeamsIdMap entityIdToTermIdListMap, StorageContext context)
	throws BaseTeamsException
	{
		log.debug(">>assignTermsToEntityWithId()");

		HibernateUtil.createAssignmentsToEntities(entityIdToTermIdListMap, com.eldanex.server.vocabulary.entity.TermAssignment.class, context);

		log.debug("<<assignTermsToEntityWithId()");
	}
	
	/**
	 * Assigns provided terms to provided entity.
	 * 
	 * @param entityId	id of the entity
	 * @param termIdCol	collection of term ids
	 */
	public void assignTermsToEntity(TeamsIdentifier entityId, Collection<TeamsIdentifier> termIdCol, StorageContext context)
	throws BaseTeamsException
	{
		log.trace(">>assignTermsToEntity()");

		// Builds one TermAssignment per term id, all pointing at the same entity, and saves them
		// through a single HibernateUtil call.
		ArrayList<com.eldanex.server.vocabulary.entity.TermAssignment> assignList = new ArrayList<com.eldanex.server.vocabulary.entity.TermAssignment>(termIdCol.size());
		
		String stringId = entityId.asString();
		Iterator<TeamsIdentifier> termIds = termIdCol.iterator();
		while(termIds.hasNext())
		{
			com.eldanex.server.vocabulary.entity.TermAssignment ta = new com.eldanex.server.vocabulary.entity.TermAssignment(stringId, termIds.next().asString());
			assignList.add(ta);	
		}
		HibernateUtil.saveAssignments(assignList, context);

		log.trace("<<assignTermsToEntity()");
	}
	
	
	/**
	 * Returns a map of term Id to the number of distinct assets assigned to that term.
	 * Non-administrators only get assets they are permitted to view counted.
	 * 
	 * @param nodeIds
	 * @param context
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public Map<TeamsIdentifier, Long> retrieveNumberOfAssetsAssignedToTerms(TeamsIdentifier[] nodeIds, boolean filterDeleted, boolean filterOldVersions, StorageContext context, SecuritySession securitySession)
	throws BaseTeamsException
	{
		log.debug(">>retrieveNumberOfAssetsAssignedToTerm()");

		Map<TeamsIdentifier, Long> assetCountsMap = new HashMap<TeamsIdentifier, Long>();

		int startIdx = 0;
		int endIdx = 0;
		
		ArrayList<TeamsIdentifier> nodeTeamsIds = new ArrayList<TeamsIdentifier>(Arrays.asList(nodeIds));
		// Placeholder text in the SQL template, replaced per batch with one "?" for each id in
		// that batch.
		String BIND_VARIABLE_TOKEN = "NODE_ID_LIST";

		StringBuffer countSql = null;
		// Administrators count every non-shortcut asset. Other users count only assets whose
		// security policy grants ASSET_VIEW_PERM to a group they belong to.
		if (securitySession.isSystemAdministrator())
		{
			countSql = new StringBuffer("SELECT count(distinct(nodes_for_uois.uoi_id)) assetscount, node_id ").append(
			" FROM nodes_for_uois,uois ").append(
			" WHERE node_id IN (").append(BIND_VARIABLE_TOKEN).append(")").append(
			" AND nodes_for_uois.uoi_id = uois.uoi_id ").append(
			" AND uois.content_type <> 'SHORTCUT' " );
			
			if (filterDeleted)
			{
				countSql.append(" AND uois.content_state <> 'DELETED' " );
			}
			if (filterOldVersions)
			{
				countSql.append(" AND uois.is_latest_version = 'Y' " );
			}
				
			countSql.append(" GROUP BY node_id ");
		}
		else
		{
			countSql = new StringBuffer(" SELECT count(distinct(nodes_for_uois.uoi_id)) assetscount, node_id ").append(
			" FROM nodes_for_uois, security_policy_uois sp_uois, ").append(
			" security_policy_permissions perms, user_group_users, uois ").append(
			" WHERE node_id IN (").append(BIND_VARIABLE_TOKEN).append(")").append(
			" AND nodes_for_uois.uoi_id = sp_uois.uoi_id ").append(
			" AND sp_uois.sec_policy_id = perms.sec_policy_id ").append(
			" AND perms.user_group_id = user_group_users.user_group_id ").append(
			" AND user_group_users.user_id = ? ").append(
			" AND nodes_for_uois.uoi_id = uois.uoi_id ").append(
			" AND perms.ASSET_VIEW_PERM = 'Y' ").append(
			" AND uois.content_type <> 'SHORTCUT' " );
			
			if (filterDeleted)
			{
				countSql.append(" AND uois.content_state <> 'DELETED' " );
			}
			if (filterOldVersions)
			{
				countSql.append(" AND uois.is_latest_version = 'Y' " );
			}

			countSql.append(" GROUP BY node_id ");
		}
		
		if (log.isDebugEnabled())
		{
			log.debug("running this SQL: " + countSql.toString());
		}
  
		// Walks the ids in windows of at most HIBERNATE_BATCH_LIST_FETCH_SIZE, so no IN list grows
		// past that many placeholders. With a fetch size of 1000 and 2500 ids, the windows are
		// [0,1000), [1000,2000) and [2000,2500). An empty id array skips the loop and returns an
		// empty map.
		while (startIdx < nodeTeamsIds.size())
		{
			List<TeamsIdentifier> subList;
			
			// Strictly less than: when a full step would land exactly on the size, the else branch
			// clamps to the size instead, and the loop ends with the same result.
			if ((endIdx + DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE) < nodeTeamsIds.size())
			{
				endIdx += DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE;
			}
			else
			{
				endIdx = nodeTeamsIds.size();
			}

			// there will be many cases where we will be finding the counts for less than DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE
			// assets, in that case, this makes sense, otherwise, we have to do
			// this "batching" thing.
			if(startIdx == 0 && endIdx == nodeTeamsIds.size())
			{
				subList = nodeTeamsIds;   
				if(log.isDebugEnabled())
					log.debug("Param list is smaller or equal to batch size");
			}
			else // query in batches, ugh.
			{
				// subList is a view over nodeTeamsIds; the list is not changed while the view is
				// in use.
				subList = nodeTeamsIds.subList(startIdx, endIdx);
				if(log.isDebugEnabled())
					log.debug("Executing batch from "+startIdx+" to "+(endIdx-1));
			}
			
			
			ArrayList bindVariableValueList = new ArrayList();
			StringBuffer bindVariables = new StringBuffer();
			for (TeamsIdentifier aNodeId : subList)
			{
				// Ids are bound as BigDecimal built from their string form, so each id string must
				// parse as a decimal number or the constructor throws NumberFormatException.
				BigDecimal bNodeId = new BigDecimal(aNodeId.asString());
				bindVariableValueList.add(bNodeId);

				// One placeholder per id. The trailing comma is dropped after the loop; the loop
				// body always runs at least once because startIdx < size.
				bindVariables.append("?,");
			}
			bindVariables.deleteCharAt(bindVariables.length()-1);

			// The user id must be appended after all node ids, because its "?" comes after the IN
			// list in the non-administrator SQL and JDBC binds by position.
			if (!securitySession.isSystemAdministrator())
			{
				bindVariableValueList.add(securitySession.getUserId().asString());
			}
		
			// now that we have the bind variable formulated, we can run the query...
			String queryToRun = countSql.toString().replaceAll(BIND_VARIABLE_TOKEN, bindVariables.toString());
			
			log.debug("Performing query...");
			Map<TeamsIdentifier, Long> assetSubListCountsMap = JDBCUtil.runSqlGetMapValuesWithBindVariables(context.getJDBCConnection(), queryToRun, bindVariableValueList);
			// Batches hold different node ids, and the query groups by node_id, so putAll never
			// overwrites a count from an earlier batch. Nodes with no matching assets get no
			// entry.
			assetCountsMap.putAll(assetSubListCountsMap);
			log.debug("Query complete.");
			
			startIdx = endIdx;
		}

		return assetCountsMap;
	}
	
	public List<TermEntity> retrieveTermsById(Collection<TeamsNumberIdentifier> termIds, StorageContext context)
	throws BaseTeamsException
	{
		log.trace(">>retrieveTermsById()");
		
		List<TermEntity> termList;
		try
		{
			Query q = context.getHibernateSession().getNamedQuery(RETRIVE_TERMS_BY_ID_QUERY);
			// Copied into a new ArrayList so the method returns a List whatever collection type
			// HibernateUtil returns.
			termList = new ArrayList<TermEntity>(HibernateUtil.retrieveEntitiesById(termIds, q));
		}
		catch(HibernateException he)
		{
			throw new BaseTeamsException("message.error.vocabulary.unable-to-load-terms", "Unable to retrieve terms: "+he, he);
		}
		
		log.trace("<<retrieveTermsById()");
		return termList;
	}
	
	
}
