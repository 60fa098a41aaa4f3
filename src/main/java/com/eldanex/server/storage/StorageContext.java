/*
 * Holds the database resources for one unit of work: a Hibernate session opened from a factory
 * that all instances share, and a JDBC connection taken from the container datasource. Each is
 * opened lazily by its getter or can be injected through its setter, and close releases whichever
 * is loaded, the session first. The shared factory is built once, under the class lock, from the
 * Hibernate config file plus credentials from DatabaseLoginData. Read-only mode affects only a
 * session opened after it is set.
 */
package com.eldanex.server.storage;

import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.server.common.entity.DatabaseConfiguration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class StorageContext {
	
	private static final Log log = LogFactory.getLog(StorageContext.class);
	
	/**
	 * Static, so one factory serves all contexts; it stays null until
	 * initializeHibernateSessionFactory or setHibernateSessionFactory fills it.
	 */
	private static SessionFactory _hibernateSessionFactory = null;
	
	//context data
	private Connection _connection;
	private Session _hibernateSession;
	
	/**
	 * Checked only when loadHibernateSession opens a session, so it must be set before the first
	 * getHibernateSession call to have any effect.
	 */
	private boolean _readOnlyMode = false;

	public Session getHibernateSession() throws BaseTeamsException {
		if (_hibernateSession == null) {
			loadHibernateSession();
		}
		return _hibernateSession;
	}
	
	public static void setHibernateSessionFactory(SessionFactory s) {
		log.trace("::setHibernateSessionFactory()");
		_hibernateSessionFactory = s;
	}
	
	public static synchronized void initializeHibernateSessionFactory() throws BaseTeamsException, HibernateException {
		log.trace(">>initializeHibernateSessionFactory()");
		// The method is synchronized and re-checks for null, so concurrent first callers build the
		// factory once and later calls return immediately.
		if (_hibernateSessionFactory == null)
		{
			log.debug("Building Hibernate session factory. Reading encrypted database login data.");
					
			DatabaseLoginCredentials loginData = DatabaseLoginData.getDatabaseLoginData();
		
			// dump logs from the Microsoft MS SQL JDBC driver to help with debugging connectivity issues.
			if ((DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) 
					&& "Y".equals(Preferences.getPreference("COMMON", 
							"SERVER", 
							"ENABLE_MS_JDBC_LOGGING", "N"))) {
				
				// Level.parse accepts names such as FINE or an integer value; an unrecognised
				// value throws IllegalArgumentException, which is not caught here.
				Level logLevel = Level.parse(Preferences.getPreference("COMMON", 
						"SERVER", 
						"MS_JDBC_LOG_LEVEL", "FINE"));
				
				
				ConsoleHandler ch = new ConsoleHandler();
				ch.setFormatter(new SimpleFormatter());
				// The level is set on both the handler and the com.microsoft logger, because a
				// record must pass both filters to reach the console.
				ch.setLevel(logLevel);
				Logger.getLogger("com.microsoft").addHandler(ch);
				Logger.getLogger("com.microsoft").setLevel(logLevel);
			}
			
			
			// The username and password set after configure override any values in the config
			// file, so the connection uses the credentials from the encrypted login data.
			_hibernateSessionFactory = (new Configuration()).configure(DatabaseConfiguration.HIBERNATE_CONFIG_FILE)
			.setProperty("hibernate.connection.username", loginData.getUser())
			.setProperty("hibernate.connection.password", loginData.getPassword())
			.buildSessionFactory();			
			
			log.debug("Build of Hibernate session factory complete.");			
		}
		log.trace("<<initializeHibernateSessionFactory()");
	}
	
	public void setHibernateSession(Session s) {
		_hibernateSession = s;
	}
	
	public Connection getJDBCConnection() throws BaseTeamsException {
		if (_connection == null) {
			loadJDBCConnection();
		}
		return _connection;
	}
	
	public void setJDBCConnection(Connection c) {
		_connection = c;
	}
	
	public boolean isHibernateSessionLoaded() {
		return _hibernateSession != null;
	}
	
	public boolean isJDBCConnectionLoaded() {
		return _connection != null;
	}
	
	public void loadHibernateSession() throws BaseTeamsException {
		log.trace(">>loadHibernateSession()");
		if (_hibernateSession == null) {
			try {
				if (_hibernateSessionFactory == null) {
					initializeHibernateSessionFactory();
				}
				// A HibernateException from building the factory or opening the session is wrapped
				// with the default message key; a BaseTeamsException from reading credentials
				// passes through.
				_hibernateSession =  _hibernateSessionFactory.openSession();		
			} catch (HibernateException he) {			
				throw new BaseTeamsException("message.error.default", "database error", he);
			} 
			
			if (_readOnlyMode) {			 
				// MANUAL flush mode stops Hibernate from flushing pending changes automatically,
				// so the session does no write work unless flush is called explicitly.
				_hibernateSession.setFlushMode(FlushMode.MANUAL);
				log.debug("Hibernate session optimized for read only mode");
			}
		}
		
		// Guarantees the caller a non-null session or an exception.
		if (_hibernateSession == null) {
			throw new BaseTeamsException("message.error.default", "unable to load hibernate session");
		}
		
		log.trace("<<loadHibernateSession()");
	}
	
	public void loadJDBCConnection() throws BaseTeamsException {
		log.trace(">>loadJDBCConnection()");
		if (_connection == null) {
			if (log.isDebugEnabled()) {
				log.debug("Getting JDBC connection via JNDI lookup.");
				log.debug("JNDI Data source is [java:/comp/env/jdbc/teamsdb].");
				log.debug("Reading encrypted database login data.");
			}
			// no connection yet, lookup via JNDI

			try {					
				InitialContext context = new InitialContext();					
				// The java:/comp/env/jdbc/teamsdb name resolves through a resource reference such
				// as the one SystemBean declares; the credentials are passed explicitly to
				// getConnection rather than left to the datasource's own configuration.
				DataSource ds = (DataSource)context.lookup("java:/comp/env/jdbc/teamsdb");					
				DatabaseLoginCredentials loginData = DatabaseLoginData.getDatabaseLoginData();					
				_connection = ds.getConnection(loginData.getUser(), loginData.getPassword());
				log.debug("Got JDBC connection via JNDI lookup.");
					
			} catch (NamingException e) {
					// Naming failures are logged with their stack trace and carry a debug message;
					// SQL failures are only wrapped.
					String msg = new StringBuffer("Unable to find datasource:").append(e).toString();					
					log.error(msg, e);
					BaseTeamsException bte = new BaseTeamsException("message.error.default", "naming error", e);
					bte.setDebugMessage(msg);
					throw bte;
			} catch (SQLException e) {
				throw new BaseTeamsException("message.error.default", "database error", e);
			}
		}
		log.trace("<<loadJDBCConnection()");
	}
	
	public void close() throws BaseTeamsException {
		log.debug(">>close()");
		// The session is closed before the connection, and an exception from the session close is
		// thrown before the connection is reached. The fields keep their references after closing,
		// so the loaded checks still report true.
		if (isHibernateSessionLoaded()) {						
			try {
				log.debug("Closing hibernate session...");				
				this.getHibernateSession().close();
			} catch (HibernateException e) {
				String msg = "Hibernate was unable to close session: " + e;
				BaseTeamsException bte = new BaseTeamsException("message.error.default", "database error", e);
				bte.setDebugMessage(msg);
				throw bte;
			} 				
		}
		
		if (isJDBCConnectionLoaded()) {
			try {				
				this.getJDBCConnection().close();
			} catch (SQLException e) {
				String msg = "Unable to close JDBC connection: " + e;
				BaseTeamsException bte = new BaseTeamsException("message.error.default", "database error", e);
				bte.setDebugMessage(msg);
				throw bte;
			}
		}
		log.debug("<<close()");
	}

	public boolean isReadOnlyMode() {
		return _readOnlyMode;
	}

	public void setReadOnlyMode(boolean readOnlyMode) {
		this._readOnlyMode = readOnlyMode;
	}
}
