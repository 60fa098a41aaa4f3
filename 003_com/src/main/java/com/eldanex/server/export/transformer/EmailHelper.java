package com.eldanex.server.export.transformer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.export.ExportList;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.TForwardEmail;

/**
 * Builds and sends export notification emails using server preferences for the sender, subject and
 * mail server.
 */
public class EmailHelper {

	private static final Log log = LogFactory.getLog(EmailHelper.class.getName());

	public final static String DEFAULT_EMAIL_SUBJECT = "Video Export";
    /**
     * Send an email
     * @param toAddr
     * @param body
     */
    public void sendEmail(String toAddr, String body) throws BaseTeamsException {
            log.debug(">>sendEmail() - to: " + toAddr +  " - body:" + body);
            TForwardEmail fEmail = new TForwardEmail();
            fEmail.setDestination(toAddr);
            // A missing sender preference falls back to the recipient address, so the mail appears
            // to come from its receiver.
            String fromAddr = Preferences.getPreference("EXPORT", "VIDEO", "EMAIL_FROM_ADDRESS");
            // if the from address was not found, then default to the toAddr
            if(fromAddr == null){
                    fromAddr = toAddr;
            }
            // get the subject line for the email from a preference
            String subject = Preferences.getPreference("EXPORT", "VIDEO", "EMAIL_SUBJECT", DEFAULT_EMAIL_SUBJECT);
            sendEmail(toAddr, fromAddr, subject, body);
            log.debug("sendEmail()<<");
    }
    /**
     * Send an email
     * @param toAddr
     * @param subject
     * @param body
     */
    public void sendEmail(String toAddr, String subject, String body) throws BaseTeamsException {
            log.debug(">>sendEmail() - to: " + toAddr +  " - body:" + body);
            TForwardEmail fEmail = new TForwardEmail();
            fEmail.setDestination(toAddr);
            String fromAddr = Preferences.getPreference("EXPORT", "VIDEO", "EMAIL_FROM_ADDRESS");
            // if the from address was not found, then default to the toAddr
            if(fromAddr == null){
                    fromAddr = toAddr;
            }
            sendEmail(toAddr, fromAddr, subject, body);
            log.debug("sendEmail()<<");
    }


    /**
     * Send an email
     * @param toAddr
     * @param fromAddr
     * @param subject
     * @param body
     */
    public void sendEmail(String toAddr, String fromAddr, String subject, String body) throws BaseTeamsException {
            // The body is logged in full at debug level.
            log.debug(">>sendEmail() - to: " + toAddr +  " - from: " + fromAddr + " - subject: " + subject +  " - body:" + body);
            TForwardEmail fEmail = new TForwardEmail();
            fEmail.setDestination(toAddr);
            fEmail.setFrom(fromAddr); 
            fEmail.setSubject(subject);
            fEmail.setBody(body);

            // set the email server
            String emailServer = Preferences.getPreference("COMMON", "SERVER", "EMAIL_SERVER");
            // Fails before sending when no mail server is configured. Callers on the failure path
            // then throw this exception instead of their own delivery error.
            if (emailServer == null) {
                log.error("No email server is defined in Tresource: COMMON\\SERVER\\EMAIL_SERVER");
                throw new BaseTeamsException("error.delivery.transformer.email","No email server is defined in Tresource: COMMON\\SERVER\\EMAIL_SERVER");
            }
            fEmail.setServer(emailServer);

            // send the email
            fEmail.send();
            log.debug("sendEmail()<<");
    }


    /**
     * send a sucessful email
     * @param toAddr
     * @param msg
     * @param exportList
     * @param files
     * @throws BaseTeamsException
     */
	public void sendSuccessEmail(String toAddr, String msg, ExportList exportList, List<File> files) throws BaseTeamsException 
	{
		log.debug(">>sendSuccessEmail()");
		String subject = "Video Export - " + exportList.getName();
		StringBuffer msgBuffer = new StringBuffer(msg);
		
		// A non-empty file list is still ignored when the export list has no elements.
		if(exportList.getElementList().isEmpty())
		{
			msgBuffer.append("An empty export list was submitted!");
			msgBuffer.append("There may have been an error in exporting the assets. Please check the status logs");
		}
		else
		{
			msgBuffer.append("Your video export request has completed.");
			msgBuffer.append("Output Files : ");
			
	//		append the file info
			for (File file : files) {
				msgBuffer.append(file.getName());
				msgBuffer.append(" ");
			}
		}
		// send the message
		sendEmail(toAddr, subject, msgBuffer.toString());
		
		log.debug("sendSuccessEmail()<<");
	}
	
	/**
	 * send a failure email
	 * @param toAddr
	 * @param msg
	 * @param exportList
	 * @param files
	 * @throws BaseTeamsException
	 */
	public void sendFailureEmail(String toAddr, String msg, ExportList exportList, List<File> files, boolean contentFailed, boolean metadataFailed) throws BaseTeamsException 
	{
		log.debug(">>sendFailureEmail()");
		String subject = "Video Export - " + exportList.getName();
		StringBuffer msgBuffer = new StringBuffer(msg);
		msgBuffer.append("There was an error during Video Export. Please verify that a valid path was provided.");
		
		// Equivalent to contentFailed alone. When it is false, metadataFailed is assumed and the
		// file list is omitted.
		if(contentFailed && metadataFailed || contentFailed && !metadataFailed)
		{
			msgBuffer.append(" The following files failed : ");
//			append the file info
			for (File file : files) {
				msgBuffer.append(file.getName());
				msgBuffer.append(" ");
			}
		}
		else
			msgBuffer.append(" Failed to export assetProperties.xml.");
		
		sendEmail(toAddr, subject, msgBuffer.toString());
		
		log.debug("sendFailureEmail()<<");
	}
}
