package com.eldanex.server.storage.internal;

import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.storage.DatabaseLoginData;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;

/**
 * The default storage provider for accessing data from the teams database
 * through Hibernate and JDBC.
 * 
 * @see com.eldanex.server.storage.StorageContext
 */
public final class StorageContext extends com.eldanex.server.storage.StorageContext
{
    /** The apache log. */
    private static final Log log = LogFactory.getLog(StorageContext.class);

    /** The _hibernate session factory. */
    private static SessionFactory _hibernateSessionFactory;

    /** The _connection. */
    private Connection _connection;

    /** The _hibernate session. */
    private Session _hibernateSession;

    /** The _read only mode. */
    private boolean _readOnlyMode = false;

    /** {@inheritDoc} */
    @Override
    public Session getHibernateSession() throws BaseTeamsException
    {
        // The session is created on first request and reused for the life of this context; close()
        // does not clear it, so a later call returns the closed session.
        if (_hibernateSession == null)
        {
            loadHibernateSession();
        }

        return _hibernateSession;
    }

    /**
     * Sets the hibernate session factory.
     * @param factory The hibernate session factory.
     */
    public static void setHibernateSessionFactory(SessionFactory factory)
    {
        log.trace("::setHibernateSessionFactory()");
        _hibernateSessionFactory = factory;
    }

    /**
     * Initialize the hibernate database connection session factory from a default xml resource file.
     * @throws BaseTeamsException when unable to find the configuration xml resource file, unable 
     * to open it, or password decryption failed.
     * @throws HibernateException When hibernate fails to build a factory given the configuration.
     */
    public synchronized static void initializeHibernateSessionFactory() 
    throws BaseTeamsException, HibernateException
    {       
        log.trace(">>initializeHibernateSessionFactory()");
        
        // The factory is built at most once per class; synchronized makes concurrent first callers
        // wait, so only one builds it and the rest reuse it.
        if (_hibernateSessionFactory == null)
        {
            log.debug("Building Hibernate session factory. Reading encrypted database login data.");
            DatabaseLoginCredentials loginData = DatabaseLoginData.getDatabaseLoginData();
            
            Configuration configuration = new Configuration();
            configuration.configure(DatabaseConfiguration.HIBERNATE_CONFIG_FILE);
            
            // Credentials from the decrypted login data override any username or password in the
            // configuration file, so these two calls must stay after configure().
            configuration.setProperty("hibernate.connection.username", loginData.getUser());
            configuration.setProperty("hibernate.connection.password", loginData.getPassword());
            
            // The registry is built from the configuration's properties after the credentials are
            // set, so the factory sees the overridden login. It is the builder that read the
            // configuration file, so the file's mapping resources reach the factory.
            StandardServiceRegistryBuilder standardServiceRegistryBuilder = 
                    configuration.getStandardServiceRegistryBuilder()
                    .applySettings(configuration.getProperties());
            
            _hibernateSessionFactory = configuration.buildSessionFactory(standardServiceRegistryBuilder.build());
            
            // The session opened here is not kept or closed; loadHibernateSession opens its own
            // session for each context.
            _hibernateSessionFactory.openSession();
            
            log.debug("Build of Hibernate session factory complete.");
        }
        
        log.trace("<<initializeHibernateSessionFactory()");
    }

    /**
     * Sets the hibernate session.
     * @param s The hibernate session.
     */
    public void setHibernateSession(Session s)
    {
        _hibernateSession = s;
    }

    /** {@inheritDoc} */
    @Override
    public Connection getJDBCConnection() throws BaseTeamsException
    {
        // The connection is opened on first request and reused; after close() the closed
        // connection is still returned.
        if (_connection == null)
        {
            loadJDBCConnection();
        }

        return _connection;
    }

    /**
     * Sets the JDBC connection.
     * @param c The JDBC connection.
     */
    public void setJDBCConnection(Connection c)
    {
        _connection = c;
    }

    /**
     * Load a session from the hibernate sesion factory.
     * @throws BaseTeamsException when the session could not be loaded.
     */
    public void loadHibernateSession() throws BaseTeamsException
    {
        log.trace(">>loadHibernateSession()");

        // create Hibernate session from session factory
        if (_hibernateSession == null)
        {
            try
            {
                // The factory is built lazily on first use if no one has called
                // initializeHibernateSessionFactory or setHibernateSessionFactory beforehand.
                if (_hibernateSessionFactory == null)
                {
                    initializeHibernateSessionFactory();
                }
                _hibernateSession = _hibernateSessionFactory.openSession();
            }
            catch (HibernateException he)
            {
                throw new BaseTeamsException("message.error.default", "database error", he);
            }
            // Read only mode only affects a session opened here; a session passed to
            // setHibernateSession, or one already open when the mode is changed, keeps its flush
            // mode.
            if (_readOnlyMode)
            {
                _hibernateSession.setFlushMode(FlushMode.MANUAL);
                log.debug("Hibernate session optimized for read only mode");
            }
        }

        // Reached also when a session already existed, so this only throws if openSession returned
        // null.
        if(_hibernateSession == null)
        {
            throw new BaseTeamsException("message.error.default", "unable to load hibernate session");
        }

        log.trace("<<loadHibernateSession()");
    }

    /**
     * Load the jdbc connection from the data source found by a JNDI lookup,
     * using the encrypted database login data.
     * @throws BaseTeamsException when the data source could not be found or
     * the connection could not be opened.
     */
    public void loadJDBCConnection() throws BaseTeamsException
    {
        log.trace(">>loadJDBCConnection()");

        if (_connection == null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Getting JDBC connection via JNDI lookup.");
                log.debug("JNDI Data source is [java:jboss/jdbc/teamsdb].");
                log.debug("Reading encrypted database login data.");
            }

            // Get access to the DataSource for this Appliation Server
            String datasource = JNDIConstants.DATASOURCE_JNDI_LOCAL_PREFIX + "/jdbc/teamsdb"; 
            
            try
            {
                InitialContext context = new InitialContext();
                // The lookup name is the local JNDI prefix followed by /jdbc/teamsdb; a missing
                // binding surfaces as a NamingException below.
                DataSource ds = (DataSource) context.lookup(datasource);

                DatabaseLoginCredentials loginData = DatabaseLoginData.getDatabaseLoginData();

                // The login is read for each new connection and passed explicitly, rather than
                // relying on credentials held by the data source.
                _connection = ds.getConnection(loginData.getUser(), loginData.getPassword());
                log.debug("Got JDBC connection via JNDI lookup.");

            }
            catch (NamingException e)
            {
                String msg = "Unable to find datasource:" + e;
                log.error(msg, e);
                BaseTeamsException bte = new BaseTeamsException("message.error.default", "naming error", e);
                bte.setDebugMessage(msg);

                throw bte;
            }
            catch (SQLException e)
            {
                throw new BaseTeamsException("message.error.default", "database error", e);
            }
        }

        log.trace("<<loadJDBCConnection()");
    }

    /**
     * Close any hibernate and jdbc resources that have been opened.
     * @throws BaseTeamsException when a resource could not be closed.
     */
    @Override
    public void close() throws BaseTeamsException
    {
        log.debug(">>close()");

        // Only resources already opened are closed, so close() never opens a session or connection
        // just to close it.
        if(isHibernateSessionLoaded())
        {
            try
            {
                log.debug("Closing hibernate session...");
                getHibernateSession().close();
            }
            catch (org.hibernate.HibernateException e)
            {
                String msg = "Hibernate was unable to close session: " + e;
                BaseTeamsException bte = new BaseTeamsException("message.error.default", "database error", e);
                bte.setDebugMessage(msg);

                throw bte;
            }
        }

        // If closing the hibernate session throws, this step is skipped and the JDBC connection
        // stays open.
        if(isJDBCConnectionLoaded())
        {
            try
            {
                getJDBCConnection().close();
            }
            catch (java.sql.SQLException e)
            {
                String msg = "Unable to close JDBC connection: " + e;
                BaseTeamsException bte = new BaseTeamsException("message.error.default", "database error", e);
                bte.setDebugMessage(msg);

                throw bte;
            }
        }

        log.debug("<<close()");
    }

    /**
     * Checks if is hibernate sesion loaded.
     * @return true, if is hibernate sesion loaded
     */
    public boolean isHibernateSessionLoaded()
    {
        return (_hibernateSession != null);
    }

    /**
     * Checks if is jDBC connection loaded.
     * @return true, if is jDBC connection loaded
     */
    public boolean isJDBCConnectionLoaded()
    {
        return (_connection != null);
    }

    /**
     * {@inheritDoc}
     * Places hibernate session in read only mode.
     */
    @Override
    public void setReadOnlyMode(boolean readOnlyMode)
    {
        _readOnlyMode = readOnlyMode;
    }

    /**
     * Checks if is in read only.
     * @return true, if is in read only mode.
     */
    public boolean isReadOnlyMode()
    {
        return _readOnlyMode;
    }
}
