/*
 * Registers the file transfer for an import job in one of two ways, chosen by the transfer scheme.
 * For the HTTP scheme it looks up the job's managed directory and runs ContentStagedTask on it.
 * For any other scheme it inserts a TRANSFER_JOB row holding the job id, creation time, scheme and
 * file id list through the request's JDBC connection. It then posts a persistent map message with
 * the job id and the caller's login details to the import file transfer queue. The job id and
 * scheme are checked non-null in validateRequestAndParameters, and the returned TaskResult carries
 * no result object in either branch.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.task.ContentStagedTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryByJobIdTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.transfer.TransferSchemeManager;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This task will perform the import file transfer on the jobs.
 * 
 * 
 */
public class AssetImportTransferTask extends TeamsTask<Boolean> {
	private final static Log log = LogFactory
			.getLog(AssetImportTransferTask.class);

	private TeamsNumberIdentifier jobId = null;
	private String transferScheme = null;
	/**
	 * File id list written as given into the FILE_ID_LIST column; the task does not parse it, and
	 * only jobId and transferScheme are checked for null.
	 */
	private String transferSchemeFileIds;

	/**
	 * Will do a batched transfer scheme transfer on the import job id and file
	 * ID list for the passed in transfer scheme.
	 * 
	 * @param jobId
	 *            Import job Id of the job with the files to transfer.
	 * @param transferScheme
	 *            The transfer scheme to use to do the transfer.
	 * @param transferSchemeFileIds
	 *            The file IDs to transfer.
	 */
	public AssetImportTransferTask(TeamsNumberIdentifier jobId,
			String transferScheme, String transferSchemeFileIds) {
		this.jobId = jobId;
		this.transferScheme = transferScheme;
		this.transferSchemeFileIds = transferSchemeFileIds;
	}

	/**
	 * Validate the job ID and transfer scheme are correctly set.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Import Job Id", jobId);
		super.assertParameterNotNull("transferScheme", transferScheme);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		TaskResult<Boolean> result = new TaskResult<Boolean>();
		Clob transferSchemeFileIdListClob = null;
		PreparedStatement pstmt = null;
		// The comparison is case-sensitive: only the exact string HTTP takes the staging branch,
		// so 'http' goes to the database branch.
		if (transferScheme.equals("HTTP")) {
			// The job's working directory is found by its job id, as ImportJobMessageDrivenBean does.
			ManagedDirectory directory = new RetrieveManagedDirectoryByJobIdTask(jobId.getTeamsNumberId()).execute(request, session).getResultObject();
			// Staging is keyed by the managed directory id, not the job id, which is why the
			// directory is looked up first.
			ContentStagedTask contentStagedTask = new ContentStagedTask(directory.getManagedDirectoryId());
			contentStagedTask.execute(request, session);
			log.info("Content Staged for Job#" + jobId);
		} else {
			StorageContext context = request.getStorageContext();
			// This connection is closed in the finally block below, whether or not the insert
			// succeeds.
			Connection connection = context.getJDBCConnection();
			int updateCount = 0;
			try{
				StringBuilder builder = new StringBuilder();
				builder.append("INSERT INTO TRANSFER_JOB (IMPORT_JOB_ID, CREATED_DATE, SCHEME, FILE_ID_LIST) ");
				builder.append("VALUES(?, ?, ?, ?)");
				pstmt = connection.prepareStatement(builder.toString());
			
		
				// IMPORT_JOB_ID takes the string form of the identifier; the same value is sent
				// below as TRANSFER_JOB_ID, linking the queue message to this row.
				pstmt.setString(1, jobId.getTeamsId());

				//add timestamp for row
				java.sql.Timestamp createdTimeStamp = new java.sql.Timestamp(Calendar.getInstance().getTimeInMillis());
				pstmt.setTimestamp(2, createdTimeStamp);

				pstmt.setString(3, transferScheme);
				// On databases other than PostgreSQL and HANA the id list is bound as a Clob
				// created from the connection and freed in the finally block; those two take it as
				// a plain string parameter.
				if (DatabaseConfiguration.DB_TYPE != DatabaseConfiguration.DatabaseType.Postgresql && DatabaseConfiguration.DB_TYPE != DatabaseConfiguration.DatabaseType.HANA) {
				transferSchemeFileIdListClob = connection.createClob();
				transferSchemeFileIdListClob.setString(1, transferSchemeFileIds);
				pstmt.setClob(4, transferSchemeFileIdListClob);
				} 
				else {
				pstmt.setString(4, transferSchemeFileIds);
				}
			
			
			
				// The message is sent only after executeUpdate returns, so an SQL failure during
				// the insert raises BaseTeamsException and no message is posted.
				updateCount = pstmt.executeUpdate();
			
				Map<String,Object> messageMap = new HashMap<String,Object>();
                messageMap.put("TRANSFER_JOB_ID", jobId.getTeamsId());
                messageMap.put("USER_NAME", session.getLoginName());
                messageMap.put("DOMAIN_NAME", session.getDomainName());
                messageMap.put("OTMM_SSO_TICKET", session.getOtdsValidatedOTMMTicket());

                // sendMessage wraps JMS and naming errors in RuntimeException, which the
                // SQLException catch below does not handle, so they reach the caller after the
                // finally block has run.
                sendMessage(messageMap);
                
                
			
				pstmt.close();
			

			}catch(SQLException ex){
				// The job id and file ids go into the exception detail to identify which
				// registration failed.
				String errorMessage = "[JobId=" + jobId + "; SchemeFileIds="+transferSchemeFileIds + "]";
				throw new BaseTeamsException("##Unable to register transfer job: ", errorMessage, ex);
				
			}finally{
                
				try{
					if(transferSchemeFileIdListClob != null)
					{
						transferSchemeFileIdListClob.free();
					}
					if(pstmt != null)
					{
						pstmt.close();
					}
					connection.close();
				}catch(SQLException ex){
					
					// Errors while releasing the Clob, statement or connection are logged at debug
					// level and swallowed, so they do not replace the insert's result or
					// exception.
					log.debug(ex);
				}
			}
		
		}
		return result;
	}

	/**
	 * Sends the passed in values as a map message to the import file transfer
	 * queue.
	 */
	private void sendMessage(Map<String,Object> map){
		Session session = null;
		MessageProducer messageProducer = null;
		javax.jms.Connection connection = null;
		MapMessage mapMessage = null;
		try {

			// The connection factory and the queue are both looked up by JNDI name from this one
			// initial context.
			InitialContext initialContext = EjbJndiUtil.getInitialContext();
			// Get JMS Connection
			ConnectionFactory connectionFactory = (ConnectionFactory) initialContext.lookup(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME);
			connection = connectionFactory.createConnection();
			// Create a transacted session
			session = connection.createSession(/* transacted */true,		
			Session.AUTO_ACKNOWLEDGE);

			Destination dest = (Destination)initialContext.lookup(TransferSchemeManager.IMPORT_FILE_TRANSFER_QUEUE_LOOKUP_STRING);
			//Delivery mode is PERSISTENT so that messages 
			//will not be lost upon server restart/shutdown.
			int deliveryMode = DeliveryMode.PERSISTENT;
			messageProducer = session.createProducer(dest);
			messageProducer.setDeliveryMode(deliveryMode);

			mapMessage = session.createMapMessage();
			Set entrySet = map.entrySet();
			Iterator iterator = entrySet.iterator();
			Map.Entry entry = null;
			while (iterator.hasNext()) {
				entry = (Map.Entry) iterator.next();
				// Every value is cast to String and set with setString, so the map passed in must
				// hold only String keys and values.
				mapMessage.setString((String)entry.getKey(), (String)entry.getValue());
			}
			messageProducer.send(mapMessage);
		} catch (javax.naming.NamingException ne) {
			throw new RuntimeException(ne);
		} catch (JMSException jmsExp) {
			throw new RuntimeException(jmsExp);
		} finally {
			// Producer, session and connection are closed in that order, each in its own try so
			// that one close failure does not stop the others; close errors are ignored.
			try {
				if (messageProducer != null) {
					messageProducer.close();
				}
			} catch (JMSException jmse) {
			}
			try {
				if (session != null) {
					session.close();
				}
			} catch (JMSException jmse) {
			}
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (JMSException jmse) {
			}
		}
	}
}
