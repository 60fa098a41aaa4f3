/*
 * Listens on a topic for sub-job completion messages, records the finishing sub job's status and
 * end time, and, once every sub job of the parent job instance is done, asks for the parent job to
 * be restarted. The parent job instance id, login, persistent type, sub-job id and status are read
 * from a map message. A single JDBC transaction then locks and counts the parent's sub-job rows,
 * tallying those already COMPLETED or FAILED, before it updates the finishing row and commits. If
 * the tally then equals the row count, a map message with the parent id, login and persistent type
 * goes to the restart-job destination.
 */
package com.weldero.server.job.subjob.bean;

import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.server.common.entity.DatabaseConfiguration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@MessageDriven(activationConfig = {
		@ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/AfterSubJob"),
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic") })
@Resources({
        @Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:jboss/jdbc/teamsdb"),
        @Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "java:global/jms/TEAMS/events")})
public class SubJobCompletionMDBean implements MessageListener {

	private static final Log log = LogFactory.getLog(SubJobCompletionMDBean.class);

	public void onMessage(Message message) {

		log.trace(">>onMessage");

		// Both counters stay at zero when the lookup or query fails before any row is read, so the
		// check after the database work sends nothing in that case.
		int completedCount = 0;
		int subJobCount = 0;
		// Starts at 0 so the queries still have a value to use if reading the message fails.
		Long parentJobInstanceId = 0L;
		String loginId = null;
		String persistentType = null;
		Long subJobId = null;
		String status = null;

		// Any message that is not a MapMessage throws a ClassCastException out of onMessage, since
		// the cast is outside both try blocks.
		MapMessage mapMessage = (MapMessage) message;
		try {
			parentJobInstanceId = mapMessage.getLong("jobInstanceId");
			loginId = mapMessage.getString("loginId");
			persistentType = mapMessage.getString("persistentType");
			subJobId = mapMessage.getLong("subJobId");
			status = mapMessage.getString("status");
		} catch (JMSException e) {
			// Fields read before the failure keep their values and the rest keep their defaults;
			// processing continues with them.
			log.error(e);
		}

		Connection connection = null;
		try {
			log.debug("Got JDBC connection via JNDI lookup.");
			// The connection comes from a JNDI lookup of CommonDS on every message, not from the
			// jdbc/teamsdb resource declared on the class.
			String datasource = JNDIConstants.DATASOURCE_JNDI_LOCAL_PREFIX + "/jdbc/CommonDS";
			InitialContext context = new InitialContext();
			DataSource ds = (DataSource) context.lookup(datasource);
			connection = ds.getConnection();
			// The row locks below hold until the commit (the datasource takes no part in the bean's transaction).
			connection.setAutoCommit(false);

			PreparedStatement stmt = null;
			
	        // SQL Server takes exclusive row locks through table hints, while other databases use
	        // FOR UPDATE. Either way, concurrent completion messages for the same parent wait on
	        // these rows, so each one counts the statuses left by those that committed before it.
	        if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer){   	
	        	stmt = connection.prepareStatement("SELECT STATUS FROM OTMM_SUB_JOBS WITH (XLOCK,ROWLOCK) WHERE JOB_INSTANCE_ID = " + parentJobInstanceId);	
	        } else {
	        	stmt = connection.prepareStatement("SELECT STATUS FROM OTMM_SUB_JOBS WHERE JOB_INSTANCE_ID = " + parentJobInstanceId + " FOR UPDATE");
	        }

			ResultSet rs = stmt.executeQuery();

			// The finishing sub job's own row is among those counted here and still holds its
			// earlier status, because the update below has not yet run.
			while (rs.next()) {
				subJobCount++;
				String jobStatus = rs.getString(1);
				if ("COMPLETED".equalsIgnoreCase(jobStatus) || "FAILED".equalsIgnoreCase(jobStatus)) {
					completedCount++;
				}
			}

			// The status is written exactly as it arrived in the message and is not checked
			// against COMPLETED or FAILED.
			stmt = connection.prepareStatement("UPDATE OTMM_SUB_JOBS SET STATUS = ?, END_TIME = ? WHERE ID = ?");
			stmt.setString(1, status);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, subJobId);
			stmt.executeUpdate();
			connection.commit();
			// the sub job finishing with this message counts as completed too
			completedCount++;

		} catch (SQLException | NamingException e) {
			log.error("An error occurred while updating completed count.", e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					log.error(e);
				}
			}
		}

		// Example: a parent with 3 sub-job rows, 2 of them already COMPLETED or FAILED. The third
		// sub job's message counts 3 rows and 2 finished rows, adds itself to make 3, and 3 == 3
		// sends the restart. The non-zero check stops a parent with no rows from matching 0 == 0.
		if (subJobCount != 0 && subJobCount == completedCount) {

			Map<String, Object> messageMap = new HashMap<String, Object>();
			messageMap.put("JOB_INSTANCE_ID", parentJobInstanceId);
			messageMap.put("loginId", loginId);
			messageMap.put("persistentType", persistentType);

			try {
				String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/restart-job";
				JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, destinationName, "", 
						JmsUtil.buildMessageListForOneMessageMap(messageMap), true, false);
			} catch (BaseTeamsException e) {
				// A failed send is only logged, so the parent job is not restarted by this
				// message.
				log.error("Unable to send message to restart a job. Job Id - " + parentJobInstanceId);
				LogUtils.logException(e);
			}

		}

		log.trace("<<onMessage");
	}
}
