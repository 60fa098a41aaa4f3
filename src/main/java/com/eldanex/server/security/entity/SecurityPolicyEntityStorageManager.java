package com.eldanex.server.security.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.HibernateAssignmentId;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * The SecurityPolicyEntityStorageManager is responsible for handling persistent
 * operations for SecurityPolicyEntity instances and their assignments to
 * entities.
 */
public final class SecurityPolicyEntityStorageManager extends
		BaseSecurityStorageManager {

	/**
	 * Shared logger; entry and exit of each operation are traced at trace level, and batch sizes
	 * and counts at debug level.
	 */
	private final static Log log = LogFactory
			.getLog(SecurityPolicyEntityStorageManager.class);
	// The singleton instance of the storage manager.
	private final static SecurityPolicyEntityStorageManager _instance = new SecurityPolicyEntityStorageManager();

	// Named query to retrieve security policies by id
	private final static String RETRIEVE_POLICIES_BY_ID_QUERY = SecurityPolicyEntityStorageManager.class
			.getName() + ".RETRIEVE_POLICIES_BY_ID_QUERY";

	private final static String RETRIEVE_POLICY_ASSIGNMENTS_QUERY = SecurityPolicyEntityStorageManager.class
			.getName() + ".RETRIEVE_POLICY_ASSIGNMENTS_QUERY";

	/**
	 * Constructor is private to prevent more than one instance from being
	 * instantiated.
	 *
	 */
	private SecurityPolicyEntityStorageManager() {
	}

	/**
	 * 
	 * @return - The singleton instance of the storage manager.
	 */
	public final static SecurityPolicyEntityStorageManager getInstance() {
		// Always the same eagerly created instance, so every caller shares one stateless manager
		// and all state travels in the StorageContext argument.
		return _instance;
	}

	/**
	 * Retrieves the security policy entities with the given ids.
	 * 
	 * @param policyIds
	 *            - the ids of the policies to retrieve.
	 * @param session
	 *            - allows contextual security behavior to be specified
	 *            independent of the implementation particulars.
	 * 
	 * @return - entities in the same order as the requested ids; an entry is
	 *         null if no policy with that id was found.
	 */
	public SecurityPolicyEntity[] retrieveSecurityPolicyEntitiesById(
			TeamsNumberIdentifier[] policyIds, SecuritySession session,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>retrieveSecurityPolicyEntitiesById()");
		// The result has exactly one slot per requested id, so callers can index it in parallel
		// with policyIds; slots stay null for ids with no matching policy.
		SecurityPolicyEntity[] ret = new SecurityPolicyEntity[policyIds.length];
		try {
			Query q = context.getHibernateSession().getNamedQuery(
					RETRIEVE_POLICIES_BY_ID_QUERY);
			Collection policyList = HibernateUtil.retrieveEntitiesById(
					policyIds, q);
			// Return the policies in the same order as they were requested.
			// Iterate both lists and match up the entity ids.
			ArrayList mutableList = new ArrayList(policyList);
			// Each requested id scans the whole fetched list, about policyIds.length times list
			// size comparisons. A repeated id fills each of its slots with the same entity,
			// because matched entries are never removed from mutableList.
			for (int i = 0; i < policyIds.length; i++) {
				Iterator policies = mutableList.iterator();
				while (policies.hasNext()) {
					SecurityPolicyEntity policy = (SecurityPolicyEntity) policies
							.next();
					// Matching uses equals on the identifier, so the fetched policy's id must
					// compare equal to the requested TeamsNumberIdentifier for the slot to be
					// filled.
					if (policyIds[i].equals(policy.getSecurityPolicy().getId())) {
						ret[i] = policy;
						break;
					}
				}
			}
		} catch (HibernateException e) {
			// Hibernate failures are rethrown through the base class as the method's checked
			// exception type, so any slots already filled are never returned.
			throwHibernateException(e);
		}
		log.trace("<<retrieveSecurityPolicyEntitiesById()");
		return ret;
	}

	/**
	 * Retrieves the security policies assigned to the given entities.
	 * 
	 * @param entityIds
	 *            The ids of the entities to check for policy assignments.
	 * @param session The user security session
	 * @return - Map of entity ids to their assigned security policies.
	 */
	public TeamsIdMap retrieveAssignedPoliciesForEntities(
			TeamsIdentifier[] entityIds, SecuritySession session,
			StorageContext context) throws BaseTeamsException {

		log.trace(">>retrieveAssignedPoliciesForEntities()");
		// Stays null only if the lookup fails; in that case the base class handler throws before
		// the return.
		TeamsIdMap map = null;

		try {
			Query q = context.getHibernateSession().getNamedQuery(
					RETRIEVE_POLICY_ASSIGNMENTS_QUERY);
			// The same Hibernate session supplies both the named query and the session argument,
			// so the lookup runs inside the caller's StorageContext.
			map = HibernateUtil.retrieveAssignedEntities(entityIds, q, context
					.getHibernateSession());

		} catch (HibernateException e) {
			throwHibernateException(e);
		}

		log.trace("<<retrieveAssignedPoliciesForEntities()");
		return map;
	}

	/**
	 * Creates the assignments of security policies to entities. Each map
	 * entry maps an entity id to the ids of the policies to assign.
	 */
	public void assignPoliciesToEntities(TeamsIdMap entityIdToPolicyIdListMap,
			SecuritySession session, StorageContext context)
			throws BaseTeamsException {

		log.trace(">>assignPoliciesToEntities()");
		// Assignment rows are built as SecurityPolicyAssignment entities; the map keys are entity
		// ids and the values are the policy ids to attach.
		HibernateUtil.createAssignmentsToEntities(entityIdToPolicyIdListMap,
				SecurityPolicyAssignment.class, context);
		log.trace("<<assignPoliciesToEntities()");
	}

	/**
	 * Creates an assignment of the given security policies to a single
	 * entity.
	 * 
	 */
	public void assignPoliciesToEntity(TeamsIdentifier entityId,
			Collection<TeamsIdentifier> policyIds, StorageContext context)
			throws BaseTeamsException {

		log.trace(">>assignPoliciesToEntity()");

		// Assignment entities to persist
		ArrayList<SecurityPolicyAssignment> assignList = new ArrayList<SecurityPolicyAssignment>(
				policyIds.size());

		// Convert the entity id to string
		String stringId = entityId.asString();

		// Checked once so the per-policy debug messages inside the loop cost nothing when debug is
		// off.
		boolean debug = log.isDebugEnabled();
		if (debug)
			log.debug("Assigning policies to entity with id " + stringId);

		// Iterate the policy ids and convert to strings.
		Iterator<TeamsIdentifier> ids = policyIds.iterator();
		// One assignment is created per policy id, keyed by the pair (entity id, policy id). An
		// empty collection leads to saveAssignments being called with an empty list.
		while (ids.hasNext()) {

			// Get the next id
			String pId = ids.next().asString();

			// Create a new assignment entity to persist
			SecurityPolicyAssignment spa = new SecurityPolicyAssignment();

			// Set the assignment entity id to the entity id + policy id
			spa.setAssignmentId(new HibernateAssignmentId(stringId, pId));

			if (debug)
				log.debug("Assigning policy " + pId);

			// Add the assignment to the list
			assignList.add(spa);
		}

		// Persist the assignment entities
		HibernateUtil.saveAssignments(assignList, context);

		log.trace("<<assignPoliciesToEntity()");
	}

	/**
	 * Removes the assignment to policies for specified entities.
	 * 
	 */
	public void unassignPoliciesFromEntities(
			TeamsIdMap entityIdToPolicyIdListMap, SecuritySession session,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>unassignPoliciesFromEntities()");
		// Mirror of assignPoliciesToEntities: the same map shape and the same assignment class,
		// used for removal.
		HibernateUtil.removeAssignmentsFromEntities(entityIdToPolicyIdListMap,
				SecurityPolicyAssignment.class, context);
		log.trace("<<unassignPoliciesFromEntities()");
	}

	/**
	 * Returns up to count entity ids assigned to the given policy id. When nothing matches, the
	 * result is null rather than an empty array, so callers must check for null.
	 */
	public String[] getAssignedAssetIds(Long securityPolicyId, int count,
			StorageContext context) throws BaseTeamsException {
		log.debug(">>>GetAssignedAssetIds. Requested batchSize = " + count);
		Session hibersession = context.getHibernateSession();
		StringBuilder buff = new StringBuilder("select ").append(
				"spa.assignmentWithNumberId.longIdOfAssignedEntity, ").append(
				"spa.assignmentWithNumberId.entityId ").append("from ").append(
				"SecurityPolicyAssignment spa ").append("where ").append(
				"spa.assignmentWithNumberId.longIdOfAssignedEntity = :securityPolicyId");

		String queryStr = buff.toString();
		log.debug("Query string = " + queryStr);
		String[] assetIds = null;

		try {
			Query query = hibersession.createQuery(queryStr);
			query.setLong("securityPolicyId", securityPolicyId.longValue());
			// Caps the batch size; for example, count 500 against 2000 assignments returns 500
			// ids.
			query.setMaxResults(count);
			List list = query.list();
			if (list != null && list.size() > 0) {
				assetIds = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					Object[] assignment = (Object[]) list.get(i);
					// Column 1 of each row is entityId; column 0, the policy id, is selected but
					// not used.
					assetIds[i] = (String) assignment[1];
				}

				log.debug("<<<GetAssignedAssetIds. Actual count = "
						+ assetIds.length);
			} else {
				log.debug("<<<GetAssignedAssetIds. No assetIds to return.");
			}
		} catch (HibernateException e) {
			throwHibernateException(e);
		}

		return assetIds;

	}

	/**
	 * Binds assetIds to the caller's prepared delete statement. The statement must declare exactly
	 * assetIds.length placeholders, in the same order as the array.
	 */
	public int unassignAssetsFromPolicy(Long securityPolicyId,
			String[] assetIds, PreparedStatement stmt, StorageContext context)
			throws BaseTeamsException {

		log.trace(">>>UnassignAssetsFromPolicy");

		int deleteCount;
		// A null or empty array returns 0 without touching stmt, so the statement is never
		// executed with unbound parameters.
		if (assetIds == null || assetIds.length == 0) {
			log
					.trace("<<<UnassignSomeAssetsFromPolicy. No assets to delete.");
			return 0;
		}

		deleteCount = 0;
		try {
			for (int i = 0; i < assetIds.length; i++) {
				String assetId = assetIds[i];
				// JDBC parameter indexes start at 1, so array element i binds to placeholder i +
				// 1.
				stmt.setString(i + 1, assetId);
			}

			log.debug("Deleting security policy uois. Batch count = "
					+ assetIds.length);
			deleteCount = stmt.executeUpdate();
			log.debug("Deleted security policy uois. Actual count = "
					+ deleteCount);
		} catch (SQLException e) {
			// The SQL failure is rethrown through the base class; deleteCount is never returned in
			// that case.
			throwSQLException(e);
		}

		log.trace("<<<UnassignAssetsFromPolicy");
		return deleteCount;
	}

	/**
	 * Deletes assignments of one policy. The number of rows removed per call depends on the
	 * database type, so callers repeat the call until it returns 0.
	 */
	public int unassignAssetsFromPolicy(TeamsNumberIdentifier securityPolicyId,
			int batchSize, StorageContext context) throws BaseTeamsException {
		// HQL bulk delete of the policy's asset assignments
		if (log.isDebugEnabled()) {
			StringBuilder buff = new StringBuilder(
					">>>UnassignAssetsFromPolicy. Security Policy Id = ")
					.append(securityPolicyId).append(" Batch Size = ").append(
							batchSize);
			log.debug(buff.toString());
		}
		int rowCount = 0;

		// build the delete for the current database type; Oracle and
		// PostgreSQL limit it to <batchSize> rows
		StringBuilder buff = new StringBuilder();
		// Oracle limits this pass with rownum, so at most batchSize rows are deleted in one call.
		if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
			buff
					.append("delete from com.eldanex.server.security.entity.SecurityPolicyAssignment spa")
					.append(
							" where spa.assignmentWithNumberId.longIdOfAssignedEntity = ")
					.append(securityPolicyId.getTeamsNumberId()).append(
							" and rownum <= ").append(batchSize);
		} else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
			// create SecurityPolicyAssignment/SECURITY_POLICY_UOIS delete
			// criteria
			// build it from a concrete list of uoi_id-s
			String uoi_ids = retrieveUOIIdSForPosgresqlDelete(securityPolicyId,
					batchSize, context);
			// An empty id string means no rows are left for this policy. The buffer then stays
			// empty, no delete runs, and 0 is returned.
			if (!uoi_ids.isEmpty()) {
				buff
						.append("delete from com.eldanex.server.security.entity.SecurityPolicyAssignment spa")
						.append(" where spa.assignmentWithNumberId.longIdOfAssignedEntity = ")
						.append(securityPolicyId.getTeamsNumberId())
						.append(" and spa.assignmentWithNumberId.entityId in (")
						.append(uoi_ids).append(")");
			}
		} else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
			// On SQL Server the batchSize argument is ignored, and every assignment of the policy
			// is deleted in one statement.
			buff
					.append("delete from com.eldanex.server.security.entity.SecurityPolicyAssignment spa")
					.append(
							" where spa.assignmentWithNumberId.longIdOfAssignedEntity = ")
					.append(securityPolicyId.getTeamsNumberId());
		}else if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA){
			// HANA behaves like SQL Server: there is no row limit, so all assignments of the
			// policy go at once.
			buff
			.append("delete from com.eldanex.server.security.entity.SecurityPolicyAssignment spa")
			.append(
					" where spa.assignmentWithNumberId.longIdOfAssignedEntity = ")
			.append(securityPolicyId.getTeamsNumberId());
			
		}
		// The buffer is empty for a database type not handled above, or for PostgreSQL with
		// nothing to delete; in both cases the method returns 0.
		if (buff.length() > 0) {
			String deleteStr = buff.toString();

			log.debug("Delete Query string = " + deleteStr);

			Session hiberSession = context.getHibernateSession();
			try {
				Query deleteQuery = hiberSession.createQuery(deleteStr);
				// Bulk HQL deletes bypass entity loading, so SecurityPolicyAssignment objects
				// already held in the session are not updated by this call.
				rowCount = deleteQuery.executeUpdate();
			} catch (HibernateException e) {
				throwHibernateException(e);
			}

			log.debug("<<<UnassignAssetsFromPolicy. Affected row count = "
					+ rowCount);
		}
		return rowCount;
	}

	/**
	 * Produces a quoted, comma separated list of at most batchSize uoi_id-s
	 * assigned to the policy, for use in PostgreSQL delete statements.
	 * 
	 * @param securityPolicyId
	 * @param batchSize
	 * @param context
	 */
	private String retrieveUOIIdSForPosgresqlDelete(
			TeamsNumberIdentifier securityPolicyId, int batchSize,
			StorageContext context) throws BaseTeamsException {
		List<String> uoi_ids = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		// Native SQL against the table itself; limit caps the ids at batchSize for this pass.
		sb.append("SELECT spa.uoi_id FROM SECURITY_POLICY_UOIS spa WHERE spa.sec_policy_id = ").
		append(securityPolicyId.getTeamsNumberId()).append(" limit ").append(batchSize);
		Session hiberSession = context.getHibernateSession();
		Query uoiIdQuery = hiberSession.createSQLQuery(sb.toString());
		StringBuilder tempBuilder = new StringBuilder(); 
		uoi_ids = uoiIdQuery.list();
		// Builds a quoted, comma-separated list; for example, ids a1 and b2 become 'a1','b2'. The
		// trailing comma is removed only when at least one id was appended.
		if (uoi_ids.size() > 0){
			for(String aId : uoi_ids){
				tempBuilder.append("'");
				tempBuilder.append(aId);
				tempBuilder.append("',");
			}
			// remove last comma
			tempBuilder.deleteCharAt(tempBuilder.length() - 1);
		}
		// Returns an empty string when the policy has no assignments; the caller relies on this to
		// skip the delete.
		return tempBuilder.toString();
	} 
}
