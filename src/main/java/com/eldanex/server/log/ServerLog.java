/*
 * Persists audit entries for asset security, security policy and user group change messages as
 * rows in the asset_security_log, security_policy_log and user_group_log tables. Each public log
 * overload resolves the caller's user id once from the session. It then walks the ids the message
 * reports and, for each id, asks the message for that id's XML state and passes id, action, user
 * id and state to a private store method. Each store method builds a four-column insert, runs it
 * on the context's JDBC connection and closes only the statement. main prints the example messages
 * of the three message classes to standard output without touching a database.
 */
package com.eldanex.server.log;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.LobUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains static methods that can be used to create entries in the
 * database for tracking "change" actions.  It creates an entry in the 
 * ASSET_SECURITY_LOG, SECURITY_POLICY_LOG, and USER_GROUP_LOG tables of an AM database.  
 * It does not actually itself get the <code>state</code> or the entity ids associated 
 * with those tables - that is passed into each static method.  These methods, 
 * therefore, are only concerned with populating the values in the appropriate columns 
 * of their respective tables.
 */
@SuppressWarnings({"unchecked"})
public class ServerLog {

    // Shared Commons Logging logger for every static method here; all tracing is at debug level,
    // so nothing is emitted unless debug is enabled for this class.
    private static final Log log = LogFactory.getLog(ServerLog.class);

    /**
     * Log the security policies associated with this <code>AssetSecurityLogMessage</code>,
     * storing one entry per security policy id.
     * @param logMsg asset security log message
     * @param context TEAMS storage context
     * @param callr TEAMS security session
     * @throws BaseTeamsException if an entry cannot be stored
     */
    public static void log (
            AssetSecurityLogMessage logMsg,
            StorageContext context,
            SecuritySession callr) throws BaseTeamsException {

        log.debug(">>>Log Asset Security Log Message.");
        
        TeamsNumberIdentifier policyId = null;
        String action = logMsg.getAction();
        // Resolved once before the loop, so every row written for this message carries the same
        // user id; the session must be non-null even when the message has no policy ids.
        String userId = getUserId(callr);
        // The timestamp is read only for the debug trace below; the insert writes just id, action,
        // user id and state.
        Date date     = logMsg.getTimestamp();
        String state  = null;    // an XML document (String)

        // An empty list writes no rows, and the method only traces entry and exit. With two policy
        // ids, two rows are inserted that share action and user id but differ in sec_policy_id and
        // state.
        List policies = logMsg.getSecurityPolicyIds();

        // store an entry for each security policy id of the log message
        for (int i=0; i<policies.size(); i++) {

            // The list is raw, so each element is cast to TeamsNumberIdentifier; any other element
            // type fails here with a ClassCastException before its insert.
            policyId = (TeamsNumberIdentifier)policies.get(i);
            // State is the per-policy XML document the message builds; it becomes the fourth
            // insert parameter.
            state  = logMsg.getState(policyId);
        
            // The guard avoids building the long concatenation, which includes the whole XML
            // state, when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug(
                    "Log AssetSecurityLogMessage - " +
                    "policyId [" + policyId + "], " + 
                    "action [" + action + "], " + 
                    "userId [" + userId + "], " + 
                    "timestamp [" + date + "], " + 
                    "state=\n" + state);
            }

            // write to database
            storeAssetSecurityLogMessage(policyId, action, userId, state, context);
        }

        // Reached only if every insert succeeded; a BaseTeamsException from a store call ends the
        // loop, and rows already executed are not rolled back by this method.
        log.debug("<<<Log Asset Security Log Message.");
    }

    /**
     * Log the <code>SecurityPolicy</code> messages associated with this log message.
     * @param logMsg security policy log message
     * @param context TEAMS storage context
     * @param callr TEAMS security session
     * @throws BaseTeamsException if an entry cannot be stored
     */
    public static void log (
            SecurityPolicyLogMessage logMsg,
            StorageContext context,
            SecuritySession callr) throws BaseTeamsException {
                
        log.debug(">>>Log Security Policy Log Message.");
        
        TeamsNumberIdentifier policyId = null;
        String action = logMsg.getAction();
        String userId = getUserId(callr);
        Date date     = logMsg.getTimestamp();
        String state  = null;
                
        // store an entry for each security policy id of the log message
        List policyIds = logMsg.getSecurityPolicyIds();
        // Same per-id pattern as the asset overload, but the rows go to security_policy_log.
        for (int i=0; i<policyIds.size(); i++) {
                    
            policyId = (TeamsNumberIdentifier)policyIds.get(i);
            state  = logMsg.getState(policyId);
                    
            if (log.isDebugEnabled()) {
                log.debug(
                    "Log SecurityPolicyLogMessage - " +
                    "policyId [" + policyId + "], " + 
                    "action [" + action + "], " + 
                    "userId[" + userId + "], " + 
                    "timestamp[" + date + "], " + 
                    "state=\n" + state);
            }
                    
            // write to database
            storeSecurityPolicyLogMessage(policyId, action, userId, state, context);
        }

        log.debug("<<<Log Security Policy Log Message.");
    }
            
    /**
     * Log the <code>UserGroup</code> messages associated with this log message.
     * @param logMsg user group log message
     * @param context TEAMS storage context
     * @param callr TEAMS security session
     * @throws BaseTeamsException if an entry cannot be stored
     */
    public static void log (
            UserGroupLogMessage logMsg,
            StorageContext  context,
            SecuritySession callr) throws BaseTeamsException {

        log.debug(">>>Log User Group Log Message.");
        
        TeamsNumberIdentifier userGroupId = null;
        String action = logMsg.getAction();
        String userId = getUserId(callr);
        Date date     = logMsg.getTimestamp();
        String state  = null;    // an XML document (String)
        
        // collect all user group ids from log message
        List userGroupIds = logMsg.getUserGroupIds();
        // getUserGroupIds copies the keys of a HashMap, so the order in which rows are inserted
        // for several groups is not defined.
        for (int i=0; i<userGroupIds.size(); i++) {
            
            userGroupId = (TeamsNumberIdentifier)userGroupIds.get(i);
            // getState builds a UserGroup element holding the id, the name and description only
            // for create or modify actions, and one UserId element per user. For the example that
            // adds three administrators to one group, that is one Id line and three UserId lines.
            state  = logMsg.getState(userGroupId);
            
            if (log.isDebugEnabled()) {
                log.debug(
                    "Log UserGroupLogMessage - " +
                    "userGroupId [" + userGroupId + "], " + 
                    "action [" + action + "], " + 
                    "userId [" + userId + "], " + 
                    "timeStamp [" + date + "], " + 
                    "state =\n" + state);
            }
            
            // write to database
            storeUserGroupLogMessage(userGroupId, action, userId, state, context);
        }

        log.debug("<<<Log User Group Log Message.");
    } 

    // Writes one asset_security_log row. Unlike the two sibling store methods, it binds the state
    // through LobUtil and catches any Exception, so runtime failures while binding or executing
    // are also wrapped in BaseTeamsException.
    private static void storeAssetSecurityLogMessage(
            TeamsNumberIdentifier policyId, 
            String action, 
            String userId, 
            String state, 
            StorageContext context) throws BaseTeamsException {
        
        log.debug(">>>Store Asset Security Log Message.");
        
        Connection conn = null; 
        PreparedStatement prepStatement = null;
        
        try {
            StringBuilder statement = new StringBuilder();
            statement.append("insert into asset_security_log (sec_policy_id, action, user_id, state) ");
            // DB_TYPE is read on every call. SQL Server takes the XML text as a plain parameter,
            // while every other database type has the placeholder wrapped in an xmlType(...) call
            // in the SQL.
            if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
                statement.append("values (?, ?, ?, ?)");
            } else {
                statement.append("values (?, ?, ?, xmlType(?))");
            }
            // The connection comes from the storage context and is not closed here; only the
            // statement is, so the connection's lifetime is left to the context.
            conn = context.getJDBCConnection();
            prepStatement = conn.prepareStatement(statement.toString());
            prepStatement.setLong(1, policyId.getTeamsNumberId());
            prepStatement.setString(2, action);
            prepStatement.setString(3, userId);
            // The XML state is bound through LobUtil together with the connection, instead of the
            // setString the other two store methods use.
            LobUtil.setXmlDocumentClob(conn,prepStatement, 4, state);
            prepStatement.execute();

        } catch (Exception e) {
            // The failure is logged only at debug level, then rethrown with the generic message
            // key and the cause attached.
            log.debug("ServerLog:storeAssetSecurityLogMessage:Exception - " + e.getMessage());
            throw new BaseTeamsException(
                "message.error.default",
                "ServerLog.storeAssetSecurityLogMessage exception executing statement.",
                e);
        }
        finally {
            // If close fails, the exception thrown from finally replaces any exception already
            // propagating from the try block.
            try {
                if (prepStatement != null) {
                    prepStatement.close();
                }
            }
            catch (SQLException e) {
                throw new BaseTeamsException(
                        "message.error.default",
                        "ServerLog.storeAssetSecurityLogMessage exception closing connection.",
                        e);
            }
            
            // This exit trace runs whether the insert succeeded or failed, but not when closing
            // the statement throws.
            log.debug("<<<Store Asset Security Log Message.");
        }
    }
    
    // Same insert shape as the asset variant, against security_policy_log. Here the state is bound
    // with setString and only SQLException is wrapped, so other runtime exceptions propagate
    // unwrapped.
    private static void storeSecurityPolicyLogMessage(
            TeamsNumberIdentifier policyId, 
            String action, 
            String userId, 
            String state, 
            StorageContext context) throws BaseTeamsException {
        
        log.debug(">>>Store Security Policy Log Message.");
        
        Connection conn = null; 
        PreparedStatement prepStatement = null;
        
        try {
            StringBuilder statement = new StringBuilder();
            statement.append("insert into security_policy_log (sec_policy_id, action, user_id, state) ");
            
            if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
                statement.append("values (?, ?, ?, ?)");
            } else {
                statement.append("values (?, ?, ?, xmlType(?))");
            }
            
            conn = context.getJDBCConnection();
            prepStatement = conn.prepareStatement(statement.toString());
            prepStatement.setLong(1, policyId.getTeamsNumberId());
            prepStatement.setString(2, action);
            prepStatement.setString(3, userId);
            // On databases other than SQL Server, this string is the argument of xmlType in the
            // SQL text.
            prepStatement.setString(4, state);
            prepStatement.execute();

        } catch (SQLException e) {
            log.debug("ServerLog:storeSecurityPolicyLogMessage:SQLException - " + e.getMessage());
            throw new BaseTeamsException(
                "message.error.default",
                "ServerLog.storeSecurityPolicyLogMessage exception executing statement.",
                e);
        }
        finally {
            try {
                if (prepStatement != null) {
                    prepStatement.close();
                }
            }
            catch (SQLException e) {
                throw new BaseTeamsException(
                        "message.error.default",
                        "ServerLog.storeSecurityPolicyLogMessage exception closing connection.",
                        e);
            }
            
            log.debug("<<<Store Security Policy Log Message.");
        }
    }
    
    // Writes one user_group_log row keyed by user_group_id; binding and error handling match
    // storeSecurityPolicyLogMessage.
    private static void storeUserGroupLogMessage(
    		TeamsNumberIdentifier userGroupId, 
            String action, 
            String userId, 
            String state, 
            StorageContext context) throws BaseTeamsException {
        
        log.debug(">>>Store User Group Log Message.");
        
        Connection conn = null; 
        PreparedStatement prepStatement = null;
        
        try {
            StringBuilder statement = new StringBuilder();
            statement.append("insert into user_group_log (user_group_id, action, user_id, state) ");
            if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
                statement.append("values (?, ?, ?, ?)");
            } else {
                statement.append("values (?, ?, ?, xmlType(?))");
            }
            conn = context.getJDBCConnection();
            prepStatement = conn.prepareStatement(statement.toString());
            // The group id is bound as a long through getTeamsNumberId, the same accessor used for
            // policy ids.
            prepStatement.setLong(1, userGroupId.getTeamsNumberId());
            prepStatement.setString(2, action);
            prepStatement.setString(3, userId);
            prepStatement.setString(4, state);
            prepStatement.execute();
            
        } catch (SQLException e) {
            log.debug("ServerLog:storeUserGroupLogMessage:SQLException - " + e.getMessage());
            throw new BaseTeamsException(
                "message.error.default",
                "ServerLog.storeUserGroupLogMessage exception executing statement.",
                e);
        }
        finally {
            try {
                if (prepStatement != null) {
                    prepStatement.close();
                }
            }
            catch (SQLException e) {
                // Same close handling as the other store methods: this exception replaces any
                // failure from executing the insert.
                throw new BaseTeamsException(
                        "message.error.default",
                        "ServerLog.storeUserGroupLogMessage exception closing statement.",
                        e);
            }

            log.debug("<<<Store User Group Log Message.");
        }
    }
    
    // Requires a non-null session whose user id is non-null; the string form of that id is what
    // all three tables receive in user_id.
    private static String getUserId(SecuritySession session) {
        return session.getUserId().asString();
    }
    
    // Console helper used only by main.
    private static void msg (String s) {
        System.out.println(s);
    }
    
    /**
     * Print the example log messages to standard output.
     * @param args unused
     */
    public static void main (String[] args) {

        // Prints what would be logged for each example from the message classes' makeExamples,
        // using the fixed user id fakeUser instead of a session and no storage context, so it runs
        // without a database.
        msg("================================");
        msg("Asset Security Log Message Test.");
        msg("================================");
        
        // test aslm
        List assetSecurityLogs = AssetSecurityLogMessage.makeExamples();
        for (int i=0; i<assetSecurityLogs.size(); i++) {
            AssetSecurityLogMessage asLogMsg = (AssetSecurityLogMessage)assetSecurityLogs.get(i);
            
            List policies = asLogMsg.getSecurityPolicyIds();
            for (int k=0; k<policies.size(); k++) {
                TeamsNumberIdentifier policyId = (TeamsNumberIdentifier)policies.get(k);
                
                // Unlike log, which asks for one state per policy, this loop prints one state per
                // asset under each policy, using the two-argument getState.
                List assetIds = asLogMsg.getUoiIds(policyId);
                for (int j=0; j<assetIds.size(); j++) {
                    AssetIdentifier assetId = (AssetIdentifier)assetIds.get(j);
        
                    String state = asLogMsg.getState(policyId, assetId);
                    msg(
                        "Log AssetSecurityLogMessage - " +
                        "assetId [" + assetId + "], "+
                        "policyId [" + policyId + "], " + 
                        "action [" + asLogMsg.getAction() + "], " + 
                        "userId [" + "fakeUser" + "], " + 
                        "timestamp [" + asLogMsg.getTimestamp() + "], " + 
                        "state=\n" + state);
                }
            }
        }
        
        msg("=================================");
        msg("Security Policy Log Message Test.");
        msg("=================================");
        
        // test splm
        List securityPolicyLogs = SecurityPolicyLogMessage.makeExamples();
        for (int i=0; i<securityPolicyLogs.size(); i++) {
            SecurityPolicyLogMessage spLogMsg = (SecurityPolicyLogMessage)securityPolicyLogs.get(i);

            // Same per-policy iteration as the security policy log overload, printing instead of
            // storing.
            List policyIds = spLogMsg.getSecurityPolicyIds();
            for (int j=0; j<policyIds.size(); j++) {
                TeamsNumberIdentifier policyId = (TeamsNumberIdentifier)policyIds.get(j);
                String state = spLogMsg.getState(policyId);
                msg(
                    "Log SecurityPolicyLogMessage - " +
                    "policyId [" + policyId + "], " + 
                    "action [" + spLogMsg.getAction() + "], " + 
                    "userId[" + "fakeUser" + "], " + 
                    "timestamp[" + spLogMsg.getTimestamp() + "], " + 
                    "state=\n" + state);
            }
        }

        msg("============================");
        msg("User Group Log Message Test.");
        msg("============================");
        
        // test uglm
        List userGroupLogs = UserGroupLogMessage.makeExamples();
        for (int i=0; i<userGroupLogs.size(); i++) {
            UserGroupLogMessage ugLogMsg = (UserGroupLogMessage)userGroupLogs.get(i);

            // Mirrors the loop in the user group log overload, one printed entry per group id.
            List userGroupIds = ugLogMsg.getUserGroupIds();
            for (int j=0; j<userGroupIds.size(); j++) {
            	TeamsNumberIdentifier userGroupId = (TeamsNumberIdentifier)userGroupIds.get(j);
            	String state = ugLogMsg.getState(userGroupId);
                msg(
                    "Log UserGroupLogMessage - " +
                    "userGroupId [" + userGroupId + "], " + 
                    "action [" + ugLogMsg.getAction() + "], " + 
                    "userId [" + "fakeUser" + "], " + 
                    "timeStamp [" + ugLogMsg.getTimestamp() + "], " + 
                    "state =\n" + state);
            }
        }

        // Reached only if no example message threw while building its state.
        msg("==============");
        msg("Test complete.");
        msg("==============");
    }
}
