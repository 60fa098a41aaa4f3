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
 * Storage manager for Security Policy entities.
 */
public final class SecurityPolicyEntityStorageManager extends BaseSecurityStorageManager {

    private static final Log log = LogFactory.getLog(SecurityPolicyEntityStorageManager.class);

    private static final SecurityPolicyEntityStorageManager _instance = new SecurityPolicyEntityStorageManager();

    private static final String RETRIEVE_POLICIES_BY_ID_QUERY = "com.eldanex.server.security.entity.SecurityPolicyEntityStorageManager.RETRIEVE_POLICIES_BY_ID_QUERY";

    private static final String RETRIEVE_POLICY_ASSIGNMENTS_QUERY = "com.eldanex.server.security.entity.SecurityPolicyEntityStorageManager.RETRIEVE_POLICY_ASSIGNMENTS_QUERY";


    /**
     * Constructor
     */
    private SecurityPolicyEntityStorageManager() {
    }

    /**
     * Returns the singleton instance.
     *
     * @return the singleton instance
     */
    public static final SecurityPolicyEntityStorageManager getInstance() {
        return _instance;
    }

    /**
     * Retrieve the SecurityPolicyEntity entities from the data store by their identifiers.
     * The caller should verify the logged-in user has access to this information and
     * the caller should handle any entities that don't exist.
     *
     * @param ids     the security policy identifiers
     * @param session
     * @param context
     * @return the security policy entities. If a policy could not be found for
     * a given identifier, the corresponding entry in the array is null.
     * @throws BaseTeamsException if an error occurs
     */
    public SecurityPolicyEntity[] retrieveSecurityPolicyEntitiesById(TeamsNumberIdentifier[] ids, SecuritySession session, StorageContext context)
            throws BaseTeamsException {

        log.trace(">>retrieveSecurityPolicyEntitiesById()");

        // One slot per requested id, in request order; slots stay null for ids the query did not
        // return, so the result length always equals ids.length.
        SecurityPolicyEntity[] ret = new SecurityPolicyEntity[ids.length];
        try {

            Query q = context.getHibernateSession().getNamedQuery(RETRIEVE_POLICIES_BY_ID_QUERY);
            Collection temp = com.eldanex.server.common.entity.util.HibernateUtil.retrieveEntitiesById(ids, q);

            // must be a mutable list
            ArrayList entities = new ArrayList(temp);

            // Matches each id against the returned entities by a linear scan, so the cost is
            // ids.length times the number of results; for 50 ids and 50 hits that is up to 2,500
            // comparisons. Duplicate ids each get the same entity.
            for (int idx = 0; idx < ids.length; idx++) {
                for (Iterator it = entities.iterator(); it.hasNext(); ) {

                    SecurityPolicyEntity entity = (SecurityPolicyEntity) it.next();

                    // Comparison uses equals on the identifier, so an id type whose equals differs
                    // from the policy's id type never matches and leaves the slot null.
                    if (ids[idx].equals(entity.getSecurityPolicy().getId())) {
                        ret[idx] = entity;
                        break;
                    }
                }
            }
        } catch (HibernateException e) {
            // The exception helper is expected to throw; if it returned, the partially filled
            // array would be returned.
            throwHibernateException(e);
        }

        log.trace("<<retrieveSecurityPolicyEntitiesById()");

        // The cast is redundant; ret is already of this type.
        return (SecurityPolicyEntity[]) ret;
    }

    /**
     * Retrieval of SecurityPolicies that are assigned to Entities.
     *
     * @param entityIds
     * @param session   the user requesting the objects
     * @return
     * @throws BaseTeamsException if an error occurs
     */
    public TeamsIdMap retrieveAssignedPoliciesForEntities(TeamsIdentifier[] entityIds, SecuritySession session, StorageContext context)
            throws BaseTeamsException {

        log.trace(">>retrieveAssignedPoliciesForEntities()");

        TeamsIdMap returnMap = null;
        try {
            Query q = context.getHibernateSession().getNamedQuery(RETRIEVE_POLICY_ASSIGNMENTS_QUERY);
            // Returns null only when the exception helper returns instead of throwing.
            returnMap = com.eldanex.server.common.entity.util.HibernateUtil.retrieveAssignedEntities(entityIds, q, context.getHibernateSession());
        } catch (HibernateException e) {
            throwHibernateException(e);
        }

        log.trace("<<retrieveAssignedPoliciesForEntities()");
        return returnMap;
    }

    /**
     * Creates the new policies assignments to the specified entities.
     * Handles the persistence operation.
     * <b/>
     * <p> A map is used with the <code>TeamsIdentifier</code> used as the key
     * and a <code>Set</code> of <code>TeamsIdentifier</code> as the values.
     *
     * @param entityIdToPolicyIdListMap valid entity id to policy id list mapping.
     * @param session                   the user requesting the objects
     * @throws BaseTeamsException if an error occurs
     */
    public void assignPoliciesToEntities(TeamsIdMap entityIdToPolicyIdListMap, SecuritySession session, StorageContext context)
            throws BaseTeamsException {

        log.trace(">>assignPoliciesToEntities()");

        // Persistence of each entity-to-policies pair is left to the shared helper, keyed by the
        // assignment class.
        com.eldanex.server.common.entity.util.HibernateUtil.createAssignmentsToEntities(entityIdToPolicyIdListMap, SecurityPolicyAssignment.class, context);

        log.trace("<<assignPoliciesToEntities()");
    }

    /**
     * Creates assignments of the specified security policies to the given
     * entity (folder or uoi).
     * <br/><b>Preconditions:</b>
     * <br/>- The assignments must not already exist.
     *
     * @param entityId
     * @param entityIds the security policy identifiers
     * @param context
     */
    public void assignPoliciesToEntity(TeamsIdentifier entityId, Collection<TeamsIdentifier> entityIds, StorageContext context)
            throws BaseTeamsException {

        log.trace(">>assignPoliciesToEntity()");

        // Sized to the number of policy ids, one assignment per id.
        ArrayList assignList = new ArrayList(entityIds.size());

        // Despite its name, this holds the entity id; it is the first half of every composite
        // assignment key.
        String policyIdStr = entityId.asString();

        boolean isDebugEnabled = log.isDebugEnabled();
        if (isDebugEnabled) {
            log.debug("Assigning policies to entity with id " + policyIdStr);
        }

        // create an assignment for each policy id
        for (Iterator<TeamsIdentifier> it = entityIds.iterator(); it.hasNext(); ) {
            // Each policy id becomes the second half of the composite key; duplicate policy ids
            // would produce duplicate keys, which the precondition rules out.
            String assignedEntityIdStr = it.next().asString();

            SecurityPolicyAssignment assignment = new SecurityPolicyAssignment();
            assignment.setAssignmentId(new HibernateAssignmentId(policyIdStr, assignedEntityIdStr));

            if (isDebugEnabled) {
                log.debug("Assigning policy " + assignedEntityIdStr);
            }

            assignList.add(assignment);

        }

        // All assignments are saved together after the loop, so none is saved if building the list
        // fails.
        com.eldanex.server.common.entity.util.HibernateUtil.saveAssignments(assignList, context);
        log.trace("<<assignPoliciesToEntity()");
    }

    /**
     * Removal of SecurityPolicies that are assigned to Entities.
     *
     * @param entityIdToPolicyIdListMap existing entity id to policy id list mapping.
     * @param session                   the user requesting the objects
     * @throws BaseTeamsException if an error occurs
     */
    public void unassignPoliciesFromEntities(TeamsIdMap entityIdToPolicyIdListMap, SecuritySession session, StorageContext context)
            throws BaseTeamsException {
        log.trace(">>unassignPoliciesFromEntities()");
        // Removal is delegated to the shared helper; the map must describe assignments that
        // already exist.
        com.eldanex.server.common.entity.util.HibernateUtil.removeAssignmentsFromEntities(entityIdToPolicyIdListMap, SecurityPolicyAssignment.class, context);
        log.trace("<<unassignPoliciesFromEntities()");
    }

    /**
     * This method is used for querying for assets/folders assigned to a
     * security policy.
     * <p>
     * The parameters are the id of the security policy and the number of
     * assets to be queried for. The query string is dynamically formed
     * using these data.
     *
     * @param securityPolicyId the unique ID of the security policy
     * @param count            the number of assets to query for
     * @return the assigned asset ids, or null if there are none
     * @throws BaseTeamsException if an error occurs
     */
    public String[] getAssignedAssetIds(Long securityPolicyId, int count, StorageContext context)
            throws BaseTeamsException {

        log.debug(">>>GetAssignedAssetIds. Requested batchSize = " + count);

        org.hibernate.Session hibersession = context.getHibernateSession();

        // Selects two columns so each result row is an Object array; only the second column, the
        // entity id, is returned.
        StringBuilder buff = new StringBuilder("select ")
                .append("spa.assignmentWithNumberId.longIdOfAssignedEntity, ")
                .append("spa.assignmentWithNumberId.entityId ")
                .append("from ")
                .append("SecurityPolicyAssignment spa ")
                .append("where ")
                .append("spa.assignmentWithNumberId.longIdOfAssignedEntity = :securityPolicyId");
        String queryStr = buff.toString();
        log.debug("Query string = " + queryStr);

        String[] assetIds = null;
        try {
            Query query = hibersession.createQuery(queryStr);

            query.setLong("securityPolicyId", securityPolicyId);
            // Caps the result at count rows, so callers can page through assignments in batches.
            query.setMaxResults(count);

            List assetIdColl = query.list();

            // An empty result yields null rather than an empty array; callers must check for null.
            if (assetIdColl != null && assetIdColl.size() > 0) {
                assetIds = new String[assetIdColl.size()];
                for (int i = 0; i < assetIdColl.size(); i++) {
                    Object[] items = (Object[]) assetIdColl.get(i);
                    // Index 1 is the entity id column from the select list; index 0 is the policy
                    // id.
                    assetIds[i] = (String) items[1];
                }

                log.debug("<<<GetAssignedAssetIds. Actual count = "
                        + assetIds.length);

                return assetIds;
            } else {
                log.debug("<<<GetAssignedAssetIds. No assetIds to return.");
                return null;
            }
        } catch (HibernateException e) {
            throwHibernateException(e);
        }

        // Reached only when the exception helper returns instead of throwing.
        return null;
    }

    /**
     * Unassigns assets of the specified ids with the given security policy id.
     * This is useful for when we get the asset id's from getAssignedAssetIds
     * and we want to delete only those assets in that list.
     * @param securityPolicyId the unique ID of the security policy
     * @param assetIds ids of the assets to delete
     * @param stmt PreparedStatement object fetched from Connection object
     * @return number of rows deleted
     * @exception BaseTeamsException
     */
    public int unassignAssetsFromPolicy(Long securityPolicyId, String[] assetIds, PreparedStatement stmt, StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>UnassignAssetsFromPolicy");

        int deleteCount = 0;
        int actualCount = 0;
        // A null or empty array is treated the same: nothing is deleted and 0 is returned.
        if (assetIds != null) {
            actualCount = assetIds.length;
        }

        if (actualCount == 0) {
            log.trace("<<<UnassignSomeAssetsFromPolicy. No assets to delete.");
            return 0;
        }

        String assetId = null;

        try {
            // Bind each asset id to its positional parameter in the statement.
            for (int i = 0; i < assetIds.length; i++) {
                assetId = assetIds[i];

                stmt.setString(i + 1, assetId);
            }


            log.debug("Deleting security policy uois. Batch count = " + actualCount);

            // Returns the number of rows the statement deleted, which can be lower than the batch
            // count if some rows were already gone.
            deleteCount = stmt.executeUpdate();

            log.debug("Deleted security policy uois. Actual count = " + deleteCount);

        } catch (SQLException e) {
            throwSQLException(e);
        }

        log.trace("<<<UnassignAssetsFromPolicy");

        return deleteCount;
    }

    /**
     * Deletes the asset assignments of the security policy with a Hibernate
     * bulk delete. On Oracle at most batchSize assignments are deleted.
     *
     * @param securityPolicyId
     * @param batchSize
     * @param context
     * @return number of deleted assignments
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public int unassignAssetsFromPolicy(TeamsNumberIdentifier securityPolicyId, int batchSize, StorageContext context)
            throws BaseTeamsException {

        if (log.isDebugEnabled()) {
            StringBuilder buff = new StringBuilder(">>>UnassignAssetsFromPolicy. Security Policy Id = ")
                    .append(securityPolicyId).append(" Batch Size = ").append(batchSize);
            log.debug(buff.toString());
        }

        int rowCount = 0;

        StringBuilder buff = new StringBuilder();
        // On Oracle the rownum clause limits one call to batchSize rows, so callers repeat until 0
        // is returned. On SQL Server every assignment of the policy is deleted at once.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            buff.append("delete from ")
                    .append("com.eldanex.server.security.entity.SecurityPolicyAssignment spa")
                    .append(" where ")
                    .append("spa.assignmentWithNumberId.longIdOfAssignedEntity = ")
                    .append(securityPolicyId.getTeamsNumberId())
                    .append(" and rownum <= ")
                    .append(batchSize);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
            // No row limit here, so batchSize has no effect on this database.
            buff.append("delete from ")
                    .append("com.eldanex.server.security.entity.SecurityPolicyAssignment spa")
                    .append(" where ")
                    .append("spa.assignmentWithNumberId.longIdOfAssignedEntity = ")
                    .append(securityPolicyId.getTeamsNumberId());
        }

        // For any other database type the string stays empty.
        String deleteStr = buff.toString();
        log.debug("Delete Query string = " + deleteStr);

        org.hibernate.Session hiberSession = context.getHibernateSession();

        try {
            Query deleteQuery = hiberSession.createQuery(deleteStr);

            // The bulk delete bypasses the session cache, so loaded assignment objects are not
            // updated.
            rowCount = deleteQuery.executeUpdate();

        } catch (HibernateException e) {
            throwHibernateException(e);
        }

        log.debug("<<<UnassignAssetsFromPolicy. Affected row count = " + rowCount);

        return rowCount;
    }
}
