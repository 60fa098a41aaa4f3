/*
 * Runs one background daemon thread that takes QUEUED sub jobs for this host from the sub jobs
 * table, marks them STARTED and sends each request as a JMS message to the sub job executor
 * destination. Ids that were sent are kept in a list; after each batch the thread sleeps and
 * re-reads their status until fewer than the configured maximum are active, and the free slots
 * size the next batch. Empty polls raise a retry counter that ends the thread, with up to five
 * extra polls while the subJobsAvailable flag is set. Limits, retry count and check interval come
 * from system settings read once in the constructor.
 */
package com.weldero.server.job.subjob;

import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.net.HostnameUtils;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubJobProcessor implements Runnable {

	private static final Log log = LogFactory.getLog(SubJobProcessor.class);

	/**
	 * A Thread can only be started once, so startProcessing swaps in a new one after this one has
	 * terminated.
	 */
	private Thread queueProcessor;

	/**
	 * Empty polls allowed in a row before the loop stops; replaced by a system setting in the
	 * constructor.
	 */
	private int maxRetryCount = 5;
	
	/**
	 * Cap on sub jobs counted as active at once; also the size of the first batch.
	 */
	private int maxActiveSubJobs = 10; 
	
	// in seconds
	private int subJobsStatusCheckInterval = 15;
	
	/**
	 * Looked up in the constructor; if that lookup fails it stays null and getDatabaseConnection
	 * tries again.
	 */
	private DataSource dataSource = null;
	
	/**
	 * Cleared whenever a batch is found; when set, polling goes on past the retry limit.
	 */
	private boolean subJobsAvailable = false;
	
	/**
	 * Built eagerly, so reading the settings and looking up the data source happen when the class
	 * is initialised.
	 */
	private static final SubJobProcessor instance = new SubJobProcessor();

	private SubJobProcessor() {
		queueProcessor = new Thread(this);
		queueProcessor.setDaemon(true);
		
		maxActiveSubJobs = SystemSettingTaskHelper.getIntSystemSetting(
				"JOB",
				"CONFIG",
				"MAX_ACTIVE_SUB_JOBS",
				10);
		
		maxRetryCount = SystemSettingTaskHelper.getIntSystemSetting(
				"JOB",
				"CONFIG",
				"MAX_RETRY_COUNT_FOR_SUB_JOBS",
				5);
		
		subJobsStatusCheckInterval = SystemSettingTaskHelper.getIntSystemSetting(
				"JOB",
				"CONFIG",
				"SUB_JOBS_STATUS_CHECK_INTERVAL",
				15);
		
		dataSource = getDataSource();
	}

	public static SubJobProcessor getInstance() {
		return instance;
	}

	/**
	 * Retrieves sub jobs from the queue based on the property (if the sub job applicable to this 
	 * server) and submits the sub job requests to the executors in order to start the execution.
	 */
	public void run() {
		log.info("Starting sub jobs processing");
		
		PreparedStatement retrieveStatement = null;
		PreparedStatement updateStatement = null;
		ResultSet result = null;
		boolean jobsAvailable = true;
		// The first batch may fill every slot; later batches shrink by the number of jobs still
		// active.
		int subJobsRetrieveCount = maxActiveSubJobs;
		// Counts poll attempts since the last non-empty batch and decides when the loop stops.
		int retryCount = 0;
		
		Connection conn = null;
		
		try {
			String retrieveSubJobsQuery = null;
			// list to refer to already running sub jobs 
			List<Long> jobIdList = new ArrayList<Long>();
			
			// jobIdList outlives each pass so the wait phase can keep tracking what earlier
			// batches sent.
			while (jobsAvailable) {
				// The three queries differ only in how rows are limited: ROWNUM over an ordered
				// subquery, LIMIT, or TOP. Each takes the oldest QUEUED rows for this host by
				// SUBMIT_TIME, with the batch size appended as an integer and the host bound as a
				// parameter.
				if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
					retrieveSubJobsQuery = new StringBuilder()
						.append("select * FROM ")
						.append("( SELECT ID, SUB_JOB_REQUEST from ")
						.append("OTMM_SUB_JOBS where STATUS='")
						.append("QUEUED")
						.append("' and SERVER_HOST = ? order by SUBMIT_TIME asc")
						.append(" ) WHERE ROWNUM <=").append(subJobsRetrieveCount)
						.toString();
				}else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
                    retrieveSubJobsQuery = new StringBuilder()
                            .append("SELECT ID, SUB_JOB_REQUEST from ")
                            .append("OTMM_SUB_JOBS where status='")
                            .append("QUEUED")
                            .append("' and SERVER_HOST = ? order by SUBMIT_TIME asc")
                            .append(" LIMIT ").append(subJobsRetrieveCount)
                            .toString();
				} else {
					retrieveSubJobsQuery = new StringBuilder()
						.append("select TOP ").append(subJobsRetrieveCount)
						.append(" ID, SUB_JOB_REQUEST from ")
						.append("OTMM_SUB_JOBS where STATUS='")
						.append("QUEUED")
						.append("' and SERVER_HOST = ? order by SUBMIT_TIME asc")
						.toString();
				}
				
				// Insertion order keeps the submit-time order, so update parameters and messages
				// follow the oldest job first.
				Map<Long, String> subJobsMap = new LinkedHashMap<Long, String>();
				try {
					
					// A null data source makes this fail with a non-SQL exception that only the
					// outer handlers catch, which ends the run.
					conn = getDatabaseConnection();
					if (log.isDebugEnabled()) {
						log.debug("Executing sub jobs retrieve query:"
								+ retrieveSubJobsQuery);
					}

					retrieveStatement = conn
							.prepareStatement(retrieveSubJobsQuery);
					
					retrieveStatement.setString(1, HostnameUtils.getHostname());
					
					retryCount++;
					
					result = retrieveStatement.executeQuery();
					if (result != null) {
						while (result.next()) {
							String subJobRequest = null;
							if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
								// On Oracle the request column is read as an XML object and
								// converted to text; other databases return the text directly.
								XMLType xmlType = XMLType
										.createXML((OPAQUE) result
												.getObject("SUB_JOB_REQUEST"));
								if (xmlType != null) {
									subJobRequest = xmlType.getStringVal();
								}
							} else {
								subJobRequest = result
										.getString("SUB_JOB_REQUEST");
							}
							
							Long subJobId = null;
							// ID comes back as BigDecimal or Long depending on the driver; both
							// become Long so map keys and list entries compare equal.
							Object obj = result.getObject("ID");
							if(obj instanceof BigDecimal){
								subJobId = new Long(((BigDecimal)obj).longValue());
							}else{
								subJobId = (Long)obj;
							}
							
							subJobsMap.put(subJobId, subJobRequest);
						}
					}
				} catch (SQLException e) {
					// Rows read before the error are still sent; if none were read, the pass
					// counts as an empty poll.
					log.error("Database error occurred while retrieving sub jobs:"
							+ ExceptionUtils.getFullStackTrace(e));
				} finally {
					closeStatement(retrieveStatement);
				}
				
				if (subJobsMap != null && subJobsMap.size() > 0) {
					log.debug("Count of sub jobs retrieved for processing:"
							+ subJobsMap.size());
					
					// A found batch resets the empty-poll count and clears the availability flag.
					retryCount = 0;
					subJobsAvailable = false;
					
					// update the status of jobs to 'STARTED' and send the job requests to topic
					
					StringBuilder updateQuery = new StringBuilder("update OTMM_SUB_JOBS set ")
						.append("status='").append("STARTED")
						.append("', start_time = ? ")
						.append("where status='").append("QUEUED")
						.append("' and id in ");
					
					// One placeholder per id: three ids give "(? ,? ,? ," and removing the
					// trailing comma then appending ")" yields "(? ,? ,? )". Ids join the tracking
					// list here, before the update runs.
					StringBuilder inClause = new StringBuilder("(");
					for (Long id : subJobsMap.keySet()) {
						inClause.append("? ,");
						jobIdList.add(id);
					}
					
					// remove the extra comma in the end
					inClause.deleteCharAt(inClause.length() - 1);
					inClause.append(")");
					
					updateQuery.append(inClause);
					
					int rowsUpdated = 0;
					Timestamp startTime = new Timestamp(System.currentTimeMillis());
					
					try {
						if (log.isDebugEnabled()) {
							log.debug("Executing sub jobs update query:"
									+ updateQuery.toString());
						}

						updateStatement = conn
								.prepareStatement(updateQuery.toString());

						// Parameter 1 is the start time, so ids are bound from 2 in the same map
						// order used to build the placeholders.
						updateStatement.setTimestamp(1, startTime);
						int j = 0;
						for (Long id : subJobsMap.keySet()) {
							updateStatement.setLong(j + 2, id);
							j++;
						}
						
						rowsUpdated = updateStatement.executeUpdate();
					
					} catch (SQLException e) {
						log.error("Database error occurred while updating sub job status:"
								+ ExceptionUtils.getFullStackTrace(e));
					} finally {
						closeStatement(updateStatement);
					}
					
					if(log.isTraceEnabled()){
						log.trace("Number of rows updated:" + rowsUpdated);
					}
					
					// A mismatch is only logged; every retrieved id is still sent below.
					if(rowsUpdated != subJobsMap.size()){
						log.warn("Could not update all the intended rows. Number of rows updated is:"
							+ rowsUpdated + " but expected is:" + subJobsMap.size());
					}
					
					// send each sub job request to the executor destination
					for (Long id : subJobsMap.keySet()) {
						
						if (log.isDebugEnabled()) {
							log.debug("Sending message to topic to start the sub job execution. Sub Job Id: "
									+ id);
						}

						Map<String, Object> messageMap = new HashMap<String, Object>();
						messageMap.put("subJobId", id);
						messageMap.put("subJobRequest", subJobsMap.get(id));
						
						String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX
								+ "/jms/opentext/SubJobExecutor";

						try {
							JmsUtil.sendMessages( JmsUtil.CONNECTION_FACTORY_JNDI_NAME, destinationName, "subJob",
									JmsUtil.buildMessageListForOneMessageMap( messageMap ) , false, false);
						} catch (Exception e) {
							log.error("Error while sending sub job request, returning it to the queue. Sub Job Id: "
									+ id + " " + ExceptionUtils.getFullStackTrace(e));
							// Uses the still-open batch connection; the id stays in jobIdList.
							requeueSubJob(conn, id);
						}
					}
				}
				

				closeDatabaseConnection(conn);
				
				// The wait phase runs only while some sent id is still tracked.
				if(jobIdList != null && jobIdList.size() > 0){
					// wait until fewer than the maximum number of sub jobs are active
					boolean wait = true;
					while (wait) {
						if (log.isDebugEnabled()) {
							log.debug("Waiting for "
									+ subJobsStatusCheckInterval
									+ " seconds before checking the status of sub jobs.");
						}
						
						try {
							// The interval is in seconds; an interrupt is logged and the check
							// proceeds.
							Thread.sleep(subJobsStatusCheckInterval * 1000);
						} catch (InterruptedException e1) {
							log.warn(e1);
						}
						
						// Each status check opens its own connection and closes it in the finally
						// block below.
						conn = getDatabaseConnection();
						
						// check the status of jobs in list
						StringBuffer retrieveStmt = new StringBuffer();
						retrieveStmt
								.append("SELECT ID, START_TIME, STATUS FROM OTMM_SUB_JOBS ")
								.append("WHERE ID in ");
						StringBuilder inClause = new StringBuilder("(");
						for (Long id : jobIdList) {
							inClause.append("? ,");
						}
						
						// remove the extra comma in the end
						inClause.deleteCharAt(inClause.length() - 1);
						inClause.append(")");

						retrieveStmt.append(inClause);

						PreparedStatement stmt = null;
						
						int totalActiveJobs = 0;
						
						try {
							stmt = conn
									.prepareStatement(retrieveStmt.toString());
							int j = 0;
							for (Long id : jobIdList) {
								stmt.setLong(j + 1, id);
								j++;
							}
							ResultSet rs = stmt.executeQuery();
							if (rs != null) {
								while (rs.next()) {
									String status = rs.getString("STATUS");
									Long subJobId = null;
									Object obj = rs.getObject("ID");
									if(obj instanceof BigDecimal){
										subJobId = new Long(((BigDecimal)obj).longValue());
									}else{
										subJobId = (Long)obj;
									}
									
									// Finished jobs leave the list and are not counted as active.
									if (("COMPLETED").equalsIgnoreCase(status)
											|| ("FAILED").equalsIgnoreCase(status)) {
										// remove completed jobs
										jobIdList.remove(subJobId);
									} else {
										Timestamp startDate = rs.getTimestamp("START_TIME");
										Calendar cal = Calendar.getInstance();
										cal.setTime(startDate);
										
										// jobs running longer than 30 minutes are treated as stuck
										cal.add(Calendar.MINUTE, 30);
										
										// A job started 31 minutes ago drops out of the list but
										// still counts as active for this check.
										if(System.currentTimeMillis() > cal.getTimeInMillis()){
											// stop tracking the stuck job
											jobIdList.remove(subJobId);
										}
										totalActiveJobs++;
									}
								}
							}
						} catch (SQLException e) {
							log.error("Database error occurred while retrieving sub job status:"
									+ ExceptionUtils.getFullStackTrace(e));
						} finally {
							closeStatement(stmt);
							closeDatabaseConnection(conn);
						}
						
						// apply the total active jobs count
						subJobsRetrieveCount = maxActiveSubJobs - totalActiveJobs;
						
						if (subJobsRetrieveCount > 0) {
							wait = false;
						} 
					}
					// Skips the retry checks, so cycles spent tracking jobs never count as empty
					// polls.
					continue;
				}
				
				// With a limit of 5, the sixth empty poll in a row stops the loop.
				if (retryCount > maxRetryCount) {
					jobsAvailable = false;
				}
				
				// keep polling for a while if sub jobs are flagged as available
				if(!jobsAvailable && subJobsAvailable 
						&& retryCount <= maxRetryCount + 5){
					try {
						Thread.sleep(subJobsStatusCheckInterval * 1000);
					} catch (InterruptedException e) {
						log.warn(e);
					}
					jobsAvailable = true;
				}
				
				// next batch size accounts for sub jobs that are still running
				subJobsRetrieveCount = maxActiveSubJobs - jobIdList.size();
			}
		} catch (SQLException e) {
			// Any exception here ends the loop and the thread; startProcessing can later run a new
			// one.
			log.error("Database error occurred while retrieving jobs:"
				+ ExceptionUtils.getFullStackTrace(e));
		} catch (Exception e) {
			log.error("Database error occurred while retrieving jobs:"
				+ ExceptionUtils.getFullStackTrace(e));
		} finally {
			closeStatement(retrieveStatement);
			closeDatabaseConnection(conn);
		}
		log.info("Completed sub jobs processsing");
	}
	
	/**
	 * <p>Instantiates thread and start processing.</p>
	 */
	public void startProcessing() {
		// isAlive filters quickly; the state is then checked under the lock so two callers can't
		// both start or replace the thread. Running or waiting threads are left alone.
		if (!queueProcessor.isAlive()) {
			synchronized (this) {
				Thread.State processorState = queueProcessor.getState();
				
				if (processorState.compareTo(Thread.State.NEW) == 0) {
					queueProcessor.start();
				} else if (processorState.compareTo(Thread.State.TERMINATED) == 0) {
					queueProcessor = new Thread(this);
					queueProcessor.setDaemon(true);
					queueProcessor.start();
				}
			}
		}
	}

	/**
	 * Gets the data source and then retrieves the SQL connection.
	 * @return the connection to database
	 * @throws Exception - in case any errors occur obtaining the connection
	 */
	private Connection getDatabaseConnection() throws Exception {
		// Retries the JNDI lookup if it failed in the constructor.
		if(dataSource == null){
			dataSource = getDataSource();
		}
		
		return dataSource.getConnection();
	}

	/**
	 * Sets a sub job that could not be sent back to QUEUED so that a later poll picks it up again.
	 * @param conn the JDBC connection to use
	 * @param id the sub job id
	 */
	private void requeueSubJob(Connection conn, Long id) {
		PreparedStatement stmt = null;
		try {
			// Matching on STARTED leaves a row untouched if its status has changed since it was
			// claimed.
			stmt = conn.prepareStatement("update OTMM_SUB_JOBS set status='QUEUED' where id = ? and status='STARTED'");
			stmt.setLong(1, id);
			stmt.executeUpdate();
		} catch (Exception e) {
			log.error("Database error occurred while returning sub job to the queue:"
					+ ExceptionUtils.getFullStackTrace(e));
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Closes the connection obtained from the database.
	 * @param connection the JDBC connection to be closed
	 */
	private void closeDatabaseConnection(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			log.error("Error while releasing database resources:" + e);
			log.error(ExceptionUtils.getFullStackTrace(e));
		}
	}

	/**
	 * Closes the prepared statement.
	 * @param statement prepared statement instance
	 */
	private void closeStatement(Statement statement) {
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (Exception e) {
			log.error("Error while closing the prepared statement:" + e);
			log.error(ExceptionUtils.getFullStackTrace(e));
		}
	}

	/**
	 * Gets the JNDI data source.
	 * @return DataSource the data source to access the database
	 */
	public DataSource getDataSource() {
		log.trace(">>getDataSource()");
		if (log.isDebugEnabled()) {
			log.debug("Getting JDBC connection via JNDI lookup.");
			log.debug("JNDI Data source is [java:jboss/jdbc/teamsdb].");
			log.debug("Reading encrypted database login data.");
		}
		
		// The name is built from the local JNDI prefix; a failed lookup is logged and null
		// returned.
		String datasource = JNDIConstants.DATASOURCE_JNDI_LOCAL_PREFIX
				+ "/jdbc/teamsdb";

		DataSource ds = null;
		try {
			InitialContext context = new InitialContext();
			ds = (DataSource) context.lookup(datasource);

			if (log.isDebugEnabled())
				log.debug("Got JDBC connection via JNDI lookup.");
		} catch (NamingException e) {
			String msg = new StringBuffer()
					.append("Unable to find datasource:").append(e).toString();
			log.error(msg);
			log.error(ExceptionUtils.getFullStackTrace(e));
		}
		log.trace("<<loadJDBCConnection()");
		return ds;
	}

	public boolean isSubJobsAvailable() {
		return subJobsAvailable;
	}

	/**
	 * Setting true lets run keep polling past the retry limit, as described at the polling check.
	 */
	public void setSubJobsAvailable(boolean subJobsAvailable) {
		this.subJobsAvailable = subJobsAvailable;
	}
}
