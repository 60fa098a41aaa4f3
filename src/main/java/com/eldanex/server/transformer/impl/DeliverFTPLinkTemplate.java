/*
 * Uploads exported files to an FTP server and, if the transfer reports success, emails a notice
 * built from templates that describe where the files went. Positional attribute values are copied
 * into the shared value map, and two enums map setting names to argument numbers, FTP settings
 * first and email settings after them. Each delivered file can be rendered through a per-file
 * template, and the joined entries fill the message template. The returned result carries the
 * email outcome and an empty file list.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.util.TransformerUtil;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;

import java.io.File;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;

import evsara.common.common.TForwardFTP;

public class DeliverFTPLinkTemplate extends AbstractManagedDirectoryDeliveryTransformer
{
    private static final Log log = LogFactory.getLog(DeliverFTPLinkTemplate.class);

    /**
     * Declaration order fixes argument numbers: SERVER is 1 and PROTOCOL is 8.
     */
    private enum FTP_ARGS { SERVER, USER, PASSWORD, DIRECTORY, PORT, FTP_MODE, TRANSFER_MODE, PROTOCOL }
    /**
     * Numbered after the eight FTP arguments, so FROM is 9 and FILE_TEMPLATE is 15.
     */
    private enum EMAIL_ARGS { FROM, TO, SUBJECT, BODY, SERVER, FTP_TEMPLATE, FILE_TEMPLATE }
    
    @Override
    protected ExportJobTransformationResult performDelivery(TransformerInstance transformerInstance, List<File> fileList)
	    throws BaseTeamsException
	{
		boolean success = false;
		TForwardFTP ftp = new TForwardFTP(new Listener());
		
		//Copy value map
		for (TransformerInstanceValue value : transformerInstance.getAttributeValues())
			getValueMap().put(value.getArgumentNumber(), value.getValue());
		
		// set up the FTP
		String ftp_server = getParameter(FTP_ARGS.SERVER);
		ftp.setDestination(ftp_server);
		String portString = getParameter(FTP_ARGS.PORT);
		// An unparsable port is ignored, and no port is set on the client.
		try {
		if(portString != null) {
    		int port = Integer.parseInt(portString);
    		ftp.setPort(port);
		   }
	    }catch(Exception e){}//ignore this --use default port
		String ftp_directory = getParameter(FTP_ARGS.DIRECTORY);
		ftp.setDefaultRemoteDirectory(ftp_directory);
		String ftp_user = getParameter(FTP_ARGS.USER);
		ftp.setUsername(ftp_user);
		String ftp_password = getParameter(FTP_ARGS.PASSWORD);
		ftp.setPassword(ftp_password);
		// Passive mode is used unless FTP_MODE is exactly "active", including when FTP_MODE is
		// unset.
		ftp.setPassive(!"active".equals(getParameter(FTP_ARGS.FTP_MODE)));
		String protocol = getParameter(FTP_ARGS.PROTOCOL);
		// The protocol is only set when it is given and differs from "FTP".
		if ((protocol != null) && !"FTP".equals(protocol))
			ftp.setProtocol(protocol);
		String trModeStr = getParameter(FTP_ARGS.TRANSFER_MODE);
		if ( trModeStr != null ) {
			// "block" maps to 11 and "compress" to 12; any other given value keeps 10.
			int mode = 10; //FTP.STREAM_TRANSFER_MODE
			if ( "block".equals(trModeStr) ) mode = 11;
			else if ( "compress".equals(trModeStr) ) mode = 12;
			ftp.setDataTransferMode( mode );
		}
			
		// add the list of files
		ftp.addListOfFiles(
			fileList.toArray(new File[fileList.size()]));
		ftp.addManagedDirectoryRoot(managedDirectoryRoot);
		
		int retCode = ftp.send();
		
		// The email goes out only for a non-negative send code; otherwise success stays false.
		if (retCode >= 0)
		{
    		String fromAddress = "";
            // A blank FROM falls back to the administrator address from system settings.
            if (StringUtils.isBlank(getParameter(EMAIL_ARGS.FROM)))
            	fromAddress = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "ADMIN_EMAIL_ADDRESS");
            else
            	fromAddress = getParameter(EMAIL_ARGS.FROM);
		
			String subj = getParameter(EMAIL_ARGS.SUBJECT);
			if (subj == null)
				subj = "";
			String body = getParameter(EMAIL_ARGS.BODY);
			if (body == null)
				body = "";
			
			// build the message body from the template
			String ftp_template = getParameter(EMAIL_ARGS.FTP_TEMPLATE);
			// Template text is added to BODY only when FTP_TEMPLATE is non-empty. The directory
			// loses one leading and one trailing slash so that the parts can be joined with "/".
			if ( (ftp_template != null) && (ftp_template.length() > 0) ) {
				// fix path - remove leading and trailing '/' 
				if ( (ftp_directory != null) && (ftp_directory.length() > 0) 
						&& ( ftp_directory.charAt(0) == '/') )
					ftp_directory = ftp_directory.substring(1);
				if ( (ftp_directory != null) && (ftp_directory.length() > 0) 
						&& ( ftp_directory.charAt(ftp_directory.length() - 1) == '/') )
					ftp_directory = ftp_directory.substring(0, ftp_directory.length() - 1);

				StringBuilder files = new StringBuilder();
				// prepare a link for the file
				String file_template = getParameter(EMAIL_ARGS.FILE_TEMPLATE);
				if (file_template != null && file_template.length() > 0) 
				{
				    for (File f : fileList) 
				    {
				    	NumberFormat nf = NumberFormat.getInstance();
				    	nf.setMaximumFractionDigits(3);
					    
				    	// The file's parent folder, taken relative to the managed root, becomes a
				    	// subpath under the FTP directory with backslashes turned into slashes.
				    	// For example, directory "/out/" and relative path "a\b" give "out/a/b".
				    	// An empty relative path uses the directory alone.
				    	String url = FilenameConflictUtils.getRelativePath(managedDirectoryRoot.getAbsolutePath(), f.getParent());
						if (StringUtils.isNotEmpty(url))
						{
							url = url.replace("\\","/");
							url = ftp_directory + "/" + url;
								
						}
						else {
							url = ftp_directory;
						}
						
						// Per-file placeholders: {0} user, {1} password, {2} server, {3} port
						// text, {4} folder path, {5} file name and {6} size in KB with up to three
						// decimals. For example, 1536 bytes gives 1.5.
						String s = MessageFormat.format(file_template, 
							ftp_user, ftp_password, ftp_server, portString, 
							url, f.getName(), nf.format(f.length()/1024d));
						files.append(s);
				    }
				}
				
				// Message placeholders {0} to {3} match the per-file ones, {4} is the trimmed
				// directory and {5} the joined file entries, which are empty without
				// FILE_TEMPLATE.
				body += MessageFormat.format(ftp_template, 
							ftp_user, ftp_password, ftp_server, portString, 
							ftp_directory, files.toString());
			}
			// translate the new-line
			if (body != null)
				body = body.replaceAll("\\\\n", "\n");

			String toAddress = getParameter(EMAIL_ARGS.TO);
			String serverName = getParameter(EMAIL_ARGS.SERVER);
			// The outcome of sendEmail becomes the result's success flag.
			success = TransformerUtil.sendEmail(transformerInstance.getId(), toAddress, null, fromAddress, null, serverName, body, subj, serverPluginResources);
		}
		// create result
		ExportJobTransformationResult transformResult = new ExportJobTransformationResult(success);
		// Delivered files are not reported back, so the result always holds an empty list.
		List<File> ourTransformedFiles = new ArrayList<File>();
		transformResult.setTransformedFiles(ourTransformedFiles);
		return transformResult;
    }

    /**
     * Email arguments are numbered after all FTP arguments; argument numbers start at 1.
     */
    private String getParameter(EMAIL_ARGS param) {
		return getValueMap().get(param.ordinal() + FTP_ARGS.values().length + 1);
    }
    
    private String getParameter(FTP_ARGS param) {
		return getValueMap().get(param.ordinal() + 1);
    }
       
    /**
     * Logs each FTP command sent, and each reply code and message, at debug level.
     */
    private class Listener implements ProtocolCommandListener {

		@Override
		public void protocolCommandSent(ProtocolCommandEvent event) {
			log.debug("FTP command send: " + event.getCommand());
		}

		@Override
		public void protocolReplyReceived(ProtocolCommandEvent event) {
			log.debug("FTP reply received: " + event.getReplyCode() + ":" + event.getMessage());
		}
    }
}
