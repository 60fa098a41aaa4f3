package com.eldanex.server.video.transcode;

import java.sql.Connection;
import java.util.NoSuchElementException;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DataSourceConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Description: The purpose of this class is to avoid creating and
 * destroying the jdbc connection for every job, rather keep a thread safe pool
 * of managed connection for re-use.
 */
public class DatabaseConnectionPool {

	/**
	 * The single instance is created when the class loads, so every caller shares one pool.
	 */
	private static DatabaseConnectionPool dbConnectionPool = new DatabaseConnectionPool();
	private ConnectionFactory connectionFactory;
	private PoolableConnectionFactory poolableConnectionFactory;
	private ObjectPool<PoolableConnection> poolableConnectionPool;
	private GenericObjectPoolConfig connectionPoolConfig;
	private boolean isPoolCreated = false;
	private String userName;
	private String password;
	private DataSource dataSource;
	private String jdbcUrl;
	private String dbType;
	private Integer maxPoolSize;
	private static final String VALIDATE_QUERY = "select 1";
	private static final String VALIDATE_ORACLE_QUERY = "select 1 from DUAL";
	private static final Log log = LogFactory
			.getLog(DatabaseConnectionPool.class);

	/**
	 * This is a singleton class and uses static factory for creating an
	 * instance.
	 */
	private DatabaseConnectionPool() {
	
	}

	/**
	 * This method initializes the connection pool with the required
	 * configuration parameters.
	 * 
	 * @param userName
	 *            is the database user name
	 * @param password
	 *            is the database user's password
	 * @param jbdcUrl
	 *            is the jdbc url to connect to database
	 * @param dbType
	 *            is the database type
	 * @param poolSize
	 *            is the maximum number of connections to create in the pool
	 */
	public void initializeConnectionPool(String userName, String password,
			String jbdcUrl, String dbType, int poolSize) {
		log.trace(">>initializing db connection pool");
		// Only the first call takes effect; later calls with other settings are ignored.
		if (!isPoolCreated) {
			this.userName = userName;
			this.password = password;
		    this.jdbcUrl = jbdcUrl;
			this.dbType = dbType;
			this.maxPoolSize = poolSize;
			this.createPool();
		}
	}

	/**
	 * This method initializes the connection pool with the required
	 * configuration parameters.
	 * 
	 * @param userName
	 *            is the database user name
	 * @param password
	 *            is the database user's password
	 * @param dataSource
	 *            is the data source to connect to database
	 * @param dbType
	 *            is the database type
	 * @param poolSize
	 *            is the maximum number of connections to create in the pool
	 */
	public void initializeConnectionPool(String userName, String password,
			DataSource dataSource, String dbType, int poolSize) {
		log.trace(">>initializing db connection pool");
		if (!isPoolCreated) {
			this.userName = userName;
			this.password = password;
			this.dataSource = dataSource;
			this.dbType = dbType;
			this.maxPoolSize = poolSize;
			this.createPool();
		}
	}

	/**
	 * This method creates the connection pool
	 */
	private void createPool() {
		boolean isRunningLocally = FFMpegUtil.isTranscoderRunningLocally();
		// In local mode connections come from the DataSource; otherwise they come from
		// DriverManager with the jdbc url, so only the matching initializer's values are used.
		if(isRunningLocally)
		{
			// create connection factory using datasource configuration from
			// container
			log.debug("Creating connection pool using datasource configuration..");
			this.connectionFactory = new DataSourceConnectionFactory(
					this.dataSource, userName, password);
		}
		else
		{
			log.debug("Creating connection pool using jdbc driver configuration..");
			this.connectionFactory = new DriverManagerConnectionFactory(jdbcUrl, userName, password);

		}
		// create the poolable connections
		this.poolableConnectionFactory = new PoolableConnectionFactory(
				this.connectionFactory, null);

		// configure the poolable connection factory
		// return the connection only when available in the pool
		this.connectionPoolConfig = new GenericObjectPoolConfig();
		this.connectionPoolConfig.setBlockWhenExhausted(true);
		// validate connections on borrow and while idle
		this.connectionPoolConfig.setTestOnBorrow(true);
		this.connectionPoolConfig.setTestWhileIdle(true);
		log.debug("Creating connection pool with size:" + this.maxPoolSize);
		// allow one connection more than the requested pool size
		this.connectionPoolConfig.setMaxTotal(this.maxPoolSize + 1);

		// create the actual connection pool
		this.poolableConnectionPool = new GenericObjectPool<PoolableConnection>(
				this.poolableConnectionFactory, this.connectionPoolConfig);

		// set the pool that the factory will use to hold connections
		this.poolableConnectionFactory
				.setPool(this.poolableConnectionPool);

		// set the validation query to test the connection status
		this.poolableConnectionFactory
				.setValidationQuery(this.dbType.equalsIgnoreCase("ORACLE") ? VALIDATE_ORACLE_QUERY
						: VALIDATE_QUERY);
		this.isPoolCreated = true;
	}

	/**
	 * This the entry point for retrieving the instance and borrowing
	 * connections from it.
	 * 
	 * @return the singleton connection pool
	 */
	public static DatabaseConnectionPool getInstance() {
		return dbConnectionPool;
	}

	/**
	 * This is a thread safe method that returns the next available connection
	 * in the pool
	 * 
	 * @return Connection that can be borrowed from the pool
	 */
	public Connection borrowConnection() throws NoSuchElementException,
			IllegalStateException, Exception {
		// This blocks while all connections are in use, and fails before initializeConnectionPool
		// has been called because the factory is still null.
		return this.poolableConnectionFactory.getPool().borrowObject();
	}

	/**
	 * This method should be used for closing all the available connections and
	 * free up the resources.
	 */
	public void terminateConnectionPool() {
		log.info("Closing the connection pool..");
		ObjectPool<PoolableConnection> connPool = this.poolableConnectionFactory
				.getPool();
		connPool.close();
		this.isPoolCreated = false;
	}
}
