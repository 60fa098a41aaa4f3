/*
 * Builds one list describing stored credential sets. On a non-container server it first adds three
 * fixed entries, for the SMTP mail server, the indexer login and RabbitMQ, each with an id, a
 * username from its encrypted reader, a description and a collaboration flag of false. It then
 * appends one entry per collaboration credential from CollaborationCredentialsManager, with the
 * decrypted auth value as password and the flag true. The list is returned as the result object
 * with code 0.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.IndexerLoginCredentials;
import com.eldanex.common.encryption.encryption.IndexerLoginDataReader;
import com.eldanex.common.encryption.encryption.RabbitMQCredentials;
import com.eldanex.common.encryption.encryption.RabbitMQCredentialsReader;
import com.eldanex.common.encryption.encryption.SMTPAuthenticationData;
import com.eldanex.common.encryption.encryption.SMTPAuthenticationDataReader;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.credentials.Credentials;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.system.services.SystemServices;
import com.weldero.server.collaboration.entity.CollaborationCredentialsEntity;
import com.weldero.server.collaboration.entity.CollaborationCredentialsManager;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllCredentialsTask extends SecurityTask {

	private static final Log log = LogFactory.getLog(RetrieveAllCredentialsTask.class);

	@Override
	protected TaskResult<List<Credentials>> executeTask(TaskRequest taskRequest, SecuritySession session)
			throws BaseTeamsException {

		log.info(">>>RetrieveAllCredentialsTask");
		// Container deployments skip the three fixed entries, so their list holds only
		// collaboration credentials.
		boolean isContainer = SystemServices.getInstance().isOTMMServerDeployedAsContainer(session);
		List<Credentials> allCredentials = new ArrayList();
		// Shared by the three fixed entries; an IOException leaves it unchanged. Example: if the
		// SMTP read yields "mail" and the indexer read throws IOException, the indexer entry also
		// gets "mail"; if the first read throws IOException, the SMTP username stays null.
		String user = null;

		if (isContainer == false) {
			// SMTP EMAIL SERVER CREDENTIALS
			try {
				SMTPAuthenticationData smtpAuthenticationData = SMTPAuthenticationDataReader
						.getSMTPAuthenticationData();
				user = smtpAuthenticationData.getUsername();
			} catch (EncryptionException ee) {
				// An EncryptionException gives an empty username, while an IOException is only
				// logged; the entry is added in both cases.
				user = "";
			} catch (IOException ioe) {
				log.error("IO exception while receiving all credentials");
			}
			Credentials credentials = new Credentials();
			// RetrieveCredentialsByIdTask matches these fixed ids when no collaboration credential
			// has the requested name.
			credentials.setId("SMTP_SEC_Srv");
			credentials.setUsername(user);
			credentials.setDescription("Email server credentials");
			// No password is set on the fixed entries; only collaboration entries receive one.
			credentials.setCollabTool(false);
			allCredentials.add(credentials);

			// OTMM INDEXER CREDENTIALS
			try {
				IndexerLoginCredentials indexerLoginCredentials = new IndexerLoginDataReader()
						.getIndexerLoginCredentials();
				user = indexerLoginCredentials.getUser();
			} catch (EncryptionException ee) {
				user = "";
			} catch (IOException ioe) {
				log.error("IO exception while receiving all credentials");
			}
			credentials = new Credentials();
			credentials.setId("index_SEC");
			credentials.setUsername(user);
			credentials.setDescription("Indexer login to OTMM");
			credentials.setCollabTool(false);
			allCredentials.add(credentials);

			// RABBIT MQ CREDENTIALS
			try {
				RabbitMQCredentials rabbitMQCredentials = RabbitMQCredentialsReader.getRabbitMQCredentials();
				user = rabbitMQCredentials.getUser();
			} catch (EncryptionException ee) {
				user = "";
			} catch (IOException ie) {
				log.error("IO exception while receiving all credentials");
			}

			credentials = new Credentials();
			credentials.setId("RabbitMQ_SEC_Srv");
			credentials.setUsername(user);
			credentials.setDescription("RabbitMQ server credentials");
			credentials.setCollabTool(false);
			allCredentials.add(credentials);
		}

		// COLLABORATION CREDENTIALS/TOKENS
		List<CollaborationCredentialsEntity> collaborationCredentials = CollaborationCredentialsManager.getInstance()
				.retrieveAllCollaborationCredentials(taskRequest.getStorageContext());

		// The auth key becomes the username and the decrypted auth value the password, so the
		// result carries the decrypted secret.
		for (CollaborationCredentialsEntity cred : collaborationCredentials) {
			Credentials credentials = new Credentials();
			credentials.setId(cred.getCredentials().getCredentialName());
			credentials.setDescription(cred.getCredentials().getDescription());
			credentials.setUsername(cred.getCredentials().getAuthKey());
			credentials.setPassword(CollaborationUtils.decryptString(cred.getCredentials().getAuthValue()));
			credentials.setCollabTool(true);
			allCredentials.add(credentials);
		}

		TaskResult<List<Credentials>> taskResult = new TaskResult<>();
		// Set to 0 regardless of read failures above, which show only in the log or as empty or
		// carried-over usernames.
		taskResult.getResultDetails().setResultCode(0);
		taskResult.getResultDetails().setResultObject(allCredentials);
		log.info("<<<RetrieveAllCredentialsTask");

		return taskResult;
	}

}
