/*
 * Stores a new username and password for one credential set and can then broadcast them so other
 * cluster nodes apply the same change. executeTask checks its three constructor values.
 * writeCredentialData then picks a target from the credential id: four fixed ids go to dedicated
 * writers, and any other id is looked up as stored collaboration credentials and passed to
 * HightailServices. After the write returns, notifyNodesToSyncCredentialFiles sends one JMS
 * broadcast with the id, description, username and password. No broadcast is sent if the sync flag
 * is false or the id is "Hightail Client".
 */
package com.eldanex.server.security.task;

import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.AMDLoginDataWriter;
import com.eldanex.common.encryption.encryption.IndexerLoginDataWriter;
import com.eldanex.common.encryption.encryption.RabbitMQCredentialsWriter;
import com.eldanex.common.encryption.encryption.SMTPAuthenticationDataWriter;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.MessageConstants;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.credentials.Credentials;
import com.eldanex.hightail.services.HightailServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.collaboration.CollaborationCredentials;
import com.weldero.server.collaboration.entity.CollaborationCredentialsEntity;
import com.weldero.server.collaboration.entity.CollaborationCredentialsManager;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import java.io.FileNotFoundException;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateCredentialsTask extends SecurityTask{

    private static final Log log = LogFactory.getLog(UpdateCredentialsTask.class);

    /**
     * The credential set being changed. Only its id and description are read: the id picks the
     * writer, and both fill the sync message.
     */
    Credentials credentials = null;
    /**
     * New login name and password as given by the caller. The SMTP, AMD, indexer and RabbitMQ
     * writers receive them unchanged, while the collaboration branch encrypts the password first.
     */
    String username = null;
    String password = null;
	/**
	 * When false, the write happens on this node alone and no broadcast is sent. The
	 * three-argument constructor leaves it true.
	 */
	private boolean isSendJMSMessageToSync = true; // Cluster Credentials Sync
	private static final String SYNC_CREDENTIALS_MESSAGE_TYPE = "Sync Credentials on all Nodes";

    public UpdateCredentialsTask(Credentials credentials, String username, String password) {
        this.credentials = credentials;
        this.username = username;
        this.password = password;
    }
    
    public UpdateCredentialsTask(Credentials credentials, String username, String password, boolean isSendJMSMessageToSync) {
        this.credentials = credentials;
        this.username = username;
        this.password = password;
        this.isSendJMSMessageToSync = isSendJMSMessageToSync; //Cluster Credentials Sync
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>UpdateCredentialsTask");

        // These checks run before writeCredentialData, ahead of any writer or broadcast.
        assertParameterNotNull("Credentials", this.credentials);
        assertParameterNotNull("Username", this.username);
        assertParameterNotNull("Password", this.password);


		// Hightail credential updates are not synced to the other nodes
		boolean isHightUpdate = credentials.getId().equals("Hightail Client");

        // Encryption and missing-file failures are logged and rethrown, so the caller sees the
        // failure. When the write fails, no sync message is sent, because the exception skips the
        // broadcast.
        try {
            // The write comes before the broadcast, so other nodes are told to sync only after
            // this node's write has returned without an exception. Failures inside the
            // collaboration branch are logged there and not rethrown, so they still lead to a
            // broadcast.
            writeCredentialData(request, session);

			//Cluster Credentials Sync
			if (isSendJMSMessageToSync && !isHightUpdate) {
			notifyNodesToSyncCredentialFiles(session);
			}

        } catch (EncryptionException ee) {
            log.error("Unable to encrypt data");
            throw new BaseTeamsException("message.error.common.internal-processing-error", "Unable to encrypt data", ee);
        } catch (FileNotFoundException e) {
            log.error("Unable to find file");
            throw new BaseTeamsException("message.error.common.internal-processing-error", "Unable to find file", e);
        }

        // The result code is 0 once the write has succeeded.
        TaskResult taskResult = new TaskResult<Void>();
        taskResult.getResultDetails().setResultCode(0);

        log.debug("<<<UpdateCredentialsTask");
        return taskResult;
    }


	//Cluster Credentials Sync
	private void notifyNodesToSyncCredentialFiles(SecuritySession securitySession) throws BaseTeamsException {


		// The payload names the SyncNodesTasks queue under DESTINATION_NAME, but the message
		// itself is sent to the broadcast destination built below.
		// buildMessageListForOneMessageMap packs this map into a single message.
		HashMap<String, Object> messageData = new HashMap<String, Object>();
		messageData.put("DESTINATION_NAME",
				 JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/TEAMS/SyncNodesTasks");

		messageData.put("MESSAGE_TYPE", SYNC_CREDENTIALS_MESSAGE_TYPE);
		messageData.put("PARAMETER__LOGIN_NAME", securitySession.getLoginName());
		messageData.put("WebAdminSyncNodeTask", MessageConstants.WebAdminSyncNodeTaskEnum.SYNC_CREDENTIALS.toString());

		messageData.put("SYNC_JMS_CREDENTIAL_ID", this.credentials.getId());
		messageData.put("SYNC_JMS_CREDENTIAL_DESC", this.credentials.getDescription());
		messageData.put("SYNC_JMS_CREDENTIAL_USER_NAME", this.username);
		// Username and password go into the message exactly as passed to the constructor, not in
		// the encrypted form the collaboration branch produces.
		messageData.put("SYNC_JMS_CREDENTIAL_PWD", this.password);


		//Get destination name
		String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/message-broadcast";


		log.debug("Sending JMS message to stage credential files...");
		// This sends on the XA connection factory with message type MESSAGE_BROADCAST. If sending
		// fails, the local write already made is not undone.
		JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, destinationName, "MESSAGE_BROADCAST",
				JmsUtil.buildMessageListForOneMessageMap(messageData), true);
	}


    /**
     * Dispatch uses exact, case-sensitive matches on the credential id: SMTP_SEC_Srv, AMD_SEC_Srv,
     * index_SEC and RabbitMQ_SEC_Srv each have their own writer. Any other id, including "Hightail
     * Client", falls through to the collaboration lookup.
     */
    private void writeCredentialData(TaskRequest request, SecuritySession session) throws EncryptionException, FileNotFoundException {
        //test for SMTP credentials
        if (credentials.getId().equals("SMTP_SEC_Srv")) {
            SMTPAuthenticationDataWriter smtpWriter = new SMTPAuthenticationDataWriter();
            smtpWriter.setSMTPAuthenticationData(username, password);
        //test for AMD credentials
        } else if (credentials.getId().equals("AMD_SEC_Srv")) {
            AMDLoginDataWriter amdDataWriter = new AMDLoginDataWriter();
			amdDataWriter.setAMDLoginCredentials(username, password);
         //test for Index credentials
        } else if (credentials.getId().equals("index_SEC")) {
            IndexerLoginDataWriter writer = new IndexerLoginDataWriter();
			writer.setIndexerLoginCredentials(username, password);
        // test for RabbitMQ credentials
        } else if (StringUtils.equals("RabbitMQ_SEC_Srv", credentials.getId())) {
        	RabbitMQCredentialsWriter.setRabbitMQCredentials(username, password);
        } else {
            //test for Collaboration credentials
            try {

            	// The credential id serves as the collaboration credentials name, looked up in the
            	// request's storage context.
            	CollaborationCredentialsEntity collabEntity = CollaborationCredentialsManager.getInstance().
							    retrieveCollaborationCredentialsByName(credentials.getId(), request.getStorageContext());
            	// If the entity is missing, or has no id or no credentials, it is skipped without
            	// a log entry, and executeTask still reports success.
            	if (collabEntity != null && collabEntity.getId() != null && collabEntity.getCredentials() != null) {
            		CollaborationCredentials collabCredential = collabEntity.getCredentials();
            		// The stored entity id is copied onto the credentials object, so
            		// updateCredentials receives the record's id along with the new key and the
            		// encrypted value.
            		collabCredential.setId(collabEntity.getId());
            		collabCredential.setAuthKey(username);
            		collabCredential.setAuthValue(CollaborationUtils.encryptString(password));
	                // update Hightail credentials
	                HightailServices.getInstance().updateCredentials(collabCredential, session);
            	}
            } catch (NumberFormatException nfe) {
                // Both handlers log and return normally, so a failed lookup or update never
                // reaches executeTask and does not stop the broadcast.
                log.error("ERROR: Invalid Credentials ID");
            } catch (BaseTeamsException be) {
                log.error("ERROR: Error updating cached Collaboration Credentials");
            }
        }
    }
}
