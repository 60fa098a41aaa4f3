package com.eldanex.server.asset.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.uoi.entity.UoiEntity;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public final class AssetEntityStorageManager implements TeamsStorageManager,
        NamedAssetQueries {

    /**
     * The log.
     */
    private static final Log log = LogFactory
            .getLog(AssetEntityStorageManager.class);

    /**
     * Stored directly in the UoiEntity instance that corresponds to the UOI.
     * This method is intended to be a mechanism for storing changes to an
     * existing asset, NOT for creating new assets.
     * 
     * @param assets
     *            An array of existing <code>Assets</code> to update
     * @param session
     *            <code>Session</code> object that holds information relate to
     *            the current teams session.
     * @throws BaseTeamsException
     *             If an error occurs saving the asset
     */
    public void updateAssets(AssetEntity[] assets, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        if (log.isDebugEnabled()) {
            log.debug(">>updateAssets()");

            // Assets are only listed when debug is enabled, and this loop would throw
            // NullPointerException on a null array before the update starts.
            for (int i = 0; i < assets.length; i++) {
                log.debug("Asset " + i + ":" + assets[i].getEntityId());
            }

        }

        // Save the updated asset
        try {
            Session hibernateSession = context.getHibernateSession();

            // Clear the session before the batch update
            hibernateSession.clear();

            HibernateUtil.batchUpdateEntities(Arrays.asList(assets),
                    hibernateSession);
        } catch (HibernateException e) {
            // Only HibernateException is translated, and the message key marks the whole batch as
            // failed without naming which asset failed.
            throw new BaseTeamsException(
                    "message.error.asset.cannot-update-asset", "database error: "
                            + e, e);
        }
        log.debug("<<updateAssets()");
    }

    public void deleteAssets(AssetEntity[] assets, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>deleteAssets()");

        // Make sure the assets are present
        if (assets == null) {
            throw new IllegalArgumentException("assets argument cannot be null");
        }

        // Remove the assets
        Session hibernateSession = context.getHibernateSession();
        HibernateUtil.batchDeleteEntities(Arrays.asList(assets),
                hibernateSession);

        // The audit lines are written only after the batch delete returns, so an exception from
        // the delete leaves no per-asset record.
        if (log.isInfoEnabled()) {
            for (int i = 0; i < assets.length; i++) {
                // This reads each asset's id through getAsset() after the delete, so every entity
                // must still hold its asset reference once it has been removed.
                StringBuilder msg = new StringBuilder()
                        .append("Asset ").append(
                                assets[i].getAsset().getAssetId()).append(
                                " was deleted by ").append(
                                session.getLoginName());
                log.info(msg.toString());
            }
        }

        log.trace("<<deleteAssets()");

    }

    /**
     * Retrieves the highest version number of all assets that derived from an
     * original asset having a particular teams identifier.
     * 
     * @param origAssetId
     *            teamsIdentifier of an original asset for which to determine
     *            the higest version number of that asset and all its
     *            derivatives.
     * @return the highest version number of any asset that derived from the
     *         original asset with the specified identifier.
     * @throws BaseTeamsException
     *             if an error retrieving data occurs
     */
    public int getHighestVersionNumberForAsset(AssetIdentifier origAssetId,
            StorageContext context) throws BaseTeamsException {
        int version;

        log.trace(">>getHighestVersionNumberForAsset()");
        if (log.isDebugEnabled()) {
            log
                    .debug("Looking for highest version number of original asset id "
                            + origAssetId);
        }
        try {
            // Retrieve the highest version number of the original asset
            Session session = context.getHibernateSession();
            Query query = session
                    .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_HIGHEST_VERSION_NUMBER_QUERY");
            query.setParameter("origAssetId", origAssetId.asString());
            // uniqueResult returns null when the named query yields no row, and unboxing it then
            // throws NullPointerException, which the HibernateException handler does not catch.
            // The query must also return an Integer, or the cast fails.
            version = ((Integer) query.uniqueResult()).intValue();
            if (log.isDebugEnabled()) {
                log.debug("Found version " + version);
            }
        } catch (HibernateException he) {
            String msg = "Unable to find the highest version number of original asset with id "
                    + origAssetId;
            throw new BaseTeamsException(
                    "message.error.asset.cannot-find-highest-version-number",
                    msg, he,
                    origAssetId);
        }

        log.trace("<<getHighestVersionNumberForAsset()");
        return version;
    }

    /**
     * @deprecated Used to upgrade content checksums.
     */
    @Deprecated
    public AssetIdentifier[] retrieveAssetIdsWithoutChecksum(int pageSize,
            StorageContext context, SecuritySession session)
            throws BaseTeamsException {
        // Initialize return value
        AssetIdentifier[] assetIds = null;

        // Initialize local variables
        PreparedStatement ps = null;
        ResultSet rs = null;

        log.trace(">>>RetrieveAssetIdsWithoutChecksum.");

        // Compose the query
        StringBuilder b = new StringBuilder()
                .append(" select ").append("   uoi_id ").append(" from ")
                .append("   uoi_objects uo, object_stacks os ")
                .append(" where ").append(
                        "   uo.object_id = os.object_id and ").append(
                        "   os.content_kind = 'MASTER'  and ").append(
                        "   os.content_checksum is null and ").append(
                        "   uoi_id not in (select uoi_id from upgrade_checksum_log) and ").append(
                        "   rownum <= ? ");
        String query = b.toString();

        if (log.isDebugEnabled()) {
            log.debug("Query [" + query + "], Page Size [" + pageSize + "].");
        }

        // Initialize an internal list for storing <code>AssetIdentifier</code>s
        List assetIdList = new ArrayList();

        try {
            // Execute query
            ps = context.getJDBCConnection().prepareStatement(query);
            // pageSize is bound as the rownum bound. A value of zero or less returns an empty
            // array, not null.
            ps.setInt(1, pageSize);
            rs = ps.executeQuery();

            while (rs.next()) {
                String assetIdStr = rs.getString(1);
                AssetIdentifier assetId = new AssetIdentifier(assetIdStr);
                assetIdList.add(assetId);
            }

            // Convert to <code>AssetIdentifier</code> array
            assetIds = new AssetIdentifier[assetIdList.size()];
            for (int i = 0; i < assetIds.length; i++) {
                assetIds[i] = (AssetIdentifier) assetIdList.get(i);
            }
        } catch (SQLException e) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in RetrieveAssetIdsWithoutChecksum", e);
        } finally {
            // Statement and result set are closed on both paths, with close errors suppressed, so
            // a close failure never hides the SQLException being rethrown.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);

        }

        log.trace("<<<RetrieveAssetIdsWithoutChecksum.");
        return assetIds;
    }

    /**
     * @deprecated Used to upgrade content checksums.
     */
    @Deprecated
    public int retrieveAssetIdsWithoutChecksumCount(StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        // Initialize local variables
        PreparedStatement ps = null;
        ResultSet rs = null;

        log.trace(">>>RetrieveAssetIdsWithoutChecksumCount.");

        // Compose the query
        StringBuilder b = new StringBuilder()
                .append(" select ").append("   count(*) ").append(" from ")
                .append("   uoi_objects uo, object_stacks os ")
                .append(" where ").append(
                        "   uo.object_id = os.object_id and ").append(
                        "   os.content_kind = 'MASTER'  and ").append(
                        "   os.content_checksum is null and ").append(
                        "   uoi_id not in (select uoi_id from upgrade_checksum_log)");
        String query = b.toString();

        if (log.isDebugEnabled()) {
            log.debug("Query [" + query + "].");
        }

        // -1 is returned only if the count query yields no row at all. An empty match still
        // returns 0 from count(*).
        int count = -1;
        try {
            // Execute query
            ps = context.getJDBCConnection().prepareStatement(query);
            rs = ps.executeQuery();

            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (SQLException e) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in RetrieveAssetIdsWithoutChecksumCount", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);

        }

        log.trace("<<<RetrieveAssetIdsWithoutChecksumCount.");
        return count;
    }

    /**
     * Records the checksum upgrade result of each asset in the checksum log.
     */
    public void updateChecksumLog(HashMap resultMap, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        // Initialize local variables
        PreparedStatement ps = null;

        log.trace(">>>updateChecksumLog.");

        AssetIdentifier assetId = null;
        String result = null;

        // Write out resultMap
        log.debug("resultMap: {");
        // Each map entry is inserted with its own statement. A failure stops the loop with earlier
        // rows already written, and whether they stay depends on the caller's transaction.
        for (Iterator it = resultMap.keySet().iterator(); it.hasNext();) {
            assetId = (AssetIdentifier) it.next();
            result = (String) resultMap.get(assetId);
            log.debug(assetId.toString() + " = " + result);

            // Compose query
            StringBuilder query = new StringBuilder();
            // Any value other than PASS, ignoring case, is stored as FAIL, and the raw value is
            // kept in descr. A null value throws NullPointerException here.
            if (result.equalsIgnoreCase("PASS")) {
                query
                        .append(" insert into ").append(
                                "   upgrade_checksum_log ").append(
                                "   (uoi_id, status, create_dt) ").append(
                                " values ").append(
                                "   (?, ?, CURRENT_TIMESTAMP)");
            } else {
                query
                        .append(" insert into ").append(
                                "   upgrade_checksum_log ").append(
                                "   (uoi_id, status, descr, create_dt) ")
                        .append(" values ").append(
                                "   (?, ?, ?, CURRENT_TIMESTAMP)");
            }

            log.debug("Query [" + query.toString() + "].");

            try {
                // Execute query
                ps = context.getJDBCConnection().prepareStatement(
                        query.toString());
                // The key is stored through toString(), while other methods here use asString(),
                // so the two forms must agree for the "not in upgrade_checksum_log" filter above
                // to match.
                ps.setString(1, assetId.toString());

                if (result.equalsIgnoreCase("PASS")) {
                    ps.setString(2, "PASS");
                } else {
                    ps.setString(2, "FAIL");
                    ps.setString(3, result);
                }

                // The insert runs through executeQuery even though it returns no result set. The
                // outcome depends on the JDBC driver.
                ps.executeQuery();
            } catch (SQLException e) {
                throw new BaseTeamsException(
                        "message.error.common.database.error",
                        "SQL exception in updateChecksumLog", e);
            } finally {
                // The statement is closed after each entry because ps is reassigned on the next
                // pass.
                JDBCUtil.closeStatementWithoutSQLException(ps);
            }
        }
        log.debug("}");

        log.trace("<<<updateChecksumLog.");
    }

    /**
     * Retrieves all versions of assets with the passed in assetIds.
     * 
     * @param associatedAssetIds
     *            the identifiers for the assets to retrieve.
     * @param context
     *            a StorageContext wrapping Hibernate & JDBC objects to be used
     * @param session
     *            contains information about the logged in user
     * @return an array of assets
     * @throws BaseTeamsException
     *             if an error retrieving data occurs
     */
    public AssetEntity[] getAllVersionsForAssets(
            AssetIdentifier[] associatedAssetIds, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>getAllVersionsForAssets()");
        Collection results = null;

        try {
            Session hibernateSession = context.getHibernateSession();
            Query query = hibernateSession
                    .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VERSIONS_QUERY");
            // retrieveEntitiesById binds the ids to the "assetIds" parameter list of the named
            // query, so the query must declare that name.
            results = HibernateUtil.retrieveEntitiesById(associatedAssetIds,
                    query, "assetIds");
        } catch (HibernateException he) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in RetrieveAllAssetVersionsWithAssetUoid",
                    he);
        }

        // An empty id array yields an empty array, not null.
        AssetEntity[] assets = (AssetEntity[]) (AssetEntity[]) results
                .toArray(new AssetEntity[results.size()]);

        log.trace("<<getAllVersionsForAssets()");

        return assets;
    }

    /**
     * Retrieves all versions of assets with the passed in originalUois, using
     * a Criteria query.
     * 
     * @param originalAssetUoids
     *            the logical unit Uoids for the whose versions are to be
     *            returned
     * @param context
     *            The StorageContext to use for this operation.
     * @param session
     *            The <code>SecuritySession</code> representing the Current
     *            users session.
     * @param sortField
     *            the asset property on which to apply sorting, or null for no
     *            sorting.
     * @param isAscending
     *            true for ascending direction, false for descending.
     * @return an array of <code>Asset</code> objects, or null if no ids were
     *         passed in
     * @throws BaseTeamsException
     *             if an error retrieving data occurs
     */
    public AssetEntity[] getAllVersionsByOriginalIdForAssets(
            com.eldanex.entity.TeamsIdentifier[] originalAssetUoids,
            String sortField, boolean isAscending, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>getAllVersionsByOriginalIdForAssets()");
        List<String> strOriginalUois = new ArrayList<String>();
        Collection results = null;
        // A null array returns null rather than an empty array, and nothing is logged on the way
        // out.
        if (originalAssetUoids == null) {
            return null;
        }

        for (int i = 0; i < originalAssetUoids.length; i++) {
            TeamsIdentifier thisTeamsIdentifier = originalAssetUoids[i];
            // Null entries are skipped, so an array holding only nulls produces an empty "in"
            // list.
            if (thisTeamsIdentifier != null) {
                strOriginalUois.add(thisTeamsIdentifier.toString());
            }
        }

        try {
            Session hibernateSession = context.getHibernateSession();

            Criteria criteria = hibernateSession
                            .createCriteria(UoiEntity.class);

            // restrict on the UOI of the original asset
            criteria.add(Restrictions.in(
                    "asset.originalAssetId.teamsId", strOriginalUois));

            // With no sort field the result order is whatever the database returns.
            if (sortField != null) {
                // The sort field is resolved under the asset property of UoiEntity, so callers
                // pass a name like "name" and it becomes "asset.name". Unlike the query-text
                // variant, it is never checked here, because Criteria takes it as a property name
                // and not as query text.
                String fullyQualifiedSortField = new String("asset."
                        + sortField);

                if (isAscending) {
                    // The secondary order on asset.version is always descending, so ties on the
                    // sort field list the newest version first in both directions.
                    criteria.addOrder(Order.asc(fullyQualifiedSortField))
                            .addOrder(Order.desc("asset.version"));
                } else {
                    criteria.addOrder(Order.desc(fullyQualifiedSortField))
                            .addOrder(Order.desc("asset.version"));
                }
            }

            // The criteria is built on UoiEntity, but the result is copied into an AssetEntity
            // array below. That copy throws ArrayStoreException if any row is not an AssetEntity.
            results = criteria.list();

        } catch (HibernateException he) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in RetrieveAllAssetVersionsWithLogicalUoid",
                    he);
        }

        AssetEntity[] assets = (AssetEntity[]) (AssetEntity[]) results
                .toArray(new AssetEntity[results.size()]);

        log.trace("<<getAllVersionsByOriginalIdForAssets()");

        return assets;
    }

    /**
     * Retrieves all versions of assets with the passed in originalUois, using
     * the sorted or the unsorted named query.
     * 
     * @param originalAssetUoids
     *            the logical unit Uoids for the whose versions are to be
     *            returned
     * @param sorted
     *            whether to use the sorted named query
     * @param context
     *            The StorageContext to use for this operation.
     * @param session
     *            The <code>SecuritySession</code> representing the Current
     *            users session.
     * @return an array of <code>Asset</code> objects
     * @throws BaseTeamsException
     *             if an error retrieving data occurs
     */
    public AssetEntity[] getAllVersionsByOriginalIdForAssets(
            com.eldanex.entity.TeamsIdentifier[] originalAssetUoids, boolean sorted,
            StorageContext context, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>getAllVersionsByOriginalIdForAssets()");
        Collection results = null;
        try {
            Session hibernateSession = context.getHibernateSession();
            Query query = null;
            // Both named queries take the same "originalAssetIds" parameter, so the flag only
            // switches which query text runs.
            if (sorted) {
                query = hibernateSession
                                .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VERSIONS_BY_ORIGINAL_ID_WITH_SORT_QUERY");
            } else {
                query = hibernateSession
                                .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VERSIONS_BY_ORIGINAL_ID_QUERY");
            }

            results = HibernateUtil.retrieveEntitiesById(
                    originalAssetUoids, query, "originalAssetIds");

        } catch (HibernateException he) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in RetrieveAllAssetVersionsWithLogicalUoid",
                    he);
        }

        AssetEntity[] assets = (AssetEntity[]) (AssetEntity[]) results
                .toArray(new AssetEntity[results.size()]);

        log.trace("<<getAllVersionsByOriginalIdForAssets()");

        return assets;
    }

    /**
     * Retrieves all viewable versions of assets with the passed in
     * originalUois. The named query is used as is, or extended with an order
     * by clause when a sort field is passed in.
     * 
     * @param originalAssetUoids
     *            the logical unit Uoids for the whose versions are to be
     *            returned
     * @param context
     *            The StorageContext to use for this operation.
     * @param session
     *            The <code>SecuritySession</code> representing the Current
     *            users session.
     * @param sortField
     *            the asset property on which to apply sorting, or null for no
     *            sorting.
     * @param isAscending
     *            true for ascending direction, false for descending.
     * @return an array of <code>Asset</code> objects, excluding the versions
     *         of which the user is not entitled to.
     * @throws BaseTeamsException
     *             if an error retrieving data occurs
     */
    public AssetEntity[] getAllViewableVersionsByOriginalIdForAssets(
            com.eldanex.entity.TeamsIdentifier[] originalAssetUoids,
            String sortField, boolean isAscending, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>getAllViewableVersionsByOriginalIdForAssets()");
        Collection results = null;
        try {
            Session hibernateSession = context.getHibernateSession();
            Query query = hibernateSession
                            .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VIEWABLE_VERSIONS_BY_ORIGINAL_ID_QUERY");
            if (sortField != null) {
                // The sort field is put into the query text, so only allow a property path
                if (!sortField.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
                    // This is thrown as a HibernateException so the catch below turns it into the
                    // same database-error BaseTeamsException as any other query failure.
                    throw new HibernateException("Invalid sort field: " + sortField);
                }
                StringBuilder sortQueryString = new StringBuilder(query.getQueryString());
                sortQueryString
                        .append(" order by assets.asset."
                                + sortField);

                // Versions of one asset that tie on the sort field always come out newest first,
                // since asset.version is added descending in both directions.
                if (isAscending) {
                    sortQueryString
                            .append(" asc, assets.asset.version desc");
                } else {
                    sortQueryString
                            .append(" desc, assets.asset.version desc");
                }
                // A sort field replaces the named query with a new query built from its text, so
                // every parameter, including teamsUserId below, has to be set after this point or
                // it would be lost.
                query = hibernateSession.createQuery(sortQueryString.toString());
            }
            // The user id is bound on whichever query ends up in use, so the viewable filter
            // always applies to the calling user, whether or not a sort was requested.
            query.setString("teamsUserId", session.getUserId().asString());

            results = HibernateUtil.retrieveEntitiesById(
                    originalAssetUoids, query, "originalAssetIds");

        } catch (HibernateException he) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in getAllViewableVersionsByOriginalIdForAssets()",
                    he);
        }

        AssetEntity[] assets = (AssetEntity[]) (AssetEntity[]) results
                .toArray(new AssetEntity[results.size()]);

        log.trace("<<getAllViewableVersionsByOriginalIdForAssets()");

        return assets;
    }

    /**
     * Retrieves all viewable versions of assets with the passed in
     * originalUois, using the sorted or the unsorted named query.
     * 
     * @param originalAssetUoids
     *            the logical unit Uoids for the whose versions are to be
     *            returned
     * @param sorted
     *            whether to use the sorted named query
     * @param context
     *            The StorageContext to use for this operation.
     * @param session
     *            The <code>SecuritySession</code> representing the Current
     *            users session.
     * @return an array of <code>Asset</code> objects, excluding the versions
     *         of which the user is not entitled to.
     * @throws BaseTeamsException
     *             if an error retrieving data occurs
     */
    public AssetEntity[] getAllViewableVersionsByOriginalIdForAssets(
            com.eldanex.entity.TeamsIdentifier[] originalAssetUoids, boolean sorted,
            StorageContext context, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>getAllViewableVersionsByOriginalIdForAssets()");
        Collection results = null;
        try {
            Session hibernateSession = context.getHibernateSession();
            Query query = null;
            // Both variants declare teamsUserId and originalAssetIds, so one binding sequence
            // works for either.
            if (sorted) {
                query = hibernateSession
                                .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VIEWABLE_VERSIONS_BY_ORIGINAL_ID_WITH_SORT_QUERY");
            } else {
                query = hibernateSession
                                .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VIEWABLE_VERSIONS_BY_ORIGINAL_ID_QUERY");
            }
            query.setString("teamsUserId", session.getUserId().asString());

            results = HibernateUtil.retrieveEntitiesById(
                    originalAssetUoids, query, "originalAssetIds");

        } catch (HibernateException he) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in getAllViewableVersionsByOriginalIdForAssets()",
                    he);
        }

        AssetEntity[] assets = (AssetEntity[]) (AssetEntity[]) results
                .toArray(new AssetEntity[results.size()]);

        log.trace("<<getAllViewableVersionsByOriginalIdForAssets()");

        return assets;
    }

    /**
     * Retrieves all versions of assets whose original assets have the passed
     * in ids.
     * 
     * @param associatedAssetUoids
     *            the identifiers of the original assets.
     * @param context
     *            a StorageContext wrapping Hibernate & JDBC objects to be used
     * @param session
     *            contains information about the logged in user
     * @return an array of assets
     * @throws BaseTeamsException
     *             if an error retrieving data occurs
     */
    public AssetEntity[] getAllVersionsByOriginalIdForAssets(
            AssetIdentifier[] associatedAssetUoids, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>getAllVersionsByOriginalIdForAssets()");
        Collection results = null;

        try {
            Session hibernateSession = context.getHibernateSession();
            Query query = hibernateSession
                    .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.GET_ALL_VERSIONS_BY_ORIGINAL_ID_QUERY");
            results = HibernateUtil.retrieveEntitiesById(
                    associatedAssetUoids, query, "originalAssetIds");
        } catch (HibernateException he) {
            throw new BaseTeamsException(
                    "message.error.common.database.error",
                    "SQL exception in RetrieveAllAssetVersionsWithLogicalUoid",
                    he);
        }

        AssetEntity[] assets = (AssetEntity[]) (AssetEntity[]) results
                .toArray(new AssetEntity[results.size()]);

        log.trace("<<getAllVersionsByOriginalIdForAssets()");

        return assets;
    }

    /**
     * Checks whether the asset has been selectively deleted.
     * 
     * @param assetUoid
     *            Unique teams id of asset to be checked.
     * @param session
     *            the security session which contains information about the
     *            current logged in user.
     * @return true if the asset has been selectively deleted.
     * @throws BaseTeamsException
     *             if an error occurs
     */
    public boolean isAssetSelectiveDeleted(
            AssetIdentifier assetUoid,
            SecuritySession session,
            StorageContext storageContext) throws BaseTeamsException {
        // Unlike the other lookups, HibernateException is not translated here and passes straight
        // to the caller.
        log.trace(">>isSelDeletedAsset()");
       
        List assetEntityList;
        Session hibernateSession = storageContext.getHibernateSession();
        Query query = hibernateSession
                        .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_SEL_DELETED_ASSETS");
        query.setParameter("assetId", assetUoid.asString());
        assetEntityList = query.list();
        // Any matching row counts as deleted. The rows are fully loaded only to test whether one
        // exists.
        if (assetEntityList.size() > 0) {
            return true;
        } else {
            return false;
       }
    }

    public List<Integer> retrieveAssetPositionsById(
            int resultSetId,
            List<AssetIdentifier> assetIdList,
            StorageContext storageContext) throws BaseTeamsException {
        log.debug(">>retrieveAssetPositionsById()");

        List<Integer> positionList = new ArrayList<Integer>();

        // A null or empty id list returns an empty list without touching the database, which also
        // avoids an empty "in" list.
        if (assetIdList != null && !assetIdList.isEmpty()) {
            try {
                Session sesssion = storageContext.getHibernateSession();

                Query query = sesssion
                                .getNamedQuery("com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSET_POSITIONS_BY_ID_QUERY");

                query.setParameter("viewId", resultSetId);
                query
                        .setParameterList("idList",
                                AssetEntityUtil
                                        .createStringIdsFromIdentifiers(assetIdList));

                // The named query must return Integer positions, because the list is handed back
                // unchecked as List<Integer>.
                positionList = query.list();
            } catch (Throwable t) {
                throw new BaseTeamsException(
                        "message.error.common.database.error",
                        "Error retrieving result set positions by asset id",
                        t);
            }
        }

        log.debug(">>retrieveAssetPositionsById()");
        return positionList;
    }

    /**
     * Retrieves <code>Asset</code> based on its UOI ID.
     * 
     * @param assetId
     *            the Asset ID
     * @param context
     *            StorageContext used to manage <tt>Session</tt>
     * @return Asset the asset
     * @throws BaseTeamsException
     *             if an error occurs
     */
    public AssetEntity getAssetEntityById(AssetIdentifier assetId,
            StorageContext context) throws BaseTeamsException {
        
        Session hibernateSession = context.getHibernateSession();
        // get returns null when no UoiEntity has this id, and that null is returned as is. A row
        // found with another runtime type fails the cast.
        AssetEntity asset = (AssetEntity) hibernateSession.get(
                UoiEntity.class, assetId.asString());
        return asset;
        
    }
}
