/*
 * Keeps container data in storage: it allocates blocks of child sequence numbers and reads and
 * writes container types, default property templates, property template excepts and container
 * lookups. The single shared instance needs no setup beyond construction. Sequence allocation goes
 * from getAndUpdateSeqNumber to getMaxSequenceValueForContainer on its own JDBC connection from a
 * JNDI data source, and row locks on that connection keep concurrent callers on the same container
 * from overlapping. Every other method works on the Hibernate session supplied by the
 * StorageContext and turns HibernateException into BaseTeamsException; several methods clear that
 * session before batch writes.
 */
package com.eldanex.server.container.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.LightContainer;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.CriteriaBean;
import com.eldanex.server.common.entity.DatabaseConfiguration;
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

/**
 * This class is used to perform storage operations relative to containers
 *  
 */
public class ContainerStorageManager extends AbstractStorageManager<ContainerEntity> {

    private static final Log log = LogFactory.getLog(ContainerStorageManager.class);

    /**
     * Built when the class loads and handed out by getInstance; the private constructor keeps
     * other code from making a second instance.
     */
    private static final ContainerStorageManager __INSTANCE = new ContainerStorageManager();
    
    /**
     * Used to retrieve table entity object for container entity retrieval
     */
    private static final String GET_CONTAINER_TABLE_ENTITY_BY_CONTAINER_TYPE_ID_QUERY =
        "com.eldanex.server.container.entity.ContainerStorageManager."
            + "GET_CONTAINER_TABLE_ENTITY_BY_CONTAINER_TYPE_ID_QUERY";
    
    /**
     * Used to retrieve the property template excepts of a container
     */
    private static final String GET_PROPERTY_TEMPLATE_EXCEPT_TABLE_ENTITY_BY_CONTAINER_ID_QUERY =
        "com.eldanex.server.container.entity.ContainerStorageManager."
            + "GET_PROPERTY_TEMPLATE_EXCEPT_TABLE_ENTITY_BY_CONTAINER_ID_QUERY";

    /**
     * Name under which the bulk update is looked up with getNamedQuery; the query binds the named
     * parameters propertyTemplate and containerId, and the text must match the name the query is
     * registered with.
     */
    private static final String UPDATE__CONTAINER_DEFAULT_PROPERTY_TEMPLATE =
        "com.eldanex.server.container.entity.ContainerStorageManager."
        + "UPDATE_CONTAINER_DEAFULT_PROPERTY_TEMPLATE";

    /**
     * Named-query key used by getContainerIdsByDefaultPropertyTemplateId, which binds the
     * parameter defaultPropertyTemplateId.
     */
    private static final String GET_CONTAINER_ID_BY_DEFAULT_PROPERTY_TEMPLATE_ID_QUERY =
        "com.eldanex.server.container.entity.ContainerStorageManager."
        + "GET_CONTAINER_ID_BY_DEFAULT_PROPERTY_TEMPLATE_ID_QUERY";

    /**
     * Named-query key used by getExceptIdsByPropertyTemplateId, which binds the parameter
     * propertyTemplateExceptId.
     */
    private static final String GET_EXCEPT_ID_BY_PROPERTY_TEMPLATE_ID_QUERY =
        "com.eldanex.server.container.entity.ContainerStorageManager."
        + "GET_EXCEPT_ID_BY_PROPERTY_TEMPLATE_ID_QUERY";

    /**
     * Oracle query for selecting container sequence number for update
     */
    private static final String SELECT_MAX_SEQUENCE_NUM_FOR_UPDATE_ORACLE =
        "select max_child_seq from container_max_sequences where uoi_id = ? for update";

    /**
     * Oracle query for selecting container sequence number without locking
     */
    private static final String SELECT_MAX_SEQUENCE_NUM_CHECK_FOR_UPDATE_ORACLE =
        "select max_child_seq from container_max_sequences where uoi_id = ?";

    /**
     * SQL Server query for selecting container sequence number for update
     */
    private static final String SELECT_MAX_SEQUENCE_NUM_FOR_UPDATE_SQL_SERVER =
        "select max_child_seq from container_max_sequences with (UPDLOCK, ROWLOCK) where uoi_id = ?";

    /**
     * Query for inserting a new sequence number for container
     */
    private static final String INSERT_MAX_SEQUENCE_NUM_FOR_CONTAINER =
        "insert into container_max_sequences (UOI_ID, MAX_CHILD_SEQ) values (?, ?)";

    /**
     * Update query for updating container's max sequence number based on increment value
     */
    private static final String UPDATE_MAX_SEQUENCE_NUM_FOR_CONTAINER =
        "update container_max_sequences set max_child_seq = ? where uoi_id = ?";

    /**
     * Get the singleton instance of this class
     * 
     * @return The singleton instance
     */
    public static final ContainerStorageManager getInstance() {
        return __INSTANCE;
    }

    /**
     * The private constructor for this singleton object
     */
    private ContainerStorageManager() {
        // Hands the entity class to the generic base manager, so its inherited operations act on
        // ContainerEntity.
        super(ContainerEntity.class);
    }
    
    /**
     * Get the maximum sequence number for the specified parent container ID and
     * then update it by
     * the increment value specified
     * 
     * @param containerId
     *            The parent container ID for which to get a sequence number
     * @param increment
     *            The amount to increment the sequence for this range
     * @param context
     *            The storage context to use for this request
     * @return The maximum sequence number for this range before the increment
     *         is added
     * @throws BaseTeamsException
     *             If an error occurs while retrieving the sequence number
     */
    public int getAndUpdateSeqNumber(TeamsIdentifier containerId, int increment,
    		StorageContext context) throws BaseTeamsException {
    	log.trace(">>getAndUpdateSeqNumber()");
    	
    	// Get the actual uoi id of the container since for versioned assets it
    	// will be different
    	int maxSeqNum = 0;
    	// The map is keyed by the plain id string, so the lookup uses getTeamsId(). The sequence
    	// row is stored under the original id, so every container version that maps to the same
    	// original id shares one counter.
    	TeamsIdentifier origContainerId = (TeamsIdentifier) LinkMatrixStorageManager.getInstance().
    		getOriginalUoiIdMap(new NestedTreeUtils.UoiList(containerId.asTeamsIdList()), context).get(
    				containerId.getTeamsId());
    	
        DatabaseLoginCredentials loginData = DatabaseLoginData.getDatabaseLoginData();
        Connection conn = null;
        // A separate connection is taken with the shared login credentials, so commits and
        // rollbacks on the sequence row act on this connection only and never on the Hibernate
        // session in context.
        try {
            InitialContext ic = new InitialContext();
            DataSource ds = (DataSource) ic.lookup("java:/jdbc/artesiadb-no-tx");
            conn = ds.getConnection(loginData.getUser(), loginData.getPassword());
        } catch (Exception e) {
        	// A lookup or connect failure of any kind is wrapped. No connection is open yet, so
        	// there is nothing to close.
        	throw new BaseTeamsException("message.error.common.internal-processing-error",
        			"Unable to select max sequence value: " + e.getLocalizedMessage(), e);
        }

        // The finally closes the connection whether allocation returns or throws. A close failure
        // is only logged, so it can't replace the result or the original exception.
        try {
        	maxSeqNum = getMaxSequenceValueForContainer(origContainerId.getTeamsId(), increment,
        			DatabaseConfiguration.DB_TYPE, conn);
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
     * Private method to perform the actual sequence update functionality
     * 
     * @param containerId The container id to get the max sequence value for
     * @param increment The amount to increment the sequence for this range
     * @param dbType The type of database in use
     * @param conn The connection used to get the sequence value
     * @return The maximum sequence number for this range before the increment
     *         is added
     * @throws BaseTeamsException If an error occurs while retrieving or updating the sequence number
     */
    private static int getMaxSequenceValueForContainer(String containerId, int increment,
    		DatabaseConfiguration.DatabaseType dbType, Connection conn) throws BaseTeamsException {

    	// Reserves a block of increment numbers by returning the stored max and writing max +
    	// increment. Example: stored 40 and increment 10 return 40 and store 50, so the next
    	// caller gets 50. With no row yet it inserts increment and returns 0: increment 10 gives
    	// row 10 and result 0.
    	if (log.isDebugEnabled()) {
    		log.debug("Getting max sequence from containers for container " + containerId);
    	}
        PreparedStatement selectStatement = null;
        PreparedStatement updateStatement = null;
        PreparedStatement insertStatement = null;
        ResultSet rs = null;
        // Stays true until a commit path finishes. The finally rolls back only while it is true
        // and auto-commit is off, which undoes a locked select or an unfinished update after an
        // error.
        boolean failed = true;
        // Saved so the Oracle branch, which switches auto-commit off, can hand the connection back
        // in the state it arrived in.
        boolean connectionAutoCommitState = true;
        int max = 0;
		boolean isNext = false;
        
        try {
			connectionAutoCommitState = conn.getAutoCommit();
        	
			// On Oracle a FOR UPDATE lock lasts only until the transaction ends. Auto-commit is
			// switched off so the lock holds from the select through the update and makes
			// concurrent callers on this container wait their turn.
			if (dbType == DatabaseConfiguration.DatabaseType.Oracle) {
				conn.setAutoCommit(false);
				selectStatement = conn.prepareStatement(SELECT_MAX_SEQUENCE_NUM_FOR_UPDATE_ORACLE);
			} else if (dbType == DatabaseConfiguration.DatabaseType.SQLServer) {
				// SQL Server takes the lock through the UPDLOCK and ROWLOCK hints, and auto-commit
				// stays as the connection had it, so the finally later has nothing to restore.
				selectStatement = conn.prepareStatement(SELECT_MAX_SEQUENCE_NUM_FOR_UPDATE_SQL_SERVER);
			}
			
        	selectStatement.setString(1, containerId);
        	rs = selectStatement.executeQuery();
        	// No row means no sequence numbers have been allocated for this container yet.
        	isNext = rs.next();
        	if (!isNext) {
        		// Closed and set to null so the finally won't close it twice, and so the fallback
        		// below can put a fresh result set in rs.
        		rs.close();
        		rs = null;

        		// need to commit so that the lock is released as soon as possible
        		if (!conn.getAutoCommit()) {
        			conn.commit();
        		}

        		// The new row starts at increment because the previous max is taken as 0, matching
        		// the 0 this path returns.
        		insertStatement = conn.prepareStatement(INSERT_MAX_SEQUENCE_NUM_FOR_CONTAINER);
        		insertStatement.setString(1, containerId);
        		insertStatement.setLong(2, increment);
        		try {
        			insertStatement.executeUpdate();

        			// need to commit so that the lock is released
        			if (!conn.getAutoCommit()) {
        				conn.commit();
        			}
        			
        			// success shortcut
        			failed = false;
        			// max is still 0 here. The finally runs before the value is returned, closes
        			// the statements and skips rollback because failed is false.
        			return max;
        		} catch (SQLException sqle) {
        			/*
        			 * if an exception is thrown, another session must have tried to do the same insert
        			 * at the same time. So, try to do the select and update
        			 */
                	log.warn("SQL Exception caught while inserting, someone else might have inserted at the same time! Trying to select and update! " + sqle, sqle);
                	
                	// Reruns the locking select, so this session waits for and then locks the row
                	// the other session inserted. Execution then falls through to the shared
                	// update with the value it read.
                	selectStatement.setString(1, containerId);
                	rs = selectStatement.executeQuery();
            		// If no row exists even after the failed insert, there is nothing to update,
            		// so this is reported as a database error.
            		if (!rs.next()) {
            			throw new BaseTeamsException("message.error.common.database.error",
            					"No result returned from select max sequence statement");
            		}
                	max = rs.getInt(1);
        		}
        	} else {
        		// get previous max number and store new
        		max = rs.getInt(1);
        	}
        	
        	updateStatement = conn.prepareStatement(UPDATE_MAX_SEQUENCE_NUM_FOR_CONTAINER);
        	// The row moves up by increment while the old max is returned. Example: max 40 and
        	// increment 10 write 50 and return 40.
        	updateStatement.setLong(1, max + increment);
        	updateStatement.setString(2, containerId);
    		int rows = updateStatement.executeUpdate();

    		// need to commit so that the lock is released
    		if (!conn.getAutoCommit()) {
    			conn.commit();
    		}
    		failed = false;
    		
    		log.debug("Number of container rows updated: " + rows);
        } catch (SQLException se) {
        	// Any SQLException, including one from a commit, is rethrown wrapped. The finally
        	// still runs first and rolls back because failed is still true.
        	throw new BaseTeamsException("message.error.common.database.error",
        			"Unable to get max sequence value for container " + containerId + ": " + se, se);
        } finally {
        	// Each close is guarded on its own, and a failure is only logged, so the later
        	// resources still close and the rollback still happens.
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
        	
    		if (conn != null) {
        		try {
        			if (failed && !conn.getAutoCommit()) {
        				conn.rollback();
        			}
        		} catch (SQLException se) {
        			log.error("Unable to rollback connection: " + se);
        		}
        		
        		// Only the Oracle branch changed auto-commit, so only it restores the saved state;
        		// the caller closes the connection afterwards.
        		if (dbType == DatabaseConfiguration.DatabaseType.Oracle) {
        			try {
        				conn.setAutoCommit(connectionAutoCommitState);
        			} catch (SQLException sqle) {
        				log.error("Cannot set the auto commit to its original state!" + sqle,sqle);
        			}
        		}
        	}
        }

    	if (log.isDebugEnabled()) {
    		log.debug("Max Sequence value is " + max);
    	}
    	return max;
    }
    
    
	/**
	 * Runs a named bulk update on the context's session and returns the row count it reports,
	 * which is 0 when the container id matches nothing. Being a bulk update, it writes straight to
	 * the database and does not refresh entities already loaded in this session.
	 */
	public int updateContainerDefaultPropertyTemplate(TeamsIdentifier containerId, TeamsIdentifier propertyTemplateId,
						StorageContext context) throws BaseTeamsException{
		int queryResult = 0;
		
		log.trace(">>updateContainerDefaultPropertyTemplate()");
		
		Session hibernateSession = context.getHibernateSession();
		try { 
			Query q = hibernateSession.getNamedQuery(UPDATE__CONTAINER_DEFAULT_PROPERTY_TEMPLATE);
			// A null template id binds null to propertyTemplate instead of dereferencing the id.
			if (propertyTemplateId != null)
				q.setString("propertyTemplate", propertyTemplateId.getTeamsId());
			else
				q.setString("propertyTemplate", null);
			q.setString("containerId", containerId.getTeamsId());
			queryResult = q.executeUpdate();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.container.property.template.unable.to.update.default.property.template.on.container",
					"error occured while updating default property template",e);
		}
		
		log.trace("<<updateContainerDefaultPropertyTemplate()");
		return queryResult;
	}
	
	public ContainerTypeEntity getContainerTypeById(TeamsIdentifier containerTypeId, StorageContext context) throws
			BaseTeamsException {
				
		log.trace(">>getContainerTypeById()");
		List<ContainerTypeEntity> containerTypeEntities = null;
		ContainerTypeEntity result = null;
		try {
			Session session = context.getHibernateSession();
			// get looks the row up by primary key and returns null when no container type has this
			// id. The identifier object is passed as it is, so its type must match the entity's id
			// mapping.
			result = (ContainerTypeEntity) session.get(ContainerTypeEntity.class, containerTypeId);
		} catch (BaseTeamsException e) {
			throw new BaseTeamsException("message.error.container.default", "error occured getting container types", e);
		}
		log.trace("<<getContainerTypeById()");
		return result;
	}
	
	/**
	 * Returns true when the named query yields at least one row for this type id, and false
	 * otherwise.
	 */
	public boolean containerTypeExists(TeamsIdentifier containerTypeId, StorageContext context) throws BaseTeamsException {
	
		log.trace(">>containerTypeExists");
		boolean containerTypeExists = false;
		Session hibernateSession = context.getHibernateSession();
		try {
			Query q = hibernateSession.getNamedQuery(
					GET_CONTAINER_TABLE_ENTITY_BY_CONTAINER_TYPE_ID_QUERY);
			q.setString("containerTypeId", containerTypeId.asString());
			// Only whether the result is empty matters, so at most one row is fetched.
			q.setMaxResults(1);
			if (!q.list().isEmpty())
				containerTypeExists = true;
		} catch (HibernateException he) {
			throw new BaseTeamsException("message.error.container.type.unable-to-get-table-entity-by-container-id",
					"error occured getting table entity by container type id", he);
		}
		return containerTypeExists;
	}
	
	public List<String> containersByType(TeamsIdentifier containerTypeId, StorageContext context) throws BaseTeamsException{
	
		List<String> result = null;
		Session hibernateSession = context.getHibernateSession();
		try {
			log.info(" retrieving containers list by containerTypeId :: " + containerTypeId);
			Query q = hibernateSession.getNamedQuery(
					GET_CONTAINER_TABLE_ENTITY_BY_CONTAINER_TYPE_ID_QUERY);
			q.setString("containerTypeId", containerTypeId.asString());
			// Loads every matching row into memory in one call, with no row limit.
			result = q.list();
		} catch (HibernateException he) {
			throw new BaseTeamsException("message.error.container.type.unable-to-get-table-entity-by-container-id",
					"error occured getting table entity by container type id", he);
		}
		return result;
	}
	
	public List<String> getContainerIdsByDefaultPropertyTemplateId(AssetIdentifier templateId, StorageContext context) throws BaseTeamsException {
			
		List<String> result = null;
		Session hibernateSession = context.getHibernateSession();
		try {
			log.debug("retrieving container id list by defaultPropertyTemplateId :: " + templateId);
			Query q = hibernateSession.getNamedQuery(
					GET_CONTAINER_ID_BY_DEFAULT_PROPERTY_TEMPLATE_ID_QUERY);
			// The template is bound by its asString form; the list holds whatever the named query
			// selects.
			q.setString("defaultPropertyTemplateId", templateId.asString());
			result = q.list();
		} catch (HibernateException he) {
			throw new BaseTeamsException("message.error.container.unable-to-get-container-id-by-default-property-template-id",
				"error occured getting container ids by default property template id", he);
		}
		return result;
	}
	
	public List<ContainerPropertyTemplateExcept> getExceptIdsByPropertyTemplateId(AssetIdentifier templateId, 
			StorageContext context) throws BaseTeamsException {
		
			List<ContainerPropertyTemplateExcept> result = null;
			Session hibernateSession = context.getHibernateSession();
			try {
				log.debug("retrieving except id list by templateId :: " + templateId);
				Query q = hibernateSession.getNamedQuery(
						GET_EXCEPT_ID_BY_PROPERTY_TEMPLATE_ID_QUERY);
				// Binds the template id to the parameter named propertyTemplateExceptId and
				// returns every matching row.
				q.setString("propertyTemplateExceptId", templateId.asString());
				result = q.list();
			} catch (HibernateException he) {
				throw new BaseTeamsException("message.error.container.unable-to-get-except-id-by-property-template-id",
					"error occured getting except ids by property template id", he);
			}
			return result;
		}

	public List<LightContainer> getLightContainerInfo(NestedTreeUtils.UoiList ids, SecuritySession session, StorageContext context) throws BaseTeamsException {
		Session hbmSession = context.getHibernateSession();
		CriteriaBean cr = new CriteriaBean(hbmSession, ContainerEntity.class);
		// The order of the three projected properties fixes the array slots read below: 0 is name,
		// 1 is originalUoiId and 2 is id.
		cr.setProjection(Projections.projectionList()
				.add(Projections.property("hbmContainer.name"))
				.add(Projections.property("originalUoiId"))
				.add(Projections.property("id"))
				);
		// The criteria filters on the id property by plain strings, so each identifier is
		// converted with getTeamsId first.
		ArrayList<String> list = new ArrayList<String>();
		for(TeamsIdentifier i : ids) {
			list.add(i.getTeamsId());
		}
		// Rows come back only for ids that match a ContainerEntity, so the result can be shorter
		// than ids.
		List<Object[]> containers = HibernateUtil.executeBatchableCriteria(cr, list, context, "id");
		List<LightContainer> result = new ArrayList<LightContainer>(containers.size());
		for(Object[] c : containers) {
			LightContainer cnt = new LightContainer();
			cnt.setName((String)c[0]);
			// originalUoiId is cast straight to TeamsIdentifier, while id arrives as a string and
			// is wrapped in a new AssetIdentifier.
			cnt.setOriginalUoiId((TeamsIdentifier)c[1]);
			cnt.setId(new AssetIdentifier((String)c[2]));
			result.add(cnt);
		}
		return result;
		
	}
	
	/**
	 * 
	 * @param containerTypeIds
	 * @param context
	 * @return  List of container type entities for the passed ids
	 * @throws BaseTeamsException
	 */
	public List<ContainerTypeEntity> getContainerTypesByIds(List<TeamsIdentifier> containerTypeIds, 
			StorageContext context) throws BaseTeamsException {
		List<ContainerTypeEntity> containerTypeEntities = null;
		try {
			Session hibernateSession = context.getHibernateSession();
			CriteriaBean cr = new CriteriaBean(hibernateSession, ContainerTypeEntity.class);
			// Unlike the string-based lookups elsewhere in this class, the TeamsIdentifier values
			// are passed straight through as the id values.
			containerTypeEntities = HibernateUtil.executeBatchableCriteria(cr, containerTypeIds, context, "id");
		} catch (HibernateException he) {
			throw new BaseTeamsException("message.error.container.type.unable-to-get-container-type-entities-for-ids",
					"error occured getting container type entities", he);
		}
		return containerTypeEntities;
	}
	
	
	/**
	 * @param containerId
	 * @param context
	 * @return List of property template excepts of the passed container
	 * @throws BaseTeamsException
	 */
	public List<ContainerPropertyTemplateExceptEntity> getPropertyTemplateExcepts(
			TeamsIdentifier containerId, StorageContext context) throws BaseTeamsException	{
		
		List<ContainerPropertyTemplateExceptEntity> contentTypeToPropertyTemplate = null;
		Session hibernateSession = context.getHibernateSession();
		try {
			Query query = hibernateSession.getNamedQuery(
					GET_PROPERTY_TEMPLATE_EXCEPT_TABLE_ENTITY_BY_CONTAINER_ID_QUERY);
			// Binds the asString form of the container id and returns the except entities as the
			// named query selects them.
			query.setString("containerId", containerId.asString());
			contentTypeToPropertyTemplate = query.list();
		} 
		catch (HibernateException he) {
			throw new BaseTeamsException("message.error.container.property.template.excepts.unable.to.get.excepts",
					"error occured getting table entity by container id", he);
		}
		return contentTypeToPropertyTemplate;
	}
	
	/**
	 * @param contentExcepts
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void updatePropertyTemplateExcepts(
				List<ContainerPropertyTemplateExceptEntity> contentExcepts, 
				StorageContext context) throws BaseTeamsException {
		
		try {
			Session hibernateSession = context.getHibernateSession();
			// Clearing detaches every entity in the session and drops any unflushed changes, so
			// saveOrUpdate cannot clash with an already loaded instance of the same row. Callers
			// must flush pending work first.
			hibernateSession.clear();
			HibernateUtil.batchSaveOrUpdateEntities(contentExcepts, hibernateSession);
		} catch (HibernateException hbe)	{
			throw new BaseTeamsException(
					"message.error.container.property.template.excepts.unable.to.save.or.update.excepts",
					"unable to update or save excepts for container,", hbe);
		}
		return;
	}

	/**
	 * Deletes the existing property template excepts of the container and saves the passed ones.
	 * 
	 * @param containerId
	 * @param contentExcepts
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void replacePropertyTemplateExcepts(
				TeamsIdentifier containerId, 
				List<ContainerPropertyTemplateExceptEntity> contentExcepts, 
				StorageContext context) throws BaseTeamsException {
		
		log.trace(">>replacePropertyTemplateExcepts()");
		
		try {
			Session hibernateSession = context.getHibernateSession();
			// The session is cleared first for the same reason as in
			// updatePropertyTemplateExcepts; pending unflushed changes are discarded.
			hibernateSession.clear();
			Query q = hibernateSession.getNamedQuery(
					GET_PROPERTY_TEMPLATE_EXCEPT_TABLE_ENTITY_BY_CONTAINER_ID_QUERY);	
			// The container id is expanded to an array and converted to strings, so the query can
			// bind them as a parameter list for containerId.
			List assignmentList = HibernateUtil.executeBatchableQueryWithParamList(q, "containerId",
					TeamsIdUtil.buildStringListFromIds(containerId.asTeamsIdArray())); 
			// Deleting the current excepts before saving keeps old and new assignments from
			// existing side by side; in the other order the delete could remove the rows just
			// saved.
			HibernateUtil.batchDeleteEntities(assignmentList, hibernateSession);
			HibernateUtil.batchSaveOrUpdateEntities(contentExcepts, hibernateSession);
		} catch (HibernateException hbe)	{
			throw new BaseTeamsException(
					"message.error.container.property.template.excepts.unable.to.save.or.update.excepts",
					"unable to update or save excepts for container,", hbe);
		}
		
		log.trace("<<replacePropertyTemplateExcepts()");
		
	}

	
	
	/**
	 * 
	 * @param contentExcepts
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void removePropertyTemplateExcepts (
			List<ContainerPropertyTemplateExceptEntity> contentExcepts, StorageContext context) throws BaseTeamsException{
		try {
			Session hibernateSession = context.getHibernateSession();
			// The session is not cleared here, so the entities are deleted through the session in
			// its current state.
			HibernateUtil.batchDeleteEntities(contentExcepts, hibernateSession);
			
		} catch (HibernateException hbe)	{
			throw new BaseTeamsException("","",	hbe);
		}
		return;
	}
	
	/**
	 * 
	 * @param entity
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void removeContainerType(List<ContainerTypeEntity> entity, StorageContext context) throws BaseTeamsException {
		try {
			Session hibernateSession = context.getHibernateSession();
			// Deletes the given type entities in batches through the context's session and wraps
			// any Hibernate failure.
			HibernateUtil.batchDeleteEntities(entity, hibernateSession);
		} catch (HibernateException he) {
			throw new BaseTeamsException("message.error.containter.type.unable-to-remove-container-type-entity-for-id",
					"error occured attempting to remove container type entity", he);
		}
	}
	
	/**
	 * @param entities
	 * @param context
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void updateContainerTypeEntities(List<ContainerTypeEntity> entities, StorageContext context, SecuritySession session)
															 throws BaseTeamsException{
		try {	
			Session hibernateSession = context.getHibernateSession();
			// Cleared for the same reason as in the except methods, then the entities go through
			// the update variant rather than save-or-update.
			hibernateSession.clear();
			HibernateUtil.batchUpdateEntities(entities, hibernateSession);
		} catch (HibernateException hbe) {
			throw new BaseTeamsException("message.error.container.type.container-type-unable-to-update", "database error",  
					hbe);
		}
		
		return;
	}
	/**
	 * 
	 * @param originalId
	 * @param context
	 * @return The number of uoi entities sharing the passed original id
	 * @throws BaseTeamsException
	 */
    public int getVersionsCount(TeamsIdentifier originalId, StorageContext context) throws BaseTeamsException {
    	int result = 0;
    	try {
    		Session session = context.getHibernateSession();
    		Criteria cr = session.createCriteria(UoiEntity.class);
    		// A count projection with no grouping always yields exactly one row, so res is never
    		// null and is 0 when nothing matches. Example: three UoiEntity rows whose
    		// originalUoiId equals the argument give 3.
    		cr.setProjection(Projections.count("id"));
    		cr.add(Restrictions.eq("originalUoiId", originalId));
    		Number res = (Number) cr.uniqueResult();
    		result = res.intValue();
    	} catch (HibernateException e)	{
    		throw new BaseTeamsException("message.error.container.unable-to-get-child-assets",
    				"error occured while gretrieveing link matrixes", e);
    	}
    	log.trace("<<retrieveLinkMatrixes()");

    	return result;
    }
	
    public ScrollableResults getContainersByType(TeamsIdentifier typeId, Session session) {
        Criteria cr = session.createCriteria(ContainerTableEntity.class);
    	cr.add(Restrictions.eq("containerTypeId", typeId));
        // The returned ScrollableResults holds an open cursor on the session that was passed in.
        // The caller must keep that session open while iterating and must close the results.
        ScrollableResults result = cr.scroll();
        return result;
    }
    
    public ScrollableResults getPublicContainersByType(TeamsIdentifier typeId, Session session) {
        Criteria cr = session.createCriteria(ContainerTableEntity.class);
    	cr.add(Restrictions.eq("containerTypeId", typeId));
    	// Adds a second restriction, so only containers in NestedTreeUtils.PUBLIC_TREE_ID are
    	// scrolled.
    	cr.add(Restrictions.eq("treeId", NestedTreeUtils.PUBLIC_TREE_ID));
        ScrollableResults result = cr.scroll();
        return result;
    }
    
    public ContainerTableEntity getContainerById(String containerId, StorageContext context) throws BaseTeamsException{
    	Session hibernateSession = context.getHibernateSession();
        // get returns null instead of throwing when no row has this id.
        ContainerTableEntity containerTableEntity = (ContainerTableEntity)hibernateSession.get(ContainerTableEntity.class, containerId);
        return containerTableEntity;
    }
    
    
    
	/* Get container Ids out of the passed List
	 * 
	 * @param ids - list of uoi ids from which only container ids would be returned
	 * @param session - user session
	 * @param context - storageContext
	 * @return subset of passed list, which are containers
	 */
	public List<TeamsIdentifier> filterContainerIds(List<TeamsIdentifier> ids, 
			SecuritySession session, StorageContext context) throws BaseTeamsException {
		log.trace(">>getContanierIds()");
		List<TeamsIdentifier> containerIds = new ArrayList<TeamsIdentifier>() ;
		// A null ids list yields an empty list, so callers never get null.
		if(ids != null) 	{
			Session hbmSession = context.getHibernateSession();
			CriteriaBean criteriaBean = new CriteriaBean(hbmSession, UoiEntity.class);
			criteriaBean.setProjection(Projections.property("id"));
			// Only uoi rows whose data type is CONTAINER pass. Ids of other kinds are dropped: for
			// a container A and an asset B the result is [A].
			criteriaBean.add(Restrictions.eq("dataType", "CONTAINER"));
			ArrayList<String> list = new ArrayList<String>();
			for(TeamsIdentifier i : ids) {
				list.add(i.getTeamsId());
			}

			List<String> result = HibernateUtil.executeBatchableCriteria(criteriaBean, list, context, "id");
			
			// The null check stops the copy from failing if HibernateUtil hands back null.
			if(result != null) {
				/* copying from List<String> result to List<TeamsIdentifier> containerIds */
				for (String containerIdString : result) {
					containerIds.add (new TeamsIdentifier (containerIdString));
				}
			}
		}
		
	    log.trace("<<getContanierIds()");
	    return containerIds;
	}
	
	
    
}
