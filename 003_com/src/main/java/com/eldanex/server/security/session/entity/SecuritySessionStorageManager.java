package com.eldanex.server.security.session.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.entity.ClientSessionEntity;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * The SecuritySessionStorageManager class contains all the operations necessary to implement the get, create, update
 * and delete operations for session users.
 */
public final class SecuritySessionStorageManager
{
	/**
	 * Stateless singleton: all state lives in the StorageContext passed to each call, so the
	 * shared instance can be used from any thread.
	 */
	private static final Log log = LogFactory.getLog(SecuritySessionStorageManager.class);
	
	private static final SecuritySessionStorageManager _instance = new SecuritySessionStorageManager();
	/**
	 * One shared generator, so it is seeded once rather than on every session created.
	 */
	private static final SecureRandom SESSION_ID_RANDOM = new SecureRandom();
	/**
	 * Used only in the error message of authenticateUserSession, which queries through Hibernate
	 * instead.
	 */
	private static final String SESSION_EXISTS_SQL = "select count(1) from client_sessions where session_id = ? and sec_user_id = ?";
	/**
	 * Server sessions with user id TSERVER are left out of the count.
	 */
	private static final String CURRENT_SESSION_COUNT_SQL = "select count(*) from client_sessions where user_id != 'TSERVER'";
	/**
	 * The table hint is SQL Server syntax, so this statement is only prepared on the SQLServer
	 * branch of setLastPingTime.
	 */
	private static final String CURRENT_SESSION_UPDATE_SQL = "update client_sessions with(readcommittedlock) set LAST_TIME_PINGED = ? where  SESSION_ID = ?";
	/**
	 * Sequence read on every call to retrieveNextSessionId; its value is only logged.
	 */
	private static final String SYS_SEQUENCE = "sys_seq"; 
	/*
	 * Named query that deletes a client session by session id and user id as a bulk Hibernate update.
	 */
	private static final String DELETE_SESSION_QUERY = "com.eldanex.server.security.session.entity.SecuritySessionStorageManager.DELETE_SESSION_QUERY"; 
	        
	/**
	 * Private constructor that prevents instantiation.
	 */
	private SecuritySessionStorageManager()
	{
	}

	/**
	 * Retrieve and instance of this manager.
	 * 
	 * @return The SecuritySessionStorageManager instance
	 */
	public static final SecuritySessionStorageManager getInstance()
	{
		return _instance;
	}

	/**
	 * Retrieve the id for a new session.
	 * 
	 * @param session The SecuritySession object, used to convey information about the user.
	 * @return The ID for the next session
	 */
	public int retrieveNextSessionId(SecuritySession session, StorageContext _context) throws BaseTeamsException
	{
		// The returned id comes from SESSION_ID_RANDOM, not from the sequence; the sequence value
		// appears only in the debug log.
		log.debug(">>RetrieveNextSessionId");
		// fetch the next value from the sequence using the JDBC connection
		long nextId = SequenceUtil.getNextValueInSequence(SYS_SEQUENCE, _context.getJDBCConnection());
		int nextIntId=SESSION_ID_RANDOM.nextInt();
		// For example, -42 becomes 42, so positive and negative draws map to the same id.
		int nextAbsIntId=Math.abs(nextIntId); // session ids are kept non-negative
		log.debug("<<RetrieveNextSessionId :: Next Id from Database is "+ nextId+" Next ID from Random is "+ nextIntId+ " Abs of next Id is "+nextAbsIntId);
		return nextAbsIntId;
	}

	/**
	 * Retrieve the current number of sessions.
	 * 
	 * @return The current number of sessions.
	 * @throws BaseTeamsException 
	 */
	public int retrieveCurrentSessionCount(SecuritySession session, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>retrieveCurrentSessionCount()");
		// Stays -1 only if an exception leaves the try block, and then the method throws instead
		// of returning it.
		int numSessions = -1;

		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			ps = context.getJDBCConnection().prepareStatement(CURRENT_SESSION_COUNT_SQL);
			rs = ps.executeQuery();

			// A count query always returns one row, so reaching the else branch means the driver
			// returned nothing.
			if (rs.next())
			{
				numSessions = rs.getInt(1);
			}
			else
			{
				String msgId = "message.error.security.query.no.data";
				throw new BaseTeamsException(msgId, "An error occurred executing SQL: " + CURRENT_SESSION_COUNT_SQL);
			}
		}
		catch (SQLException e)
		{
			throwSQLException(e);
		}
		finally
		{
			// Runs on success, on an empty result and on SQLException, so the statement never
			// leaks.
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
		}

		log.trace("<<retrieveCurrentSessionCount()");

		return numSessions;
	}
	
	/**
	 * Returns true only when exactly one stored client session has this session's id and user (or is
	 * the server's own session with that id); zero rows gives false, more than one throws.
	 */
	public boolean authenticateUserSession(SecuritySession session, StorageContext context) throws BaseTeamsException
    {
        log.trace(">>authenticateUserSession()");
        boolean exists = false;
        try
        {
            Session hibernateSession = context.getHibernateSession();
            StringBuilder buf = new StringBuilder();
            buf.append("select count(clientSession.sessionId) ");
            buf.append("from com.eldanex.server.user.entity.ClientSessionEntity clientSession where ");
            // The server's own session (user TSERVER) also stands for the users it acts for, whose
            // sessions CreateImpersonatedServerSessionTask makes with its id.
            buf.append("clientSession.sessionId = :sessionId and (clientSession.userId = :userId or clientSession.userId = 'TSERVER')");
            Query query = hibernateSession.createQuery(buf.toString());
            // The session id and the user it belongs to are both matched.
            query.setLong("sessionId", session.getId());
            query.setString("userId", session.getUserId() == null ? null : session.getUserId().asString());
            Long count = (Long)query.uniqueResult();
            // Duplicate rows for one id break the uniqueness the rest of the class relies on, so
            // they are reported as an error rather than treated as valid.
            if (count > 1)
            {
                String msgId = "message.error.security.query.no.data";
                throw new BaseTeamsException(msgId, "An error occurred executing SQL: " + SESSION_EXISTS_SQL);
            }
            exists = count == 1;
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
        }
        log.trace("<<authenticateUserSession()");
        return exists;
    }

	/**
	 * Save a client session in the database.
	 * 
	 * @param sessionId The client's session id.
	 * @param userId The unique user id generated by the client.
	 * @param username The user's name.
	 * @param clientHost The client host name or IP address.
	 * @param createDate The session creation date.
	 * @param roleName The role name for the user.
	 * @param isWebClient Flag to indicate what type of client the user is.
	 * @throws BaseTeamsException 
	 */
	@Deprecated
	public void saveClientSession(int sessionId, String userId, String username, String clientHost, Date createDate, String roleName, boolean isWebClient, StorageContext context) throws BaseTeamsException {
		// Passes a null SSO token, so sessions saved this way store none.
		saveClientSession(sessionId, userId, username, clientHost, createDate, roleName, isWebClient, null, context);
	}

	/**
	 * Creates one client_sessions row; the ping time starts equal to the login time so a fresh
	 * session is not seen as idle.
	 */
	public void saveClientSession(int sessionId, String userId, String username, String clientHost, Date createDate, String roleName, boolean isWebClient, String ssoToken, StorageContext context) throws BaseTeamsException
	{
		try
		{
			ClientSessionEntity clientSessionEntity = new ClientSessionEntity();
			clientSessionEntity.setSessionId(sessionId);
			clientSessionEntity.setUserId(userId);
			clientSessionEntity.setUserName(username);
			clientSessionEntity.setClientHost(clientHost);
			clientSessionEntity.setLoggedOn(createDate);
			clientSessionEntity.setTimePinged(createDate);
			clientSessionEntity.setGroupName(roleName);
			// The column holds a Y or N flag rather than a boolean.
			clientSessionEntity.setIsWebClient(isWebClient ? "Y" : "N");
			clientSessionEntity.setSsoToken(ssoToken);
			Session hibersession = context.getHibernateSession();
			hibersession.save(clientSessionEntity);
			// Flushes right away so the row is written within this call and a failure surfaces
			// here as a HibernateException.
			hibersession.flush();
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);		
		}
	}

	/**
	 * Remove a client session from the database.
	 * 
	 * @param sessionId The client's session id.
	 * @param userId The unique user id generated by the client.
	 * @throws BaseTeamsException 
	 */
	public void removeClientSession(StorageContext _context, int sessionId, String userId,boolean ignoreError) throws BaseTeamsException
	{
		try
		{
			Session hibersession = _context.getHibernateSession();
			Query delQuery = hibersession.getNamedQuery(DELETE_SESSION_QUERY);
			// Positional parameters: 0 is the session id and 1 the user id, in the order the named
			// query declares them.
			delQuery.setInteger(0,sessionId);
			delQuery.setString(1,userId);
			// A bulk delete; removing no rows is not an error.
			delQuery.executeUpdate();
			hibersession.flush();
		}
		catch(HibernateException e)
		{
			if(ignoreError){
				log.error("Ignoring HibernateException,as it could be due to snapshot isolation error <ART-12211> for sessionId="+sessionId+",userId="+userId+". " +e.getMessage());
			}else{
				log.info("Error removing the Client Session " + sessionId+ " for User id "+userId);
				throwHibernateException(e);
			}
		}
	}

	
	/**
	 * Never returns null: a missing session and a Hibernate failure both become
	 * BaseTeamsException.
	 */
	public ClientSessionEntity retrieveClientSessionEntity(StorageContext _context, Long sessionId) throws BaseTeamsException
	{
		log.trace(">>retrieveClientSessionEntity()");
		if (log.isDebugEnabled())
		{
			log.debug("Loading client session with id " + sessionId);
		}
		ClientSessionEntity sessionEntity;
		try
		{
			sessionEntity = (ClientSessionEntity)_context.getHibernateSession().get(ClientSessionEntity.class, sessionId);
			if (sessionEntity == null)
			{
				String msgId = "message.error.security.invalid.security.session";
				// This exception is not a HibernateException, so it passes the catch below
				// unchanged.
				throw new BaseTeamsException(msgId, "Could not find session with id " + sessionId);
			}
		}
		catch (HibernateException he)
		{
			String msgId = "message.error.security.hibernate.exception";
			throw new BaseTeamsException(msgId, "Unable to load client session with id " + sessionId, he);
		}
		log.trace("<<retrieveClientSessionEntity()");
		return sessionEntity;
	}

	/**
	 * Only Oracle and SQL Server are handled; for any other database type this method does
	 * nothing. A missing session is silently skipped on both paths.
	 */
	public void setLastPingTime(StorageContext _context, Long sessionId) throws BaseTeamsException
	{
		if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle)
		{
			Session hibersession = _context.getHibernateSession();
			try
			{
				// Loading the managed entity and changing it lets the flush write the new ping
				// time without an explicit update.
				ClientSessionEntity entity = ((ClientSessionEntity) hibersession.get(ClientSessionEntity.class, sessionId));
				if (entity != null)
				{
					if(log.isDebugEnabled())
					{
						log.debug("Updating ping time for session: " + sessionId);
					}
					entity.setTimePinged(new Date());
					hibersession.flush();
				}
			}
			catch (HibernateException e)
			{
				throwHibernateException(e);
			}
		}
		else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer)
		{
			PreparedStatement ps = null;
			ResultSet rs = null;
			try
			{
				// A count query always yields one row, so rs.next() is true even when the count is
				// 0; the update that follows then matches no rows.
				ps = _context.getJDBCConnection().prepareStatement("select count(1) from client_sessions where session_id = ?");
				ps.setLong(1, sessionId);
				
				rs = ps.executeQuery();
				if(rs.next())
				{
					if(log.isDebugEnabled())
					{
						log.debug("Updating ping time for session: " + sessionId);
					}
					
					// The first statement is closed before ps is reused; rs is nulled so the
					// finally block does not close it twice.
					JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
					rs = null;
					ps = _context.getJDBCConnection().prepareStatement(CURRENT_SESSION_UPDATE_SQL);
					Calendar cal = Calendar.getInstance();
					java.util.Date date = new java.util.Date();
					cal.setTime(date);
					Timestamp sqlDate = new Timestamp(date.getTime());
					// The Calendar carries the server's default time zone, which the driver uses
					// to convert the timestamp.
					ps.setTimestamp(1, sqlDate,cal);
					ps.setLong(2, sessionId);
					ps.executeUpdate();
				}
			}
			catch (SQLException e)
			{
				throwSQLException(e);
			}
			finally
			{
				JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
			}
		}
	}
	
	/**
	 * Every path here throws; the method never returns normally.
	 */
	private void throwHibernateException(HibernateException e) throws BaseTeamsException
	{
		throwHibernateException(e, null, "Hibernate Exception.");
	}
	private void throwHibernateException(HibernateException e, Map dataMap, String debugMsg) throws BaseTeamsException
	{
		String msgId = "message.error.security.hibernate.exception";
		BaseTeamsException bte = new BaseTeamsException(msgId, debugMsg);
		bte.setData(dataMap);
		bte.initCause(e);
		throw bte;
	}
	
	private void throwSQLException(SQLException e) throws BaseTeamsException
	{
		// SQL errors reuse the Hibernate message id, so callers cannot tell the two apart by
		// message id alone.
		String msgId = "message.error.security.hibernate.exception";
		BaseTeamsException bte = new BaseTeamsException(msgId, "Database SQLException");
		bte.initCause(e);
		throw bte;
	}
	
}
