/*
 * Does the database work behind client sessions through one shared instance that holds no mutable
 * state. It generates session ids; saves, checks, lists, pings and deletes client_sessions rows;
 * reads and writes the server lock flag; and records each user's latest login time. Every method
 * takes a StorageContext and works through its Hibernate session or its JDBC connection. None of
 * these methods opens, commits or closes that context, so transaction boundaries belong to the
 * caller. Most Hibernate and SQL failures are rewrapped as BaseTeamsException by the private throw
 * helpers at the end, but some methods build their own exception or log and swallow the failure on
 * request.
 */
package com.eldanex.server.security.session.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.SessionInfo;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.entity.ClientSessionEntity;
import com.eldanex.user.ClientSession;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.UsersRecentLogin;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Helper class to handle all DB-related work on Eldanex session
 */
public final class SecuritySessionStorageManager {

    private static final Log log = LogFactory.getLog(SecuritySessionStorageManager.class);
    /**
     * Created eagerly, and every field is static and final, so all callers can share this one
     * instance through getInstance.
     */
    private static final SecuritySessionStorageManager _instance = new SecuritySessionStorageManager();

    /**
     * Source of the session ids returned by retrieveNextSessionId, so consecutive ids do not
     * follow a predictable sequence.
     */
    private static final SecureRandom SESSION_ID_RANDOM = new SecureRandom();

    /**
     * Only appears as message text in authenticateUserSession's error; the check itself runs as an
     * HQL query there.
     */
    private static final String SESSION_EXISTS_SQL =
            "select count(1) from client_sessions where session_id = ? and sec_user_id = ?";

    /**
     * Leaves out rows of the server's own user TSERVER, so the count covers client logins only.
     */
    private static final String CURRENT_SESSION_COUNT_SQL =
        "select count(*) from client_sessions where user_id != 'TSERVER'";
    
    /**
     * Uses a SQL Server table hint, so it is only run from the SQLServer branch of
     * setLastPingTime.
     */
    private static final String CURRENT_SESSION_UPDATE_SQL =
        "update client_sessions with(readcommittedlock) set LAST_TIME_PINGED = ? where  SESSION_ID = ?";
    
    /**
     * Name of the database sequence advanced on every call to retrieveNextSessionId.
     */
    private static final String SYS_SEQUENCE =
        "sys_seq";

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private SecuritySessionStorageManager(){};

    /**
     * getNamedQuery resolves these keys against the Hibernate mapping, so each must match a mapped
     * query name exactly or the lookup fails at runtime; this one binds the parameter userId.
     */
    private static final String RETRIEVE_CLIENT_SESSIONS_BY_USERID_QUERY = "com.eldanex.server.security.session.entity.SecuritySessionStorageManager.RETRIEVE_CLIENT_SESSIONS_BY_USERID_QUERY";
    /**
     * Binds sessionId and userId, as set in removeClientSession.
     */
    private static final String DELETE_SESSION_QUERY = "com.eldanex.server.security.session.entity.SecuritySessionStorageManager.DELETE_SESSION_QUERY";
    /**
     * Takes the list parameter sessionIdList, which getClientSessionsByIds binds one batch at a
     * time.
     */
    private static final String RETRIEVE_SELECTED_SESSIONS_QUERY = "com.eldanex.server.security.session.entity.SecuritySessionStorageManager.RETRIEVE_SELECTED_SESSIONS_QUERY";
    /**
     * Binds the same sessionId and userId parameters as DELETE_SESSION_QUERY; which rows count as
     * all is decided by the mapped query text.
     */
    private static final String DELETE_ALL_SESSIONS_QUERY = "com.eldanex.server.security.session.entity.SecuritySessionStorageManager.DELETE_ALL_SESSIONS_QUERY";
    
    public static final SecuritySessionStorageManager getInstance() {
        return _instance;
    }

    /**
     * Returns the next session Id from the system.
     *
     */
   
    public int retrieveNextSessionId(SecuritySession securitySession,
                                     StorageContext context) throws BaseTeamsException {
    	log.debug(">>RetrieveNextSessionId");
    	long nextId = SequenceUtil.getNextValueInSequence(SYS_SEQUENCE, context.getJDBCConnection());
        // Draws any 32-bit int; the next line drops its sign, so for example -42 becomes 42.
        int nextIntId = SESSION_ID_RANDOM.nextInt();
        int nextAbsIntId = Math.abs(nextIntId); //Generate removes the "-" sign
        log.debug("<<RetrieveNextSessionId :: Next Id from Database is " + nextId + " Next ID from Random is " + nextIntId + " Abs of next Id is "+ nextAbsIntId);
        // The int result matches the int sessionId taken by saveClientSession and
        // removeClientSession.
        return nextAbsIntId;
    }
    
    /**
     * Returns the number of current client sessions, not counting the TSERVER ones.
     */
   public int retrieveCurrentSessionCount(SecuritySession securitySession,
                                          StorageContext context) throws BaseTeamsException {
       log.trace(">>retrieveCurrentSessionCount()");

       // The -1 is never returned: a row sets the count, the else branch throws, and
       // throwSQLException always throws.
       int numSessions = -1;
       PreparedStatement ps = null;
       ResultSet rs = null;
       try
           {
           ps = context.getJDBCConnection().prepareStatement(CURRENT_SESSION_COUNT_SQL);
           rs = ps.executeQuery();
           // A count(*) query returns one row, so the else branch only covers a result set that
           // unexpectedly has no row.
           if (rs.next()) {
               numSessions = rs.getInt(1);
               }
           else {
               throw new BaseTeamsException("message.error.security.query.no.data",
                                            "An error occurred executing SQL: " + CURRENT_SESSION_COUNT_SQL);
               }

           }
       catch (SQLException e)
           {
           throwSQLException(e);
           }
       finally
           {
           // Runs on every path, including when the else branch throws, and ps and rs may still be
           // null here if prepareStatement failed.
           JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
           }

       log.trace("<<retrieveCurrentSessionCount()");
       return numSessions;
   }
    
    /**
     * Checks whether a client session with the id and user of the given security session exists, or
     * the server's own session with that id.
     */
    public boolean authenticateUserSession(SecuritySession securitySession,
                                           StorageContext context) throws BaseTeamsException {
        log.trace(">>authenticateUserSession()");

        boolean exists = false;

        try
            {
                // The query is HQL against the ClientSessionEntity mapping, so sessionId and
                // userId name entity properties, not table columns.
                Session hibernateSession = context.getHibernateSession();
    		StringBuilder buf = new StringBuilder();
    		buf.append("select count(clientSession.sessionId) ");
    		buf.append("from com.eldanex.server.user.entity.ClientSessionEntity clientSession where ");
           // The server's own session (user TSERVER) also stands for the users it acts for, whose
           // sessions CreateImpersonatedServerSessionTask makes with its id.
           buf.append("clientSession.sessionId = :sessionId and (clientSession.userId = :userId or clientSession.userId = 'TSERVER')");
            Query query = hibernateSession.createQuery(buf.toString());
    		query.setLong("sessionId", securitySession.getId());
    		// A null user id binds null, and an equality with null never matches, so in that case
    		// only a TSERVER row with this session id can be counted.
    		query.setString("userId", securitySession.getUserId() == null ? null : securitySession.getUserId().asString());
    		
    		Long count = (Long) query.uniqueResult();

               // A count of 2 arises when, for example, the user's row and a TSERVER row share
               // session id 7; that is treated as an error, not a match.
               if (count > 1) {// Integrity failure!
                   throw new BaseTeamsException("message.error.security.query.no.data",
                                                "An error occurred executing SQL: " + SESSION_EXISTS_SQL);
                   }

               // If result == 1, this is a valid session
               exists = count == 1;

            }
        catch (HibernateException e)
            {
            // Always throws, so exists is never returned after a Hibernate failure.
            throwHibernateException(e);
            }

        log.trace("<<authenticateUserSession()");

        return exists;
    }


    /**
     * Saves a new Client Session.
     */
    public void saveClientSession(int sessionId,
    		                     String userId,
                                 String username,
                                 String clientHost,
                                 Date createDate,
                                 String roleName,
                                 boolean isWebClient,
                                 String ssoToken,
                                 String messageDigest,
                                 StorageContext context) throws BaseTeamsException {

        try
            {
            ClientSessionEntity clientSessionEntity = new ClientSessionEntity();
            clientSessionEntity.setSessionId(sessionId);
            clientSessionEntity.setUserId(userId);
            clientSessionEntity.setUserName(username);
            clientSessionEntity.setClientHost(clientHost);
            clientSessionEntity.setLoggedOn(createDate);
            // Ping time starts equal to the logon time, so a fresh session counts as just pinged.
            clientSessionEntity.setTimePinged(createDate);
            clientSessionEntity.setGroupName(roleName);
            // Stored as the flag string Y or N rather than as a boolean.
            clientSessionEntity.setIsWebClient(isWebClient==true?"Y":"N");
            clientSessionEntity.setSsoToken(ssoToken);
            // The message digest becomes the authToken, which
            // retrieveClientSessionEntityByAuthToken later matches.
            clientSessionEntity.setAuthToken(messageDigest);

            final Session hibersession = context.getHibernateSession();
            hibersession.save(clientSessionEntity);
            // Flushing forces the insert inside this try, so a constraint failure is caught and
            // rewrapped here instead of surfacing at a later flush.
            hibersession.flush();
            }
        catch (HibernateException e)
            {
            throwHibernateException(e);
            }

    }

    /**
     * Remove the Client Session from the system if it exists
     * @param context
     * @param sessionId
     * @param userId
     * @param ignoreError Set to true if want to avoid exceptions being thrown.
     * @throws BaseTeamsException
     */
    public void removeClientSession(StorageContext context, int sessionId, String userId, boolean ignoreError)
    throws BaseTeamsException {
        log.debug(">>removeClientSession()");
        try {
            final Session hibersession = context.getHibernateSession();
            // Deletes with both the session id and the user id bound; a delete that matches no row
            // is not treated as an error, because the update count is ignored.
            Query delQuery = hibersession.getNamedQuery(DELETE_SESSION_QUERY);
            delQuery.setInteger("sessionId", sessionId);
            delQuery.setString("userId",userId);
            delQuery.executeUpdate();
            // Pushes pending changes of the Hibernate session to the database while still inside
            // this try, so their failures reach the same catch.
            hibersession.flush();
        }
        catch (HibernateException e) {
            //If we're using Snapshot isolation, we may end up with
            //HibernateException if other sessions have locked this record.
        	if(ignoreError) {
            // With ignoreError the failure is only logged and the method returns normally.
            log.error("Ignoring HibernateException,as it could be due to " +
                    "snapshot isolation error <ART-12211> for sessionId=" + sessionId + ",userId="+ userId  +". "
                    + e.getMessage());
        	}
        	else { //If we are looking to throw error
                // Without ignoreError the ids are logged, and the failure is rethrown wrapped in
                // BaseTeamsException.
                log.info("Error removing the Client Session " + sessionId
                        + " for User id "  + userId);
                throwHibernateException(e);
        	}
        }
        log.debug("<<removeClientSession()");
    }

    /**
     * Removes all client sessions selected by the delete-all query.
     * @param context
     * @param sessionId
     * @param userId
     * @param ignoreError Set to true if want to avoid exceptions being thrown.
     * @throws BaseTeamsException
     */
    public void removeAllClientSessions(StorageContext context,int sessionId, String userId, boolean ignoreError) throws BaseTeamsException {
        try {
            final Session hibersession = context.getHibernateSession();
            // Same parameter binding and error handling as removeClientSession, except that this
            // log message carries no ids.
            Query delQuery = hibersession.getNamedQuery(DELETE_ALL_SESSIONS_QUERY);
            delQuery.setInteger("sessionId", sessionId);
            delQuery.setString("userId",userId);
            delQuery.executeUpdate();
            hibersession.flush();
        }
        catch (HibernateException e) {
            //Note that we may get a "HibernateException" here if
            //we use Snapshot Isolation
            if(ignoreError) {
                log.error("Ignoring HibernateException,as it could be due to " +
                        "snapshot isolation error <ART-12211>. "
                        + e.getMessage());
            }
            else { //If we are looking to throw error
                log.info("Error removing All Client Sessions ");
                throwHibernateException(e);
            }
        }
    }
    
    /**
     * Returns the client sessions with the given ids.
     * @param context
     * @param sessionIds
     */
    public ClientSession[] getClientSessionsByIds(StorageContext context, List<Long> sessionIds) throws BaseTeamsException{
        log.trace(">>getClientSessionsByIds()");

        ClientSession[] listOfSessions = null;
        try {
            final Session hibernateSession = context.getHibernateSession();
            Query selectQuery = hibernateSession.getNamedQuery(RETRIEVE_SELECTED_SESSIONS_QUERY);
            // Size of each IN-list batch; for example, 2500 ids run as three queries over [0,999),
            // [999,1998) and [1998,2500).
            int maxBatchCount = 999;
            List<ClientSessionEntity> resultList = new ArrayList<ClientSessionEntity>();
            // An empty id list never enters the loop, so no query runs and an empty array is
            // returned.
            int startIndex = 0;
            int endIndex = maxBatchCount;
            /* If the in list of session id has more than 999 values
             * breaking up the list into batches of 999 (max number of values
             * allowed in a in list criteria )
             */
            while(startIndex < sessionIds.size()){
            	// Clamps the last batch to the list end so subList never reads past size.
            	if(endIndex >= sessionIds.size())
            		endIndex = sessionIds.size();
            	// The same Query object is reused; setParameterList replaces the previous batch's
            	// ids before each list call.
            	selectQuery.setParameterList("sessionIdList",sessionIds.subList(startIndex,endIndex));
            	// Results are appended in batch order, and an id with no row adds nothing, so the
            	// array can be shorter than sessionIds.
            	resultList.addAll(selectQuery.list());
            	startIndex = endIndex;
            	endIndex = startIndex + maxBatchCount;
			}
            
           
            if(resultList !=null){
                listOfSessions = new ClientSession[resultList.size()];
                ClientSessionEntity clientSessionEntity=null;
           
                for(int index =0 ; index < resultList.size(); index++){
                    clientSessionEntity = resultList.get(index);
                    // Each entity supplies its own ClientSession through getClientSession.
                    listOfSessions[index] = clientSessionEntity.getClientSession();
                }
            }

        }
      catch(HibernateException he){
        log.error("Caught HibernateException in retrieving selected user session");
        throwHibernateException(he);
      }

        log.trace("<<getClientSessionsByIds()");
        // Never null when the method returns, because the Hibernate failure path always throws.
        return listOfSessions;
    }
    
    /**
     * Loads a client session from the id
     * @param context
     * @param sessionId
     * @return
     * @throws BaseTeamsException
     */
    public ClientSessionEntity retrieveClientSessionEntity(StorageContext context, Long sessionId) throws BaseTeamsException{
        log.trace(">>retrieveClientSessionEntity()");
        if (log.isDebugEnabled()) {
            log.debug("Loading client session with id " + sessionId);
        }
        ClientSessionEntity sessionEntity;
        try{
            // Hibernate's get returns null for an absent id instead of throwing, so the check
            // below turns a missing row into an invalid-session error.
            sessionEntity = context.getHibernateSession().get(ClientSessionEntity.class, sessionId);
            if(sessionEntity==null) {
                throw new BaseTeamsException("message.error.security.invalid.security.session",
                                             "Could not find session with id " + sessionId);
            }
        }
        catch(HibernateException he){
            // Builds its own exception with the session id in the message, instead of using the
            // shared throwHibernateException helper.
            throw new BaseTeamsException("message.error.security.hibernate.exception",
                                         "Unable to load client session with id " + sessionId, he);
        }
        log.trace("<<retrieveClientSessionEntity()");
        return sessionEntity;
    }
    
    /**
     * Returns the active sessions of the calling user other than the calling session.
     */
    public List<SessionInfo> retrieveAllActiveSessions(SecuritySession session, StorageContext context) throws BaseTeamsException {
        List<SessionInfo> sessionInfoList = new ArrayList<SessionInfo>();
        // Requires a non-null user id on the calling session, since asString is called on it
        // directly.
        List<ClientSession> clientSessions = retrieveClientSessionsByUserId(session.getUserId().asString(), context);
        if (clientSessions != null) {
            for (ClientSession clientSession : clientSessions) {
                // Skips the caller's own session by id; for example, sessions 5, 8 and 9 for a
                // caller on session 8 yield entries for 5 and 9.
                if (clientSession.getSessionId() != session.getId()) {
                    sessionInfoList.add(new SessionInfo(clientSession.getSessionId(), clientSession.getClientMachineAddress(),
                            clientSession.getTimeLoggedOn(), clientSession.getTimePinged(), clientSession.isWebClient()));
                }
            }
        }
        return sessionInfoList;
    }

    /**
     * Ends the active sessions of the calling user other than the calling session.
     */
    public void logoutAllActiveSessions(SecuritySession session, StorageContext context) throws BaseTeamsException {
        for (SessionInfo other : retrieveAllActiveSessions(session, context)) {
            // Casts the id back to int for removeClientSession; because ignoreError is false, the
            // first failing delete ends the loop and later sessions stay in place.
            removeClientSession(context, (int) other.getSessionId(), session.getUserId().asString(), false);
        }
    }

    /**
     * Returns the client sessions of the given user.
     * @param userId
     */
    public List<ClientSession> retrieveClientSessionsByUserId(String userId, StorageContext context) throws BaseTeamsException {
        log.trace(">>retrieveClientSessionsByUserId()");
        List<ClientSession> clientSessions = null;
        try {
            final Session hibernateSession = context.getHibernateSession();
            Query selectQuery = hibernateSession.getNamedQuery(RETRIEVE_CLIENT_SESSIONS_BY_USERID_QUERY);
            selectQuery.setParameter("userId", userId);
            List<ClientSessionEntity> clientSessionEntities = selectQuery.list();

            // An empty query result becomes an empty list, and null is returned only if list
            // itself gives null.
            if (clientSessionEntities != null) {
                clientSessions = new ArrayList<ClientSession>();
                for(ClientSessionEntity clientSessionEntity : clientSessionEntities) {
                    clientSessions.add(clientSessionEntity.getClientSession());
                }
            }
        }
        catch (HibernateException e) {
            log.error("Caught HibernateException in retrieving selected user session");
            throwHibernateException(e);
        }
        log.trace("<<retrieveClientSessionsByUserId()");
        return clientSessions;
    }

    /**
     * Check if DB is oracle, postgresql or HANA based; update the last time pinged for the
     * given session id.  Add read committed lock for SqlServer.
     * @param context
     * @param sessionId
     * @throws BaseTeamsException
     */
    public void setLastPingTime(StorageContext context, Long sessionId)
    throws BaseTeamsException{
        // Chooses a strategy by database type: Hibernate entity update for Oracle, PostgreSQL and
        // HANA, a direct JDBC update with a lock hint for SQL Server, and nothing at all for any
        // other type.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle
                 || DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql
                 || DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
	        final Session hibersession = context.getHibernateSession();
	        try {
	            ClientSessionEntity entity =
	                hibersession.get(ClientSessionEntity.class, sessionId);
	            // A session id with no row is skipped silently rather than reported.
	            if(entity!=null) {
		            if (log.isDebugEnabled()) {
		                log.debug("Updating ping time for session: " + sessionId);
		            }
		            // Changing the managed entity and then flushing lets Hibernate's dirty
		            // checking write the new ping time.
		            entity.setTimePinged(new Date());
		            hibersession.flush();
	            }
	        } catch (HibernateException e) {
	            throwHibernateException(e);
	        }
        }
        else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
            //Note: Uses read committed locking for the update
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                ps = context.getJDBCConnection().prepareStatement("select count(1) from client_sessions where session_id = ?");
                ps.setLong(1, sessionId);
                rs = ps.executeQuery();
                if (rs.next()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Updating ping time for session: " + sessionId);
                    }
                    ps = context.getJDBCConnection().prepareStatement(CURRENT_SESSION_UPDATE_SQL);
                    // The Calendar carries the default time zone used to store the timestamp, and
                    // both it and the Timestamp come from the same current Date.
                    Calendar cal = Calendar.getInstance();
                    Date date = new Date();
                    cal.setTime(date);
                    java.sql.Timestamp sqlDate = new java.sql.Timestamp(date.getTime());
                    ps.setTimestamp(1,sqlDate,cal);
                    ps.setLong(2,sessionId);
                    // Updates zero rows, without error, if the session row is gone by the time
                    // this runs.
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
            	throwSQLException(e);
            	}
        }
    }
    
    /**
     * Finds the session whose authToken equals the given value, which is the digest stored by
     * saveClientSession. Returns null when no row matches; if several rows match, uniqueResult
     * throws and the failure is rewrapped below.
     */
    public ClientSessionEntity retrieveClientSessionEntityByAuthToken(StorageContext context, String authToken) throws BaseTeamsException{
        log.trace(">>retrieveClientSessionEntityByAuthToken()");
        if (log.isDebugEnabled()) {
            log.debug("Loading client session by authToken");
        }
        ClientSessionEntity sessionEntity;
        try{
        	Session session = context.getHibernateSession();
        	Criteria criteria =	session.createCriteria(ClientSessionEntity.class);
        	sessionEntity = (ClientSessionEntity) criteria.add(Restrictions.eq("authToken", authToken)).uniqueResult();
        }
        catch(HibernateException he){
            throw new BaseTeamsException("message.error.security.hibernate.exception",
                    "Unable to load client session by authToken", he);
        }
        log.trace("<<retrieveClientSessionEntityByAuthToken()");
        return sessionEntity;
    }
    
    /**
     * Checks if the OTMM Server is locked or not.
     */
    public boolean checkIfOTMMServerLocked(StorageContext context) throws BaseTeamsException{
        log.trace(">>checkIfOTMMServerLocked()");
        boolean isLocked = false;
        PreparedStatement ps = null;
    	ResultSet rs = null;
    	try {	      
    		// Reads only the first column of the first row; an empty table, or any value other
    		// than Y in any letter case, counts as unlocked.
    		ps = context.getJDBCConnection().prepareStatement("select * from OTMM_SERVER_LOCK");
    		rs = ps.executeQuery();
            if (rs.next()) {
            	if(rs.getString(1).equalsIgnoreCase("Y")) {
            		isLocked = true;
            	}
            }
    	} catch (SQLException e ) {
            log.error("Error updating server lock: " + e);
            throw new BaseTeamsException("message.error.security.internal.error",
            		e.toString(), e);
        } finally {
            try {
            		if (rs != null) {
            			rs.close();
            		}
                    if (ps != null) {
                        ps.close();
                    }
            } catch (SQLException e) {
                log.error("Error closing connection" + e);
            }
    	 }
        
        log.trace("<<checkIfOTMMServerLocked()");
        return isLocked;
    }
    
    /**
     * Update the server lock to OTMM_SERVER_LOCK
     * @param isLocked
     * @param context
     * @throws BaseTeamsException
     */
    public void updateOTMMServerLock(char isLocked, StorageContext context)
    throws BaseTeamsException{

    	log.trace(">>updateOTMMServerLock()");
    	PreparedStatement ps = null;
    	try {	      
    		// An update with no where clause sets the flag on every row of the table, and an empty
    		// table is left unchanged.
    		ps = context.getJDBCConnection().prepareStatement("update OTMM_SERVER_LOCK set is_Locked = ?");
    		// The char becomes a one-character string, for example 'Y' becomes "Y", which is the
    		// value checkIfOTMMServerLocked compares against.
    		ps.setString(1, String.valueOf(isLocked));
    		ps.execute();
    	} catch (SQLException e ) {
    		log.error("Error updating server lock: " + e);
    		throw new BaseTeamsException("message.error.security.internal.error",
    				e.toString(), e);
    	} finally {
    		try {
    			if (ps != null) {
    				ps.close();
    			}
    		} catch (SQLException e) {
    			log.error("Error closing connection" + e);
    		}
    	}

    	log.trace("<<updateOTMMServerLock()");
    }

    /**
     * Shorthand that passes no data map and a generic debug message.
     */
    private void throwHibernateException(HibernateException e) throws BaseTeamsException {
        throwHibernateException(e, null, "Hibernate Exception.");
    }

    /**
     * Always throws: the Hibernate failure becomes the cause of a BaseTeamsException that carries
     * the given data map and message.
     */
    private void throwHibernateException(HibernateException e, Map dataMap, String debugMsg) throws BaseTeamsException {

        String msgId = "message.error.security.hibernate.exception";

        BaseTeamsException bte = new BaseTeamsException(msgId, debugMsg);
        bte.setData(dataMap);
        bte.initCause(e);
        throw bte;
    }

    private void throwSQLException(SQLException e) throws BaseTeamsException {

        // Uses the same message id as the Hibernate path, so callers cannot tell the two failure
        // kinds apart by id.
        String msgId = "message.error.security.hibernate.exception";

        BaseTeamsException bte = new BaseTeamsException(msgId, "Database SQLException");
        bte.initCause(e);
        throw bte;
    }

    /**
     * Records the user's most recent login time in USERS_RECENT_LOGIN (one row per user).
     */
    public void saveLastLoginTime(UsersRecentLogin usersRecentLogin, StorageContext context) throws BaseTeamsException {
        PreparedStatement ps = null;
        try {
            // A missing current login time falls back to the present moment.
            Timestamp loginTime = new Timestamp(usersRecentLogin.getCurrentLoginTime() == null
                    ? System.currentTimeMillis() : usersRecentLogin.getCurrentLoginTime().getTime());
            ps = context.getJDBCConnection().prepareStatement(
                    "update USERS_RECENT_LOGIN set LAST_LOGIN_DT = ? where USER_ID = ?");
            ps.setTimestamp(1, loginTime);
            ps.setString(2, usersRecentLogin.getUserId().asString());
            // Update first, then insert: a user with no row gets updated equal to 0 and a new row
            // is inserted, so the first login inserts and later logins update.
            int updated = ps.executeUpdate();
            ps.close();
            // Nulled after closing so that finally closes only the insert statement, if one is
            // made, and never this one twice.
            ps = null;
            if (updated == 0) {
                ps = context.getJDBCConnection().prepareStatement(
                        "insert into USERS_RECENT_LOGIN (USER_ID, LAST_LOGIN_DT) values (?, ?)");
                ps.setString(1, usersRecentLogin.getUserId().asString());
                ps.setTimestamp(2, loginTime);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throwSQLException(e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("Error closing statement" + e);
            }
        }
    }

    /**
     * Returns the user's most recent login recorded in USERS_RECENT_LOGIN, null when none is.
     */
    public UsersRecentLogin retrieveUsersRecentLoginInfo(UserIdentifier userId, StorageContext context) throws BaseTeamsException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        UsersRecentLogin recentLogin = null;
        try {
            ps = context.getJDBCConnection().prepareStatement(
                    "select LAST_LOGIN_DT from USERS_RECENT_LOGIN where USER_ID = ?");
            ps.setString(1, userId.asString());
            rs = ps.executeQuery();
            // Only the first row is read, and a user with no row leaves recentLogin null.
            if (rs.next()) {
                recentLogin = new UsersRecentLogin();
                recentLogin.setUserId(userId);
                Timestamp loginTime = rs.getTimestamp(1);
                // Converts the SQL Timestamp to a plain Date, and a null column keeps the login
                // time null.
                recentLogin.setCurrentLoginTime(loginTime == null ? null : new Date(loginTime.getTime()));
            }
        } catch (SQLException e) {
            throwSQLException(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("Error closing statement" + e);
            }
        }
        return recentLogin;
    }
}
