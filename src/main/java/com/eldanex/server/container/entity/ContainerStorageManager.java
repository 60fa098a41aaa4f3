/*
 * Reads and writes container data for the storage layer: a per-container child sequence counter
 * kept with raw JDBC, and Hibernate lookups and batch writes for containers, container types and
 * property template exception entries. Callers reach the one shared instance through getInstance.
 * getAndUpdateSeqNumber resolves the container to its original id, opens its own connection from a
 * JNDI data source and passes it to getMaxSequenceValueForContainer, which locks, reads and
 * advances the counter row with a database-specific select and commits on that connection. The
 * remaining methods work through the Hibernate session held by the StorageContext, or a Session
 * passed in, and most of them wrap HibernateException in BaseTeamsException with a message key.
 */
package com.eldanex.server.container.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.LightContainer;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.CriteriaBean;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.DatabaseConfiguration.DatabaseType;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.storage.DatabaseLoginData;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.uoi.entity.UoiEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class ContainerStorageManager extends AbstractStorageManager<ContainerEntity> {

    private static final Log log = LogFactory
            .getLog(ContainerStorageManager.class);

    /**
     * Created eagerly when the class loads; with the private constructor below it is the only
     * instance, and getInstance hands it out.
     */
    private final static ContainerStorageManager __INSTANCE = new ContainerStorageManager();

    public static final ContainerStorageManager getInstance()
    {
        return __INSTANCE;
    }


    /**
     * Named query keys like this one are resolved by getNamedQuery, so each string must match a
     * query name registered in the Hibernate mapping exactly, spelling included.
     */
    private static final String GET_CONTAINER_TABLE_ENTITY_BY_CONTAINER_TYPE_ID_QUERY = "com.eldanex.server.container.entity.ContainerStorageManager.GET_CONTAINER_TABLE_ENTITY_BY_CONTAINER_TYPE_ID_QUERY";

    private static final String GET_PROPERTY_TEMPLATE_EXCEPT_TABLE_ENTITY_BY_CONTAINER_ID_QUERY = "com.eldanex.server.container.entity.ContainerStorageManager.GET_PROPERTY_TEMPLATE_EXCEPT_TABLE_ENTITY_BY_CONTAINER_ID_QUERY";

    private static final String UPDATE__CONTAINER_DEFAULT_PROPERTY_TEMPLATE =
                "com.eldanex.server.container.entity.ContainerStorageManager.UPDATE_CONTAINER_DEAFULT_PROPERTY_TEMPLATE";

    private static final String GET_CONTAINER_ID_BY_DEFAULT_PROPERTY_TEMPLATE_ID_QUERY = "com.eldanex.server.container.entity.ContainerStorageManager.GET_CONTAINER_ID_BY_DEFAULT_PROPERTY_TEMPLATE_ID_QUERY";
    private static final String GET_EXCEPT_ID_BY_PROPERTY_TEMPLATE_ID_QUERY			  = "com.eldanex.server.container.entity.ContainerStorageManager.GET_EXCEPT_ID_BY_PROPERTY_TEMPLATE_ID_QUERY";

    /**
     * Private so that no code outside the class can create a second manager; ContainerEntity is
     * handed to the generic base class as its entity type.
     */
    private ContainerStorageManager() {
        super(ContainerEntity.class);
    }

	/**
	 * The Oracle, HANA and PostgreSQL variants lock the counter row with FOR UPDATE, so a second
	 * caller blocks on the same row until the first commits and then reads the advanced value.
	 */
	private static final String SELECT_MAX_SEQUENCE_NUM_FOR_UPDATE_ORACLE = "select max_child_seq from container_max_sequences where uoi_id = ? for update";
    private static final String SELECT_MAX_SEQUENCE_NUM_FOR_UPDATE_HANA = "select max_child_seq from container_max_sequences where uoi_id = ? for update";
	/**
	 * Same select with no lock clause, so it reads the row without blocking other writers.
	 */
	private static final String SELECT_MAX_SEQUENCE_NUM_CHECK_FOR_UPDATE_ORACLE = "select max_child_seq from container_max_sequences where uoi_id = ?";
	// updlock, rowlock hint
	private static final String SELECT_MAX_SEQUENCE_NUM_FOR_UPDATE_SQL_SERVER = "select max_child_seq from container_max_sequences with (UPDLOCK, ROWLOCK) where uoi_id = ?";
	private static final String SELECT_MAX_SEQUENCE_NUM_FOR_UPDATE_POSTGRESQL = "select max_child_seq from container_max_sequences where uoi_id = ? for update";
	/**
	 * Creates the counter row the first time a container needs a sequence; the second value is the
	 * increment, because the first caller starts from zero.
	 */
	private static final String INSERT_MAX_SEQUENCE_NUM_FOR_CONTAINER = "insert into container_max_sequences (UOI_ID, MAX_CHILD_SEQ) values (?, ?)";
	private static final String UPDATE_MAX_SEQUENCE_NUM_FOR_CONTAINER = "update container_max_sequences set max_child_seq = ? where uoi_id = ?";

    /**
     * Return the sequence number for a child to be added to the list for the
     * specified containerId. Spawn a new secondary transaction to modify the
     * table row to increment value by 'increment'.
     *
     * @param containerId
     *            TeamsIdentifier
     * @return maximum sequence number for this container before increment is
     *         applied
     */

	@SuppressWarnings("resource")
	public int getAndUpdateSeqNumber(TeamsIdentifier containerId, int increment, StorageContext context)
			throws BaseTeamsException {

		// The sequence row is keyed by the original id that the link matrix lookup returns for
		// containerId, not by the id passed in, so the map must contain an entry for that id.
		log.trace(">>getAndUpdateSeqNumber()");

		int maxSeqNum = 0;

		TeamsIdentifier origContainerId = LinkMatrixStorageManager.getInstance().getOriginalUoiIdMap(
				new NestedTreeUtils.UoiList(containerId.asTeamsIdList()), context).get(containerId.getTeamsId());

		// for update should cause row lock for update so that select returns
		// the max number that the current connection can update

		DatabaseLoginCredentials loginData = DatabaseLoginData.getDatabaseLoginData();
		// The counter uses its own connection rather than the Hibernate session in context, so the
		// commits made on it do not depend on the caller's unit of work.
		Connection conn = null;

		try {
			// spawn new connection
	        InitialContext ic = new InitialContext();
	        // Looks up the data source under the local JNDI prefix and opens a connection with the
	        // credentials from DatabaseLoginData.
	        String datasource = JNDIConstants.DATASOURCE_JNDI_LOCAL_PREFIX + "/jdbc/artesiadb-no-tx";
	        DataSource ds = (DataSource)ic.lookup(datasource);
	        conn = ds.getConnection(loginData.getUser(), loginData.getPassword());
		} catch (Exception e) {
			// Both naming and SQL failures while getting the connection surface here as one
			// BaseTeamsException, and nothing needs closing yet.
			throw new BaseTeamsException("message.error.common.internal-processing-error",
					"Unable to select max sequence value: " + e.getLocalizedMessage(), e);
		}

		// The connection is closed in the finally block even when reading or updating the counter
		// throws; a failure to close is only logged, so it never hides the result or the original
		// exception.
		try {
			maxSeqNum = getMaxSequenceValueForContainer(origContainerId.getTeamsId(), increment,
					DatabaseConfiguration.DB_TYPE, conn );
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException se) {
					log.error("Unable to close connection: " + se, se);
				}
			}
		}

		log.trace("<<getAndUpdateSeqNumber()");

		return maxSeqNum;
	}

	/**
	 * Reads the current counter for containerId, stores current plus increment, and returns the
	 * value read. Example: a stored 5 with increment 3 returns 5 and leaves 8; with no row yet it
	 * inserts 3 and returns 0. The caller owns conn and closes it.
	 */
	private static int getMaxSequenceValueForContainer(String containerId,
			int increment, DatabaseType dbType, Connection conn)
			throws BaseTeamsException {

		if (log.isDebugEnabled()) {
			log.debug("Getting max sequence from containers for container "
					+ containerId);
		}

		PreparedStatement selectStatement = null;
		PreparedStatement updateStatement = null;
		PreparedStatement insertStatement = null;
		ResultSet rs = null;
		// Stays true until a commit succeeds; the finally block rolls back only while it is still
		// true, so any exit by exception undoes uncommitted work on this connection.
		boolean failed = true;
		// Starts as true so that, if reading the auto-commit state itself throws, the finally
		// block still puts auto-commit back on.
		boolean connectionAutoCommitState = true;
		int max = 0; // retrieved from select

		try {

			// Saved before it is changed, because the connection may come back from a pool and
			// must keep the state it had.
			connectionAutoCommitState = conn.getAutoCommit();
			// Auto-commit is turned off for every database type, so the row lock from the select
			// is held until the explicit commit below. The finally block restores the original state.
			conn.setAutoCommit(false);
			// Picks the locking select for the configured database; the select statement is
			// prepared only for Oracle, SQL Server, PostgreSQL and HANA.
			if (dbType == DatabaseType.Oracle) {

				// In autocommit mode a select for update may be committed
				// implicitly by the driver. Workaround is to set connection
				// auto-commit state to FALSE and in the finally block reset
				// back to original state.

				conn.setAutoCommit(false);
				selectStatement = conn
						.prepareStatement(SELECT_MAX_SEQUENCE_NUM_FOR_UPDATE_ORACLE);

			} else if (dbType == DatabaseType.SQLServer) {
				selectStatement = conn
						.prepareStatement(SELECT_MAX_SEQUENCE_NUM_FOR_UPDATE_SQL_SERVER);

			} else if (dbType == DatabaseType.Postgresql ) {
				selectStatement = conn.prepareStatement(SELECT_MAX_SEQUENCE_NUM_FOR_UPDATE_POSTGRESQL);
			}
			else if ( dbType == DatabaseType.HANA ) {
			    selectStatement = conn.prepareStatement(SELECT_MAX_SEQUENCE_NUM_FOR_UPDATE_HANA);
			}

			selectStatement.setString(1, containerId);

			rs = selectStatement.executeQuery();
			// No row means this container has never had a sequence, so the insert path below runs;
			// otherwise the locked row holds the current value.
			boolean isNext = rs.next();

			if (!isNext) {

				rs.close(); // important to close before commit!
				rs = null;

				// Ends the read transaction, which locked nothing because no row matched, before
				// the insert starts a new one.
				if (!conn.getAutoCommit()) {
					conn.commit();
				}

			    // If the ResultSet is empty, this container has no child sequence
			    // and needs to be added to the table. Insert it.

				insertStatement = conn.prepareStatement(INSERT_MAX_SEQUENCE_NUM_FOR_CONTAINER);
			    insertStatement.setString(1, containerId);
			    insertStatement.setLong(2, increment);
			    try {
			        // If another caller inserted the same container first, this insert fails and
			        // the catch block switches to the update path.
			        insertStatement.executeUpdate();
			        if (!conn.getAutoCommit()) {
			        	conn.commit();
			        }
			        failed = false;

			        // Returns 0 because the counter started at zero; failed is already false, so
			        // the finally block skips the rollback and only cleans up.
			        return max;
			    }
			    catch (SQLException sqle) {
			        // An exception here probably means someone else inserted these
			        // values at the same time we did. So let's try selecting and
			        // updating row one more time before we fail
			    	log.warn("SQL Exception caught while inserting, someone else might have inserted at the same time! Trying to select and update! " + sqle, sqle);
			        // The failed insert is rolled back first so the transaction is clean before
			        // the row is selected and locked again.
			        if (!conn.getAutoCommit()) {
			        	conn.rollback();
			        }
			        // Reuses the prepared locking select; the row the other caller inserted should
			        // now be found, and if it is not, the exception thrown below leaves failed
			        // true so the finally block rolls back.
			        selectStatement.setString(1, containerId);
			        rs = selectStatement.executeQuery();
			        if (rs.next()) {
			            max = rs.getInt(1);
			        } else {
						throw new BaseTeamsException(
								"message.error.common.database.error",
								"No result returned from select max sequence statement");
					}
			    }
			} else {

				// The row exists and is locked by the select, so this value cannot change before
				// the update below commits.
				max = rs.getInt(1);
			}

			updateStatement = conn.prepareStatement(UPDATE_MAX_SEQUENCE_NUM_FOR_CONTAINER);

			// The new value is computed in int arithmetic before setLong widens it; with max 5 and
			// increment 3 the row becomes 8.
			updateStatement.setLong(1, max + increment);
			updateStatement.setString(2, containerId);

			// The row count is only logged; the returned value is the one read before the update.
			int rows = updateStatement.executeUpdate();

			if (!conn.getAutoCommit()) {
				conn.commit();
			}

			failed = false; // if we get down here then no rollback should be
							// attempted

			log.debug("Number of container rows updated: " + rows);
		} catch (SQLException se) {
			// SQL errors become a BaseTeamsException naming the container; the finally block still
			// rolls back, because failed stays true.
			throw new BaseTeamsException("message.error.common.database.error",
					"Unable to get max sequence value for container "
							+ containerId + ": " + se, se);
		} finally {
			// Cleanup runs in every case, and each close failure is only logged so the cleanup
			// steps after it still run.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException se) {
					log.warn("Unable to close result set: " + se);
				}
			}
			if (selectStatement != null) {
				try {
					selectStatement.close();
				} catch (SQLException se) {
					log.warn("Unable to close select statement: " + se);
				}
			}
			if (updateStatement != null) {
				try {
					updateStatement.close();
				} catch (SQLException se) {
					log.warn("Unable to close update statement: " + se);
				}
			}
			if (insertStatement != null) {
				try {
					insertStatement.close();
				} catch (SQLException se) {
					log.warn("Unable to close insert statement: " + se);
				}
			}
			// Cleanup runs in order: result set, statements, rollback if needed, then restoring
			// auto-commit. Auto-commit was turned off above, so it is restored when it was
			// originally on. The connection itself is closed by the caller.
			if (conn != null) {
				try {
					if (failed && !conn.getAutoCommit()) {
						conn.rollback();
					}
				} catch (SQLException se) {
					log.error("Unable to rollback connection: " + se);
				}

				if (connectionAutoCommitState) {
					try {
						conn.setAutoCommit(connectionAutoCommitState);
					} catch (SQLException sqle) {
						log.error(
								"Cannot set the auto commit to its original state!"
										+ sqle, sqle);
					}
				}
			}
		}

		// Reached only through the update path; the first-insert path returned 0 earlier.
		if (log.isDebugEnabled()) {
			log.debug("Max Sequence value is " + max);
		}

		return max;

	}

    /**
     * Update the default property template for the container
     *
     *
     * @param containerId
     *            TeamsIdentifier
     * @param propertyTemplateId
     *            TeamsIdentifier
     * @throws BaseTeamsException
     */
    public int updateContainerDefaultPropertyTemplate(TeamsIdentifier containerId, TeamsIdentifier propertyTemplateId, StorageContext context) throws BaseTeamsException
    {
        // Holds the row count from executeUpdate, so 0 means no container matched containerId.
        int queryResult = 0;
    	log.trace(">>updateContainerDefaultPropertyTemplate()");
        Session hibernateSession = context.getHibernateSession();

        try {
        	// Update the container's default property template
			Query q = hibernateSession.getNamedQuery(UPDATE__CONTAINER_DEFAULT_PROPERTY_TEMPLATE);
        	// A null template id binds null as the parameter, which the named update then writes
        	// to the container.
        	if (propertyTemplateId != null){
        		q.setString("propertyTemplate", propertyTemplateId.getTeamsId());
        	}else{
        		q.setString("propertyTemplate", null);
        	}
			q.setString("containerId", containerId.getTeamsId());
			queryResult = q.executeUpdate();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.container.property.template.unable.to.update.default.property.template.on.container",
                    "error occured while updating default property template", e);
		}
		log.trace("<<updateContainerDefaultPropertyTemplate()");

		return queryResult;
    }




	/**
     * get container type entity for containerType id
     *
     */
    public ContainerTypeEntity getContainerTypeById(TeamsIdentifier containerTypeId, StorageContext context) throws BaseTeamsException{

    	log.trace(">>getContainerTypeById()");

        // Declared but never assigned; the method returns the single entity found by primary key.
        List<ContainerTypeEntity> containerTypeEntities = null;
        ContainerTypeEntity result = null;
        try {
            Session session = context.getHibernateSession();
            // Session.get returns null when no container type has this id, so callers must handle
            // a null result.
            result = session.get(ContainerTypeEntity.class, containerTypeId);
        } catch (BaseTeamsException e) {
            // A BaseTeamsException raised in the try block is rewrapped with the container default
            // message key.
            throw new BaseTeamsException(
                            "message.error.container.default",
                            "error occured getting container types", e);
        }
        log.trace("<<getContainerTypeById()");
        return result;
    }

    public boolean containerTypeExists(TeamsIdentifier containerTypeId, StorageContext context) throws BaseTeamsException{

    	log.trace(">>containerTypeExists");

    	boolean containerTypeExists = false;
    	Session hibernateSession = context.getHibernateSession();

    	try {
        	Query q = hibernateSession.getNamedQuery(GET_CONTAINER_TABLE_ENTITY_BY_CONTAINER_TYPE_ID_QUERY);
        	q.setString("containerTypeId", containerTypeId.asString());
        	// Only whether any row exists matters, so at most one row is fetched.
        	q.setMaxResults(1);
    		if (!q.list().isEmpty()) {
    			containerTypeExists = true;
    		}
    		// True as soon as the named query returns at least one row for the type.
    		return containerTypeExists;

    	} catch (HibernateException he) {
            throw new BaseTeamsException(
                            "message.error.container.type.unable-to-get-table-entity-by-container-id",
                            "error occured getting table entity by container type id", he);
        }
    }

    @SuppressWarnings("unchecked")
	public List<String> containersByType(TeamsIdentifier containerTypeId, StorageContext context) throws BaseTeamsException{

    	List<String> result = null;

    	Session hibernateSession = context.getHibernateSession();

    	try {
    	    log.info(" retrieving containers list by containerTypeId :: "+containerTypeId);
        	// Runs the same named query as containerTypeExists, without the row limit, and returns
        	// every row cast to String.
        	Query q = hibernateSession.getNamedQuery(GET_CONTAINER_TABLE_ENTITY_BY_CONTAINER_TYPE_ID_QUERY);
        	q.setString("containerTypeId", containerTypeId.asString());
    		result = (List<String>) q.list();

    	    return result;

    	} catch (HibernateException he) {
            throw new BaseTeamsException(
                            "message.error.container.type.unable-to-get-table-entity-by-container-id",
                            "error occured getting table entity by container type id", he);
        }
    }

    @SuppressWarnings("unchecked")
    public List<String> getContainerIdsByDefaultPropertyTemplateId(AssetIdentifier templateId, StorageContext context) throws BaseTeamsException {
        List<String> result = null;

        Session hibernateSession = context.getHibernateSession();

        try {
            log.debug("retrieving container id list by defaultPropertyTemplateId :: "+templateId);
            Query q = hibernateSession.getNamedQuery(GET_CONTAINER_ID_BY_DEFAULT_PROPERTY_TEMPLATE_ID_QUERY);
            // Binds the template id in its string form; each returned row is cast to String.
            q.setString("defaultPropertyTemplateId", templateId.asString());
            result = (List<String>) q.list();

            return result;

        } catch (HibernateException he) {
            throw new BaseTeamsException(
                            "message.error.container.unable-to-get-container-id-by-default-property-template-id",
                            "error occured getting container ids by default property template id", he);
        }
    }

    @SuppressWarnings("unchecked")
    public List<ContainerPropertyTemplateExcept> getExceptIdsByPropertyTemplateId(AssetIdentifier templateId, StorageContext context) throws BaseTeamsException {
        List<ContainerPropertyTemplateExcept> result = null;

        Session hibernateSession = context.getHibernateSession();

        try {
            log.debug("retrieving except id list by templateId :: "+templateId);
            Query q = hibernateSession.getNamedQuery(GET_EXCEPT_ID_BY_PROPERTY_TEMPLATE_ID_QUERY);
            // The result rows are cast to ContainerPropertyTemplateExcept without checking, so the
            // named query must select that type.
            q.setString("propertyTemplateExceptId", templateId.asString());
            result = (List<ContainerPropertyTemplateExcept>) q.list();

            return result;

        } catch (HibernateException he) {
            throw new BaseTeamsException(
                            "message.error.container.unable-to-get-except-id-by-property-template-id",
                            "error occured getting except ids by property template id", he);
        }
    }

    public List<LightContainer> getLightContainerInfo(NestedTreeUtils.UoiList ids,
            SecuritySession session, StorageContext context)
            throws BaseTeamsException {
        Session hbmSession = context.getHibernateSession();
        CriteriaBean cr = new CriteriaBean(hbmSession, ContainerEntity.class);
        // The projection order fixes the array indexes read below: 0 name, 1 original id, 2 id, 3
        // content state; changing one side means changing the other.
        cr.setProjection(Projections.projectionList()
                .add(Projections.property("hbmContainer.name"))
                .add(Projections.property("originalUoiId"))
                .add(Projections.property("id"))
                .add(Projections.property("hbmContainer.contentState"))
        );

        // The id restriction in the criteria below compares against string ids, so each identifier
        // is reduced to its teams id first.
        ArrayList<String> list = new ArrayList<String>();
        for (TeamsIdentifier i : ids) {
            list.add(i.getTeamsId());
        }

        // Ids with no matching ContainerEntity row produce no entry, so the result can be shorter
        // than ids.
        List<Object[]> containers = (List<Object[]>)HibernateUtil.executeBatchableCriteria(
                    cr, list, context, "id");

        List<LightContainer> result = new ArrayList<LightContainer>(
                containers.size());
        for (Object[] c : containers) {
            LightContainer cnt = new LightContainer();
            cnt.setName((String)c[0]);
            cnt.setOriginalUoiId((TeamsIdentifier)c[1]);
            // The id column is read as a String and wrapped in an AssetIdentifier, while the
            // original id is read as a TeamsIdentifier already.
            cnt.setId(new AssetIdentifier((String)c[2]));
            cnt.setContainerState((String)c[3]);
            result.add(cnt);
        }
        return result;
    }
    
    /**
	 * get container type entity for containerType ids
	 * 
	 */

    public List<ContainerTypeEntity> getContainerTypesByIds(
            List<TeamsIdentifier> containerTypeIds, StorageContext context)
            throws BaseTeamsException {

        List<ContainerTypeEntity> containerTypeEntities = null;
        try {
            Session hibernateSession = context.getHibernateSession();
            CriteriaBean cr = new CriteriaBean(hibernateSession,
                    ContainerTypeEntity.class);
            // Passes the TeamsIdentifier objects themselves as the id values to match, unlike the
            // methods above that convert them to strings first.
            containerTypeEntities = HibernateUtil.executeBatchableCriteria(
                    cr, containerTypeIds, context, "id");
        } catch (HibernateException he) {
            throw new BaseTeamsException(
                    "message.error.container.type.unable-to-get-container-type-entities-for-ids",
                    "error occured getting container type entities", he);
        }
        return containerTypeEntities;
    }

	/**
	 * Gets the property template except entities through hibernate
	 *
	 */
    @SuppressWarnings("unchecked")
    public List<ContainerPropertyTemplateExceptEntity> getPropertyTemplateExcepts(TeamsIdentifier containerId, StorageContext context) throws BaseTeamsException {

    	List<ContainerPropertyTemplateExceptEntity> contentTypeToPropertyTemplate = null;
        Session hibernateSession = context.getHibernateSession();
        try {
            Query query = hibernateSession.getNamedQuery(GET_PROPERTY_TEMPLATE_EXCEPT_TABLE_ENTITY_BY_CONTAINER_ID_QUERY);
            query.setString("containerId", containerId.asString());
            // Returns every exception entity the named query finds for the container's string id.
            contentTypeToPropertyTemplate = (List<ContainerPropertyTemplateExceptEntity>)query.list();
        } catch (HibernateException he) {
            throw new BaseTeamsException(
                            "message.error.container.property.template.excepts.unable.to.get.excepts",
                            "error occured getting table entity by container id", he);
        }
        return contentTypeToPropertyTemplate;
    }


	/**
	 * Update or save list of property template exceptional types specified on a container at one time
	 *
	 */
    public void updatePropertyTemplateExcepts(List<ContainerPropertyTemplateExceptEntity> contentExcepts, StorageContext context) throws BaseTeamsException{
    	try {
    		Session hibernateSession = context.getHibernateSession();
    		// Session.clear evicts every loaded entity and drops all pending, unflushed changes in
    		// this session, so reattaching the given entities cannot clash with loaded copies, but
    		// other unflushed work in the session is lost.
    		hibernateSession.clear();
    		HibernateUtil.batchSaveOrUpdateEntities(contentExcepts,hibernateSession);

    	}catch (HibernateException hbe) {
    		throw new BaseTeamsException("message.error.container.property.template.excepts.unable.to.save.or.update.excepts","unable to update or save excepts for container,",hbe);
    	}
    }

    /**
     * Replaces list of property template exceptional types specified on a container at one time
     *
     */

    @SuppressWarnings("unchecked")
    public void replacePropertyTemplateExcepts(TeamsIdentifier containerId, List<ContainerPropertyTemplateExceptEntity> contentExcepts, StorageContext context) throws BaseTeamsException{
        log.trace(">>replacePropertyTemplateExcepts()");
        try {
            Session hibernateSession = context.getHibernateSession();
            hibernateSession.clear();

            // Loads the container's current exception entries through the same named query used by
            // getPropertyTemplateExcepts.
            Query q = hibernateSession.getNamedQuery(GET_PROPERTY_TEMPLATE_EXCEPT_TABLE_ENTITY_BY_CONTAINER_ID_QUERY);
            List assignmentList = HibernateUtil.executeBatchableQueryWithParamList(q, "containerId", TeamsIdUtil.buildStringListFromIds(containerId.asTeamsIdArray()));
            // The old entries are deleted before the new list is saved, so the container ends up
            // with exactly contentExcepts.
            HibernateUtil.batchDeleteEntities(assignmentList, hibernateSession);
            HibernateUtil.batchSaveOrUpdateEntities(contentExcepts,hibernateSession);

        }catch (HibernateException hbe) {
            throw new BaseTeamsException("message.error.container.property.template.excepts.unable.to.save.or.update.excepts","unable to update or save excepts for container,",hbe);
        }
        log.trace("<<replacePropertyTemplateExcepts()");
    }

	/**
	 * Remove list of property template exceptional types specified on a container at one time
	 *
	 */
    public void removePropertyTemplateExcepts(List<ContainerPropertyTemplateExceptEntity> contentExcepts, StorageContext context) throws BaseTeamsException{
    	try {
    		Session hibernateSession = context.getHibernateSession();
    		// Deletes the given entities without clearing the session first, unlike the update and
    		// replace methods above.
    		HibernateUtil.batchDeleteEntities(contentExcepts,hibernateSession);
    	}catch (HibernateException hbe) {
    		throw new BaseTeamsException("","",hbe);
    	}
    }

	/**
	 * Remove list of container type entities
	 *
	 */
    public void removeContainerType(List<ContainerTypeEntity> entity, StorageContext context) throws BaseTeamsException {
    	try {
            Session hibernateSession = context.getHibernateSession();
            // Deletes the given container type entities in one batch through the current session.
            HibernateUtil.batchDeleteEntities(entity, hibernateSession);
        } catch (HibernateException he) {
            throw new BaseTeamsException(
                    "message.error.containter.type.unable-to-remove-container-type-entity-for-id",
                    "error occured attempting to remove container type entity", he);
        }
    }


	/**
	 * Batch update container type entities
	 *
	 */
	public void updateContainerTypeEntities(List<ContainerTypeEntity> entities, StorageContext context,	SecuritySession session) throws BaseTeamsException {
        try {
            Session hibernateSession = context.getHibernateSession();
            // The session is cleared before the batch update, with the same effect on pending
            // changes as in updatePropertyTemplateExcepts.
            hibernateSession.clear();
            HibernateUtil.batchUpdateEntities(entities, hibernateSession);
        } catch (HibernateException hbe) {
            throw new BaseTeamsException("message.error.container.type.container-type-unable-to-update",
                    "database error", hbe);
        }
	}

	public int getVersionsCount(TeamsIdentifier originalId, StorageContext context) throws BaseTeamsException {
		int result = 0;
		 try {
	            Session session = context.getHibernateSession();
	            Criteria cr = session.createCriteria(UoiEntity.class);
	            // Counts UoiEntity rows whose originalUoiId equals originalId; an item with three
	            // versions sharing one original id gives 3.
	            cr.setProjection(Projections.count("id"));
	            cr.add(Restrictions.eq("originalUoiId", originalId));
	            // A count projection always yields one row, so uniqueResult returns a Number here
	            // and intValue narrows it.
	            Number res = (Number)cr.uniqueResult();
	            result = res.intValue();
		 } catch (HibernateException e) {
	            throw new BaseTeamsException(
	                    "message.error.container.unable-to-get-child-assets",
	                    "error occured while gretrieveing link matrixes", e);
	        }
		log.trace("<<retrieveLinkMatrixes()");
	        return result;
	    }

    /**
     * Returns a live cursor over container rows of this type in every tree; the caller must keep
     * the session open while scrolling and close the results when done.
     */
    public ScrollableResults getContainersByType(TeamsIdentifier typeId,
            Session session) {
        Criteria cr = session.createCriteria(ContainerTableEntity.class);
        cr.add(Restrictions.eq("containerTypeId", typeId));
        ScrollableResults result = cr.scroll();
        return result;
    }

    @SuppressWarnings("unchecked")
    public List<ContainerTableEntity> getPublicContainerListByType(TeamsIdentifier typeId,
            Session session) throws BaseTeamsException {
    	List<ContainerTableEntity> result = null;
        // Same filter as getPublicContainersByType, but loads every matching row into a list at
        // once.
        Criteria cr = session.createCriteria(ContainerTableEntity.class);
        try{
        	cr.add(Restrictions.eq("containerTypeId", typeId));
        	// Limits the rows to the public tree, so containers in other trees are left out.
        	cr.add(Restrictions.eq("treeId", NestedTreeUtils.PUBLIC_TREE_ID));
        	result = (List<ContainerTableEntity>)cr.list();
        }catch(HibernateException he){
        	throw new BaseTeamsException(
                    "message.error.container.type.unable-to-get-container-type-entities-for-ids",
                    "error occured getting container type entities", he);
        }
        return result;
    }

    public ScrollableResults getPublicContainersByType(TeamsIdentifier typeId,
            Session session) {
        Criteria cr = session.createCriteria(ContainerTableEntity.class);
        cr.add(Restrictions.eq("containerTypeId", typeId));
        // The public-tree counterpart of getContainersByType, with the same session and close
        // rules for the cursor.
        cr.add(Restrictions.eq("treeId", NestedTreeUtils.PUBLIC_TREE_ID));
        ScrollableResults result = cr.scroll();
        return result;
    }

    public ContainerTableEntity getContainerById(String containerId, StorageContext context)
            throws BaseTeamsException {
        Session hibernateSession = context.getHibernateSession();
        // Looks the row up by its string primary key; null comes back when no container has that
        // id.
        ContainerTableEntity containerTableEntity = hibernateSession.get(ContainerTableEntity.class, containerId);
        return containerTableEntity;

    }

    public List<TeamsIdentifier> filterContainerIds(Collection<TeamsIdentifier> ids, SecuritySession session, StorageContext context) throws BaseTeamsException {
		 log.trace(">>getContanierIds()");
		 List<TeamsIdentifier> containerIds=new ArrayList<TeamsIdentifier>();
			 // A null collection skips the query and yields an empty list, never null.
			 if (ids != null) {
			 Session hbmSession = context.getHibernateSession();
		     CriteriaBean criteriaBean = new CriteriaBean(hbmSession, UoiEntity.class);
		     criteriaBean.setProjection(Projections.property("id"));
		     // Keeps only ids whose UoiEntity row has data type CONTAINER; ids with another type,
		     // or with no row, are dropped. Example: a container id and an asset id in, only the
		     // container id out.
		     criteriaBean.add(Restrictions.eq("dataType", "CONTAINER"));
		     ArrayList<String> list=new ArrayList<String>();
		     for (TeamsIdentifier i : ids) {
	            list.add(i.getTeamsId());
	   	     }
		     List<String> result = (List<String>) HibernateUtil.executeBatchableCriteria(criteriaBean,
		    		 list, context, "id");
		     // Each matching id comes back as a string and is rewrapped as a TeamsIdentifier.
		     if(result!=null){
		     for(String containerIdString:result){
		    	 containerIds.add(new TeamsIdentifier(containerIdString));
		     }
		     }
			 }
			log.trace("<<getContanierIds()");
		     return containerIds;
		}

    /**
     * The key lives under the export storage manager's name, so it must match that query's
     * registered name, not this class's prefix.
     */
    public static final String GET_PRIVATE_CONTAINER_IDS_FILTER_BY_ASSET_IDS =
        "com.eldanex.server.export.entity.ExportURLStorageManager.GET_PRIVATE_CONTAINER_IDS_FILTER_BY_ASSET_IDS";
    
    @SuppressWarnings({ "unchecked" })
	public List<String> getPrivateContainersBasedOnAssetIds(List<AssetIdentifier> assetIdentifiersList, 
			StorageContext context, SecuritySession session) throws BaseTeamsException{
		    log.trace(">>>getPrivateContainersBasedOnAssetIds");
	    	Session hibernateSession = context.getHibernateSession();
	    	
	    	List<String> result	= null;
	    	List<String> assetIdentifiers	= new ArrayList<String>();
	    	{
	        	try{        		
	            	// With a null asset list no query runs and the method returns null rather than
	            	// an empty list.
	            	if( assetIdentifiersList!=null ){
	                	
	            		for (AssetIdentifier assetId : assetIdentifiersList) {
	            			assetIdentifiers.add(assetId.asString());
						}
	                	
	                	Query query = hibernateSession.getNamedQuery (
	                			GET_PRIVATE_CONTAINER_IDS_FILTER_BY_ASSET_IDS );
	
	                	// Asset ids are bound in their string form to the assetIdentifiers list
	                	// parameter of the named query, and the result rows are cast to String.
	                	result = (List<String>)HibernateUtil.executeBatchableQueryWithParamList(query, "assetIdentifiers", 
	                			assetIdentifiers);
	            	}                 
	            }catch(HibernateException e){
	            	throw new BaseTeamsException("message.error.exportlist.database.error",
	                        "Database error.", e);
	            }     	
	    	} 	
	    	log.trace("<<<getPrivateContainersBasedOnAssetIds");
	    	return result;
		}
}
