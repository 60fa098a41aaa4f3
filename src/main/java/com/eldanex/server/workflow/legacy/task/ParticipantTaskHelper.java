/*
 * Works out which participant email addresses should get a workflow event notification for a
 * project, and loads project owner details. retrieveEmailAddrs first reads the notify group stored
 * for the project and event. getQuery then picks one of the SQL templates built once in the static
 * block, along with a query type. queryForEmails binds parameters according to that type and
 * collects the distinct addresses whose enabled flag is "Y". For the combined owner-and-affected
 * group, owner emails supplied by the caller are merged into that list. All database access uses
 * the connection held by the given StorageContext; statements and result sets are closed here, the
 * connection is not.
 */
package com.eldanex.server.workflow.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.server.workflow.legacy.ProjectNotificationInfo;
import com.eldanex.server.workflow.legacy.ProjectOwner;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Helper class used to retrieve all the participants' email addresses
 * and other info.
 *
 */
public class ParticipantTaskHelper {

    /** Commons logging. */
    private static final Log log = LogFactory.getLog(ParticipantTaskHelper.class);

    //constants defined for notify groups
    private static final int NOTIFY_NONE        = 0;

    /**
     * Group codes are compared with the integer read from EVENT_NOTIFICATIONS.NOTIFY_GROUP; OWNER
     * and ALL also act as map keys through Integer.toString, giving "1" and "4".
     */
    private static final int NOTIFY_OWNER       = 1;
    private static final int NOTIFY_AFFECTED    = 2;
    /**
     * This group runs the same affected-participant query as NOTIFY_AFFECTED, and
     * retrieveEmailAddrs then adds the owners' emails to the result.
     */
    private static final int NOTIFY_OWnAFCT     = 3;
    private static final int NOTIFY_ALL         = 4;

    //constants defined for query type
    private static final int DIRECT_QUERY        = 1;
    /**
     * Each type tells queryForEmails which parameters to bind and in what order; DIRECT_QUERY
     * binds only the project id, and getQuery returns 0 when it selects no template.
     */
    private static final int AFFECTED_QUERY_PART = 2;
    private static final int AFFECTED_QUERY_STATE = 3;
    private static final int AFFECTED_QUERY_TASK = 4;
    private static final int AFFECTED_QUERY_ASSET = 5;
    private static final int REMOVE_PART_QUERY = 6;

    //static queries
    private static final String NOTIFY_GROUP = "NOTIFY_GROUP";
    /**
     * Keys into _queryMap; PROJECT_OWNER selects the five columns read by queryForOwners, while
     * every other template selects the email and enabled-flag pair read by queryForEmails.
     */
    private static final String PROJECT_OWNER = "PROJECT_OWNER";
    private static final String AFFECTED_PART = "AFFECTED_PART";
    private static final String AFFECTED_STATE = "AFFECTED_STATE";
    private static final String AFFECTED_ASSET = "AFFECTED_ASSET";
    private static final String PROJECT_OVERDUE = "PROJECT_OVERDUE";
    private static final String TASK_OVERDUE = "TASK_OVERDUE";
    private static final String PROJECT_REMOVED = "PROJECT_REMOVED";
    private static final String REMOVE_PART_ALL = "REMOVE_PART_ALL";
    private static final String PROJECT_COMMENT = "PROJECT_COMMENT";

    /**
     * Filled once at class load and only read afterwards, so it is shared by all callers without
     * further writes.
     */
    private static final Map<String, String> _queryMap = new HashMap<String, String>();
    static {
        // One builder is reused for every template; each text is copied out with toString before
        // delete clears it, so later edits do not alter stored strings.
        StringBuilder query = new StringBuilder(500);

        //notify group
        _queryMap.put(NOTIFY_GROUP, "SELECT NOTIFY_GROUP FROM EVENT_NOTIFICATIONS WHERE " +
            "UOI_ID = ? AND EVENT_ID = ?");

        // The column order here must match indexes 1 to 5 in queryForOwners: first name, last
        // name, email, enabled flag, phone.
        query.append("SELECT FIRST_NAME, LAST_NAME, EMAIL_ADDR, EMAIL_ENABLED, ") 
			.append("WORK_PHONE ") 
			.append("FROM PARTICIPANTS WHERE UOI_ID IN ") 
			.append("(SELECT DEST_VALUE FROM TEAMS_LINKS WHERE LINK_TYPE = 'PRJ-OWN' AND ") 
			.append("SRC_VALUE = ?)"); 

        _queryMap.put(PROJECT_OWNER, query.toString());

        //project's owner
        query.delete(0, query.length());
        query.append("SELECT EMAIL_ADDR, EMAIL_ENABLED FROM PARTICIPANTS WHERE UOI_ID IN ") 
			.append("(SELECT DEST_VALUE FROM TEAMS_LINKS WHERE SRC_VALUE = ? AND ") 
			.append("LINK_TYPE = 'PRJ-OWN')"); 
        // The same owner query is stored under two keys: "1" for the NOTIFY_OWNER group and
        // PROJECT_OVERDUE for overdue-project events in the affected groups.
        _queryMap.put(Integer.toString(NOTIFY_OWNER), query.toString());
        _queryMap.put(PROJECT_OVERDUE, query.toString());

        //all project participants
        query.delete(0, query.length());
        query.append("SELECT EMAIL_ADDR, EMAIL_ENABLED FROM PARTICIPANTS WHERE UOI_ID IN ") 
			.append("(SELECT DEST_VALUE FROM TEAMS_LINKS WHERE SRC_VALUE = ? AND ") 
			.append("LINK_TYPE = 'PRJ-USR')"); 
        _queryMap.put(Integer.toString(NOTIFY_ALL), query.toString());

        //project_id, user_id for remove_participant event
        query.delete(0, query.length());
        // Takes two parameters, the project id and one participant id, so that participant is
        // matched even when no PRJ-USR link ties them to the project.
        query.append("SELECT EMAIL_ADDR, EMAIL_ENABLED FROM PARTICIPANTS WHERE (UOI_ID IN ") 
			.append("(SELECT DEST_VALUE FROM TEAMS_LINKS WHERE SRC_VALUE = ? AND ") 
			.append("LINK_TYPE = 'PRJ-USR')) OR (UOI_ID = ?)"); 
        _queryMap.put(REMOVE_PART_ALL, query.toString());

        //affected participants
        query.delete(0, query.length());
        // Deliberately ends at IN with no list; queryForEmails appends a parenthesised list with
        // one placeholder per participant id.
        query.append("SELECT EMAIL_ADDR, EMAIL_ENABLED FROM PARTICIPANTS WHERE UOI_ID IN "); 
        _queryMap.put(AFFECTED_PART, query.toString());

        //participants affected for workflow state related prop value changes
        query.delete(0, query.length());
        // Binds the project id and then the from and to state ids, so assignees of either state in
        // that project are matched.
        query.append("SELECT EMAIL_ADDR, EMAIL_ENABLED FROM PARTICIPANTS WHERE UOI_ID IN ") 
			.append("(SELECT ASSIGNEE FROM PROJECT_STATE_ASSIGNMENTS WHERE UOI_ID = ? ") 
			.append("AND (STATE_ID = ? OR STATE_ID = ?))"); 
        _queryMap.put(AFFECTED_STATE, query.toString());

        query.delete(0, query.length());
        // Only a state id is bound here; the project id is not part of this query.
        query.append("SELECT EMAIL_ADDR, EMAIL_ENABLED FROM PARTICIPANTS WHERE UOI_ID IN ") 
			.append("(SELECT ASSIGNEE FROM PROJECT_STATE_ASSIGNMENTS WHERE STATE_ID = ?)"); 
        _queryMap.put(TASK_OVERDUE, query.toString());

        //affected participants for delete and create project event
        query.delete(0, query.length());
        // One parameter, the project id; matches assignees of that project's current state, and
        // serves both create and delete project events.
        query.append("SELECT EMAIL_ADDR, EMAIL_ENABLED FROM PARTICIPANTS WHERE UOI_ID IN ") 
			.append("(SELECT ASSIGNEE FROM PROJECT_STATE_ASSIGNMENTS, PROJECTS ") 
			.append("WHERE PROJECT_STATE_ASSIGNMENTS.STATE_ID = PROJECTS.CURRENT_STATE_ID ") 
			.append("AND PROJECTS.UOI_ID = ?)"); 
        _queryMap.put(PROJECT_REMOVED, query.toString());

        //affected participants for UOI asset change event
        query.delete(0, query.length());
        // The project id is bound twice: once for the assignment rows and once inside the subquery
        // that finds the current state.
        query.append("SELECT EMAIL_ADDR, EMAIL_ENABLED FROM PARTICIPANTS WHERE UOI_ID IN ") 
			.append("(SELECT ASSIGNEE FROM PROJECT_STATE_ASSIGNMENTS WHERE UOI_ID = ? ") 
			.append("AND STATE_ID = (SELECT CURRENT_STATE_ID FROM PROJECTS WHERE UOI_ID = ?))"); 
        _queryMap.put(AFFECTED_ASSET, query.toString());

        //for comment added events
        //event = project comment added
        query.delete(0, query.length());
        // Same text as the NOTIFY_ALL template, kept under its own key.
        query.append("SELECT EMAIL_ADDR, EMAIL_ENABLED FROM PARTICIPANTS WHERE UOI_ID IN ") 
			.append("(SELECT DEST_VALUE FROM TEAMS_LINKS WHERE SRC_VALUE = ? AND ") 
			.append("LINK_TYPE = 'PRJ-USR')"); 
        _queryMap.put(PROJECT_COMMENT, query.toString());
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private ParticipantTaskHelper() {
        // Do nothing
    }

    /**
     * Unpacks the participant ids and state ids from info, which therefore must not be null.
     */
    public static List<String> retrieveEmailAddrs(String projectId, TeamsIdentifier eventId,
            List<ProjectOwner> owners, ProjectNotificationInfo info, StorageContext context)
            throws BaseTeamsException {
        return retrieveEmailAddrs(projectId, eventId, owners, info.getParticipantIds(),
            info.getFromStateId(), info.getToStateId(), info.getTaskStateId(), context);
    }

    /**
     * Returns a list of email addresses belonging to the participants related to
     * the project and the event, or null if the event has no notify group.
     */
    public static List<String> retrieveEmailAddrs(String projectId, TeamsIdentifier eventId,
            List<ProjectOwner> owners, List<String> participantIDs, int fromStateId,
            int toStateId, int stateId, StorageContext context)
            throws BaseTeamsException {

        // No matching row or a stored value of zero or below yields NOTIFY_NONE, and callers then
        // get null rather than an empty list.
        int notifyGroup = getNotifyGroup(projectId, eventId, context);
        if (notifyGroup == NOTIFY_NONE) {
            return null;
        }

        StringBuilder q = new StringBuilder();
        // q stays empty when getQuery has no template for the group and event pair, for example
        // group 2 with an unlisted event or a stored group of 5. That case becomes an exception
        // instead of running empty SQL.
        int queryType = getQuery(notifyGroup, eventId, q);
        if (q.length() == 0) {
            throw new BaseTeamsException("message.error.workflow.event-processing-failed",
                "Event notification not supported for " + eventId);
        }
        log.debug("Query emails: " + q.toString());

        // The returned list is newly built by queryForEmails, so owner addresses can be appended
        // below.
        List<String> emails = queryForEmails(q.toString(), projectId, participantIDs, 
            fromStateId, toStateId, stateId, queryType, context);

        //if notification group is OWnAFCT, owner emails must be included too
        if (notifyGroup == NOTIFY_OWnAFCT
                && owners != null && owners.size() > 0) {
            // Owners built by queryForOwners carry a null email when their flag is not "Y", so the
            // null check skips them; contains keeps the merged list free of duplicates.
            ProjectOwner owner;
            String email;
            int size = owners.size();
            for (int i = 0; i < size; i++) {
                owner = owners.get(i);
                email = owner.getEmail();
                if (email != null && !emails.contains(email)) {
                    emails.add(email);
                }
            }
        }
        return emails;
    }

    /**
     * Retrieves the project's owner info.
     * 
     * @return list of project owners
     */
    public static List<ProjectOwner> retrieveOwners(String projectId, StorageContext context) 
            throws BaseTeamsException {

        // The owner query binds only the project id.
        String q = _queryMap.get(PROJECT_OWNER);
        return queryForOwners(q, projectId, context);
    }

    /**
     * Unpacks info into the overload below; query and queryType must come as a pair, as chosen by
     * getQuery.
     */
    public static List<String> queryForEmails(String query, String projectId,
            ProjectNotificationInfo info, int queryType, StorageContext context)
            throws BaseTeamsException {
        return queryForEmails(query, projectId, info.getParticipantIds(), info.getFromStateId(),
            info.getToStateId(), info.getTaskStateId(), queryType, context);
    }

    /**
     * The placeholders in query must match what queryType binds; a type not listed below binds
     * nothing before execution.
     */
    public static List<String> queryForEmails(String query, String projectId,
            List<String> participantIDs, int fromStateId, int toStateId, int stateId,
            int queryType, StorageContext context) throws BaseTeamsException {

        List<String> emails = new ArrayList<String>();

        //for remove participant event
        String participantId = "";
        if (participantIDs != null && participantIDs.size() > 0) {
            participantId = participantIDs.get(0);
        }

        // The connection belongs to the context and is left open here.
        Connection conn = context.getJDBCConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Prepared from the given text even for AFFECTED_QUERY_PART, where it is closed and
            // replaced by a statement with the expanded IN list.
            stmt = conn.prepareStatement(query);

            if (queryType == DIRECT_QUERY) {
                stmt.setString(1, projectId);

            } else if (queryType == REMOVE_PART_QUERY) {
                stmt.setString(1, projectId);
                stmt.setString(2, participantId);

            } else if (queryType == AFFECTED_QUERY_PART) {
                // With no ids, the list IN () would be invalid SQL, so an empty list is returned;
                // finally still closes the statement.
                if (participantIDs == null || participantIDs.size() <= 0) {
                    return emails;
                }
                // Closing before reassignment matters because finally only sees the last statement
                // held in stmt.
                stmt.close();
                // one bind parameter per participant id in the IN list
                StringBuilder buf = new StringBuilder(query);
                // Example: three ids give "(?, ?, ?)", and the loop below binds them at positions
                // 1, 2 and 3.
                buf.append("(?");
                for (int i = 1; i < participantIDs.size(); i++) {
                    buf.append(", ?");
                }
                buf.append(")");
                stmt = conn.prepareStatement(buf.toString());
                for (int i = 0; i < participantIDs.size(); i++) {
                    stmt.setString(i + 1, participantIDs.get(i));
                }

            } else if (queryType == AFFECTED_QUERY_STATE) {
                stmt.setString(1, projectId);
                stmt.setInt(2, fromStateId);
                stmt.setInt(3, toStateId);

            } else if (queryType == AFFECTED_QUERY_TASK) {
                stmt.setInt(1, stateId);

            } else if (queryType == AFFECTED_QUERY_ASSET) {
                stmt.setString(1, projectId);
                stmt.setString(2, projectId);
            }

            rs  = stmt.executeQuery();
            while (rs != null&& rs.next()) {
                String email = rs.getString(1);
                String enabled = rs.getString(2);
                log.debug("Retrieved participant email: " + email + ", enabled: " + enabled);

                // A row counts only with a non-null email and a flag of "Y" in either case;
                // repeats are dropped, keeping first-seen order.
                if (email != null && enabled != null
                        && enabled.equalsIgnoreCase("Y")
                        && !emails.contains(email)) {
                    emails.add(email);
                }
            }

        } catch (SQLException sqlexp) {
            // Wrapped with the database error key; finally still closes the statement and result
            // set.
            throw new BaseTeamsException("message.error.common.database.error", 
                "DB error: " + sqlexp, sqlexp);

        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
        }
        return emails;
    }

    /**
     * Returns the notification group for the given project and event.
     * @return Notification group to use
     */
    private static int getNotifyGroup(String projectId, TeamsIdentifier eventId, 
            StorageContext context) throws BaseTeamsException {

        // Stays NOTIFY_NONE unless a positive value is read.
        int group = NOTIFY_NONE;

        String query = _queryMap.get(NOTIFY_GROUP);
        Connection conn = context.getJDBCConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.prepareStatement(query);
            stmt.setString(1, projectId);
            stmt.setString(2, eventId.asString());
            rs  = stmt.executeQuery();
            // Only the first row is used; a SQL NULL is read by getInt as 0 and so keeps
            // NOTIFY_NONE.
            if (rs != null&& rs.next()) {
                int val = rs.getInt(1);
                if (val > 0) {
                    group = val;
                }
            }
        } catch (SQLException sqlexp) {
            throw new BaseTeamsException("message.error.common.database.error", 
                "DB error: " + sqlexp, sqlexp);

        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
        }
        if (log.isDebugEnabled()) {
            log.debug("Workflow notify group: " + group);
        }
        return group;
    }

    /**
     * Builds one ProjectOwner per row, in result order, with an empty list when the project has no
     * owner links.
     */
    private static List<ProjectOwner> queryForOwners(String query, String projectId,
            StorageContext context) throws BaseTeamsException {

        List<ProjectOwner> owners = new ArrayList<ProjectOwner>();

        Connection conn = context.getJDBCConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.prepareStatement(query);
            stmt.setString(1, projectId);
            rs  = stmt.executeQuery();
            while (rs != null&& rs.next()) {
                String firstName = rs.getString(1);
                String lastName = rs.getString(2);
                String email = rs.getString(3);
                String emailEnabled = rs.getString(4);
                String phone = rs.getString(5);

                // Owners with email disabled or no flag are kept, but with a null email, so their
                // name and phone are still returned.
                if (emailEnabled == null || !emailEnabled.equalsIgnoreCase("Y")) {
                    email = null;
                }

                ProjectOwner owner = new ProjectOwner(projectId, firstName, lastName, phone, email);
                owners.add(owner);
            }

        } catch (SQLException sqlexp) {
            throw new BaseTeamsException("message.error.common.database.error", 
                "DB error: " + sqlexp, sqlexp);

        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
        }
        return owners;
    }

    /**
     * Runs RetrieveTeamsUsersTask for one id and returns the first element of its result array.
     */
    public static TeamsUser retrieveUser(UserIdentifier userId, TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        RetrieveTeamsUsersTask task = new RetrieveTeamsUsersTask(new UserIdentifier[] { userId });
        TeamsUser users[] = task.execute(request, session).getResultObject();
        return users[0];
    }

    /**
     * Appends the chosen template to query and returns the matching type. The ALL and OWNER
     * branches, and the block for AFFECTED and OWnAFCT, never both apply, since they test
     * different group values.
     */
    private static int getQuery(int notifyGroup, TeamsIdentifier eventId, StringBuilder query) {

        int type = 0;
        if (notifyGroup == NOTIFY_NONE) {
            return 0;
        }
        if (notifyGroup == NOTIFY_ALL) {
            // For a removed participant the ALL group also reaches that participant by id, using
            // the two-parameter query.
            if (WorkflowEvents.PARTICIPANT_REMOVED_EVENT_ID.equalsId(eventId)) {
                query.append(_queryMap.get(REMOVE_PART_ALL));
                type = REMOVE_PART_QUERY;

            } else {
                query.append(_queryMap.get(Integer.toString(notifyGroup)));
                type = DIRECT_QUERY;
            }
        } else if (notifyGroup == NOTIFY_OWNER) {
            query.append(_queryMap.get(Integer.toString(notifyGroup)));
            type = DIRECT_QUERY;
        }
        if (notifyGroup == NOTIFY_AFFECTED 
                || notifyGroup == NOTIFY_OWnAFCT) {

            // Added and removed events both use the participant-list query built from the ids the
            // caller supplies.
            if (WorkflowEvents.PARTICIPANT_ADDED_EVENT_ID.equalsId(eventId)
                    || WorkflowEvents.PARTICIPANT_REMOVED_EVENT_ID.equalsId(eventId)) {
                query.append(_queryMap.get(AFFECTED_PART));
                type = AFFECTED_QUERY_PART;

            } else if (WorkflowEvents.PROJECT_STATE_CHANGED_EVENT_ID.equalsId(eventId)) {
                query.append(_queryMap.get(AFFECTED_STATE));
                type = AFFECTED_QUERY_STATE;

            } else if (WorkflowEvents.PROJECT_OVERDUE_EVENT_ID.equalsId(eventId)) {
                // For the affected groups, an overdue project notifies the project owners, since
                // PROJECT_OVERDUE holds the owner query.
                query.append(_queryMap.get(PROJECT_OVERDUE));
                type = DIRECT_QUERY;

            } else if (WorkflowEvents.TASK_OVERDUE_EVENT_ID.equalsId(eventId)) {
                query.append(_queryMap.get(TASK_OVERDUE));
                type = AFFECTED_QUERY_TASK;

            } else if (WorkflowEvents.CREATE_PROJECT_EVENT_ID.equalsId(eventId)) {
                // Create and delete events share the current-state assignee query stored under
                // PROJECT_REMOVED.
                query.append(_queryMap.get(PROJECT_REMOVED));
                type = DIRECT_QUERY;

            } else if (WorkflowEvents.DELETE_PROJECT_EVENT_ID.equalsId(eventId)) {
                query.append(_queryMap.get(PROJECT_REMOVED));
                type = DIRECT_QUERY;

            } else if (WorkflowEvents.PROJECT_COMMENT_ADDED_EVENT_ID.equalsId(eventId)) {
                query.append(_queryMap.get(PROJECT_COMMENT));
                type = DIRECT_QUERY;

            } else if (WorkflowEvents.ASSET_MODIFIED_EVENT_ID.equalsId(eventId) 
                    || WorkflowEvents.UNIT_ADDED_TO_PROJECT_EVENT_ID.equalsId(eventId)
                    || WorkflowEvents.UNIT_REMOVED_FROM_PROJECT_EVENT_ID.equalsId(eventId)) {
                query.append(_queryMap.get(AFFECTED_ASSET));
                type = AFFECTED_QUERY_ASSET;
            }
        }
        // Returns 0 with query left empty when no branch matched, which retrieveEmailAddrs turns
        // into an exception.
        return type;
    }
}
