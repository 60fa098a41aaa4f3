/*
 * Uploads a job's files over FTP and, if the upload's return code is not negative, sends an
 * e-mail. The e-mail body can be extended with link text built from MessageFormat templates.
 * Settings are copied from the transformer instance's attribute values into the inherited value
 * map, keyed by argument number. The FTP_ARGS ordinals map to argument numbers 1 to 8, and the
 * EMAIL_ARGS follow from 9. The result always carries an empty transformed-file list, and success
 * is set only after the e-mail is sent.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;

import java.io.File;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;

import evsara.common.common.TForwardEmail;
import evsara.common.common.TForwardFTP;

/**
 * Delivery transformer that uploads the files over FTP and then sends
 * an e-mail built from the configured link templates.
 */
public class DeliverFTPLinkTemplate extends AbstractManagedDirectoryDeliveryTransformer {
	private static final Log log = LogFactory.getLog(DeliverFTPLinkTemplate.class);

	/**
	 * Each constant's argument number is its ordinal plus one, so reordering or inserting
	 * constants shifts every FTP and every e-mail argument number.
	 */
	private static enum FTP_ARGS {
		SERVER,     //the FTP server
		USER,       //FTP username
		PASSWORD,   //FTP password
		DIRECTORY,   //destination directory in the FTP server
		PORT,        //FTP port to use
		FTP_MODE,    //FTP transfer mode, either passive or active
		TRANSFER_MODE, // data-xfer specific: one of stream, block, compress; stream used by default
		PROTOCOL; // e.g. SFTP
	};

	/**
	 * Numbered after the eight FTP_ARGS: FROM is 9 through FILE_TEMPLATE at 15.
	 */
	private static enum EMAIL_ARGS {
		FROM, TO, SUBJECT, BODY, SERVER, FTP_TEMPLATE, FILE_TEMPLATE
	};

	public DeliverFTPLinkTemplate() {
		super();
	}

	protected ExportJobTransformationResult performDelivery(TransformerInstance transformerInstance, List<File> fileList) throws BaseTeamsException {
		boolean success = false;
		// The listener logs every FTP command and reply at debug level.
		TForwardFTP ftp = new TForwardFTP(new Listener());
		for (TransformerInstanceValue value : transformerInstance.getAttributeValues()) {
			// Fills the value map that both getParameter overloads read.
			getValueMap().put(value.getArgumentNumber(), value.getValue());
		}

		//Connection settings
		String ftp_server = getParameter(FTP_ARGS.SERVER);
		ftp.setDestination(ftp_server);

		// A missing or non-numeric port leaves setPort uncalled.
		String portString = getParameter(FTP_ARGS.PORT);
		try {
			if (portString != null) {
				int port = Integer.parseInt(portString);
				ftp.setPort(port);
			}
		}
		catch (Exception e) {
			// ignore
		}

		String ftp_directory = getParameter(FTP_ARGS.DIRECTORY);
		ftp.setDefaultRemoteDirectory(ftp_directory);
		String ftp_user = getParameter(FTP_ARGS.USER);
		ftp.setUsername(ftp_user);
		String ftp_password = getParameter(FTP_ARGS.PASSWORD);
		ftp.setPassword(ftp_password);
		// Any value other than exactly "active", including null, selects passive mode.
		ftp.setPassive(!"active".equals(getParameter(FTP_ARGS.FTP_MODE)));
		String protocol = getParameter(FTP_ARGS.PROTOCOL);
		// Null or "FTP" leaves the protocol unset.
		if (protocol!=null && !"FTP".equals(protocol)) {
			ftp.setProtocol(protocol);
		}
		// Any value other than "block" or "compress" selects stream mode.
		String trModeStr = getParameter(FTP_ARGS.TRANSFER_MODE);
		if (trModeStr!=null) {
			// commons-net data transfer modes: 10 stream, 11 block, 12 compressed
			int mode = 10;
			if ("block".equals(trModeStr)) {
				mode = 11;
			} else if ("compress".equals(trModeStr)) {
				mode = 12;
			}
			ftp.setDataTransferMode(mode);
		}
		//add the files
		ftp.addListOfFiles(fileList.toArray(new File[fileList.size()]));


		// A negative return means no e-mail is sent and the result reports failure.
		int retCode = ftp.send();
		if (retCode >= 0) {
			// connected to ftp.
			// now send email
			TForwardEmail email = new TForwardEmail();
			email.setFrom(getParameter(EMAIL_ARGS.FROM));
			email.setDestination(getParameter(EMAIL_ARGS.TO));

			// Missing subject and body become empty strings so the template text can be appended
			// to the body.
			String subj = getParameter(EMAIL_ARGS.SUBJECT);
			if (subj == null) subj = "";
			email.setSubject(subj);

			String body = getParameter(EMAIL_ARGS.BODY);
			if (body == null) body = "";

			String ftp_template = getParameter(EMAIL_ARGS.FTP_TEMPLATE);

			// The link text is only built when an FTP template is configured and non-empty.
			if (ftp_template != null && ftp_template.length() > 0) {
				// remove leading / if needed
				if ((ftp_directory != null) && (ftp_directory.length() > 0) && (ftp_directory.charAt(0) == '/')) {
					ftp_directory = ftp_directory.substring(1);
				}
				// remove trailing / if needed
				if ((ftp_directory != null) && (ftp_directory.length() > 0) && (ftp_directory.charAt(ftp_directory.length() - 1) == '/')) {
					// Example: "/out/" becomes "out"; only one slash is removed from each end.
					ftp_directory = ftp_directory.substring(0, ftp_directory.length() - 1);
				}
				StringBuilder files = new StringBuilder();
				String file_template = getParameter(EMAIL_ARGS.FILE_TEMPLATE);
				boolean has_template = (file_template != null) && (file_template.length() > 0);
				if (has_template) {
					for (File f : fileList) {
						NumberFormat nf = NumberFormat.getInstance();
						nf.setMaximumFractionDigits(3);
						// Arguments: {0} user, {1} password, {2} server, {3} port text, {4}
						// trimmed directory, {5} file name, {6} size in KB with up to three
						// decimals in the default locale (a 2560-byte file gives 2.5).
						String s = MessageFormat.format(file_template, 
							ftp_user, ftp_password, ftp_server, portString, ftp_directory, f.getName(), nf.format(f.length() / 1024.0));
						files.append(s);
					}
				}
				// The FTP template gets the same {0}-{4} plus {5}, the file entries joined with no
				// separator.
				body += MessageFormat.format(ftp_template, 
					ftp_user, ftp_password, ftp_server, portString, ftp_directory, files.toString());
			}
			if (body != null) {
				// Turns each backslash followed by 'n' in the configured text into a real line
				// break.
				body = body.replaceAll("\\\\n", "\n");
			}
			email.setBody(body);
			email.setServer(getParameter(EMAIL_ARGS.SERVER));
			email.send();
			success = true;
		}

		// The list is left empty, so the job records no transformed files from this delivery.
		ExportJobTransformationResult transformResult = new ExportJobTransformationResult(success);
		List<File> ourTransformedFiles = new ArrayList<File>();
		transformResult.setTransformedFiles(ourTransformedFiles);
		return transformResult;
	}

	private String getParameter(EMAIL_ARGS param) {
		// Example: FROM gives 0 + 8 + 1 = 9, and FILE_TEMPLATE gives 6 + 8 + 1 = 15.
		return (String) getValueMap().get(param.ordinal() + FTP_ARGS.values().length + 1);
	}

	private String getParameter(FTP_ARGS param) {
		// Example: SERVER reads argument 1 and PROTOCOL reads argument 8.
		return (String) getValueMap().get(param.ordinal() + 1);
	}

	private class Listener implements ProtocolCommandListener {
		public void protocolCommandSent(ProtocolCommandEvent event) {
			log.debug("FTP command send: " + event.getCommand());
		}
		public void protocolReplyReceived(ProtocolCommandEvent event) {
			log.debug("FTP reply received: " + event.getReplyCode()+":" + event.getMessage());
		}
	} //listener
}  //!class
