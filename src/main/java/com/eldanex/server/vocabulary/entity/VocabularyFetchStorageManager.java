/*
 * Reads and changes vocabulary data: facets, terms, the BT/NT parent-child hierarchy, RT
 * relations, synonym rings and per-term asset counts. It works through the caller's StorageContext
 * with Hibernate named queries, Criteria and native SQL, and picks the SQL dialect from
 * DatabaseConfiguration.DB_TYPE. Lookups of root terms, terms by id and terms by path end in
 * retrieveTermsById. That method gets the ancestor chain in one recursive query, batch-loads those
 * terms with their child counts and sort orders, and links each to its parent. It then adds
 * children, asset counts, related terms and synonyms as the TermDataRequest asks. Long id lists go
 * through executeBatchableCriteria, which splits IN lists into chunks. One shared instance holds
 * no per-call state, and thesaurus import and export are handed to VocabularyUtils.
 */
package com.eldanex.server.vocabulary.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.utils.VocabularyUtils;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermDataRequest;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

import evsara.admin.db.DBMgr;
import evsara.common.common.TeamsException;

/**
 * Gets Vocabulary data from the database.
 */
public class VocabularyFetchStorageManager {

    private static final Log log = LogFactory.getLog(VocabularyFetchStorageManager.class);

    /**
     * Created eagerly when the class loads. Callers share it because the only instance fields are
     * the two handler objects, which are assigned once and never changed.
     */
    private static final VocabularyFetchStorageManager _instance = new VocabularyFetchStorageManager();


    /**
     * The values of these constants are Hibernate named-query names, so each must match a query
     * name in the mapping exactly. getNamedQuery raises a HibernateException for an unknown name,
     * and the callers here rethrow it as a BaseTeamsException.
     */
    public static final String GET_ALL_FACETS =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.GET_ALL_FACETS";

    public static final String GET_TERMS_BY_NAME =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.GET_TERMS_BY_NAME";

    public static final String GET_TERMS_BY_ID =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.GET_TERMS_BY_ID";

    public static final String GET_TERMS_BY_PATH =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.GET_TERMS_BY_PATH";

    public static final String GET_CHILD_TERM_IDS =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.GET_CHILD_TERM_IDS";

    public static final String GET_RELATED_TERM_IDS =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.GET_RELATED_TERM_IDS";

    public static final String GET_SYNONYM_TERMS =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.GET_SYNONYM_TERMS";

    public static final String GET_PARENT_TERM_ID =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.GET_PARENT_TERM_ID";

    public static final String DELETE_RELATED_TERMS =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.DELETE_RELATED_TERMS";

    public static final String GET_CHILD_TERM_COUNT =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.GET_CHILD_TERM_COUNT";

    public static final String GET_SYNONYMS_BY_NAME =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.GET_SYNONYMS_BY_NAME";

    public static final String GET_SYNONYM_TERM =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.GET_SYNONYM_TERM";

    public static final String GET_TERMS_SAME_NAME =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.GET_TERMS_SAME_NAME";

    public static final String GET_TERMS_BY_NAME_SYN =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.GET_TERMS_BY_NAME_SYN";
    public static final String DELETE_RELATED_PARENT_TERMS =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.DELETE_RELATED_PARENT_TERMS";
    public static final String DELETE_TERMS_HIERARCHIES =
            "com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager.DELETE_TERMS_HIERARCHIES";

    /**
     * Implements Singleton pattern for this class.
     */
    private VocabularyFetchStorageManager() {
        // Nothing to do.
    }

    /**
     * Returns singleton instance of this object.
     *
     * @return this class Singleton instance.
     */
    public static final VocabularyFetchStorageManager getInstance() {
        return _instance;
    }

    /**
     * Retrieves all facets.
     *
     * @param context Used to access Hibernate mapping.
     * @return facet entities
     */
    public List<FacetEntity> retrieveAllFacetEntities(StorageContext context) throws BaseTeamsException {

        log.trace(">>>RetrieveAllFacets");

        List<FacetEntity> facetEntityList = null;

        try {
            // Search for all facets.
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(GET_ALL_FACETS);
            // Hibernate's Query.list returns an empty list when no rows match, so a database with
            // no facets gives an empty list here rather than null.
            List entityList = query.list();

            if (entityList != null) {
                // Found some facets.
                facetEntityList = new ArrayList<FacetEntity>();

                // Each row is cast to FacetEntity, so the GET_ALL_FACETS named query must select
                // whole facet entities and not projected columns.
                for (int i = 0; i < entityList.size(); i++) {
                    FacetEntity facetEntity = (FacetEntity) entityList.get(i);
                    facetEntityList.add(facetEntity);
                }
            }

        } catch (HibernateException e) {
            // HibernateException is unchecked. Catching it here means callers of this class see
            // only BaseTeamsException with the database-error message key.
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Vocabulary database query error.", e);
        }

        log.trace("<<<RetrieveAllFacets");
        return facetEntityList;
    }

    /**
     * Fetch all of the root terms.
     *
     * @param dataRequest specifies certain term data requirements.
     * @return list containing all of the root terms. Can be null if none found.
     */
    public List<Term> retrieveRootTerms(TermDataRequest dataRequest,
                                        SecuritySession session,
                                        StorageContext context) throws BaseTeamsException {

        log.trace(">>>RetrieveRootTerms");

        List<Term> foundTermList = null;

        // Collects one root node id per facet. The facet entities are not returned; only their
        // root ids are used to load full terms.
        List<TeamsNumberIdentifier> rootNodeIdList = new ArrayList<TeamsNumberIdentifier>();

        try {
            // Search for all facets.
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(GET_ALL_FACETS);
            List entityList = query.list();

            if (entityList != null) {
                // Found some facets.
                for (int i = 0; i < entityList.size(); i++) {
                    FacetEntity facetEntity = (FacetEntity) entityList.get(i);
                    Long rootNodeId = facetEntity.getRootNodeId();
                    rootNodeIdList.add(new TeamsNumberIdentifier(rootNodeId));
                }
            }

        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Vocabulary database query error.", e);
        }

        // With no facets, no term load runs and foundTermList stays null. The debug logging and
        // sortTermList below both accept null.
        if (rootNodeIdList.size() > 0) {
            // Root terms are loaded through the common batch loader, so the dataRequest flags
            // (children, asset counts, related terms, synonyms) apply to them as to any other
            // term.
            foundTermList = retrieveTermsById(rootNodeIdList, dataRequest, session, context);
        }

        if (log.isDebugEnabled()) {
            if (foundTermList == null) {
                log.debug("There are no root terms (term list is null).");

            } else if (foundTermList.size() == 0) {
                log.debug("There are no root terms (term list is empty).");

            } else {
                for (int i = 0; i < foundTermList.size(); i++) {
                    Term rootTerm = foundTermList.get(i);
                    log.debug("Root Term - node id [" + rootTerm.getTermId()
                            + "], name [" + rootTerm.getName() + "].");
                }
            }
        }

        // Roots are returned ordered by name and not in facet order. Roots with identical names
        // collapse into one, as sortTermList describes.
        foundTermList = sortTermList(foundTermList);

        log.trace("<<<RetrieveRootTerms");
        return foundTermList;
    }

    /**
     * Sorts Term list by name using a TreeMap.
     *
     * @param termList list of Terms to sort. Can be null, in which case the null is returned.
     * @return sorted Term list.
     */
    private List<Term> sortTermList(List<Term> termList) {

        log.trace(">>>SortTermList");

        if ((termList == null) || (termList.size() == 0)) {
            log.trace("<<<SortTermList. Nothing to do.");
            return termList;
        }

        // Keys use case-sensitive String order, so "Zebra" sorts before "apple". Putting an equal
        // name replaces the earlier term, so ["Cat", "Dog", "Cat"] yields two terms, with the last
        // "Cat" kept. A null name makes TreeMap.put throw NullPointerException.
        TreeMap<String, Term> treeMap = new TreeMap<String, Term>();
        for (Term term : termList) {
            treeMap.put(term.getName(), term);
        }

        Collection<Term> sortedCollection = treeMap.values();
        List<Term> sortedTermList = new ArrayList<Term>(sortedCollection);

        if (log.isDebugEnabled()) {
            log.debug("Sorted Term List start:");
            for (Term term : sortedTermList) {
                log.debug("Term name [" + term.getName() + "].");
            }
            log.debug("Sorted Term List end.");
        }

        log.trace("<<<SortTermList");
        return sortedTermList;
    }

    /**
     * Returns the preferred terms of all terms whose name matches the given
     * name case-insensitively; '*' in the name acts as a wildcard. There can be
     * more than one match since the facet structure is not taken into account.
     *
     * @param termName    name of term to search for.
     * @param dataRequest specifies data requirements of terms to retrieve.
     * @param context     database context to use.
     * @return found terms, or null if none found.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          message.error.vocabulary.database-error: if database query failed.
     */
    public List<Term> retrieveTermsByName(String termName,
                                          TermDataRequest dataRequest,
                                          SecuritySession session,
                                          StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>RetrieveTermsByName. Improved query.");

        if (termName == null) {
            log.warn("Input term name was null.");
            log.trace("<<<RetrieveTermsByName");
            return null;
        }

        List<Term> foundTermList = null;

        // Turns the user's wildcard into the SQL LIKE wildcard. For example, "cat*" becomes "cat%"
        // and matches "Catalog", because the query compares upper-cased values. No '%' is added
        // otherwise, so "cat" matches only names equal to it, ignoring case. An underscore in the
        // input stays a LIKE single-character wildcard.
        termName = termName.replace('*', '%');

        Connection connection = context.getJDBCConnection();
        PreparedStatement ps = null;
        // This query returns the id of the preferred term in the matched node's synonym ring,
        // paired with the matched node's own name and path. A search that hits a synonym therefore
        // yields the preferred term's id under the synonym's name.
        String vocabSql = FIND_THESAURUS_TERM;

        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(vocabSql);
            ps.setString(1, termName);

            // A null or non-positive maximum leaves the row count unlimited. Otherwise setMaxRows
            // makes the driver drop rows beyond the limit, which follow the query's name and path
            // order.
            if ((dataRequest.getMaxResults() != null)
                    && (dataRequest.getMaxResults().intValue() > 0)) {
                log.debug("Setting max results to [" + dataRequest.getMaxResults().intValue()
                        + "] on RetrieveTermsByName query.");
                ps.setMaxRows(dataRequest.getMaxResults().intValue());
            }

            if (log.isDebugEnabled()) {
                log.debug("Running query [" + vocabSql + "].");
            }

            rs = ps.executeQuery();

            while (rs.next()) {

                // The list is created on the first row, so a search with no matches returns null
                // rather than an empty list.
                if (foundTermList == null) {
                    foundTermList = new ArrayList<Term>();
                }

                long nodeId = rs.getLong(1);
                String name = rs.getString(2);
                String path = rs.getString(3);

                // Terms built here carry only id, name and path. This method does not apply the
                // dataRequest's loading flags, unlike the id-based lookups.
                Term term = new Term();
                term.setId(new TeamsNumberIdentifier(nodeId));
                term.setName(name);
                term.setPath(path);

                foundTermList.add(term);

                if (log.isDebugEnabled()) {
                    log.debug("Term data - id [" + nodeId + "], name [" + name + "], path ["
                            + path + "].");
                }
            }

        } catch (SQLException e) {
            // The diagnostic data holds the SQL and the search term after the '*' to '%'
            // replacement, which is the value actually bound.
            Map<String, String> data = new HashMap<String, String>();
            data.put("SQL", vocabSql);
            data.put("Search Term", termName);
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Vocabulary database query error.", data, e);

        } finally {
            // Only the statement and result set are closed. The connection comes from the
            // StorageContext and stays open for its owner.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
        }

        log.trace("<<<RetrieveTermsByName. Improved query.");
        return foundTermList;
    }

    /**
     * Find the term with the given unique id.
     *
     * @param termId      unique id of term to find.
     * @param dataRequest specifies data requirements of term to retrieve.
     * @param context     database context to use.
     * @return found term, or null if the id is null or no term was found.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          message.error.vocabulary.database-error: if database operation failed.
     */
    public Term retrieveTermById(TeamsNumberIdentifier termId,
                                 TermDataRequest dataRequest,
                                 SecuritySession session,
                                 StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>RetrieveTermById");

        if (termId == null) {
            log.warn("Input term id was null.");
            log.trace("<<<RetrieveTermById");
            return null;

        } else if (log.isDebugEnabled()) {
            log.debug("Fetch Term for term id [" + termId + "].");
        }

        Term term = null;

        // Load the term.
        List<TeamsNumberIdentifier> termIdList = new ArrayList<TeamsNumberIdentifier>();
        termIdList.add(termId);

        // Reuses the batch loader with a one-element list. The batch loader returns terms in the
        // order of the given ids, so index 0 is the requested term.
        List<Term> termList = retrieveTermsById(termIdList, dataRequest, session, context);

        if ((termList != null) && (termList.size() > 0)) {
            // The term was found
            term = termList.get(0);
        }

        log.trace("<<<RetrieveTermById");
        return term;
    }

    /**
     * Returns terms with given path names.
     *
     * @param termPathList list of terms full paths.
     * @param dataRequest  specifies data requirements of terms to retrieve.
     * @param context      database context to use.
     * @return found terms.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          message.error.vocabulary.database-error: if database operation failed.
     */
    public List<Term> retrieveTermsByPath(List<String> termPathList,
                                          TermDataRequest dataRequest,
                                          SecuritySession session,
                                          StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>RetrieveTermsByPath");

        List<Term> foundTermList = null;


        try {
                Session hibersession = context.getHibernateSession();
                Criteria cr = hibersession.createCriteria(TermEntity.class);
                // Only the id column is selected. The full terms, with parents and the data the
                // request asks for, are then loaded through retrieveTermsById.
                cr.setProjection(Projections.property("id"));
                // Matches paths exactly; no wildcard handling is done here. Paths with no matching
                // term simply contribute no id.
                cr.add(Restrictions.in("term.path", termPathList));
                List<Number> list = cr.list();
                List<TeamsNumberIdentifier> ids = new ArrayList<TeamsNumberIdentifier>();
                for (Number n : list) {
                    // Ids arrive as whatever Number type the mapping yields. longValue normalises
                    // them to Long before wrapping.
                    ids.add(new TeamsNumberIdentifier(Long.valueOf(n.longValue())));
                }
                // No ordering is set on the criteria. The result therefore follows the order in
                // which the database returned the ids, not the order of termPathList.
                foundTermList = retrieveTermsById(ids, dataRequest, session, context);

        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Vocabulary database query error.", e);
        }

        log.trace("<<<RetrieveTermsByPath");
        return foundTermList;
    }

    /**
     * Retrieves all direct child terms of a given parent.
     *
     * @param parentTermId parent term id (internal id).
     * @param context      database context.
     * @return node id list of all direct child nodes, or null if the parent id is null.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          message.error.vocabulary.database-error: if operation failed.
     */
    public List<TeamsNumberIdentifier> retrieveChildTermIds(TeamsNumberIdentifier parentTermId,
                                                            StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>RetrieveChildTermIds");

        if (parentTermId == null) {
            log.warn("Input parent term id to VocabularyFetchStorageManager.retrieveChildTermIds is null. Returning null.");
            return null;
        }

        List<TeamsNumberIdentifier> childTermIdList = null;

        try {
            // Search for child terms.
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(GET_CHILD_TERM_IDS);
            // The parent id is bound as a long under the named parameter "parentNodeId". The named
            // query's rows are TermRelationEntity objects, and the child side of each row is
            // collected.
            query.setLong("parentNodeId", parentTermId.getTeamsNumberId().longValue());
            List entityList = query.list();

            if (entityList != null) {
                // Found some child terms.
                childTermIdList = new ArrayList<TeamsNumberIdentifier>();

                for (int i = 0; i < entityList.size(); i++) {
                    TermRelationEntity termRelationEntity = (TermRelationEntity) entityList.get(i);
                    Long childTermIdLong = termRelationEntity.getChildNodeId();
                    TeamsNumberIdentifier childTermId = new TeamsNumberIdentifier(childTermIdLong);
                    childTermIdList.add(childTermId);
                }
            }

        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Vocabulary database query error.", e);
        }

        log.trace("<<<RetrieveChildTermIds");
        return childTermIdList;
    }

    /**
     * Retrieves the ids of all descendants of the given node.
     *
     * @return descendant node ids, or null if there are none.
     */
    public List<TeamsNumberIdentifier> retrieveAllDescendants(TeamsNumberIdentifier parentNodeId,
                                                              StorageContext storageContext)
            throws BaseTeamsException {

        log.trace(">>>RetrieveAllDescendants");

        List<TeamsNumberIdentifier> descendantIdList = null;

        Connection connection = storageContext.getJDBCConnection();
        PreparedStatement ps = null;
        String vocabSql = null;

        try {
            // Oracle walks the hierarchy with CONNECT BY and binds the parent id once. The other
            // databases use a recursive common table expression that needs the id twice, as
            // described on SS_JDBC_SQL_NARROWER_THAN.
            if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle)) {
                vocabSql = JDBC_SQL_NARROWER_THAN;
                ps = connection.prepareStatement(vocabSql);

                ps.setLong(1, parentNodeId.getTeamsNumberId());
            } else {
                vocabSql = SS_JDBC_SQL_NARROWER_THAN;
                // PostgreSQL: the same query, declared recursive
                if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Postgresql)) {
                    // replaceFirst changes only the leading keyword. "WITH" has no regex
                    // metacharacters, so it matches literally.
                    vocabSql = SS_JDBC_SQL_NARROWER_THAN.replaceFirst("WITH", "WITH RECURSIVE");
                }
                ps = connection.prepareStatement(vocabSql);

                ps.setLong(1, parentNodeId.getTeamsNumberId());
                ps.setLong(2, parentNodeId.getTeamsNumberId());
            }

            if (log.isDebugEnabled()) {
                log.debug("Running query [" + vocabSql + "].");
            }

            // Under JDBC rules, closing the statement in the finally block also closes this result
            // set.
            ResultSet rs = null;

            rs = ps.executeQuery();

            while (rs.next()) {

                // Created lazily, so a node without descendants yields null, matching the
                // documented return value.
                if (descendantIdList == null) {
                    descendantIdList = new ArrayList<TeamsNumberIdentifier>();
                }

                long childId = rs.getLong(1);
                descendantIdList.add(new TeamsNumberIdentifier(Long.valueOf(childId)));

                if (log.isDebugEnabled()) {
                    log.debug("Found descendant node id [" + childId +
                            "] of ancestor node id [" + parentNodeId + "].");
                }
            }

        } catch (SQLException e) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("Failed SQL", vocabSql);
            data.put("Parent Id", parentNodeId.toString());
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Error querying descendants of a given parent.", data, e);

        } finally {
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }

        log.trace("<<<RetrieveAllDescendants");
        return descendantIdList;
    }

    /**
     * Looks up the parent of a child term through the GET_PARENT_TERM_ID named query. It returns
     * null when no relation row exists and takes the first row when there are several. childTermId
     * must be non-null because its numeric value is bound directly.
     */
    public TeamsNumberIdentifier retrieveParentTermId(TeamsNumberIdentifier childTermId,
                                                      StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>RetrieveParentTermId");

        TeamsNumberIdentifier parentTermId = null;

        try {
            // Search for parent term.
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(GET_PARENT_TERM_ID);
            query.setLong("childNodeId", childTermId.getTeamsNumberId().longValue());
            List entityList = query.list();

            if (entityList != null) {
                if (entityList.size() == 0) {
                    // Parent not found.
                    log.debug("Parent id of child id [" + childTermId + "] not found.");
                    log.trace("<<<RetrieveParentTermId");
                    return null;
                }

                TermRelationEntity termRelationEntity = (TermRelationEntity) entityList.get(0);
                Long parentTermIdLong = termRelationEntity.getParentNodeId();
                parentTermId = new TeamsNumberIdentifier(parentTermIdLong);
            }

        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Vocabulary database query error.", e);
        }

        log.trace("<<<RetrieveParentTermId");
        return parentTermId;
    }

    /**
     * Retrieves the parent-child relation entity of a given child term.
     *
     * @param childTermId child's internal id
     * @param context     hibernate context to use.
     * @return relation entity if found, or null if none found.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          message.error.vocabulary.database-error: if database error.
     */
    public TermRelationEntity retrieveRelationEntityByChildId(TeamsNumberIdentifier childTermId,
                                                              StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>RetrieveRelationEntityByChildId");

        TermRelationEntity entity = null;

        try {
            // Search for parent term.
            Session hibersession = context.getHibernateSession();
            // Uses the same named query as retrieveParentTermId, but returns the whole relation
            // entity instead of only its parent id. Changing that query affects both methods.
            Query query = hibersession.getNamedQuery(GET_PARENT_TERM_ID);
            query.setLong("childNodeId", childTermId.getTeamsNumberId().longValue());
            List entityList = query.list();

            if (entityList != null) {
                if (entityList.size() == 0) {
                    // Parent not found.
                    log.debug("Parent-child relation entity not found for child id [" + childTermId + "].");
                    log.trace("<<<RetrieveRelationEntityByChildId");
                    return null;
                }

                entity = (TermRelationEntity) entityList.get(0);
            }

        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Vocabulary database query error.", e);
        }

        log.trace("<<<RetrieveRelationEntityByChildId");
        return entity;
    }

    /**
     * Retrieves the ids of all terms related to a given term.
     *
     * @param currentTermId term that we are viewing.
     * @param context       database context.
     * @return node id list of all related nodes.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          message.error.vocabulary.database-error: if operation failed.
     */
    public List<TeamsNumberIdentifier> retrieveRelatedTermIds(TeamsNumberIdentifier currentTermId,
                                                              StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>RetrieveRelatedTermIds");

        List<TeamsNumberIdentifier> relatedTermIdList = null;

        try {
            // Search for related terms.
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(GET_RELATED_TERM_IDS);
            // The viewed term is bound as "parentNodeId", and the related ids are read from the
            // child side of each relation row the named query returns.
            query.setLong("parentNodeId", currentTermId.getTeamsNumberId().longValue());
            List entityList = query.list();

            if (entityList != null) {
                // Found some related terms.
                relatedTermIdList = new ArrayList<TeamsNumberIdentifier>();

                for (int i = 0; i < entityList.size(); i++) {
                    TermRelationEntity termRelationEntity = (TermRelationEntity) entityList.get(i);
                    Long childTermIdLong = termRelationEntity.getChildNodeId();
                    TeamsNumberIdentifier childTermId = new TeamsNumberIdentifier(childTermIdLong);
                    relatedTermIdList.add(childTermId);
                }
            }

        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Vocabulary database query error.", e);
        }

        log.trace("<<<RetrieveRelatedTermIds");
        return relatedTermIdList;
    }

    /**
     * Retrieves the synonym terms of a given synonym ring.
     *
     * @param synonymRingId synonyms ring id.
     * @param context       database context.
     * @return list of synonyms.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          message.error.vocabulary.database-error: if operation failed.
     */
    public List<Term> retrieveSynonymTerms(Long synonymRingId,
                                           StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>RetrieveSynonymTerms");

        List<Term> synonymTermList = null;

        try {
            // Search for synonyms.
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(GET_SYNONYM_TERMS);
            // synonymRingId must be non-null because its primitive value is bound.
            query.setLong("synonymRingId", synonymRingId.longValue());
            List entityList = query.list();

            if (entityList != null) {
                // Found some synonyms.
                synonymTermList = new ArrayList<Term>();

                for (int i = 0; i < entityList.size(); i++) {
                    TermEntity termEntity = (TermEntity) entityList.get(i);
                    // The Term objects belong to entities loaded in this Hibernate session.
                    // Changes a caller makes to them are changes to the session's entities.
                    synonymTermList.add(termEntity.getTerm());

                    if (log.isDebugEnabled()) {
                        log.debug("Fetching synonym ["
                                + termEntity.getTerm().getName()
                                + "] for synonym ring id [" + synonymRingId + "].");
                    }
                }
            }

        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Vocabulary database query error.", e);
        }

        log.trace("<<<RetrieveSynonymTerms");
        return synonymTermList;
    }

    /**
     * Removes a list of related terms from the given term.
     *
     * @param currentTermId    parent term that we are viewing.
     * @param relatedTermIdList  ids of associated terms to remove.
     * @param context          database context.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          message.error.vocabulary.database-error: if operation failed.
     */
    public void deleteRelatedTerms(TeamsNumberIdentifier currentTermId,
                                   List<TeamsNumberIdentifier> relatedTermIdList,
                                   StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>DeleteRelatedTerms");

        int countToDelete = 0;
        int countDeleted = 0;
        List<Long> idLongList = new ArrayList<Long>();

        // Ids are converted with asLong for the IN list. countToDelete counts list entries, so a
        // duplicate id counts twice but removes its row once, and the mismatch is then logged.
        for (int i = 0; i < relatedTermIdList.size(); i++) {
            TeamsNumberIdentifier teamsNumberIdentifier = relatedTermIdList.get(i);
            idLongList.add(teamsNumberIdentifier.asLong());
        }

        countToDelete = relatedTermIdList.size();

        if (log.isDebugEnabled()) {
            log.debug("Count of related terms to delete is [" + countToDelete + ".");
        }

        try {
            // Delete the relations.
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(DELETE_RELATED_TERMS);
            query.setLong("parentNodeId", currentTermId.asLong().longValue());
            // setParameterList expands the list into the named query's IN clause, one bind value
            // per id.
            query.setParameterList("childIdNodeList", idLongList);

            // executeUpdate runs a bulk delete and returns the affected row count. Hibernate bulk
            // statements do not update entities already held in the session, so loaded relation
            // entities may still appear until reloaded.
            countDeleted = query.executeUpdate();

            if (log.isDebugEnabled()) {
                log.debug("Count of related terms deleted is [" + countDeleted + ".");
            }

            // A count mismatch is only logged. The method neither throws nor undoes the delete.
            if (countDeleted != countToDelete) {
                log.error("DeleteRelatedTerms expected to delete [" + countToDelete + "]. Actual delete was ["
                        + countDeleted + "].");
            }

        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Vocabulary database query error.", e);
        }

        log.trace("<<<DeleteRelatedTerms");
    }

    /**
     * Removes the relations in which the given terms take part as parent or child.
     *
     * @param relatedTermIdList  ids of the terms whose relations are removed.
     * @param context          database context.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          message.error.vocabulary.database-error: if operation failed.
     */
    public void deleteRelatedParentTerms(
                                   List<TeamsNumberIdentifier> relatedTermIdList,
                                   StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>deleteRelatedParentTerms");

        int countDeleted = 0;
        List<Long> idLongList = new ArrayList<Long>();

        for (int i = 0; i < relatedTermIdList.size(); i++) {
            TeamsNumberIdentifier teamsNumberIdentifier = relatedTermIdList.get(i);
            idLongList.add(teamsNumberIdentifier.asLong());
        }
        try {
            // Delete the relations.
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(DELETE_RELATED_PARENT_TERMS);
            // The same ids are bound as both the parent and the child list, so the named query can
            // match a term on either side of a relation.
            query.setParameterList("parentIdNodeList", idLongList);
            query.setParameterList("childIdNodeList", idLongList);

            countDeleted = query.executeUpdate();

            if (log.isDebugEnabled()) {
                log.debug("Count of related parent terms deleted is [" + countDeleted + ".");
            }

        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Vocabulary database query error.", e);
        }

        log.trace("<<<deleteRelatedParentTerms");
    }

    /**
     * Appends to the path id list of the given term its own id followed by the
     * ids of all its ancestors up to the root.
     *
     * @param term        term whose path ids are filled in.
     * @param dataRequest specifies certain data requirements.
     * @param context     Used to access DB.
     * @return the given term.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          if database operation failed.
     */
    public Term retrieveTermWithPathIds(Term term,
                                        TermDataRequest dataRequest,
                                        SecuritySession session,
                                        StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>RetrieveTermPath");

        List<TeamsNumberIdentifier> termIdList = new ArrayList<TeamsNumberIdentifier>();
        // getParentInfo takes a list, so the single id is wrapped.
        termIdList.add(term.getTermId());

        // Creates the path list only when missing. Existing entries are kept, and the ids below
        // are appended after them.
        if(term.getPathIdsList()==null){
            term.setPathIdsList(new ArrayList<TeamsNumberIdentifier>());
        }
        // One recursive query returns child-to-parent pairs for the term and its ancestors, so the
        // walk below needs no further queries.
        Map<TeamsNumberIdentifier, TeamsNumberIdentifier> termParentStructure = getParentInfo(termIdList, context);
        // The path starts with the term itself and then climbs. With the map {7→3, 3→1} and term
        // 7, the list gains 7, 3, 1 and stops because the root 1 has no parent entry.
        term.getPathIdsList().add(term.getTermId());
        TeamsNumberIdentifier parentId=termParentStructure.get(term.getTermId());
        while(parentId!=null){
            term.getPathIdsList().add(parentId);
            parentId=termParentStructure.get(parentId);
        }

        log.trace("<<<RetrieveTermPath");
        return term;
    }

    /**
     * Retrieves the given term and its ancestors.
     *
     * @param termId   term id to use to search for parent.
     * @param dataRequest  specifies certain data requirements.
     * @param context  Used to access DB.
     * @return list of terms and their current parents. Root is last element.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          message.error.vocabulary.invalid-term-id: if term id invalid
     */
    public List<Term> retrieveTermPath(TeamsNumberIdentifier termId,
                                       TermDataRequest dataRequest,
                                       SecuritySession session,
                                       StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>RetrieveTermPath");

        // Walk up the parent chain until the root is reached.
        Term term = retrieveTermById(termId, dataRequest, session, context);

        // Both a null id and an id with no stored term end here, because retrieveTermById returns
        // null for either.
        if (term == null) {
            throw new BaseTeamsException("message.error.vocabulary.invalid-term-id", "Unknown term id.");
        }

        List<Term> termList = new ArrayList<Term>();
        termList.add(term);
        TeamsNumberIdentifier parentTermId = null;

        // Uses the parent already linked by the loader when present, and otherwise asks the
        // relation table directly.
        if (term.getParentTerm() != null) {
            parentTermId = term.getParentTerm().getTermId();

        } else {
            parentTermId = retrieveParentTermId(termId, context);
        }

        // Each ancestor is loaded fully with the same dataRequest. The loop ends when a loaded
        // term has no parent Term, so the returned list runs from the given term up to the root.
        while (parentTermId != null) {
            term = retrieveTermById(parentTermId, dataRequest, session, context);

            termList.add(term);

            if (term.getParentTerm() != null) {
                parentTermId = retrieveParentTermId(term.getTermId(), context);

            } else {
                parentTermId = null;
            }
        }

        log.trace("<<<RetrieveTermPath");
        return termList;
    }

    /**
     * Returns a list of synonyms for a given term name within a given facet.
     *
     * @param synonymName synonym name to search for within a given facet.
     * @param facetId     internal id of facet to search within.
     * @param context     hibernate context to use.
     * @return list of synonym entities.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          message.error.vocabulary.database-error: if database error.
     */
    public List<TermEntity> retrieveSynonymsByNameWithinFacet(String synonymName,
                                                              Long facetId,
                                                              StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>RetrieveSynonymsByNameWithinFacet");

        List<TermEntity> entityList = null;

        try {
            // Search for synonyms with the given name.
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(GET_SYNONYMS_BY_NAME);
            // facetId must be non-null because its primitive value is bound. The name is passed as
            // given, so case and wildcard rules are those of the GET_SYNONYMS_BY_NAME query.
            query.setLong("facetId", facetId.longValue());
            query.setString("name", synonymName);
            List resultList = query.list();

            if (resultList != null) {
                // Found some synonyms.
                entityList = new ArrayList<TermEntity>();

                for (int i = 0; i < resultList.size(); i++) {
                    TermEntity entity = (TermEntity) resultList.get(i);
                    entityList.add(entity);
                }
            }

        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Vocabulary database query error.", e);
        }

        log.trace("<<<RetrieveSynonymsByNameWithinFacet");
        return entityList;
    }

    /**
     * Finds the term that corresponds to the given synonym ring id.
     *
     * @param synonymRingId search terms with given ring id.
     * @param context       database context to use.
     * @return found term, or null if none found.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          message.error.vocabulary.database-error: if database error.
     */
    public TermEntity retrieveTermBySynonymRingId(Long synonymRingId,
                                                  StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>RetrieveTermBySynonymRingId");

        TermEntity entity = null;

        try {
            // Search for term.
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(GET_SYNONYM_TERM);
            query.setLong("synonymRingId", synonymRingId.longValue());
            List resultList = query.list();

            // Only the first row is used when the ring matches several terms. Which one comes
            // first depends on the named query's ordering.
            if (resultList != null) {
                if (resultList.size() > 0) {
                    entity = (TermEntity) resultList.get(0);
                }
            }

        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Vocabulary database query error.", e);
        }

        log.trace("<<<RetrieveTermBySynonymRingId");
        return entity;
    }

    /**
     * Returns a list of terms with the same name within a given facet.
     *
     * @param termName name to search for within a given facet.
     * @param facetId  internal id of facet to search within.
     * @param context     hibernate context to use.
     * @return list of term entities.
     * @throws com.eldanex.common.exception.BaseTeamsException
     *          message.error.vocabulary.database-error: if database error.
     */
    public List<TermEntity> retrieveTermsByNameWithinFacet(String termName,
                                                           Long facetId,
                                                           StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>RetrieveTermsByNameWithinFacet");

        List<TermEntity> entityList = null;

        try {
            // Search for terms with the given name.
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(GET_TERMS_SAME_NAME);
            // Bound the same way as retrieveSynonymsByNameWithinFacet, but through
            // GET_TERMS_SAME_NAME, so the two searches differ only in the named query.
            query.setLong("facetId", facetId.longValue());
            query.setString("name", termName);
            List resultList = query.list();

            if (resultList != null) {
                // Found some terms.
                entityList = new ArrayList<TermEntity>();

                for (int i = 0; i < resultList.size(); i++) {
                    TermEntity entity = (TermEntity) resultList.get(i);
                    entityList.add(entity);
                }
            }

        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Vocabulary database query error.", e);
        }

        log.trace("<<<RetrieveTermsByNameWithinFacet");
        return entityList;
    }

    /**
     * Sorts the child nodes alphabetically unless any of them has a sort order.
     *
     * @param sortedChildTermList child node list.
     * @return the sorted list, or the given list if a sort order is in use.
     */
    private List<Term> applyDefaultSortOrder(List<Term> sortedChildTermList) {

        log.trace(">>>ApplyDefaultSortOrder");

        if ((sortedChildTermList == null) || (sortedChildTermList.size() == 0)) {
            log.trace("<<<ApplyDefaultSortOrder. Nothing to do.");
            return sortedChildTermList;
        }

        // Does the default sort order apply?
        TreeMap<String, Term> treeMap = new TreeMap<String, Term>();

        // The decision is all or nothing. If any child has a non-empty sort order, the list is
        // returned untouched; otherwise it is rebuilt in name order. For example, [B(""), A(null)]
        // becomes [A, B], while [B(""), A("2")] comes back unchanged.
        for (Term term : sortedChildTermList) {
            String order = term.getSortOrder();

            if (log.isDebugEnabled()) {
                log.debug("Sort order value for term [" + term.getName() + "] is [" + order + "].");
            }

            if ((order == null) || (order.length() <= 0)) {
                // Keys are compared as case-sensitive Strings, and children with identical names
                // collapse into the last one put.
                treeMap.put(term.getName(), term);
            } else {
                // Sort Order does apply. Return.
                log.trace("<<<ApplyDefaultSortOrder. Sort order in use.");
                return sortedChildTermList;
            }
        }

        // When reached through childHandler, the list has already been ordered by sortCategories.
        // For children without sort orders, this step replaces that case-insensitive order with
        // the TreeMap's case-sensitive one.
        Collection<Term> termCollection = treeMap.values();
        ArrayList<Term> alphaSortedChildTermList = new ArrayList<Term>(termCollection);

        if (log.isDebugEnabled()) {
            log.debug("Node Children in alphabetic sort order:");
            for (Term term : alphaSortedChildTermList) {
                log.debug("Child Node name [" + term.getName() + "].");
            }
            log.debug("End Node Children in alphabetic sort order.");
        }

        log.trace("<<<ApplyDefaultSortOrder");
        return alphaSortedChildTermList;
    }

    /**
     * Unwraps identifiers to Long values for Criteria IN restrictions, keeping list order. A null
     * list gives null, and an empty list gives an empty list.
     */
    private List<Long> extractLongList(List<TeamsNumberIdentifier> idList) {
        if (idList == null) return null;

        List<Long> longList = new ArrayList<Long>();
        for (int i = 0; i < idList.size(); i++) {
            TeamsNumberIdentifier teamsNumberIdentifier = idList.get(i);
            Long longValue = teamsNumberIdentifier.getTeamsNumberId();
            longList.add(longValue);
        }
        return longList;
    }

    /**
     * Loads the terms with the given ids together with their ancestors, and the
     * children, asset counts, related terms and synonyms the data request asks for.
     *
     * @return terms in the order of the given ids, or null if no term was found.
     */
    public List<Term> retrieveTermsById(List<TeamsNumberIdentifier> termIdList,
                                        TermDataRequest dataRequest,
                                        SecuritySession session,
                                        StorageContext context) throws BaseTeamsException {

        List<Term> result = null;

        // Child-to-parent pairs for the requested terms and for every ancestor of them, gathered
        // in one recursive query. Roots appear only as values, never as keys.
        Map<TeamsNumberIdentifier, TeamsNumberIdentifier> childParent = getParentInfo(termIdList, context);

        // Loads the requested terms and every term on their ancestor chains, so parent Term
        // objects exist for linking. The set removes overlaps: requesting [7, 5] with chains 7→3→1
        // and 5→3 loads {7, 5, 3, 1} once each.
        Set<TeamsNumberIdentifier> idsToLoadTerms = new HashSet<TeamsNumberIdentifier>(childParent.size());
        idsToLoadTerms.addAll(termIdList);
        idsToLoadTerms.addAll(childParent.keySet());
        idsToLoadTerms.addAll(childParent.values());

        Map<TeamsNumberIdentifier, TermEntity> termMap = loadTermsAndChildCountsAndSortOrder(idsToLoadTerms, context);

        // If nothing could be loaded, no extra data is fetched and the method returns null.
        if (null != termMap && termMap.size() > 0) {

            // Links every loaded term to its loaded parent Term, building chains such as
            // term.getParentTerm().getParentTerm(). For a root, the parent lookup gives null from
            // the HashMap, so no parent is set.
            for (TeamsNumberIdentifier termId : idsToLoadTerms) {
                Term term = null;
                if (termMap.get(termId) != null) {
                    term = termMap.get(termId).getTerm();
                    TeamsNumberIdentifier parentId = childParent.get(term.getTermId());
                    TermEntity parent = termMap.get(parentId);
                    if (parent != null) {
                        term.setParentTerm(parent.getTerm());
                    }
                }
            }

            // Children, asset counts and related terms are fetched for the requested ids only.
            // Ancestors loaded for linking do not get them.
            if (dataRequest.getLoadChildren()) {
                setRelatedAssets(termIdList, context, termMap, "BT/NT", childHandler);
            }

            if (dataRequest.getLoadAssetCount()) {
                // Terms without countable assets have no row in the count map, so their numAssets
                // is left as it was.
                Map<TeamsNumberIdentifier, Number> assetCountMap = loadAssetCounts(session, context, termIdList);
                for (TeamsNumberIdentifier termId : termIdList) {
                    Term term = termMap.get(termId).getTerm();
                    Number assetCount = assetCountMap.get(termId);
                    if (assetCount != null) {
                        term.setNumAssets(assetCount.intValue());
                    }
                }
            }

            if (dataRequest.getLoadRelatedTerms()) {
                setRelatedAssets(termIdList, context, termMap, "RT", realtionHandler);
            }

            if (dataRequest.getLoadSynonyms()) {
                // Synonyms are set on every term in termMap, ancestors included, not only on the
                // requested ones.
                loadSynonims(termMap, context);
            }


            // Keeps the caller's order. A duplicate requested id appears twice and refers to the
            // same Term object.
            result = new ArrayList<Term>(termIdList.size());
            for (TeamsNumberIdentifier termId : termIdList) {
                Term term = termMap.get(termId).getTerm();
                result.add(term);
            }
        }


        return result;
    }

    /**
     * Groups the loaded entities by synonym ring, fetches the non-preferred terms of those rings
     * in batches ordered by ring id, and walks the result run by run. Each run is assigned to the
     * loaded terms of that ring.
     */
    private void loadSynonims(Map<TeamsNumberIdentifier, TermEntity> termMap, StorageContext context) throws BaseTeamsException {
        Set<Long> ringIds = new HashSet<Long>(termMap.size());
        Map<Long, List<TermEntity>> map = new HashMap<Long, List<TermEntity>>();

        // Group the loaded terms by synonym ring id.
        for (TermEntity term:termMap.values()){
            Long synonymRingId = term.getSynonymRingId();
            if (synonymRingId!=null) {
                ringIds.add(synonymRingId);
                List<TermEntity> list = map.get(synonymRingId);
                if (list==null) {
                    list = new ArrayList<TermEntity>();
                    map.put(synonymRingId, list);
                }
                list.add(term);
            }
        }
        List<Order> order = new ArrayList<Order>();
        order.add(Order.asc("synonymRingId"));
        // Ordering is applied per batch only. Batches are split by ring id value, so the rows of
        // one ring fall in one batch and stay consecutive in the combined list, which the run
        // detection below relies on.
        List<TermEntity> list = executeBatchableCriteria(TermEntity.class,null,
                Restrictions.eq("preferredTerm", "N"), order,
                context.getHibernateSession(), new ArrayList<Long>(ringIds), "synonymRingId");


        // Results are ordered by ring id, so each ring forms one consecutive run.
        Long lastRingId = null;
        List<Term> relTerms = new ArrayList<Term>();
        List<String> relTermNames = new ArrayList<String>();
        for (TermEntity term: list){
            // A change of ring id closes the previous run. Its collected terms and names are given
            // to every loaded term of that ring before fresh lists are started.
            if (lastRingId==null || !term.getSynonymRingId().equals(lastRingId)){
                if (!relTerms.isEmpty()){
                    List<TermEntity> terms = map.get(lastRingId);
                    for (TermEntity t:terms){
                        // The terms of one ring receive the same list instances, so changing one
                        // term's synonym list changes the others. A loaded non-preferred term
                        // appears in its own list. For example, loaded A and B in ring 10 with
                        // rows x, y both get [x, y].
                        t.getTerm().setSynonymTerms(relTerms);
                        t.getTerm().setSynonyms(relTermNames);
                    }
                }
                relTerms = new ArrayList<Term>();
                relTermNames = new ArrayList<String>();
                lastRingId = term.getSynonymRingId();
            }
            relTerms.add(term.getTerm());
            relTermNames.add(term.getTerm().getName());
        }
        // Flushes the last run, which the loop never closes because no further ring id follows it.
        // Rings with no non-preferred terms never form a run and get no synonyms set.
        if (!relTerms.isEmpty()){
            List<TermEntity> terms = map.get(lastRingId);
            for (TermEntity t:terms){
                t.getTerm().setSynonymTerms(relTerms);
                t.getTerm().setSynonyms(relTermNames);
            }
        }

    }

    /**
     * Shared loader for children ("BT/NT") and related terms ("RT"). It maps each requested id to
     * its related ids, loads those terms in one batch with child counts and sort orders, orders
     * them with sortCategories, and lets the handler store them on the term.
     */
    private void setRelatedAssets(List<TeamsNumberIdentifier> termIdList, StorageContext context,
                                  Map<TeamsNumberIdentifier, TermEntity> termMap,
                                  String relation, RelatedTermsHandler action) throws BaseTeamsException {
        Map <TeamsNumberIdentifier, List<TeamsNumberIdentifier>> parentChild = getRelatedTermIds(
                new HashSet<TeamsNumberIdentifier>(termIdList), context, relation);

        // The union removes duplicates. A term related to several requested terms is loaded once,
        // and the same Term object appears in each of their lists.
        Set<TeamsNumberIdentifier> childrenIds = new HashSet<TeamsNumberIdentifier>(parentChild.size());
        for (List<TeamsNumberIdentifier> children:parentChild.values()){
            if (children!=null) {
                childrenIds.addAll(children);
            }
        }

        Map<TeamsNumberIdentifier, TermEntity> childMap = loadTermsAndChildCountsAndSortOrder(childrenIds,context);

        for (TeamsNumberIdentifier termId:termIdList){
            List<TeamsNumberIdentifier> children = parentChild.get(termId);
            // Terms with no related ids are skipped, so their child or related list is left as it
            // was rather than set to empty.
            if (children != null && !children.isEmpty()){
                List<Term> childTerms = new ArrayList<Term>(children.size());
                for (TeamsNumberIdentifier childId:children){
                    Term child = childMap.get(childId).getTerm();
                    if (child!=null) {
                        childTerms.add(child);
                    }
                }
                childTerms=sortCategories(childTerms);
                Term term = termMap.get(termId).getTerm();
                action.assignTerms(term, childTerms);

            }
        }

    }

    /**
     * Orders terms: numeric sort orders first, then other sort orders, then
     * terms without sort order by name.
     */
    private List<Term> sortCategories(List<Term> termsList){
        // Sorts into three buckets: all-digit sort orders, other non-empty sort orders, and no
        // sort order. The result is the numeric bucket, then the text bucket, then the unordered
        // bucket. For example, orders "10", "9", "b", "A" and one unordered term give 9, 10, A, b,
        // then the unordered term.
        List<Term> orderStringValuedList = new ArrayList<Term>();
        List<Term> orderNumberValuedList = new ArrayList<Term>();
        List<Term> noOrderValuedList = new ArrayList<Term>();

        for (Term term:termsList){
            if (StringUtils.isNotEmpty(term.getSortOrder())){
                // StringUtils.isNumeric accepts digits only, so "-1" or "1.5" go to the text
                // bucket. The empty string, which isNumeric would accept, was already excluded by
                // isNotEmpty.
                if(StringUtils.isNumeric(term.getSortOrder())){
                    orderNumberValuedList.add(term);
                }else{
                    orderStringValuedList.add(term);
                }

            } else {
                noOrderValuedList.add(term);
            }
        }

        Collections.sort(orderNumberValuedList, new CategoriesNumericComparator());
        Collections.sort(orderStringValuedList, new CategoriesComparator());
        orderNumberValuedList.addAll(orderStringValuedList);

        // Collections.sort is stable, so unordered terms with names equal ignoring case keep their
        // input order.
        Collections.sort(noOrderValuedList, new Comparator<Term> () {
            @Override
            public int compare(Term o1, Term o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        orderNumberValuedList.addAll(noOrderValuedList);
        return orderNumberValuedList;
    }

    /**
     * Compares sort-order strings ignoring case, so "a" and "A" tie. It is used only on terms
     * whose sort order is non-empty and not all digits.
     */
    private class CategoriesComparator implements Comparator <Term>{
        @Override
        public int compare(Term firstTerm, Term secondTerm){
            return firstTerm.getSortOrder().compareToIgnoreCase(secondTerm.getSortOrder());
        }
    }

    /**
     * Compares as integers, so "9" sorts before "10" and "007" ties with "7". The digit strings
     * must fit in an int for Integer.valueOf.
     */
    private class CategoriesNumericComparator implements Comparator <Term>{
        @Override
        public int compare(Term firstTerm, Term secondTerm){
            return Integer.valueOf(firstTerm.getSortOrder()).compareTo(Integer.valueOf(secondTerm.getSortOrder()));
        }
    }

    /**
     * Maps each given term to the ids of the terms it has the given relation to.
     */
    private Map<TeamsNumberIdentifier, List<TeamsNumberIdentifier>> getRelatedTermIds(
            Set<TeamsNumberIdentifier> termIdList, StorageContext context,
            String realtion) throws BaseTeamsException {

        // Each row comes back as Object[]{childNodeId, parentNodeId}, in that order, which the
        // loop below reads by index.
        ProjectionList proj = Projections.projectionList()
                .add(Projections.property("childNodeId"))
                .add(Projections.property("parentNodeId"));
        List <Order> order = new ArrayList <Order>();
        // Ordering by parent makes each parent's rows consecutive within a batch. Batches split on
        // parentNodeId, so one parent's rows never span two batches.
        order.add(Order.asc("parentNodeId"));
        order.add(Order.asc("relationShip"));

        List<Object[]> list = executeBatchableCriteria(TermRelationEntity.class, proj,
                Restrictions.eq("relationShip", realtion), order,
                context.getHibernateSession(), extractLongList(new ArrayList <TeamsNumberIdentifier>(termIdList)),
                "parentNodeId");

        Map<TeamsNumberIdentifier, List<TeamsNumberIdentifier>> result = new HashMap<TeamsNumberIdentifier,
                List<TeamsNumberIdentifier>>(list.size());

        // Rows are ordered by parent id, so each parent forms one consecutive run.
        Number prevParentId = new Long(0);
        // The list for the current parent run. It stays null until the first row, so an empty
        // result gives an empty map.
        List<TeamsNumberIdentifier> childList = null;
        for (Object[] o:list) {
            Number childId = (Number) o[0];
            Number parentId = (Number) o[1];
            // A different parent id closes the previous run and stores it under that parent. Rows
            // (4,1), (5,1), (6,2) as (child, parent) give {1: [4, 5], 2: [6]}.
            if (!parentId.equals(prevParentId)){
                if(childList!=null){
                    result.put(new TeamsNumberIdentifier(prevParentId.longValue()), childList);
                }
                childList = new ArrayList<TeamsNumberIdentifier>();
                prevParentId = parentId;
            }
            childList.add(new TeamsNumberIdentifier(Long.valueOf(childId.longValue())));
        }
        // Stores the final run, which no later parent change would close.
        if (childList!=null){
            result.put(new TeamsNumberIdentifier(prevParentId.longValue()), childList);
        }
        return result;
    }

    /**
     * Loads the terms with the given ids and sets their child counts and sort orders.
     *
     * @return loaded terms keyed by term id.
     */
    public Map<TeamsNumberIdentifier, TermEntity> loadTermsAndChildCountsAndSortOrder(
            Set<TeamsNumberIdentifier> idsToLoadTerms, StorageContext context) throws BaseTeamsException {

        List<TermEntity> termEntityList = TermEntityStorageManager.getInstance()
                .retrieveTermsById(idsToLoadTerms, context);

        // Counts distinct BT/NT children per parent among the given ids. Terms without children
        // return no row, so their childCount is not set here.
        ProjectionList countProj = Projections.projectionList()
                .add(Projections.countDistinct("childNodeId"))
                .add(Projections.groupProperty("parentNodeId"));
        List<Object[]> childCounts = executeBatchableCriteria(TermRelationEntity.class, countProj,
                Restrictions.eq("relationShip", "BT/NT"), null,
                context.getHibernateSession(), extractLongList(
                new ArrayList<TeamsNumberIdentifier>(idsToLoadTerms)), "parentNodeId");

        // A sort order is stored on the relation row where the term is the child, so it is the
        // term's position under its parent. If several such rows exist for one term, the last one
        // processed overwrites the others.
        ProjectionList sortOrderProj = Projections.projectionList()
                .add(Projections.property("sortOrder"))
                .add(Projections.property("childNodeId"));
        Criterion sortRestriction = Restrictions.conjunction()
                .add(Restrictions.eq("relationShip", "BT/NT"))
                .add(Restrictions.isNotNull("sortOrder"));
        List<Object[]> sortOrder = executeBatchableCriteria(TermRelationEntity.class, sortOrderProj, sortRestriction, null,
                context.getHibernateSession(), extractLongList(
                new ArrayList<TeamsNumberIdentifier>(idsToLoadTerms)), "childNodeId");

        // Keyed by new TeamsNumberIdentifier instances built from database ids. The lookups below
        // rely on TeamsNumberIdentifier equality by value matching the keys taken from getTermId.
        Map<TeamsNumberIdentifier, TermEntity> result = new HashMap<TeamsNumberIdentifier, TermEntity>(termEntityList.size());

        for (TermEntity term : termEntityList) {
            result.put(term.getTerm().getTermId(), term);
        }
        for (Object[] o : childCounts) {
            Number count = (Number)o[0];
            Number id = (Number)o[1];
            result.get(new TeamsNumberIdentifier(id.longValue())).getTerm().setChildCount(count.intValue());
        }
        for (Object[] o : sortOrder) {
            String order = (String)o[0];
            Number id = (Number)o[1];
            result.get(new TeamsNumberIdentifier(id.longValue())).getTerm().setSortOrder(order);
        }
        return result;
    }

    /**
     * The anchor picks BT/NT rows whose child is a requested id. The recursive step adds the row
     * whose child is the previous row's parent, climbing to the root. OPTION (MAXRECURSION 0)
     * lifts SQL Server's default limit of 100 recursion levels. UNION ALL can repeat shared
     * ancestors, and the map put in getParentInfo absorbs the repeats.
     */
    private static final String GET_PARENT_PAIRS_SS =
        "with child_parent_map(child_node_id,parent_node_id)\n" +
        "as\n" +
        "(\n" +
        "   select child_node_id, parent_node_id from  hierarchies\n" +
        "     where child_node_id in (:teamsIdList) and  word_relation = 'BT/NT'\n" +
        "   union all\n" +
        "   select h.child_node_id, h.parent_node_id from hierarchies h join child_parent_map on \n" +
        "child_parent_map.parent_node_id = h.child_node_id and word_relation = 'BT/NT'\n" +
        ")\n" +
        "select child_node_id, parent_node_id from child_parent_map option (MAXRECURSION 0)";

    /**
     * Oracle form of the same climb. The inline view keeps only BT/NT rows before CONNECT BY runs,
     * and PRIOR parent_node_id = child_node_id moves from each row to its parent's row.
     */
    private static final String GET_PARENT_PAIRS_ORCL =
        "select x.child_node_id, x.parent_node_id from (select * from hierarchies where word_relation = 'BT/NT') x\n" +
        "connect by prior parent_node_id=child_node_id start with child_node_id in (:teamsIdList)";

    /**
     * Maps each given term and each of its ancestors to its parent id.
     */
    private Map<TeamsNumberIdentifier, TeamsNumberIdentifier> getParentInfo(
            List<TeamsNumberIdentifier> termIdList,
            StorageContext context) throws BaseTeamsException {

        String sql;

        // SQL Server is the fallback for any database type other than Oracle and PostgreSQL.
        if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle)) {
            sql = GET_PARENT_PAIRS_ORCL;
        } else if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Postgresql)) {
            // PostgreSQL: the same query, declared recursive and without SQL Server's hint
            sql = GET_PARENT_PAIRS_SS.replaceFirst("with", "with recursive").replace("option (MAXRECURSION 0)", "");
        } else {
            sql = GET_PARENT_PAIRS_SS;
        }

        Session session = context.getHibernateSession();
        final SQLQuery query = session.createSQLQuery(sql);
        // HibernateUtil.retrieveEntitiesById supplies the ids for the :teamsIdList parameter. Rows
        // come back as Object[]{child, parent}.
        List<Object[]> list = (List)HibernateUtil.retrieveEntitiesById(termIdList, query);
        Map<TeamsNumberIdentifier, TeamsNumberIdentifier> result = new HashMap<TeamsNumberIdentifier, TeamsNumberIdentifier>(list.size());
        for (Object[] o:list) {
            Number childId = (Number)o[0];
            Number parentId = (Number)o[1];
            // A repeated child id overwrites the earlier entry, so a child listed under several
            // BT/NT parents keeps the parent from the last row read.
            result.put(new TeamsNumberIdentifier(childId.longValue()), new TeamsNumberIdentifier(parentId.longValue()));
        }
        return result;
    }

    /**
     * Counts distinct assets linked to each node, leaving out SHORTCUT content, with no permission
     * check.
     */
    private static final String AssetCountForTerms_SysAdm =
            "SELECT count(distinct(nodes_for_uois.uoi_id)),node_id FROM nodes_for_uois,uois WHERE node_id in (:teamsIdList)  AND nodes_for_uois.uoi_id = uois.uoi_id  AND uois.content_type <> 'SHORTCUT'  GROUP BY node_id";


    /**
     * Counts an asset only if a security policy covering it grants ASSET_VIEW_PERM = 'Y' to a
     * group the user belongs to. count(distinct ...) keeps an asset reachable through several
     * groups or policies from being counted more than once.
     */
    private static final String AssetCountForTerms =
            "SELECT count(distinct(nodes_for_uois.uoi_id)),node_id  FROM nodes_for_uois, security_policy_uois sp_uois, security_policy_permissions perms, user_group_users , uois" +
            " WHERE node_id in (:teamsIdList)  AND nodes_for_uois.uoi_id = sp_uois.uoi_id AND sp_uois.sec_policy_id = perms.sec_policy_id AND perms.user_group_id = user_group_users.user_group_id" +
            "  AND user_group_users.user_id = :userId  AND nodes_for_uois.uoi_id = uois.uoi_id" +
            "  AND uois.content_type <> 'SHORTCUT'  AND perms.ASSET_VIEW_PERM = 'Y' GROUP BY node_id";

    /**
     * Counts the assets of each given term; unless the user is a system
     * administrator only assets the user may view are counted.
     */
    public Map<TeamsNumberIdentifier, Number> loadAssetCounts(SecuritySession securitySession,
                                                              StorageContext context,
                                                              List<TeamsNumberIdentifier> teamsIdList)
            throws BaseTeamsException {

        Map<TeamsNumberIdentifier, Number> result = new HashMap<TeamsNumberIdentifier, Number>(teamsIdList.size());
        SQLQuery query;
        Session session = context.getHibernateSession();
        // Administrators get the unfiltered count and no :userId parameter, since that query has
        // none.
        if (securitySession.isSystemAdministrator()){
            String countSql = AssetCountForTerms_SysAdm;
            query = session.createSQLQuery(countSql);
        } else {
            String countSql = AssetCountForTerms;
            query = session.createSQLQuery(countSql);
            query.setParameter("userId", securitySession.getUserId().asString());
        }
        List<Object[]> list = (List)HibernateUtil.retrieveEntitiesById(teamsIdList, query);
        for (Object[] o:list) {
            Number count = (Number)o[0];
            Number id = (Number)o[1];
            // Nodes with no countable asset produce no row and are absent from the map.
            // retrieveTermsById then leaves numAssets unset for them.
            result.put(new TeamsNumberIdentifier(id.longValue()), count);
        }

        return result;
    }


    /**
     * Runs the criteria once per batch of values for the IN restriction on the
     * given property and collects all results.
     */
    private List executeBatchableCriteria(Class entity, Projection projections,
                                          Criterion restrictions,
                                          List <Order>order,
                                          Session session,
                                          List objects,
                                          String property
    ) {
        log.debug(">>executeBatchableCriteria()");
        // objects must be non-null. An empty list runs no query and returns an empty list.
        List result = new ArrayList(objects.size());
        boolean debugEnabled = log.isDebugEnabled();
        // Runs one query per chunk. With 2500 values and a batch size of 1000, the chunks are
        // [0,1000), [1000,2000) and [2000,2500), which makes three queries.
        for (int startIdx = 0; startIdx < objects.size(); startIdx += DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE) {
            // A fresh Criteria per chunk is needed because Criteria keeps its restrictions.
            // Reusing one would stack the IN clauses of earlier chunks.
            Criteria cr = session.createCriteria(entity);
            if (projections!=null) {
                cr.setProjection(projections);
            }
            if (restrictions != null) {
                cr.add(restrictions);
            }
            // The order applies inside each chunk's query. The combined result is sorted per
            // chunk, not overall.
            if (order!=null && !order.isEmpty()) {
                for (Order o : order) {
                    cr.addOrder(o);
                }
            }
            int endIdx = Math.min(objects.size(), startIdx + DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE);
            List subList = objects.subList(startIdx, endIdx);
            // subList is a view of the caller's list, bound directly as the chunk's IN values.
            cr.add(Restrictions.in(property, subList));

            if (debugEnabled) {
                log.debug("Performing query...");
            }

            result.addAll(cr.list());

            if (debugEnabled) {
                log.debug("Query complete.");
            }
        }
        log.debug("<<executeBatchableCriteria()");
        return result;
    }



    /**
     * Strategy used by setRelatedAssets to store an already sorted list of related terms on a
     * term.
     */
    private interface RelatedTermsHandler{
        void assignTerms(Term term, List<Term> relatedTerms);
    }

    /**
     * For children, applyDefaultSortOrder runs after sortCategories before the list is stored.
     */
    private RelatedTermsHandler childHandler = new RelatedTermsHandler() {
        @Override
        public void assignTerms(Term term, List<Term> relatedTerms) {
            relatedTerms = applyDefaultSortOrder(relatedTerms);
            term.setChildTerms(relatedTerms);
        }
    };
    /**
     * Related terms are stored in the order sortCategories produced, with no further sorting.
     */
    private RelatedTermsHandler realtionHandler = new RelatedTermsHandler() {
        @Override
        public void assignTerms(Term term, List<Term> relatedTerms) {
            term.setRelatedTerms(relatedTerms);
        }
    };

    /**
     * Imports a thesaurus from the given text through VocabularyUtils. The import runs on a
     * connection opened by DBMgr rather than the context's connection, and that connection is
     * closed in the finally block. It returns 0 on success and throws a BaseTeamsException when
     * the import fails.
     */
    public int loadThesaurus(String inString, SecuritySession secSession, StorageContext context)
            throws BaseTeamsException {
        VocabularyUtils vocabUtils = new VocabularyUtils();
        Connection conn = null;

        conn =  context.getJDBCConnection();
        int status = -1;
        Connection importConn = null;

        try {
            DBMgr _dbMgr = new DBMgr();
            conn = _dbMgr.openDatabase();
            importConn = conn;
            vocabUtils.setConnection(conn);
            // The root id starts at 0 so that, after a failure, a non-zero value shows the import
            // created a facet root that deleteFacet can remove.
            vocabUtils.setRootNodeId(0);

        status = vocabUtils.importer(null,null,inString);

            if (status != 0) {
                log.error("Import failed: " + vocabUtils.getErrStr());
                // Undo the partial import unless nothing was changed.
                if (status != -2 &&
                        vocabUtils.getRootNodeId() != 0) {
                    // status is reused for the result of deleteFacet. The exception below is
                    // thrown whether or not the removal worked.
                    status =  vocabUtils.deleteFacet(vocabUtils.getRootNodeId());
                    vocabUtils.setRootNodeId(0);
                    if (status == 0) {
                        log.debug("No changes were made");
                    } else {
                        log.error("Cannot undo changes:" + vocabUtils.getErrStr());
                    }
                }
                throw new BaseTeamsException("", "Import Failed : " + vocabUtils.getErrStr());
            }
            log.debug("Import succeeded and paths generated.");
        }  catch (NullPointerException npe){
            log.error("Unable to establish valid connection");
            throw new BaseTeamsException("", "Unable to establish valid connection");
        } catch (TeamsException te) {
            throw new BaseTeamsException("", te.getDebugMessage());
        } finally {
            if (importConn != null) {
                try {
                    importConn.close();
                } catch (SQLException e) {
                    log.error("Unable to close connection", e);
                }
            }
        }

        return status;
    }

    /**
     * Writes the named thesaurus to the stream through VocabularyUtils on the context's
     * connection, with all details enabled. The connection is left open. It returns 0 on success
     * and throws a BaseTeamsException with the utility's error text otherwise.
     */
    public int exportThesaurus(String thesaurusName,OutputStream outStream,
                               SecuritySession session,StorageContext context)
            throws BaseTeamsException {
        VocabularyUtils vocabUtils = new VocabularyUtils();
        int status = 0;
        Connection conn = null;

        conn = context.getJDBCConnection();

        vocabUtils.setConnection(conn);

        vocabUtils.setIsAllDetails(true);

        status = vocabUtils.exporter(thesaurusName,outStream);

        if(status == 0) {
            log.info( "Export succeeded.");
        } else {
            log.info("Export failed: " + vocabUtils.getErrStr());
            throw new BaseTeamsException("", vocabUtils.getErrStr());
        }
        return status;
    }

    /**
     * Removes hierarchy rows for the given parent ids through a bulk named delete. As with the
     * other bulk deletes here, relation entities already loaded in the session are not updated.
     */
    public void deleteFromHierarchies(List<TeamsNumberIdentifier> parentIdList,
                                   StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>deleteFromHierarchies");

        int countDeleted = 0;
        List<Long> idLongList = new ArrayList<Long>();

        for (int i = 0; i < parentIdList.size(); i++) {
            TeamsNumberIdentifier teamsNumberIdentifier = parentIdList.get(i);
            idLongList.add(teamsNumberIdentifier.asLong());
        }

        try {
            // Delete the hierarchy entries of the given parents.
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(DELETE_TERMS_HIERARCHIES);
            query.setParameterList("parentIdNodeList", idLongList);

            countDeleted = query.executeUpdate();

            if (log.isDebugEnabled()) {
                log.debug("Count of related parent terms deleted is [" + countDeleted + ".");
            }

        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Vocabulary database query error.", e);
        }

        log.trace("<<<deleteFromHierarchies");
    }

    /**
     * Prefix only; the IN list of bind placeholders is appended at run time.
     */
    private static final String QUERY_TO_DELETE_ENTRIES_IN_TERM_TABLE="delete from TERMS where id in";

    private static final String QUERY_TO_RETRIEVE_TERMID_FROM_NODES="select term_id from nodes where facet_id=? and id in (";
    /**
     * COALESCE turns null term ids into 0. Otherwise a single null in the NOT IN subquery would
     * make the condition unknown for every row and return nothing. The facet id is bound twice,
     * for facet_id=? and facet_id!=?, so the query returns term ids used in this facet and by no
     * node of another facet.
     */
    private static final String QUERY_TO_RETRIEVE_TERMID_FROM_NODES_USING_FACET_ID="select term_id from nodes where facet_id=? and  term_id not in (select COALESCE(term_id,0) from nodes where facet_id!=?)";

    public void deleteEntriesFromTermTable(String ids,
                                      StorageContext storageContext)
            throws BaseTeamsException {
        log.trace(">>>deleteEntriesFromTermTable");
        Connection connection = storageContext.getJDBCConnection();
        PreparedStatement ps = null;
        String vocabSql = null;
        try {
            // The comma-separated ids are parsed to Longs and bound as parameters. For example,
            // "4, 9,,12" gives [4, 9, 12] and "delete from TERMS where id in(?,?,?)". A string
            // with no numbers gives an empty IN list, which the database rejects, and that
            // surfaces as BaseTeamsException.
            List<Long> idValues = parseIdList(ids);
            vocabSql = QUERY_TO_DELETE_ENTRIES_IN_TERM_TABLE.concat("(").concat(placeholders(idValues.size())).concat(")");
            ps = connection.prepareStatement(vocabSql);
            for (int i = 0; i < idValues.size(); i++) {
                ps.setLong(i + 1, idValues.get(i).longValue());
            }
            if (log.isDebugEnabled()) {
                log.debug("Running query [" + vocabSql + "].");
            }
            ps.execute();
        } catch (SQLException e) {
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Error deleting terms.");
        } finally {
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }
        log.trace("<<<deleteEntriesFromTermTable");
    }

    public List<TeamsNumberIdentifier> retrieveTermIdFromNodesTable(String termIdList,boolean isRoot,TeamsNumberIdentifier facet_id,
                                      StorageContext context)
            throws BaseTeamsException {
        log.trace(">>>retrieveTermIdFromNodesTable");
        List<TeamsNumberIdentifier> descendantIdList = null;
        Connection connection = context.getJDBCConnection();
        PreparedStatement ps = null;
        StringBuilder vocabSql = new StringBuilder();
        StringBuilder subQuery = new StringBuilder();
        try {
            // For non-root deletion, the query returns term ids of the listed nodes in the facet,
            // minus term ids of any node not in the list, in any facet. These are the terms used
            // only by the listed nodes. Nodes 5 and 6 with terms 100 and 101, where node 9 also
            // uses 101, give [100].
            if(!isRoot){
                List<Long> idValues = parseIdList(termIdList);
                String idPlaceholders = placeholders(idValues.size());
                subQuery.append("select term_id from nodes where id not in (");
                subQuery.append(idPlaceholders).append(")");
                vocabSql.append(QUERY_TO_RETRIEVE_TERMID_FROM_NODES).append(idPlaceholders).append(")");
                // SQL Server and PostgreSQL use EXCEPT and the other databases use MINUS. The id values are
                // bound twice, once for the main query and once for the subquery, after the facet
                // id in position 1.
                if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.SQLServer)
                        || DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Postgresql)) {
                    vocabSql.append(" EXCEPT ").append(subQuery.toString());
                }
                else {
                    vocabSql.append(" MINUS ").append(subQuery.toString());
                }
                ps = connection.prepareStatement(vocabSql.toString());
                ps.setLong(1, facet_id.getTeamsNumberId());
                // With two ids the bind positions are 1 for the facet id, 2 and 3 for the main IN
                // list, and 4 and 5 for the subquery's NOT IN list.
                int paramIdx = 2;
                for (Long idValue : idValues) {
                    ps.setLong(paramIdx++, idValue.longValue());
                }
                for (Long idValue : idValues) {
                    ps.setLong(paramIdx++, idValue.longValue());
                }
            } else {
             // For a root (whole facet) deletion, no node ids are needed. The facet id fills both
             // placeholders of the query.
             vocabSql.append(QUERY_TO_RETRIEVE_TERMID_FROM_NODES_USING_FACET_ID);
            ps = connection.prepareStatement(vocabSql.toString());
            ps.setLong(1, facet_id.getTeamsNumberId());
            ps.setLong(2, facet_id.getTeamsNumberId());
            }
            if (log.isDebugEnabled()) {
                log.debug("Running query [" + vocabSql + "].");
            }
            ResultSet rs = null;
            rs = ps.executeQuery();
            while (rs.next()) {
                if (descendantIdList == null) {
                    descendantIdList = new ArrayList<TeamsNumberIdentifier>();
                }
                // getLong returns 0 for SQL NULL, so a node without a term id shows up as
                // identifier 0.
                long termId = rs.getLong(1);
                descendantIdList.add(new TeamsNumberIdentifier(Long.valueOf(termId)));

            }
        } catch (SQLException e) {
            throw new BaseTeamsException("message.error.vocabulary.database-error",
                    "Error Retreiving TermIds");
        } finally {
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }
        log.trace("<<<retrieveTermIdFromNodesTable");
        return descendantIdList;
    }

    private static List<Long> parseIdList(String ids) throws BaseTeamsException {
        List<Long> idValues = new ArrayList<Long>();
        // Splits on commas, trims each token and skips empty ones. For example, " 3 , 8 ," gives
        // [3, 8], while any token that is not a whole number, such as "x", fails the whole list.
        for (String token : ids.split(",")) {
            String trimmed = token.trim();
            if (trimmed.length() == 0) {
                continue;
            }
            try {
                idValues.add(Long.valueOf(trimmed));
            } catch (NumberFormatException e) {
                throw new BaseTeamsException("message.error.vocabulary.database-error",
                        "Invalid id list.");
            }
        }
        return idValues;
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        // Builds the comma-separated bind list: 3 gives "?,?,?" and 0 gives an empty string.
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Oracle descent: starts at BT/NT rows whose parent is the bound id and follows PRIOR
     * child_node_id = parent_node_id downward, returning every descendant id.
     */
    private static final String JDBC_SQL_NARROWER_THAN =
    "select child_node_id from (select * from hierarchies where word_relation = 'BT/NT') connect by prior child_node_id = parent_node_id start with parent_node_id = ?";

    /**
     * CTE descent for the other databases. It follows every relation except 'RT', not only
     * 'BT/NT'. The second placeholder repeats the start id, and h.child_node_id <> ? stops the
     * walk from returning to the starting node. Both columns are selected, but the caller reads
     * only the first.
     */
    private static final String SS_JDBC_SQL_NARROWER_THAN =
    "WITH tree (child_node_id, parent_node_id) as   (    SELECT child_node_id, parent_node_id FROM hierarchies WHERE parent_node_id = ? and word_relation!='RT' union all              SELECT h.child_node_id, h.parent_node_id FROM hierarchies h  JOIN tree t on t.child_node_id = h.parent_node_id and (h.child_node_id <> ?  ) and h.word_relation!='RT'   )    select child_node_id, parent_node_id from tree  ";

    /**
     * Self-join over nodes: n is the node whose name matches and pn is a preferred node in the
     * same synonym ring. Nodes with a null synonym_ring_id never match, because NULL = NULL is not
     * true in SQL. A ring with several preferred nodes yields one row for each of them.
     */
    private static final String FIND_THESAURUS_TERM =
        "select        pn.id,           n.term_name,     n.path        from          nodes n, nodes pn  where         upper(n.term_name) like upper(?) and       pn.is_prefered_term = 'Y' and              n.synonym_ring_id = pn.synonym_ring_id  order by n.term_name,n.path                ";
}
