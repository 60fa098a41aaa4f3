package com.eldanex.server.recent;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.recent.RecentAccessObject;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.UserIdentifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A separate thread processes an internal queue of incoming recent access objects and stores each one in the database.
 * If an object already exists for the user, its access date and note are updated. Else, the new object is inserted into the DB table.
 * After inserting a new record, the user's records beyond the configured limit are deleted (trimmed).
 *
 */
public class RecentAccessObjectProcessor implements Runnable {

    /** The log. */
    private static final Log log = LogFactory.getLog(RecentAccessObjectProcessor.class);
    
    /** Data source to get DB connection. */
    private DataSource dataSource = null;

    /** The internal queue to hold the incoming RecentAccessObject */
    private static ConcurrentLinkedQueue<RecentAccessObject> queue = new ConcurrentLinkedQueue<RecentAccessObject>();
    
    /** Queue processor thread, started when an access object is inserted into the queue */
    private Thread queueProcessor;
    
    /** The allowed maximum number of recent access records per user/object type. Can be changed in the configuration settings */
    private int recentAccessObjectLimit = 10;
    
    
    /** Singleton instance. */
    private static final RecentAccessObjectProcessor instance = new RecentAccessObjectProcessor();

    /**
     * Private constructor to prevent direct creation of the class.
     */
    private RecentAccessObjectProcessor() {
    	// The thread is created here but started only by startProcessing, so nothing runs until
    	// the first object is queued. As a daemon it does not keep the JVM alive.
    	queueProcessor = new Thread(this);
    	queueProcessor.setDaemon(true);
    	
    	// Replaces the field initializer of 10. If the setting is absent, 25 is used. It is read
    	// once, when the singleton is built, so a later change takes effect only after a restart.
    	recentAccessObjectLimit = SystemSettingTaskHelper.getIntSystemSetting(
                "ASSET", "CONFIG", "RECENT_ACCESS_LIMIT", 25);
    	
    	// This may be null if the JNDI lookup fails; getDatabaseConnection retries the lookup on
    	// each use while it stays null.
    	dataSource = getDataSource();

    }
    
    
    /**
     * provides the singleton object of this class.
     *
     * @return the instance
     */
    public static RecentAccessObjectProcessor getInstance() {
        return instance;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
    	log.debug("Starting recent access object processing");
    	
    	// The thread drains the queue and then exits. Once it has terminated, startProcessing must
    	// start a fresh thread for later objects.
    	while (!queue.isEmpty()) {
    		// A null check follows because poll returns null if the queue emptied between isEmpty
    		// and poll.
    		RecentAccessObject recentAccessObject  = queue.poll();
    		Connection conn = null;
    		try {
    			if (recentAccessObject != null) {
    				// Each object gets its own connection, closed in the outer finally, so one
    				// failing object does not affect the rest of the queue.
    				conn = getDatabaseConnection();
    				
    				UserIdentifier userId = recentAccessObject.getUserId();
            		String objectType = recentAccessObject.getObjectType();
            		AssetIdentifier id = recentAccessObject.getId();
            		
            		boolean isObjectExists = false;
            		PreparedStatement preparedStatement = null;
            		
            		try {
            			// Existence is keyed on object id and user only, not on object type.
            			preparedStatement = conn.prepareStatement("select count(*) from OTMM_RECENT_ACCESS_OBJECTS where uoi_id = ? and user_id = ?");
                		preparedStatement.setString(1, id.asString());
                		preparedStatement.setString(2, userId.asString());
                		int count = 0;
                		ResultSet rs = preparedStatement.executeQuery();
                		while (rs.next()) {
                		    count = rs.getInt(1);
                		}
                		
                		// Only an exact count of 1 counts as existing. If the count is 0, or
                		// duplicates give 2 or more, the insert branch runs instead.
                		if (count == 1) {
                			isObjectExists = true;
                		}
                		
        			} catch (SQLException e) {
        				// This is caught by the outer catch below, logged as a warning, and
        				// processing moves on to the next queued object.
        				throw new BaseTeamsException(ErrorCode.COMMON.DATABASE_ERROR, "An error occurred while getting recent access object.", e);
        			} finally {
        				if (preparedStatement != null) {
                			try {
    							preparedStatement.close();
    						} catch (SQLException e) {
    							log.debug("An error occurred while closing the prepared statement.", e);
    						}
                		}
        			}
            		
            		// Reset so that the finally below never closes the statement already closed
            		// above.
            		preparedStatement = null;
            		
            		try {
            			if (isObjectExists) { // If object exists, then updates the existing record with new access date and notes
            				preparedStatement = conn.prepareStatement("update OTMM_RECENT_ACCESS_OBJECTS set access_dt = ?, access_note = ? where uoi_id = ? and user_id = ?");
            				preparedStatement.setTimestamp(1, new Timestamp(recentAccessObject.getAccessDate().getTime()));
            				preparedStatement.setString(2, recentAccessObject.getAccessNote());
            				preparedStatement.setString(3, recentAccessObject.getId().asString());
            				preparedStatement.setString(4, userId.asString());
            				preparedStatement.executeUpdate();
                            
            			} else { // If an object does not exists, then insert the new recent access object
            				// The insert relies on the table's column order: object id, user id,
            				// object type, access date, access note.
            				preparedStatement = conn.prepareStatement("insert into OTMM_RECENT_ACCESS_OBJECTS values (?,?,?,?,?)");
            				preparedStatement.setString(1, recentAccessObject.getId().asString());
            				preparedStatement.setString(2, recentAccessObject.getUserId().asString());
            				preparedStatement.setString(3, recentAccessObject.getObjectType());
            				preparedStatement.setTimestamp(4, new Timestamp(recentAccessObject.getAccessDate().getTime()));
            				preparedStatement.setString(5, recentAccessObject.getAccessNote());
            				preparedStatement.execute();
            			}
        			} catch (SQLException e) {
        				throw new BaseTeamsException(ErrorCode.COMMON.DATABASE_ERROR, "An error occurred while saving or updating the recent access object.", e);
        			} finally {
                		if (preparedStatement != null) {
                			try {
    							preparedStatement.close();
    						} catch (SQLException e) {
    							log.debug("An error occurred while closing the prepared statement.", e);
    						}
                		}
        			}
            		
            		/*---------------------------------------------------------------------------------------------------
            		 * Trimming is only performed after a new entry was added for the user,
            		 * not after an existing recent access object was updated.
            		 *---------------------------------------------------------------------------------------------------*/
            		
            		if (!isObjectExists) {
            	    	// Reset so that a failed prepare cannot cause a second close of the insert
            	    	// statement.
            	    	preparedStatement = null;
            	    	
            	 		// Delete (Trim) excess records from this user's history
            		    try {
            		    	// Delete all rows ranked beyond the limit with a single statement
                	    	String deleteStatment = "delete from OTMM_RECENT_ACCESS_OBJECTS where user_id = ? and uoi_id in (select c.uoi_id from (select uoi_id, ROW_NUMBER() over (order by access_dt desc) as r " +
                	    			"from OTMM_RECENT_ACCESS_OBJECTS where user_id = ? and object_type = ?) c where r > ?)";  
                	    	
            		        // Rows are ranked newest first within this user and object type, and
            		        // those ranked beyond the limit are removed. For example, with a limit
            		        // of 25 and 26 rows, the oldest row (rank 26) is deleted. The outer
            		        // filter repeats the user id so that only this user's rows go.
            		        preparedStatement = conn.prepareStatement(deleteStatment);
            		        preparedStatement.setString(1, userId.asString());
            		        preparedStatement.setString(2, userId.asString());
            				preparedStatement.setString(3, objectType);
            				preparedStatement.setInt(4, recentAccessObjectLimit);       
            	 
            		        // execute delete SQL statement that limits the number of recent access objects per user
            		        preparedStatement.executeUpdate();
            		 
            		    } catch (SQLException e) {
            		        // A trim failure is only logged. The new row stays, so the user
            		        // briefly exceeds the limit until a later insert trims again.
            		        log.warn("An error occurred while tracking recent access object. Object Id - " + recentAccessObject.getId() + " and User id - " + recentAccessObject.getUserId(), e);
            		    } finally {
                    		if (preparedStatement != null) {
                    			try {
        							preparedStatement.close();
        						} catch (SQLException e) {
        							log.debug("An error occurred while closing the prepared statement.", e);
        						}
                    		}
            			}
            		 }
    			}
    		} catch (Exception e) {
    			// This catches any failure for this object, so the loop keeps draining the queue
    			// instead of ending the thread.
    			log.warn("An error occurred while tracking recent access object. Object Id - " + recentAccessObject.getId() + " and User id - " + recentAccessObject.getUserId(), e);
    		} finally {
    			closeDatabaseConnection(conn);
    		}
    	}
    	
    	log.debug("Completed recent access object processing");
    }
    
    /**
     * Thread safe method that can only be seen by one thread at a time.
     * Adds the recent access object to the queue and starts the queue processor if it is not alive.
     * A terminated processor thread is replaced by a new thread.
     * @param recentAccessObject
     */
    public synchronized void startProcessing(RecentAccessObject recentAccessObject){
    	// The queue is static and lock-free, so the running thread may pick this object up even
    	// before the alive check below.
    	queue.add(recentAccessObject);
    	
    	// Synchronization makes sure only one caller decides to start or replace the thread. A
    	// thread that is alive but about to exit can still miss this object; it will then wait
    	// until the next call.
    	if (!queueProcessor.isAlive()) {
    		Thread.State processorState = queueProcessor.getState();
    		if(processorState.compareTo(Thread.State.NEW) == 0) {
    			queueProcessor.start();
    		} else if (processorState.compareTo(Thread.State.TERMINATED) == 0) {
    			// A Thread cannot be restarted once it has terminated, so a new one is built
    			// around the same Runnable.
    			queueProcessor = new Thread(this);
    	    	queueProcessor.setDaemon(true);
    	    	queueProcessor.start();
    		}
        }
    	
    }
    
    /**
	 * Retrieves a Teams JDBC connection, looking up the data source if it is not cached yet.
	 * @return JDBC connection.
	 * @exception Exception
	 */
	private Connection getDatabaseConnection() throws Exception {
		Connection conn = null;

        // This retries a lookup that failed in the constructor. If it fails again, dataSource
        // stays null and getConnection throws, which the caller treats as a failure for that
        // object.
        if(dataSource == null) {
        	dataSource = getDataSource();
        }

        conn = dataSource.getConnection();

        return conn;
	}
	
	private void closeDatabaseConnection(Connection connection) {
		// close connection to cleanup
		try{
			if(connection != null) connection.close();
		} catch (Exception e) {
			log.error("Error while releasing database resources:" + e);
			log.error(ExceptionUtils.getFullStackTrace(e));
		}
	}
	
	/**
	 * Looks up the Teams data source via JNDI.
	 * @return The data source, or null if the lookup fails.
	 */
	public DataSource getDataSource() {
		if (log.isTraceEnabled()) { log.trace(">>getDataSource()");}
		if (log.isDebugEnabled()) {
			log.debug("Getting JDBC connection via JNDI lookup.");
			log.debug("JNDI Data source is [" + JNDIConstants.DATASOURCE_JNDI_LOCAL_PREFIX + "/jdbc/teamsdb" +"].");
			log.debug("Reading encrypted database login data.");
		}
        String datasource = JNDIConstants.DATASOURCE_JNDI_LOCAL_PREFIX + "/jdbc/teamsdb";
		DataSource ds = null;

		try {
			InitialContext context = new InitialContext();

			// Look up our data source
			ds = (DataSource)context.lookup(datasource);
			log.debug("Got JDBC connection via JNDI lookup.");
		}

		// Error obtaining the data source
		catch (NamingException e) {
			// The failure is only logged, and null is returned to the caller.
			String msg = new StringBuffer("Unable to find datasource:").
					append(e).toString();
			log.error(msg);
			log.error(ExceptionUtils.getFullStackTrace(e));
 		}

		if (log.isTraceEnabled()) { log.trace("<<loadJDBCConnection()");}

		return ds;
	}
}
