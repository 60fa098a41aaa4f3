package com.eldanex.server.scheduler.task;

import com.eldanex.common.AppServerInfo;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The Class RetrieveSchedulerInstanceTask, Task to retrieve the scheduler used
 * by the application.
 */
public class RetrieveSchedulerInstanceTask extends TeamsTask<Scheduler> {

	private static String driverDelegate;

	private static String transactionDS;

	private static final String noTransactionDS;

	static {
		// Picks the Quartz SQL delegate that fits the configured database type; any other type
		// falls back to the standard JDBC delegate.
		if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
			driverDelegate = "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate";
		} else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
			driverDelegate = "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate";
		} else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
			driverDelegate = "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
		} else {
			driverDelegate = "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
		}
		
		// two different datasources for TomEE and JBoss.
		if (AppServerInfo.getProperty("APPLICATION_SERVER").equalsIgnoreCase("TomEE")) {
			transactionDS = JNDIConstants.DATASOURCE_JNDI_LOCAL_PREFIX + "/jdbc/schedulerDS";
		} else {
			transactionDS = JNDIConstants.DATASOURCE_JNDI_LOCAL_PREFIX + "/jdbc/teamsdb";
		}
		
		//same for all JNDI calls.
		noTransactionDS = JNDIConstants.DATASOURCE_JNDI_LOCAL_PREFIX + "/jdbc/scheduler-db-no-tx";
	}

	private static final Log log = LogFactory
			.getLog(RetrieveSchedulerInstanceTask.class);

	/**
	 * Construct scheduler task: Instantiates a new retrieve scheduler instance
	 * task.
	 */
	public RetrieveSchedulerInstanceTask() {

	}

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(TaskRequest,
	 *      SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(TaskRequest,
	 *      SecuritySession)
	 */
	@Override
	protected TaskResult<Scheduler> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		// the scheduler retrieved for the application
		Scheduler scheduler = null;

		try {

			log.debug("Retrieving the default scheduler instance for the application...");
			// get the configuration data in a properties object.
			StdSchedulerFactory schedulerFactory = new StdSchedulerFactory(
					this.getQuartzJobStoreCMTConfigProperties());

			// have the scheduler factory retrieve a scheduler
			scheduler = schedulerFactory.getScheduler();

			log.debug("The default scheduler for the application is:"
					+ scheduler.getSchedulerName());
			log.debug("The scheduler instance for the application is:"
					+ scheduler.getSchedulerInstanceId());
		} catch (SchedulerException e) {
			// trigger an exception
			throw new BaseTeamsException(
					"message.error.scheduler.configuration-unknown",
					"Error occurred while configuring scheduler in the application",
					e);
		}

		// now set the result object and return the task's result.
		TaskResult<Scheduler> result = new TaskResult<Scheduler>();
		result.setResultObject(scheduler);

		return result;
	}

	private Properties getBaseQuartzProperties() {
		Properties baseProperties = new Properties();

		baseProperties.put("org.quartz.scheduler.instanceName",
				"OtmmScheduler");
		// AUTO produces a unique id per node, which clustered mode needs so nodes do not clash on
		// the shared tables.
		baseProperties.put("org.quartz.scheduler.instanceId", "AUTO");

		// enable clustering
		baseProperties.put("org.quartz.jobStore.isClustered", "true");
		// SimpleThreadPool keeps a fixed number of threads, set by threadCount below.
		baseProperties.put("org.quartz.threadPool.class",
				"org.quartz.simpl.SimpleThreadPool");
		baseProperties.put("org.quartz.scheduler.skipUpdateCheck", "true");
		// The prefix that should be pre-pended to table names
		baseProperties.put("org.quartz.jobStore.tablePrefix", "otmm_qrtz_");
		// the driver delegate for the configured database
		baseProperties.put("org.quartz.jobStore.driverDelegateClass",
				driverDelegate);

		// The number of Worker Threads in the Thread Pool
		baseProperties
				.put("org.quartz.threadPool.threadCount",
						SystemSettingTaskHelper.getStringSystemSetting(
								"SCHEDULER", "CONFIG", "MAX_SCHEDULER_THREADS",
								"2"));
		// The Threads in the Thread Pool are created as Daemon Threads, if set
		// to true.
		baseProperties.put("org.quartz.threadPool.makeThreadsDaemons", "true");
		// The scheduler's main worker thread or "heartbeat thread" will be
		// set to daemon status ,if set to true.
		baseProperties.put("org.quartz.scheduler.makeSchedulerThreadDaemon",
				"true");

		return baseProperties;
	}

	private Properties getQuartzJobStoreCMTConfigProperties() {

		Properties properties = this.getBaseQuartzProperties();

		// The JobStore implementations which are designed for JTA/managed
		// environments (e.g. an application server in a JTA transaction), and
		// for JDBC transaction handling. They are not very different than
		// JobStoreTX, but do not do any transaction handling themselves
		// (because the JTA transaction will auto-enlist the connections that
		// you use from your datasources).
		properties.put("org.quartz.jobStore.class",
				"org.quartz.impl.jdbcjobstore.JobStoreCMT");

		// the transactional datasource used by the job store
		properties.put("org.quartz.jobStore.dataSource", "otmm-tx");
		// The transactional datasource depends on the server type, chosen in the static block.
		properties.put("org.quartz.dataSource.otmm-tx.jndiURL",
				transactionDS);

		// Quartz also requires a non-transactional datasource.
		properties.put("org.quartz.jobStore.nonManagedTXDataSource", "otmm-no-tx");
		// JobStoreCMT needs this unmanaged datasource for its own locking and cluster check-in
		// work outside the container transaction.
		properties.put("org.quartz.dataSource.otmm-no-tx.jndiURL",
				noTransactionDS);

		return properties;
	}
}
