/*
 * Builds and sends video-export notification emails through TForwardEmail. The success and failure
 * methods compose the subject "Video Export - " plus the export list name and a body led by the
 * caller's message, then pass them to the three-argument sendEmail. That overload, and the
 * two-argument one that also reads the subject from settings, resolve the sender and delegate to
 * the four-argument overload. Only the four-argument overload looks up the mail server setting and
 * actually sends.
 */
package com.eldanex.server.export.transformer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.ExportList;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.TForwardEmail;

public class EmailHelper {

	private static final Log log = LogFactory.getLog(EmailHelper.class.getName());
	/**
	 * Used only by the two-argument sendEmail, as the fallback when the EXPORT/VIDEO/EMAIL_SUBJECT
	 * setting is absent.
	 */
	public static final String DEFAULT_EMAIL_SUBJECT = "Video Export";

	public void sendEmail(String toAddr, String body)
            throws BaseTeamsException {
        log.debug(">>sendEmail() - to: " + toAddr
                                         + " - body:" + body);
        TForwardEmail fEmail = new TForwardEmail();
        fEmail.setDestination(toAddr);
        //From address falls back to the to address when not configured.
        String fromAddr = SystemSettingTaskHelper.getSystemSetting( "EXPORT", "VIDEO", "EMAIL_FROM_ADDRESS");
        if (fromAddr == null)
        {
            fromAddr = toAddr;
        }
        // DEFAULT_EMAIL_SUBJECT is passed as the fourth argument, the fallback value for this
        // lookup.
        String subject = SystemSettingTaskHelper.getSystemSetting( "EXPORT", "VIDEO", "EMAIL_SUBJECT",DEFAULT_EMAIL_SUBJECT);
        sendEmail(toAddr, fromAddr, subject, body);
        log.debug("sendEmail()<<");
    }

    public void sendEmail(String toAddr, String subject, String body)
            throws BaseTeamsException {
        log.debug(">>sendEmail() - to: " + toAddr
                                         + " - body:" + body);
        TForwardEmail fEmail = new TForwardEmail();
        fEmail.setDestination(toAddr);
        //From address falls back to the to address when not configured.
        String fromAddr = SystemSettingTaskHelper.getSystemSetting( "EXPORT", "VIDEO", "EMAIL_FROM_ADDRESS");
        if (fromAddr == null)
        {
            fromAddr = toAddr;
        }
        sendEmail(toAddr,fromAddr, subject, body);
        log.debug("sendEmail()<<");
    }

	/**
	 * Uses both addresses exactly as given, with no fallback, so callers must resolve fromAddr
	 * first.
	 */
	public void sendEmail(String toAddr,String fromAddr,String subject, String body)
            throws BaseTeamsException {
        log.debug(">>sendEmail() - to: " + toAddr + " - from: " + fromAddr  + " - subject: " + subject 
                                         + " - body:" + body);
        // Set the Email subject and recipient
        TForwardEmail fEmail = new TForwardEmail();
        fEmail.setDestination(toAddr);
        fEmail.setFrom(fromAddr);
        fEmail.setSubject(subject);
        fEmail.setBody(body);

        // Every message is flagged as HTML, including the plain-text bodies the success and
        // failure methods build.
        fEmail.setHTML(true);

        String emailServer = SystemSettingTaskHelper.getSystemSetting( "COMMON", "SERVER", "EMAIL_SERVER");
        // A missing server setting stops the send with a BaseTeamsException keyed
        // "error.delivery.transformer.email", before any delivery is attempted.
        if (emailServer == null) {
            log.error("No email server is defined in Tresource: COMMON\\SERVER\\EMAIL_SERVER");
            throw new BaseTeamsException("error.delivery.transformer.email", "No email server is defined in Tresource: COMMON\\SERVER\\EMAIL_SERVER");
        }
        fEmail.setServer(emailServer);
        fEmail.send();
        log.debug("sendEmail()<<");
    }

    public void sendSuccessEmail(String toAddr, String msg, ExportList exportList, List<File> files)
            throws BaseTeamsException {
        log.debug(">>sendSuccessEmail()");
        String subject = "Video Export - " + exportList.getName();
        // The fixed texts are appended straight after msg with no separator, so msg should carry
        // its own trailing spacing.
        StringBuffer msgBuffer = new StringBuffer(msg);

        // An empty element list picks the warning text and ignores files entirely, even if files
        // is non-empty.
        if (exportList.getElementList().isEmpty()){
            msgBuffer.append("An empty export list was submitted!");
            msgBuffer.append("There may have been an error in exporting the assets. Please check the status logs");
        }
        else{
            msgBuffer.append("Your video export request has completed.");
            msgBuffer.append("Output Files : ");
            // Each name is followed by one space, so files a.mp4 and b.mp4 add "a.mp4 b.mp4 ".
            for (File file : files){
                msgBuffer.append(file.getName());
                msgBuffer.append(" ");
            }

        }
        sendEmail(toAddr, subject, msgBuffer.toString());
        log.debug("sendSuccessEmail()<<");
    }

    public void sendFailureEmail(String toAddr, String msg, ExportList exportList, List<File> files, boolean contentFailed, boolean metadataFailed)
            throws BaseTeamsException {
        log.debug(">>sendFailureEmail()");
        String subject = "Video Export - " + exportList.getName();
        StringBuffer msgBuffer = new StringBuffer(msg);
        msgBuffer.append("There was an error during Video Export. Please verify that a valid path was provided.");
        // The condition reduces to contentFailed alone. With contentFailed true, every name in
        // files is listed. With contentFailed false, whether or not metadataFailed is set, the
        // body reports assetProperties.xml instead, e.g. false/true gives " Failed to export
        // assetProperties.xml.".
        if ((contentFailed && metadataFailed) || (contentFailed && !metadataFailed)){
            msgBuffer.append(" The following files failed : ");
            for (File file : files){
                msgBuffer.append(file.getName());
                msgBuffer.append(" ");
            }
        }
        else {
            msgBuffer.append(" Failed to export assetProperties.xml.");
        }
        sendEmail(toAddr, subject, msgBuffer.toString());
        log.debug("sendFailureEmail()<<");
    }
}
