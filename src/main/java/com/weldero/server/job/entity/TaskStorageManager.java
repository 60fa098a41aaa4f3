/*
 * Stores and queries workflow tasks and the rows tied to them: task records, user assignments,
 * task assets, asset approvals and review comments, through one shared instance. Most methods run
 * HQL or Criteria queries on the Hibernate session from the caller's StorageContext, so the caller
 * owns the transaction and session lifetime. Two methods instead take a raw JDBC Connection: one
 * reads a task row under a row lock and one writes back its XML task data, status and end time,
 * converting the XML for each database type. Task list and count lookups share one criteria
 * builder that matches the user's id inside a comma-separated assignee column or the user's
 * groups, then adds status, priority, job name and date-range filters; the list method adds
 * sorting and paging on top. Several read methods evict what they return, so later edits to those
 * objects are not flushed by the session.
 */
package com.weldero.server.job.entity;

import com.eldanex.common.ServerConfigurationConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.utils.DateUtils;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.LobUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.preference.entity.OracleNativeExtractor;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.user.UserIdentifier;
import com.weldero.common.SortOrder;
import com.weldero.job.task.SortTaskField;
import com.weldero.job.task.TaskCriteria;
import com.weldero.job.task.TaskPriority;
import com.weldero.job.task.TaskStatus;
import com.weldero.job.task.AssetReviewComment;
import com.weldero.job.task.UserAssignedTasks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.CharBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.LogicalExpression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class TaskStorageManager {
    private static final Log log = LogFactory.getLog( TaskStorageManager.class );

    /**
     * Created once when the class loads and returned by getInstance. Its only other fields are the
     * logger and a query name, so all per-call state arrives through the StorageContext or
     * Connection arguments.
     */
    private static final TaskStorageManager instance = new TaskStorageManager();
    /**
     * Key of a Hibernate named query used by deleteTasksByJobInstanceIds. A query must be
     * registered under this exact name with the session factory, and it must take a list parameter
     * called jobInstanceIds.
     */
    private static final String DELETE_TASKS_BY_JOB_INSTANCE_IDS = "com.weldero.server.job.entity.TaskStorageManager.DELETE_TASKS_BY_JOB_INSTANCE_IDS";

    public static final TaskStorageManager getInstance() {
        return instance;
    }

    /**
     * Hibernate chooses between insert and update from the entity's identifier state. A new entity
     * therefore gets its generated id here, and that id is what the method returns.
     */
    public Long createOrUpdateTaskEntity( TaskEntity taskEntity, StorageContext storageContext ) throws BaseTeamsException {
        log.trace( ">>createOrUpdateTaskEntity()" );

        Session session = storageContext.getHibernateSession();
        session.saveOrUpdate( taskEntity );
        // Flushing pushes the SQL out now rather than at commit, so constraint or database errors
        // are raised inside this call and the generated id is in place before it is read below.
        session.flush();

        log.trace( "<<createOrUpdateTaskEntity()" );

        return taskEntity.getId();
    }

    /**
     * Updates an existing task in the database. Only the data in the taskData, status and endTime properties are persisted 
     * 
     * @param taskEntity
     * @param conn
     * @throws BaseTeamsException
     */
    public void updateTaskEntity(TaskEntity taskEntity, Connection conn) throws BaseTeamsException {
        log.trace( ">>updateTaskEntity()" );

        // Works on the caller's Connection with plain JDBC, outside the Hibernate session. The XML
        // column needs a type-specific binding that the branches below choose from DB_TYPE.
        PreparedStatement stmt = null;
        try {
            // Only these three columns change. Every other column of the row keeps its stored
            // value, whatever the entity holds for it.
            stmt = conn.prepareStatement("UPDATE OTMM_TASKS SET TASK_DATA = ?, STATUS = ?, END_TIME = ? WHERE TASK_ID = ?");
            // Oracle's XMLType has to be built on the driver's own connection object, so the
            // wrapped connection behind the statement is unwrapped first.
            if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle){
                OracleNativeExtractor extractor = new OracleNativeExtractor();
                Connection nativeConn = extractor.getNativeConnection(stmt.getConnection());
                XMLType taskdoc = new XMLType(nativeConn, taskEntity.getTaskData());  //Convert a string to XML Type
                stmt.setObject(1, taskdoc);
            }
            else if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql){
                // PostgreSQL takes the standard JDBC SQLXML object, created from the same
                // connection that prepared the statement.
                SQLXML xml = conn.createSQLXML();
                xml.setString(taskEntity.getTaskData());
                stmt.setSQLXML(1, xml);	
            }
            else if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
                // HANA writes the XML text as a CLOB through LobUtil, using the connection exactly
                // as given.
                LobUtil.setXmlDocumentClob(conn, stmt, 1, taskEntity.getTaskData());
            }
            else{
                // Every remaining database type uses the same CLOB helper as HANA, but on the
                // unwrapped native connection.
                OracleNativeExtractor extractor = new OracleNativeExtractor();
                Connection nativeConn = extractor.getNativeConnection(stmt.getConnection());
                LobUtil.setXmlDocumentClob(nativeConn, stmt, 1, taskEntity.getTaskData());
            }
            // The status is stored as the enum name. getTaskEntity(Long, Connection) compares
            // against that same name when it reads the row back.
            stmt.setString(2, taskEntity.getStatus().name());
            // A missing end time is written as SQL NULL. Otherwise the java.util.Date becomes a
            // Timestamp, so the time of day is kept.
            if(taskEntity.getEndTime() != null)
                stmt.setTimestamp(3, new Timestamp(taskEntity.getEndTime().getTime()));
            else
                stmt.setDate(3, null);
            // The entity must already carry an id, because that id alone selects the row to
            // update.
            stmt.setLong(4, taskEntity.getId().longValue());
            stmt.executeUpdate();
        } catch (SQLException e) {
            // Any SQL failure becomes a BaseTeamsException with the task id in its message. The
            // finally block still closes the statement on both the success and failure paths.
            throw new BaseTeamsException(ErrorCode.COMMON.DATABASE_ERROR, "An error occured while updating the task. Task Id:" + taskEntity.getId(), e);
        } finally {
            JDBCUtil.closeStatementWithoutSQLException(stmt);
        }

        log.trace( "<<updateTaskEntity()" );
    }

    /**
     * Hibernate's get returns null when no row has this id. A found entity is detached straight
     * away, so changes made to it reach the database only through createOrUpdateTaskEntity or
     * updateTaskEntity.
     */
    public TaskEntity getTaskEntity(Long taskId, StorageContext storageContext) throws BaseTeamsException{
        log.trace( ">>getTaskEntity()" );

        TaskEntity taskEntity = null;

        Session session = storageContext.getHibernateSession();
        taskEntity = session.get(TaskEntity.class, taskId);
        if(taskEntity != null){
            session.evict( taskEntity );
        }

        log.trace( "<<getTaskEntity()" );

        return taskEntity;
    }

    /**
     * Reads the task with plain JDBC and locks its row, so concurrent writers to the same task
     * wait until the caller's transaction on this connection ends.
     */
    public TaskEntity getTaskEntity(Long taskId, Connection conn) throws BaseTeamsException{
        log.trace( ">>getTaskEntity()" );

        TaskEntity taskEntity = null;
        PreparedStatement stmt = null;
        try {
            // SQL Server has no FOR UPDATE on a plain select, so an exclusive row-lock table hint
            // is used there instead.
            if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
                stmt = conn.prepareStatement("SELECT * FROM OTMM_TASKS WITH (XLOCK,ROWLOCK) WHERE TASK_ID = " + taskId);
            }
            else{
                // On the other databases FOR UPDATE takes the row lock. The taskId is a Long, so
                // it is inlined as a number.
                stmt = conn.prepareStatement("SELECT * FROM OTMM_TASKS WHERE TASK_ID = " + taskId + " FOR UPDATE");
            }

            ResultSet rs = stmt.executeQuery();

            // If no row matches, the loop never runs and the caller gets a fresh TaskEntity with
            // no fields set rather than null. Callers must check a field such as the id, not the
            // reference.
            if(rs != null){
                taskEntity = new TaskEntity();
                while (rs.next()) {
                    taskEntity.setId(rs.getLong("TASK_ID"));
                    taskEntity.setName(rs.getString("TASK_NAME"));
                    taskEntity.setJobName(rs.getString("JOB_NAME"));
                    // getTimestamp yields a java.sql.Timestamp, so the time of day in these columns
                    // is carried into the entity.
                    taskEntity.setCreateTime(rs.getTimestamp("CREATE_TIME"));
                    taskEntity.setStartTime(rs.getTimestamp("START_TIME"));
                    taskEntity.setEndTime(rs.getTimestamp("END_TIME"));
                    taskEntity.setDueDate(rs.getTimestamp("DUE_DATE"));
                    taskEntity.setAssignedUserIds(rs.getString("ASSIGNED_USER_ID"));
                    // getLong returns 0 for a SQL NULL, so a task with no job instance reads back
                    // with job instance id 0.
                    taskEntity.setJobInstanceId(rs.getLong("JOB_INSTANCE_ID"));
                    taskEntity.setInitiatorUserId(new UserIdentifier(rs.getString("INITIATOR_USER_ID")));

                    // Only "Y", in any case, turns notify on. Any other value, including null,
                    // leaves the entity's default.
                    String notify = rs.getString("NOTIFY");
                    if( "Y".equalsIgnoreCase(notify) ) {
                        taskEntity.setNotify(true);
                    }

                    // Only COMPLETED and INPROGRESS are recognised, case-insensitively. Any other
                    // stored text, or null, leaves the status unset.
                    String status = rs.getString("STATUS");
                    if(TaskStatus.COMPLETED.name().equalsIgnoreCase(status)){
                        taskEntity.setStatus(TaskStatus.COMPLETED);
                    }
                    else if(TaskStatus.INPROGRESS.name().equalsIgnoreCase(status)){
                        taskEntity.setStatus(TaskStatus.INPROGRESS);
                    }

                    // Priority follows the same pattern. HIGH, MEDIUM and LOW map to their enum
                    // values, and anything else leaves the priority unset.
                    String priority = rs.getString("PRIORITY");
                    if(TaskPriority.HIGH.name().equalsIgnoreCase(priority)){
                        taskEntity.setPriority(TaskPriority.HIGH);
                    }
                    else if(TaskPriority.MEDIUM.name().equalsIgnoreCase(priority)){
                        taskEntity.setPriority(TaskPriority.MEDIUM);
                    }
                    else if(TaskPriority.LOW.name().equalsIgnoreCase(priority)){
                        taskEntity.setPriority(TaskPriority.LOW);
                    }

                    // Stays null when the column is null, so setTaskData below receives null in
                    // that case.
                    String xmlString = null;
                    if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle){
                        Object sqlxml = rs.getObject("TASK_DATA");
                        if (sqlxml != null) {
                            // The Oracle driver returns an XMLType column as an OPAQUE object,
                            // which XMLType.createXML wraps so that getStringVal can produce the
                            // text.
                            XMLType xmlType = XMLType.createXML((OPAQUE)sqlxml);
                            if (xmlType != null) {
                                xmlString = xmlType.getStringVal();
                            }
                        }
                    } 
                    else if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql){
                        // Copies the PostgreSQL XML through its character stream into a
                        // StringWriter in chunks of up to 1024 chars.
                        StringWriter outputXmlWriter = null;
                        BufferedReader br = null;
                        outputXmlWriter = new StringWriter(1024);
                        SQLXML sqlxml = rs.getSQLXML("TASK_DATA");
                        if(sqlxml != null){
                            try {
                                Reader reader = sqlxml.getCharacterStream();
                                CharBuffer target = CharBuffer.allocate(1024);
                                br = new BufferedReader(reader);
                                // The loop stops when read returns -1. For example, a 2500-char
                                // document arrives as 1024, 1024 and 452 chars, and the fourth
                                // read returns -1.
                                int charactersRead = br.read(target);

                                while (charactersRead != -1) {
                                    // The chunk is copied from index 0 of the backing array. This
                                    // works because clear resets the buffer's position to 0 before
                                    // every read, so each read fills the array from its start.
                                    outputXmlWriter.write(target.array(), 0, charactersRead);					
                                    target.clear();						
                                    charactersRead = br.read(target);
                                }
                                xmlString = outputXmlWriter.getBuffer().toString();					
                            } catch (IOException ex) {
                                throw new BaseTeamsException(ErrorCode.COMMON.DATABASE_ERROR, "An error occured while retrieving task. Task Id:" + taskId, ex);
                            }
                        }
                    }
                    else {
                        // For the other database types, the cast relies on the driver returning
                        // TASK_DATA as a String.
                        xmlString = (String)rs.getObject("TASK_DATA");
                    }
                    taskEntity.setTaskData(xmlString);
                }
            }
        }
        catch (SQLException e) {
            throw new BaseTeamsException(ErrorCode.COMMON.DATABASE_ERROR, "An error occured while retrieving task. Task Id:" + taskId, e);
        }
        finally {
            // Closing the statement also closes its result set.
            JDBCUtil.closeStatementWithoutSQLException(stmt);
        }

        log.trace( "<<getTaskEntity()" );

        return taskEntity;
    }

    /**
     * Builds the same filter as retrieveTaskEntities but adds no sort or paging. It loads every
     * matching entity and returns the size of that list.
     */
    public Long retrieveTaskEntitiesCount(String assignedUserId, List<Long> userGroupIds, TaskCriteria taskCriteria, StorageContext storageContext) throws BaseTeamsException {
        log.trace( ">>retrieveTaskEntitiesCount()" );

        Long count = 0L;
        Session session = storageContext.getHibernateSession();
        Criteria criteria = buidTaskEntityCriteria(assignedUserId, userGroupIds, taskCriteria, session);
        List<TaskEntity> taskEntities = criteria.list();
        if(taskEntities != null){
            // The count is taken before eviction. The entities are evicted only to keep them out
            // of the session, since this method does not return them.
            count = new Long(taskEntities.size());
            //Evict the entities
            for (TaskEntity taskEntity : taskEntities) {
                session.evict( taskEntity );
            }
        }

        log.trace( "<<retrieveTaskEntitiesCount()" );

        return count;
    }

    /**
     * Applies the shared filter, then sorting and paging. The entities returned are detached from
     * the session.
     */
    public List<TaskEntity> retrieveTaskEntities(String assignedUserId, List<Long> userGroupIds, TaskCriteria taskCriteria, StorageContext storageContext) throws BaseTeamsException {
        log.trace( ">>retrieveTaskEntities" );

        Session session = storageContext.getHibernateSession();
        Criteria criteria = buidTaskEntityCriteria(assignedUserId, userGroupIds, taskCriteria, session);

        // Orders are added in the iteration order of the sort map's keys. Hibernate sorts by them
        // in the order they were added, so that iteration order decides which field takes
        // precedence.
        if(taskCriteria != null && taskCriteria.getSortCriteria() != null){
            for (SortTaskField sortTaskField : taskCriteria.getSortCriteria().keySet()) {
                SortOrder sortOrder =  (SortOrder) taskCriteria.getSortCriteria().get(sortTaskField);
                String sortName = null;
                // Maps each sort field to a TaskEntity property name. PRIORITY has no property
                // here: it is ordered through TaskPriorityOrder instead, so its sortName stays
                // null and only shows up in the log line.
                if(SortTaskField.DUE_DATE == sortTaskField){
                    sortName = "dueDate";
                }
                else if(SortTaskField.TASK_NAME == sortTaskField){
                    sortName = "name";
                }
                else if(SortTaskField.STATUS == sortTaskField){
                    sortName = "status";
                }
                else if(SortTaskField.JOB_TYPE == sortTaskField){
                    sortName = "jobType";
                }

                // A field whose order is null adds no ordering. A sort map that is present but
                // empty adds none at all, and in that case the dueDate default below does not
                // apply either.
                if(sortOrder != null)
                {
                    if(SortOrder.ASCENDING == sortOrder){
                        log.debug( "Sorting tasks by [" +  sortName + "] in ascending order.");
                        if(SortTaskField.PRIORITY == sortTaskField){
                            criteria.addOrder(new TaskPriorityOrder("asc"));
                        }
                        else{
                            criteria.addOrder( Order.asc(sortName ) );
                        }
                    }
                    else if(SortOrder.DESCENDING == sortOrder){
                        log.debug( "Sorting tasks by [" +  sortName + "] in descending order.");
                        if(SortTaskField.PRIORITY == sortTaskField){
                            criteria.addOrder(new TaskPriorityOrder("desc"));
                        }
                        else{
                            criteria.addOrder( Order.desc(sortName ) );
                        }
                    }
                }
            }
        } 
        else
        {
            // Used when there is no criteria or no sort map: latest due date first.
            criteria.addOrder( Order.desc( "dueDate" ) );
        }

        if(taskCriteria != null)
        {
            // Page numbers start at 1. For example, page 3 with size 20 gives first result
            // (3-1)*20 = 40 and at most 20 rows, which are rows 41 to 60.
            int pageNumber = taskCriteria.getPageNumber();
            int pageSize = taskCriteria.getPageSize();
            criteria.setFirstResult( (pageNumber - 1) * pageSize );
            criteria.setMaxResults( pageSize );
        }

        // Entities are evicted only when some came back. The list itself is returned as Hibernate
        // produced it.
        List<TaskEntity> taskEntities = criteria.list();
        if(taskEntities != null && taskEntities.size() > 0){
            //Evict the entities
            for (TaskEntity taskEntity : taskEntities) {
                session.evict( taskEntity );
            }
        }

        log.trace( "<<retrieveTaskEntities" );

        return taskEntities;
    }

    /**
     * taskCriteria is read here without a null check, so both callers must pass one. All filters
     * added below are ANDed together by criteria.add.
     */
    private Criteria buidTaskEntityCriteria(String assignedUserId, List<Long> userGroupIds, TaskCriteria taskCriteria, Session session ){
        log.trace( ">>buidTaskEntityCriteria" );

        Criteria criteria = session.createCriteria( TaskEntity.class );

        // A task matches when the user id is one of the comma separated ids in assignedUserIds or
        // its group is one of userGroupIds; id "12" does not match a list holding only "123".
        Criterion assignedUserIdCriteria = Restrictions.or(Restrictions.eq("assignedUserIds", assignedUserId),
                Restrictions.like("assignedUserIds", assignedUserId + ",%"), Restrictions.like("assignedUserIds", "%," + assignedUserId + ",%"),
                Restrictions.like("assignedUserIds", "%," + assignedUserId));
        // Group membership is the second way a task can match: its userGroupId is one of the
        // caller's group ids.
        Criterion userGroupIdCriteria = Restrictions.in("userGroupId", userGroupIds);
        // The assignee test and the group test form a single OR, so every later filter narrows the
        // tasks matched by either one.
        LogicalExpression orExp = Restrictions.or(assignedUserIdCriteria, userGroupIdCriteria);
        criteria.add(orExp);

        if(taskCriteria.getStatus() != null){
            log.debug( "Retrieving the tasks by status. Status: " + taskCriteria.getStatus().name());
            criteria.add( Restrictions.eq( "status", taskCriteria.getStatus() ));
        }

        if(taskCriteria.getPriority() != null){
            log.debug( "Retrieving the tasks by priority. Priority: " + taskCriteria.getPriority().name());
            criteria.add( Restrictions.eq( "priority", taskCriteria.getPriority() ));
        }

        if(taskCriteria.getJobName() != null){
            log.debug( "Retrieving the tasks by job name. Job Name: " + taskCriteria.getJobName());
            criteria.add( Restrictions.eq( "jobName", taskCriteria.getJobName() ));
        }

        // DynamicDateRange.ALL, or no value, means no start-date filter. Any other range is turned
        // into a [from, to) pair, so a task that started exactly at dates[1] falls outside it.
        if((taskCriteria.getStartDate() != null) && (taskCriteria.getStartDate() != ServerConfigurationConstants.DynamicDateRange.ALL)){
            log.debug( "Retrieving the tasks by start date. Start Date: " + taskCriteria.getStartDate().name());
            Date[] dates = DateUtils.getStaticDateRangesFromDynamicRange(taskCriteria.getStartDate());
            Criterion startDate1 = Restrictions.ge("startTime", dates[0]);
            Criterion startDate2 = Restrictions.lt("startTime", dates[1]);
            LogicalExpression andExp = Restrictions.and(startDate1, startDate2);
            criteria.add(andExp);
        }

        // Same half-open range, applied to the end time. Tasks with no end time never satisfy a ge
        // or lt comparison in SQL, so any end-date filter drops unfinished tasks.
        if((taskCriteria.getEndDate() != null) && (taskCriteria.getEndDate() != ServerConfigurationConstants.DynamicDateRange.ALL)){
            log.debug( "Retrieving the tasks by end date. End Date: " + taskCriteria.getEndDate().name());
            Date[] dates = DateUtils.getStaticDateRangesFromDynamicRange(taskCriteria.getEndDate());
            Criterion endDate1 = Restrictions.ge("endTime", dates[0]);
            Criterion endDate2 = Restrictions.lt("endTime", dates[1]);
            LogicalExpression andExp = Restrictions.and(endDate1, endDate2);
            criteria.add(andExp);
        }

        // The due-date range uses the same conversion, but OVERDUE and NOT_YET_DUE are each given
        // their own condition below.
        if((taskCriteria.getDueDate() != null) && (taskCriteria.getDueDate() != ServerConfigurationConstants.DueDateRange.ALL)){
            log.debug( "Retrieving the tasks by due date. Due Date: " + taskCriteria.getDueDate().name());
            Date[] dates = DateUtils.getStaticDateRangesFromDynamicRange(taskCriteria.getDueDate());
            // A task is overdue when it is still open (no end time) and due before dates[1], or
            // when it finished after its due date. dates[0] is not used in this case.
            if(taskCriteria.getDueDate() == ServerConfigurationConstants.DueDateRange.OVERDUE){
                Criterion nullEndDate = Restrictions.isNull("endTime");
                Criterion dueDate = Restrictions.lt("dueDate", dates[1]);

                LogicalExpression andExp1 = Restrictions.and(nullEndDate, dueDate);

                Criterion notNullEndDate = Restrictions.isNotNull("endTime");
                Criterion gtEndDate = Restrictions.gtProperty("endTime", "dueDate");

                LogicalExpression andExp2 = Restrictions.and(notNullEndDate, gtEndDate);

                LogicalExpression orDateExp = Restrictions.or(andExp1, andExp2);
                criteria.add(orDateExp);
            }
            else if(taskCriteria.getDueDate() == ServerConfigurationConstants.DueDateRange.NOT_YET_DUE){
                // No upper bound: any task due on or after dates[0] matches.
                criteria.add( Restrictions.ge("dueDate", dates[0]));
            }
            else{
                // All other due-date ranges use the half-open [dates[0], dates[1]) window.
                Criterion dueDate1 = Restrictions.ge("dueDate", dates[0]);
                Criterion dueDate2 = Restrictions.lt("dueDate", dates[1]);
                LogicalExpression andExp = Restrictions.and(dueDate1, dueDate2);
                criteria.add(andExp);
            }
        }

        log.trace( "<<buidTaskEntityCriteria" );

        return criteria;
    }

    /**
     * Deletes all the tasks based on the given collection of job instance ids.
     * 
     * @param jobInstanceIds  collection of job instance ids.
     * @param storageContext
     * @throws BaseTeamsException
     */
    public void deleteTasksByJobInstanceIds(List<Long> jobInstanceIds,
            StorageContext storageContext) throws BaseTeamsException
    {
        log.trace( ">>deleteTasksByJobInstanceIds");

        Session hiberSession = storageContext.getHibernateSession();
        // getNamedQuery fails if no query is registered under DELETE_TASKS_BY_JOB_INSTANCE_IDS.
        // The id list is bound by HibernateUtil to the parameter jobInstanceIds.
        Query query = hiberSession.getNamedQuery( TaskStorageManager.DELETE_TASKS_BY_JOB_INSTANCE_IDS );

        HibernateUtil.executeUpdateWithParamList(query, jobInstanceIds, storageContext, "jobInstanceIds");

        log.trace( "<<deleteTasksByJobInstanceIds");
    }

    /**
     * @return the assignment of the user to the task, or null when the user is not assigned to it
     */
    public TaskAssignedUserEntity getTaskAssignedUserEntity(Long taskId, UserIdentifier userId, StorageContext storageContext) throws BaseTeamsException {
        // The query has no order by, so if several rows match the same task and user, which one
        // comes first is not fixed.
        Query query = storageContext.getHibernateSession().createQuery(
                "from TaskAssignedUserEntity t where t.taskId = :taskId and t.userId = :userId");
        query.setParameter("taskId", taskId);
        query.setParameter("userId", userId);
        List<TaskAssignedUserEntity> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * @return every assignment of the task
     */
    public List<TaskAssignedUserEntity> getTaskAssignedUserEntities(Long taskId, StorageContext storageContext) throws BaseTeamsException {
        // Passing a null status skips the status clause, so all assignments come back ordered by
        // start time.
        return getTaskAssignedUsersByStatus(taskId, null, storageContext);
    }

    /**
     * @return the assignments of the task in the given status (all of them when the status is null)
     */
    public List<TaskAssignedUserEntity> getTaskAssignedUsersByStatus(Long taskId, TaskStatus status, StorageContext storageContext) throws BaseTeamsException {
        // The status clause and its parameter binding below are both conditional on status, and
        // they must stay in step. Hibernate rejects a parameter name that does not appear in the
        // query.
        Query query = storageContext.getHibernateSession().createQuery("from TaskAssignedUserEntity t where t.taskId = :taskId"
                + (status != null ? " and t.taskAssignedUser.status = :status" : "") + " order by t.taskAssignedUser.startTime");
        query.setParameter("taskId", taskId);
        if (status != null) {
            query.setParameter("status", status);
        }
        return query.list();
    }

    /**
     * @return the ids of the users whose assignment to the task is in the given status
     */
    public List<UserIdentifier> getTaskAssignedUserIdsByStatus(Long taskId, TaskStatus status, StorageContext storageContext) throws BaseTeamsException {
        // Unlike getTaskAssignedUsersByStatus, the status clause is always present here, so the
        // caller is expected to pass a status.
        Query query = storageContext.getHibernateSession().createQuery(
                "select t.userId from TaskAssignedUserEntity t where t.taskId = :taskId and t.taskAssignedUser.status = :status");
        query.setParameter("taskId", taskId);
        query.setParameter("status", status);
        return query.list();
    }

    /**
     * @return the ids of all the users assigned to the task
     */
    public List<UserIdentifier> getTaskAssigneeUserIdsByTaskId(Long taskId, StorageContext storageContext) throws BaseTeamsException {
        Query query = storageContext.getHibernateSession().createQuery("select t.userId from TaskAssignedUserEntity t where t.taskId = :taskId");
        query.setParameter("taskId", taskId);
        return query.list();
    }

    /**
     * Stores new assignments of users to tasks.
     */
    public void saveTaskAssignedUsers(List<TaskAssignedUserEntity> taskAssignedUserEntities, StorageContext storageContext) throws BaseTeamsException {
        // A null or empty list does nothing. Otherwise the batch insert runs on the caller's
        // session.
        if (taskAssignedUserEntities != null && !taskAssignedUserEntities.isEmpty()) {
            HibernateUtil.batchSaveEntities(taskAssignedUserEntities, storageContext.getHibernateSession());
        }
    }

    /**
     * Removes the assignments of the task that are in the given status.
     */
    public void deleteTaskAssignedUsersByStatus(Long taskId, TaskStatus status, StorageContext storageContext) throws BaseTeamsException {
        // A bulk HQL delete runs directly in the database. Assignment entities for these rows that
        // the session has already loaded are not removed from it.
        Query query = storageContext.getHibernateSession().createQuery(
                "delete from TaskAssignedUserEntity t where t.taskId = :taskId and t.taskAssignedUser.status = :status");
        query.setParameter("taskId", taskId);
        query.setParameter("status", status);
        query.executeUpdate();
    }

    /**
     * For each given user, the number of tasks assigned to the user whose assignment is in the given status
     * (any status when it is null); users without such tasks come with 0.
     */
    public List<UserAssignedTasks> retrieveUsersAssignedTasks(List<String> userIds, TaskStatus status, StorageContext storageContext) throws BaseTeamsException {
        // Returns one entry per input id, in input order, duplicates included. For example, input
        // [a, b] with query rows (a, 3) gives a with 3 and b with 0. A null or empty input gives
        // an empty list without querying.
        List<UserAssignedTasks> result = new ArrayList<UserAssignedTasks>();
        if (userIds == null || userIds.isEmpty()) {
            return result;
        }
        // The ids are wrapped as UserIdentifier because the query compares them against that
        // property type.
        List<UserIdentifier> userIdentifiers = new ArrayList<UserIdentifier>(userIds.size());
        for (String userId : userIds) {
            userIdentifiers.add(new UserIdentifier(userId));
        }
        Query query = storageContext.getHibernateSession().createQuery("select t.userId, count(t.taskId) from TaskAssignedUserEntity t where t.userId in (:userIds)"
                + (status != null ? " and t.taskAssignedUser.status = :status" : "") + " group by t.userId");
        query.setParameterList("userIds", userIdentifiers);
        if (status != null) {
            query.setParameter("status", status);
        }
        Map<String, Long> counts = new HashMap<String, Long>();
        for (Object[] row : (List<Object[]>) query.list()) {
            // The count is read through Number rather than cast to Long, so whatever numeric type
            // the count comes back as is accepted.
            counts.put(((UserIdentifier) row[0]).asString(), ((Number) row[1]).longValue());
        }
        for (String userId : userIds) {
            UserAssignedTasks userAssignedTasks = new UserAssignedTasks();
            userAssignedTasks.setUserId(userId);
            // The lookup key is asString of the stored identifier. An input id only gets its count
            // when that string equals the input exactly.
            userAssignedTasks.setTaskCount(counts.containsKey(userId) ? counts.get(userId) : 0L);
            result.add(userAssignedTasks);
        }
        return result;
    }

    /**
     * @return the tasks of the job that the user is assigned to, in the given status (any when null), by due date
     */
    public List<TaskEntity> getTaskEntitiesByJobId(Long jobId, UserIdentifier userId, TaskStatus status, StorageContext storageContext) throws BaseTeamsException {
        Session session = storageContext.getHibernateSession();
        // The optional user filter is an exists subquery rather than a join, so each task appears
        // at most once. Each optional clause has a matching conditional binding below.
        Query query = session.createQuery("select t from TaskEntity t where t.jobId = :jobId"
                + (userId != null ? " and exists (select a.taskId from TaskAssignedUserEntity a where a.taskId = t.id and a.userId = :userId)" : "")
                + (status != null ? " and t.status = :status" : "") + " order by t.dueDate desc");
        query.setParameter("jobId", jobId);
        if (userId != null) {
            query.setParameter("userId", userId);
        }
        if (status != null) {
            query.setParameter("status", status);
        }
        // Results are detached from the session before they are returned, as in the other task
        // list readers.
        List<TaskEntity> taskEntities = query.list();
        for (TaskEntity taskEntity : taskEntities) {
            session.evict(taskEntity);
        }
        return taskEntities;
    }

    /**
     * @return the ids of the users assigned to any task of the job, each once
     */
    public List<UserIdentifier> getTaskUserIdsByJobId(Long jobId, StorageContext storageContext) throws BaseTeamsException {
        // The assignment and task entities are joined through the task id. distinct keeps each
        // user once even when they are assigned to several tasks of the job.
        Query query = storageContext.getHibernateSession().createQuery(
                "select distinct a.userId from TaskAssignedUserEntity a, TaskEntity t where a.taskId = t.id and t.jobId = :jobId");
        query.setParameter("jobId", jobId);
        return query.list();
    }

    /**
     * @return the id of the job the task belongs to, or null when there is no such task
     */
    public Long getJobIdByTaskId(Long taskId, StorageContext storageContext) throws BaseTeamsException {
        Query query = storageContext.getHibernateSession().createQuery("select t.jobId from TaskEntity t where t.id = :taskId");
        query.setParameter("taskId", taskId);
        // uniqueResult gives null when no task has this id and throws if more than one row comes
        // back.
        return (Long) query.uniqueResult();
    }

    /**
     * @return the assets of the task
     */
    public List<TaskAssetEntity> getTaskAssets(Long taskId, StorageContext storageContext) throws BaseTeamsException {
        Query query = storageContext.getHibernateSession().createQuery("from TaskAssetEntity t where t.taskId = :taskId");
        query.setParameter("taskId", taskId);
        return query.list();
    }

    /**
     * Adds assets to tasks.
     */
    public void saveTaskAssets(List<TaskAssetEntity> taskAssetEntities, StorageContext storageContext) throws BaseTeamsException {
        // A null or empty list does nothing. Otherwise the rows are inserted in a batch on the
        // caller's session.
        if (taskAssetEntities != null && !taskAssetEntities.isEmpty()) {
            HibernateUtil.batchSaveEntities(taskAssetEntities, storageContext.getHibernateSession());
        }
    }

    /**
     * Removes assets from tasks.
     */
    public void deleteTaskAssets(List<TaskAssetEntity> taskAssetEntities, StorageContext storageContext) throws BaseTeamsException {
        // Only a null list returns early. An empty list simply runs no deletes.
        if (taskAssetEntities == null) {
            return;
        }
        // One query object is reused with new parameter values for each entity, so n entities
        // cause n delete statements. Only the task id and asset id of each entity are used.
        Query query = storageContext.getHibernateSession().createQuery("delete from TaskAssetEntity t where t.taskId = :taskId and t.assetId = :assetId");
        for (TaskAssetEntity taskAssetEntity : taskAssetEntities) {
            query.setParameter("taskId", taskAssetEntity.getTaskId());
            query.setParameter("assetId", taskAssetEntity.getAssetId());
            query.executeUpdate();
        }
    }

    /**
     * @return the approval records of the task, the latest first
     */
    public List<AssetApprovalEntity> getTaskAssetApprovals(Long taskId, StorageContext storageContext) throws BaseTeamsException {
        // Approval history for the task, newest approval date first.
        Query query = storageContext.getHibernateSession().createQuery(
                "from AssetApprovalEntity a where a.taskId = :taskId order by a.assetApproval.approvalDate desc");
        query.setParameter("taskId", taskId);
        return query.list();
    }

    /**
     * @return the latest approval record of the user for the asset in the task, or null when there is none
     */
    public AssetApprovalEntity getLatestAssetApproval(Long taskId, AssetIdentifier assetId, UserIdentifier userId, StorageContext storageContext) throws BaseTeamsException {
        Query query = storageContext.getHibernateSession().createQuery("from AssetApprovalEntity a where a.taskId = :taskId and a.assetId = :assetId"
                + " and a.userId = :userId order by a.assetApproval.approvalDate desc");
        query.setParameter("taskId", taskId);
        query.setParameter("assetId", assetId);
        query.setParameter("userId", userId);
        // Sorting newest first and keeping one row makes the result the user's latest approval for
        // this asset in this task.
        query.setMaxResults(1);
        List<AssetApprovalEntity> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Stores a new approval record (earlier ones stay).
     */
    public void setTaskAssetApproval(AssetApprovalEntity assetApprovalEntity, StorageContext storageContext) throws BaseTeamsException {
        // save always inserts a new approval row. The flush writes it immediately, so database
        // errors are raised in this call.
        Session session = storageContext.getHibernateSession();
        session.save(assetApprovalEntity);
        session.flush();
    }

    /**
     * Stores a review comment; its generated id is set on the entity and on the comment.
     */
    public void addTaskAssetReviewComment(AssetReviewCommentEntity assetReviewCommentEntity, StorageContext storageContext) throws BaseTeamsException {
        AssetReviewComment assetReviewComment = assetReviewCommentEntity.getAssetReviewComment();
        // The approval state is copied from the comment, as its enum name, only when the entity
        // does not already have one.
        if (assetReviewCommentEntity.getAssetApprovalState() == null && assetReviewComment != null && assetReviewComment.getAssetApprovalState() != null) {
            assetReviewCommentEntity.setAssetApprovalState(assetReviewComment.getAssetApprovalState().name());
        }
        Session session = storageContext.getHibernateSession();
        session.save(assetReviewCommentEntity);
        // Flushing runs the insert now, so the generated comment id exists before it is copied
        // back to the comment object the caller holds.
        session.flush();
        if (assetReviewComment != null) {
            assetReviewComment.setCommentId(assetReviewCommentEntity.getCommentId());
        }
    }

    /**
     * @return the review comments on the asset in the job, oldest first
     */
    public List<AssetReviewCommentEntity> retrieveAssetReviewComments(Long jobId, AssetIdentifier assetId, StorageContext storageContext) throws BaseTeamsException {
        // Comments on one asset within one job, oldest comment date first.
        Query query = storageContext.getHibernateSession().createQuery("from AssetReviewCommentEntity c where c.assetReviewComment.jobId = :jobId"
                + " and c.assetReviewComment.assetId = :assetId order by c.assetReviewComment.commentDate");
        query.setParameter("jobId", jobId);
        query.setParameter("assetId", assetId);
        return query.list();
    }

    /**
     * @return the review comments made in the task, oldest first
     */
    public List<AssetReviewCommentEntity> getAssetReviewCommentsByTaskId(Long taskId, StorageContext storageContext) throws BaseTeamsException {
        // All comments made in one task, oldest first, whatever asset they are on.
        Query query = storageContext.getHibernateSession().createQuery(
                "from AssetReviewCommentEntity c where c.assetReviewComment.taskId = :taskId order by c.assetReviewComment.commentDate");
        query.setParameter("taskId", taskId);
        return query.list();
    }

    /**
     * @return the comment with that id made by the user on the asset in the task and job (a null task or job id is not
     *         matched on), or null
     */
    public AssetReviewCommentEntity getAssetCommentInContext(Long commentId, Long taskId, Long jobId, AssetIdentifier assetId, UserIdentifier userId,
            StorageContext storageContext) throws BaseTeamsException {
        // Asset and user are always matched. An existing comment id that belongs to another user
        // or asset therefore yields null, while a null task or job id simply drops that condition.
        Query query = storageContext.getHibernateSession().createQuery("from AssetReviewCommentEntity c where c.commentId = :commentId"
                + (taskId != null ? " and c.assetReviewComment.taskId = :taskId" : "") + (jobId != null ? " and c.assetReviewComment.jobId = :jobId" : "")
                + " and c.assetReviewComment.assetId = :assetId and c.assetReviewComment.userId = :userId");
        query.setParameter("commentId", commentId);
        if (taskId != null) {
            query.setParameter("taskId", taskId);
        }
        if (jobId != null) {
            query.setParameter("jobId", jobId);
        }
        query.setParameter("assetId", assetId);
        query.setParameter("userId", userId);
        List<AssetReviewCommentEntity> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Removes a review comment.
     */
    public void deleteAssetReviewCommentEntity(AssetReviewCommentEntity assetReviewCommentEntity, StorageContext storageContext) throws BaseTeamsException {
        // Deletes by comment id alone; the rest of the entity is ignored. This is a bulk delete,
        // so a copy of the comment already loaded in the session is left there.
        Query query = storageContext.getHibernateSession().createQuery("delete from AssetReviewCommentEntity c where c.commentId = :commentId");
        query.setParameter("commentId", assetReviewCommentEntity.getCommentId());
        query.executeUpdate();
    }

}
