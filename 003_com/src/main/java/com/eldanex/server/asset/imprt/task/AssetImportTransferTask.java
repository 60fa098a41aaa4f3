/*
 * Registers a file transfer for an import job and chooses the path by transfer scheme. For "HTTP"
 * it runs ContentStagedTask for the job within the same request and session. For any other scheme
 * it inserts a TRANSFER_JOB row holding the job id, creation time, scheme and file id list. It
 * then sends a persistent JMS map message to an import file transfer queue, naming the job and the
 * caller's login, domain and sign-on ticket. In that branch the storage context's JDBC connection
 * is closed before returning, and in both branches the returned result carries no result object.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.task.ContentStagedTask;
import com.eldanex.server.storage.StorageContext;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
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
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssetImportTransferTask extends TeamsTask<Boolean>
{
    private static final Log log = LogFactory.getLog(AssetImportTransferTask.class);
    
    
    /**
     * Import job identifier; required by validation, stored as IMPORT_JOB_ID and sent in the
     * message as TRANSFER_JOB_ID.
     */
    private TeamsNumberIdentifier jobId;
    /**
     * Transfer scheme name; required by validation and compared exactly against "HTTP" to pick the
     * branch.
     */
    private String transferScheme;
    /**
     * File id list for the transfer, written to the FILE_ID_LIST CLOB column; validation does not
     * check it.
     */
    private String transferSchemeFileIds;

    
    public AssetImportTransferTask (TeamsNumberIdentifier jobId, String transferScheme, String transferSchemeFileIds) 
    {
        this.jobId = jobId;
        this.transferScheme = transferScheme;
        this.transferSchemeFileIds = transferSchemeFileIds;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("Import Job Id", this.jobId);
        super.assertParameterNotNull("transferScheme", this.transferScheme);
    }
    
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        TaskResult<Boolean> result = new TaskResult<Boolean>();
        
        Clob transferSchemeFileIdListClob = null;
        PreparedStatement pstmt = null;
        
        
        // Exact, case-sensitive match; "http" or any other value takes the database-and-queue
        // branch.
        if (transferScheme.equals("HTTP"))
        {
            ContentStagedTask contentStagedTask = new ContentStagedTask(this.jobId);
            contentStagedTask.execute(request, session);
            
            log.info("Content Staged for Job#" + this.jobId);
        } else {
        
            StorageContext context = request.getStorageContext();
            // The finally block closes this connection whether or not the insert succeeds.
            Connection connection = context.getJDBCConnection();
            int updateCount = 0;
            
            try
            {
                String sql = "INSERT INTO TRANSFER_JOB (IMPORT_JOB_ID, CREATED_DATE, SCHEME, FILE_ID_LIST) VALUES(?, ?, ?, ?)";
                pstmt = connection.prepareStatement(sql);
                
                pstmt.setString(1, this.jobId.getTeamsId());
                // The creation time is the server's current time at the moment of the insert.
                Timestamp createdTimeStamp = new Timestamp(Calendar.getInstance().getTimeInMillis());
                pstmt.setTimestamp(2, createdTimeStamp);
                pstmt.setString(3, this.transferScheme);
                
                // A CLOB holds the id list regardless of its length; it is freed in the finally
                // block.
                transferSchemeFileIdListClob = connection.createClob();
                transferSchemeFileIdListClob.setString(1, this.transferSchemeFileIds);
                pstmt.setClob(4, transferSchemeFileIdListClob);
                
                updateCount = pstmt.executeUpdate();
                
                // The message is built and sent only after executeUpdate returns, so a
                // SQLException from the insert means no message is sent.
                Map<String, Object> messageMap = new HashMap<String, Object>();
                messageMap.put("TRANSFER_JOB_ID", this.jobId.getTeamsId());
                messageMap.put("USER_NAME", session.getLoginName());
                messageMap.put("DOMAIN_NAME", session.getDomainName());
                // sendMessage casts every value to String, so each entry here is expected to be a
                // String or null.
                messageMap.put("OTMM_SSO_TICKET", session.getOtdsValidatedOTMMTicket());
                
                this.sendMessage(messageMap);
                
                // Closing here and again in finally does no harm, because JDBC defines close on an
                // already closed statement as having no effect.
                pstmt.close();
            }
            catch (SQLException ex)
            {
                String errorMessage = "[JobId=" + this.jobId + "; SchemeFileIds=" + this.transferSchemeFileIds + "]";
                // Any SQL failure, including CLOB creation, is rethrown with the job id and file
                // ids in the detail text; a RuntimeException from sendMessage is not caught here,
                // but the finally block still runs.
                throw new BaseTeamsException("##Unable to register transfer job: ", errorMessage, ex);
            }
            finally
            {
                // Cleanup errors are logged at debug level only, so they never replace an
                // exception already in flight.
                try
                {
                    if (transferSchemeFileIdListClob != null)
                    {
                        transferSchemeFileIdListClob.free();
                    }
                    
                    if (pstmt != null)
                    {
                        pstmt.close();
                    }
                    
                    connection.close();
                }
                catch (SQLException ex)
                {
                    log.debug(ex);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Sends the map as one JMS MapMessage. It looks up the XA connection factory and the queue by
     * JNDI name, opens a connection and a session, copies each entry as a string, and sends with
     * persistent delivery. Naming and JMS errors are wrapped in RuntimeException. The producer,
     * session and connection are closed in reverse order of creation, each in its own try, so a
     * failure closing one does not skip the others.
     */
    private void sendMessage(Map<String, Object> map)
    {
        Session session = null;
        MessageProducer messageProducer = null;
        javax.jms.Connection connection = null;
        MapMessage mapMessage = null;
        InitialContext initialContext = null;
        try
        {
            initialContext = EjbJndiUtil.getInitialContext();

            ConnectionFactory connectionFactory = (ConnectionFactory) initialContext
                    .lookup(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME);
            
            
            connection = connectionFactory.createConnection();

            // The first argument true makes the session transacted, so under JMS the acknowledge
            // mode argument is not used.
            session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
            
            Destination dest = (Destination) initialContext
                    .lookup("jms/eldanex/ImportJobFileTransferQueue");

            // Persistent delivery has the provider store the message so that it is not lost if the
            // broker restarts before the message is consumed.
            int deliveryMode = DeliveryMode.PERSISTENT;
            messageProducer = session.createProducer(dest);
            messageProducer.setDeliveryMode(deliveryMode);              
            mapMessage = session.createMapMessage();
            Set entrySet = map.entrySet();
            Iterator iterator = entrySet.iterator();
            Map.Entry entry = null;
            while (iterator.hasNext())
            {
                entry = (Map.Entry) iterator.next();
                mapMessage.setString((String) entry.getKey(), (String) entry
                        .getValue());

            }
            
            messageProducer.send(mapMessage);
            
        }
        catch (NamingException ne)
        {
            throw new RuntimeException(ne);           
        }
        catch (JMSException jmsExp)
        {
            throw new RuntimeException(jmsExp);
        }
        finally
        {
            try
            {

                if (messageProducer != null)
                {
                    messageProducer.close();
                }
            }
            catch (JMSException ex)
            {
            }

            try
            {
                if (session != null)
                {
                    session.close();
                }
            }
            catch (JMSException ex)
            {

            }

            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (JMSException ex)
            {

            }

        }
    }
}
