package com.weldero.mediamanager.ha.singleton;

import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.encryption.encryption.DatabaseLoginDataReader;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.server.video.transcode.FFMpegThreadPool;
import com.weldero.server.job.subjob.SubJobProcessor;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.Local;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.sql.DataSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A Singleton that helps manage the lifecycle of Singleton services in an HA environment.
 * 
 * <p>
 * This singleton service manager implements a simple leader election algorithm using a database
 * table (OTMM_SERVICE_MANAGERS). The database table FOR UPDATE lock is used for serializing the
 * election of the cluster master.
 * </p>
 * 
 * <p>
 * The service manager offers a configuration XML (singletons.xml) that must contain a list of
 * service class descriptors. Each service class must implement the SingletonService interface.
 * </p>
 * 
 * <p>
 * The service manager will invoke the startService() on all services. It is up to the service,
 * whether to implement any leader activity, at that point, or later
 * </p>
 */

@Singleton()
@Startup
@Local (ServiceManagerLocal.class)
@Resource (name = "jdbc/HASingletonDS", lookup = "java:jboss/jdbc/HASingletonDS", type = DataSource.class)
public class ServiceManager implements TimedObject, ServiceManagerLocal {
	
	
	private static final Log LOG = LogFactory
			.getLog(ServiceManager.class);

	@Resource
	private SessionContext sessionContext;

	/**
	 * Maps service names against corresponding service classes.
	 */
	private Map<String, Class> serviceDescriptorMap = new ConcurrentHashMap<String, Class>();
	
	/**
	 * Maps service names against corresponding loaded instances of the services.
	 */
	private Map<String, SingletonService> serviceMap = new ConcurrentHashMap<String, SingletonService>();

	private Set<String> serviceManagerNodes;

	private String myId;

	private String myNodeId;

	private DataSource hasingletonDS;

	private boolean started;

	private boolean master = false;

	private static final String COLUMN_ID = "ID";

	private static final String COLUMN_STATUS = "STATUS";

	private static final String COLUMN_LAST_PINGED_TIME = "LAST_PINGED_TIME";

	private static final String TABLE_SERVICE_MANAGERS = "OTMM_SERVICE_MANAGERS";

	private Timer myTimer;

	private int initialTimeLag = -1; // milliseconds

	private int checkinInterval = -1; // milliseconds

	private long maxIdleTime = -1; // Milliseconds

	private boolean subJobProcessorStarted;
	
	public boolean isStarted() {
		return started;
	}
	
	public void setStarted(boolean started) {
		this.started = started;
	}
	
	public boolean isMaster() {
		return master;
	}

	// The id must be unique across the cluster because it is the primary key of this node's row.
	// The timing settings fall back to 10000, 40000 and 120000 ms when a setting is missing or
	// cannot be parsed.
	public ServiceManager() {
		try {
			/*
			 * 'myId' is used to identify the this OTMM node in the cluster - used when the OTMM
			 * node joins or leaves the OTMM cluster. If this system property is not set then we
			 * default to using the canonical host name.
			 */
			myId = System.getProperty("otmm.singleton.svcmgr.id");
			if (myId == null) {
				myId = InetAddress.getLocalHost().getCanonicalHostName();
			}
		} catch (UnknownHostException ex) {
			LOG.warn("Unable to derive default value for service manager id", ex);
			throw new RuntimeException(ex);
		}

		// Setup startup timeout
		StorageContext sc = new com.eldanex.server.storage.internal.StorageContext();
		try{
			final PrefDataId prefDataId = new PrefDataId("COMMON", "SERVER",
					"HA_SINGLETON_SERVICE_MANAGER_STARTUP_LAG");
			final PrefData prefData = SystemStorageManager.getInstance()
					.retrieveSystemSettingsByPrefDataIdTask(prefDataId, sc);
			initialTimeLag = Integer.parseInt(prefData.getValue());
		}catch(Throwable ex){
			LOG.debug("Failed to retrieve system setting for HA_SINGLETON_SERVICE_MANAGER_STARTUP_LAG - defaulting to 10000 ms");
			initialTimeLag = 10000;
		}

		try{
			final PrefDataId prefDataId = new PrefDataId("COMMON", "SERVER",
					"HA_SINGLETON_SERVICE_MANAGER_CHECKIN_INTERVAL");
			final PrefData prefData = SystemStorageManager.getInstance()
					.retrieveSystemSettingsByPrefDataIdTask(prefDataId, sc);
			checkinInterval = Integer.parseInt(prefData.getValue());
		}catch(Throwable ex){
			LOG.debug("Failed to retrieve system setting for HA_SINGLETON_SERVICE_MANAGER_CHECKIN_INTERVAL - defaulting to 40000 ms");
			checkinInterval = 40000;
		}

		try{
			final PrefDataId prefDataId = new PrefDataId("COMMON", "SERVER",
					"HA_SINGLETON_SERVICE_MANAGER_IDLE_TIMEOUT");
			final PrefData prefData = SystemStorageManager.getInstance()
					.retrieveSystemSettingsByPrefDataIdTask(prefDataId, sc);
			maxIdleTime = Integer.parseInt(prefData.getValue());
		}catch(Throwable ex){
			LOG.debug("Failed to retrieve system setting for HA_SINGLETON_SERVICE_MANAGER_IDLE_TIMEOUT - defaulting to 120000 ms");
			maxIdleTime = 120000;
		}
		final String settingsString = String
				.format("Using the following settings for HA Singleton Service managements: Initial Lag : %d, checkin-interval = %d, max idle time: %d ",
						initialTimeLag, checkinInterval, maxIdleTime);
		LOG.info(settingsString);

	}

	// The data source must be looked up before start(), because the first timer callback uses it.
	// MBean registration failures are logged only and do not stop startup.
	@PostConstruct
	private void init() {
		hasingletonDS = (DataSource) sessionContext.lookup("jdbc/HASingletonDS");
		registerSingletonServices();
		start();
		
		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		try {
			ObjectName name = new ObjectName("com.weldero.mediamanager:type=OTMM-HASingleton-ServiceManager");		
			mBeanServer.registerMBean(new OTMMHASingleton(), name);
		} catch (MalformedObjectNameException ex) {
			LOG.warn(ex);
		} catch (InstanceAlreadyExistsException ex) {
			LOG.warn(ex);
		} catch (MBeanRegistrationException ex) {
			LOG.warn(ex);
		} catch (NotCompliantMBeanException ex) {
			LOG.warn(ex);
		}

	}
	
	@Lock(LockType.WRITE)
	public synchronized void start(){
		// start() and stop() hold the container write lock and are also synchronized, so the
		// started flag changes under mutual exclusion.
		if (!started) {
			TimerConfig timerConfig = new TimerConfig();
			// The timer is not persistent, so it disappears with the server instance and is
			// created again only through start().
			timerConfig.setPersistent(false);
			// This overwrites the configured startup lag, so the first check-in always comes 10000
			// ms after start.
			initialTimeLag = 10000;
			
			try {
				// The timer fires first after initialTimeLag ms and then every checkinInterval ms.
				// checkinInterval should stay well below maxIdleTime so that a live master is not
				// taken for idle.
				myTimer = sessionContext.getTimerService().createIntervalTimer(initialTimeLag, checkinInterval, timerConfig);
				started = true;
				LOG.info("Started HA Singleton Service Manager. This node will now participate in the cluster wide HA Singleton Service management.");
			} catch (Throwable th) {
				LOG.error("Failed to start the Service Manager on this node. This node will not participate in the HA Singleton Service management.", th);
			}

		} else {
			LOG.info("The Service manager is already started!");
		}
		
		// The sub-job processor is started at most once for each bean instance, even when start()
		// is called again after stop().
		if(!subJobProcessorStarted){
			SubJobProcessor subJobProcessor = SubJobProcessor.getInstance();
			subJobProcessor.startProcessing();
			subJobProcessorStarted = true;
		}
	}
	
	@Lock(LockType.WRITE)
	public synchronized void stop(){
		// The FFmpeg pool is shut down on every call, even when the manager is not started, and
		// start() does not restart it.
		FFMpegThreadPool.getInstance().getThreadPoolExecutor().shutdownNow();
		if (started) {
			// The timer is cancelled before the services stop, so no check-in can promote this
			// node again while it is leaving.
			myTimer.cancel();
			if (master) {
				stopAllServices();
			} 
			started = false;
			master = false;
			// The row is deleted over a separate DriverManager connection rather than through the
			// HA data source.
			leaveCluster();
			LOG.info("The Service manager has been stopped!");
		}else{
			LOG.info("The Service manager is not running!");
		}
	}

	@Override
	public void ejbTimeout(Timer timer) {
		updateServiceManagerMembership();
	}

	// Reads each service element's name and class attributes from singletons.xml, which sits next
	// to this class. A missing attribute throws NullPointerException, and a class that fails to
	// load is logged and skipped. A later entry with the same name replaces the earlier one.
	private void registerSingletonServices() {

		// Parse the configuration XML to get the list of service classes.
		try {
			// Parse the singletons.xml file for a list of service classes

			InputStream resourceAsStream = getClass().getResourceAsStream(
					"singletons.xml");
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath newXPath = xpathFactory.newXPath();
			NodeList nodelist = (NodeList) newXPath.evaluate("//service",
					new InputSource(resourceAsStream),
					XPathConstants.NODESET);
			int count = nodelist.getLength();

			for (int i = 0; i < count; i++) {
				final Node node = nodelist.item(i);
				final NamedNodeMap attributes = node.getAttributes();
				final String serviceName = attributes.getNamedItem("name")
						.getNodeValue();
				final String serviceClassName = attributes.getNamedItem(
						"class").getNodeValue();

				// Load the service class and create an instance

				try {
					Class serviceClass = Class.forName(serviceClassName);
					serviceDescriptorMap.put(serviceName, serviceClass);
					// Every service is instantiated on every node, but startService is called only
					// on the node that becomes master.
					SingletonService singletonService = (SingletonService) serviceClass
							.newInstance();
					serviceMap.put(serviceName, singletonService);
					LOG.info("Registered Singleton Service : " + serviceName
							+ "/" + serviceClassName);
				} catch (ClassNotFoundException ex) {
					LOG.warn("Failed to resolve service by name "
							+ serviceName, ex);
				} catch (InstantiationException ex) {
					LOG.warn(ex);
				} catch (IllegalAccessException ex) {
					LOG.warn(ex);
				}

			}
		} catch (XPathExpressionException ex) {
			LOG.warn(ex);
		}

	}

	/**
	 * See heading comment.
	 */
	private synchronized void updateServiceManagerMembership() {

		boolean promoteSelfAsMaster = false;
		// The set is rebuilt on each check-in, so it holds only the members seen in this pass.
		serviceManagerNodes = new HashSet<String>();
		String currentMaster = null;
		Connection connection = null;
		boolean usurpMasterShip = false;
		boolean alreadyAGroupMember = false;
		boolean inactive = false;

		PreparedStatement clusterViewLockStmt = null;
		PreparedStatement clusterViewUpdateStmt = null;
		ResultSet clusterViewRs = null;

		if(started){
			try {
				connection = hasingletonDS.getConnection();
				
				// SQL Server takes the exclusive table lock through the TABLOCKX/XLOCK hints,
				// while other databases lock the selected rows with FOR UPDATE.
				if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer ){
					clusterViewLockStmt = connection
							.prepareStatement("SELECT * FROM " + TABLE_SERVICE_MANAGERS + " WITH (TABLOCKX, XLOCK)");
				}else{
					clusterViewLockStmt = connection
							.prepareStatement("SELECT * FROM " + TABLE_SERVICE_MANAGERS + " FOR UPDATE");
				}			

				// 1. Locks the cluster view in exclusive mode and identify the current
				// cluster master. If not present then promote self to be master
				clusterViewRs = clusterViewLockStmt.executeQuery();

				while (clusterViewRs.next()) {
					String svcMgrId = clusterViewRs.getString(COLUMN_ID);
					String status = clusterViewRs.getString(COLUMN_STATUS);
					Timestamp lastPingedTime = clusterViewRs.getTimestamp(COLUMN_LAST_PINGED_TIME);
					if (myId.equals(svcMgrId)) {
						alreadyAGroupMember = true;
						// A row of S for this node while it still runs as master means another
						// node has taken over, so the local services are stopped before this
						// check-in goes on.
						if (status.equals("S")) {
							if (master) {
								stopAllServices();
								master = false;
							}
						} else { //status is "M"
							currentMaster = myId;
							if (!master) {
								promoteSelfAsMaster = true;
							}
						}
					} else {
						//We need to check whether some node has become inactive and is holding master ship.
						//We can do this by looking at the "LAST_PINGED_TIME" and seeing if it's too long ago (maxIdleTime milliseconds ago).
						long idleTime = Calendar.getInstance().getTimeInMillis()
								- lastPingedTime.getTime();
						if (idleTime > maxIdleTime) {
							inactive = true;
							serviceManagerNodes.remove(svcMgrId);
						} else {
							inactive = false;
							serviceManagerNodes.add(svcMgrId);
						}
						if (status.equalsIgnoreCase("M")) {
							currentMaster = svcMgrId;
							// A master row that has gone stale is taken over: this node promotes
							// itself, and further down the stale row is demoted to S.
							if (inactive ) {
								promoteSelfAsMaster = true;
								usurpMasterShip = true;
								
							}

						}
					}
				}
				// When no row holds status M, or the table is empty, this node claims mastership,
				// so the first node to check in on an empty table becomes master.
				promoteSelfAsMaster |= (currentMaster == null);

				String sql = null;
				if (alreadyAGroupMember) {
					// If already a member of this group update the LAST_PINGED_TIME and STATUS
					sql = "UPDATE " + TABLE_SERVICE_MANAGERS
							+ " SET LAST_PINGED_TIME=?, STATUS=? WHERE ID=?";
					clusterViewUpdateStmt = connection.prepareStatement(sql);
					clusterViewUpdateStmt.setTimestamp(1, new Timestamp(Calendar
							.getInstance().getTimeInMillis()));
					// A node that is already master writes M again on every check-in, which
					// refreshes LAST_PINGED_TIME so that other nodes do not see it as idle and
					// take over.
					if (promoteSelfAsMaster | master) {
						//If writing master status then update LAST_PINGED_TIME in the database
						//If node is already a master then it may not have been promoted, but still need to update the LAST_PINGED_TIME
						clusterViewUpdateStmt.setString(2, "M");
					} else {
						clusterViewUpdateStmt.setString(2, "S");
	
					}
					clusterViewUpdateStmt.setString(3, myId);
					clusterViewUpdateStmt.executeUpdate();
					clusterViewUpdateStmt.close();
				} else {
					// Insert a record, recording LAST_PINGED_TIME, STATUS
					sql = "INSERT INTO " + TABLE_SERVICE_MANAGERS + " VALUES(?,?,?)";
					clusterViewUpdateStmt = connection.prepareStatement(sql);
					clusterViewUpdateStmt.setString(1, myId);
					if (currentMaster == null || promoteSelfAsMaster) {
						clusterViewUpdateStmt.setString(2, "M");
					} else {
						clusterViewUpdateStmt.setString(2, "S");
					}
					clusterViewUpdateStmt.setTimestamp(3, new Timestamp(Calendar
							.getInstance().getTimeInMillis()));
					clusterViewUpdateStmt.executeUpdate();
				}

				// This runs after this node's own row has been written as M, so within the locked
				// transaction the table never holds two M rows once the stale master has been
				// demoted.
				if (usurpMasterShip) {
					clusterViewUpdateStmt = connection
							.prepareStatement("UPDATE "
									+ TABLE_SERVICE_MANAGERS
									+ " SET STATUS=? WHERE ID=?");
					clusterViewUpdateStmt.setString(1, "S");
					clusterViewUpdateStmt.setString(2, currentMaster);
					clusterViewUpdateStmt.executeUpdate();
					clusterViewUpdateStmt.close();
				}

			} catch (SQLException ex) {
				LOG.error(ex);
				// On a SQL failure the transaction is rolled back and this node does not promote
				// itself, because the database has not recorded it as master.
				promoteSelfAsMaster = false;
				sessionContext.setRollbackOnly();
			} finally{
				try{
					if(clusterViewRs != null){
						clusterViewRs.close();
					}
				}catch(SQLException sqlEx){
					LOG.warn("Error closing the cluster view result set!", sqlEx);
				}
				
				try{
					if(clusterViewLockStmt != null){
						clusterViewLockStmt.close();
					}
				}catch(SQLException sqlEx){
					LOG.warn("Error releasing cluster view lock statement!", sqlEx);
				}
				
				try{
					if(clusterViewUpdateStmt != null){
						clusterViewUpdateStmt.close();
					}
				}catch(SQLException sqlEx){
					LOG.warn("Error releasing cluster view update statement!", sqlEx);
				}

				try{
					if(connection != null){
						connection.close();
					}
				}catch(SQLException sqlEx){
					LOG.warn("Error releasing DB Connection!", sqlEx);
				}	
			}
					
			// myNodeId is never assigned in this class, so this adds null to the member set handed
			// to the services.
			serviceManagerNodes.add(myNodeId);
			// The services are started only after the connection is closed, so startService runs
			// outside the table lock; master is set only after every service has been asked to
			// start.
			if (promoteSelfAsMaster) {
				currentMaster = myId;
				ServiceContext sc = new ServiceContext();
				sc.setCurrentClusterMembers(serviceManagerNodes);
				sc.setCurrentMaster(currentMaster);
				startAllServices(sc);
				master = true;
				LOG.info("Promoted self as HA Singleton Master - Starting Singleton services on this node...");
			}
		} else {
			LOG.info("Cluster membership activity abandoned as service manager has been stopped.");
		}
	}

	// A failing service is logged and the rest are still started.
	private void startAllServices(ServiceContext serviceCtx) {
		for (Map.Entry<String, SingletonService> serviceEntry : serviceMap.entrySet()) {
			LOG.info("Starting Service " + serviceEntry.getKey());
			try {
				serviceEntry.getValue().startService(serviceCtx);
			} catch (ServiceException ex) {
				LOG.warn("Exception stopping service " + serviceEntry.getKey(),
						ex);
			}
		}
	}

	private void stopAllServices() {

		// All registered services are stopped, whether or not they started successfully.
		for (Map.Entry<String, SingletonService> serviceEntry : serviceMap
				.entrySet()) {
			LOG.info("Stopping Service " + serviceEntry.getKey());

			try {
				serviceEntry.getValue().stopService();
			} catch (ServiceException ex) {
				LOG.warn("Exception stopping service " + serviceEntry.getKey(),
						ex);
			}
		}

	}

	/**
	 * Returns the names (descriptors) of all registered singleton services.
	 */
	@Override
	public String[] getRegisteredServices() {
		return serviceMap.keySet().toArray(new String[0]);
	}

	private void leaveCluster() {
		Connection connection = null;
		PreparedStatement pstmt = null;
		try {
			DatabaseLoginCredentials credentials = null;
			try {
				credentials = (new DatabaseLoginDataReader())
						.getDatabaseLoginData();
			} catch (Exception e) {
				LOG.error("An unknown error occurred" + e);

			}

			String jdbcUrl = Preferences.getPreference("COMMON", "JDBC",
					"JDBC_URL");
			// credentials is still null if reading the login data failed, and the dereference then
			// throws a NullPointerException that the SQLException handler does not catch.
			String dbUserName = credentials.getUser();
			String dbUserPwd = credentials.getPassword();

			connection = DriverManager
					.getConnection(jdbcUrl, dbUserName, dbUserPwd);

			pstmt = connection.prepareStatement("DELETE FROM "
					+ TABLE_SERVICE_MANAGERS + " WHERE ID=?");
			pstmt.setString(1, myId);
			pstmt.executeUpdate();
		} catch (SQLException ex) {
			LOG.error(ex);
		} finally {

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ex) {
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException ex) {
				}
			}
		}

	}

}
