/*
 * Uploads exported files from the managed directory to an SFTP server through JSch. Each file is
 * placed under the configured remote directory in the same subfolder it has under the managed
 * root, and a notification email can follow. performDelivery runs three steps in order. initialize
 * fills the shared value map and the connection fields, createSession connects the session field,
 * and uploadFiles opens an sftp channel on that session, uploads, optionally emails, then
 * disconnects everything. Because each step reads fields set by the one before, the order is
 * required, and a finished upload leaves the session disconnected.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.util.TransformerUtil;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Template for SFTP Delivery Transformer
 *
 */
public class DeliverSFTPTemplate extends AbstractManagedDirectoryDeliveryTransformer
{
	private static final Log log = LogFactory.getLog(DeliverSFTPTemplate.class);

	/**
	 * Connection objects are kept as fields so that uploadFiles and checkIfDirExists share the
	 * same channel and working directory.
	 */
	private ChannelSftp channelSftp;
	private JSch jsch;
	private Channel channel;
	private Session session;
	private FileInputStream fileInputStream = null;

	private String emailNotification;

	private String hostname;
	private String userName;
	private String password;
	private String directory;
	private String privateKeyPath;
	private String passphrase;
	private int port = 0;
	
	private String proxyHostname;
	private String proxyUserName;
	private String proxyPassword;
	private int proxyPort = 0;
	

	/**
	 * Defines the arguments for the delivery operation
	 */
	private enum SFTP_ARGS
	{
		/**
		 * The order of these constants is the argument numbering: getParameter reads ordinal + 1,
		 * so SERVER is argument 1, PORT 2, DIRECTORY 7 and PROXY_PASSWORD 19, and reordering or
		 * inserting a constant changes which value every entry reads.
		 */
		SERVER,
		PORT,
		USER,
		PASSWORD,
		PRIVATEKEY,
		PASSPHRASE,
		DIRECTORY,
		EMAIL,
		EMAIL_ARGS_FROM,
		EMAIL_ARGS_TO,
		EMAIL_ARGS_SUBJECT,
		EMAIL_ARGS_BODY,
		EMAIL_ARGS_SERVER,
		EMAIL_ARGS_SFTP_TEMPLATE,
		EMAIL_ARGS_FILE_TEMPLATE,
		PROXY_SERVER,
		PROXY_PORT,
		PROXY_USER,
		PROXY_PASSWORD
	}
	

	/**
	 * Main method to deliver the files to the SFTP Folder
	 *
	 * @param transformerInstance
	 * @param fileList
	 *            The list of files to deliver
	 */
	@Override
	protected ExportJobTransformationResult performDelivery(TransformerInstance transformerInstance, List<File> fileList) 
			throws BaseTeamsException
	{
		log.debug(">>performDelivery");
		boolean uploadSuccessful = false;
		try
		{
			initialize(transformerInstance);
			createSession();
			uploadSuccessful = uploadFiles(fileList, transformerInstance);
		}
		catch (Exception e)
		{
			// Any failure in initialize, createSession or uploadFiles, including a non-numeric
			// port, ends up here wrapped as the same upload-failed exception.
			log.error("SFTP File Upload Failed", e);
			throw new BaseTeamsException("message.error.sftp-file-upload.failed", "SFTP File Upload Failed", e);
		}
		// The result reports only the success flag, with an empty transformed-files list, because
		// delivery produces no new files.
		ExportJobTransformationResult transformResult = new ExportJobTransformationResult(uploadSuccessful);
		List<File> ourTransformedFiles = new ArrayList<>();
		transformResult.setTransformedFiles(ourTransformedFiles);
		log.debug("<<performDelivery");
		return transformResult;
	}

	private void sendEmail(List<File> fileList, TransformerInstance instance) throws BaseTeamsException
	{
		log.debug(">>sendEmail");
		String fromAddress = "";
		// A blank sender argument falls back to the admin address in the COMMON/SERVER system
		// settings.
		if (StringUtils.isBlank(getParameter(SFTP_ARGS.EMAIL_ARGS_FROM)))
		{
			fromAddress = SystemSettingTaskHelper.getSystemSetting("COMMON",
					"SERVER", "ADMIN_EMAIL_ADDRESS");
		}
		else
		{
			fromAddress = getParameter(SFTP_ARGS.EMAIL_ARGS_FROM);
		}
		String subj = getParameter(SFTP_ARGS.EMAIL_ARGS_SUBJECT);
		subj = (subj == null) ? "" : getParameter(SFTP_ARGS.EMAIL_ARGS_SUBJECT);
		String body = getParameter(SFTP_ARGS.EMAIL_ARGS_BODY);
		body = (body == null) ? "" : getParameter(SFTP_ARGS.EMAIL_ARGS_BODY);
		String sftp_template = getParameter(SFTP_ARGS.EMAIL_ARGS_SFTP_TEMPLATE);
		// The file list and server details are appended only when an SFTP template is given.
		if (sftp_template != null && sftp_template.length() > 0)
		{
			// Strips one leading and one trailing slash from the directory field itself, so
			// "/exports/daily/" becomes "exports/daily". This runs after the upload, which already
			// used the slashed form.
			if (directory.charAt(0) == '/')
			{
				directory = directory.substring(1);
			}
			if (directory != null && directory.length() > 0 && directory.charAt(directory.length() - 1) == '/')
			{
				directory = directory.substring(0, directory.length() - 1);
			}
			StringBuilder files = new StringBuilder(1024);
			String file_template = getParameter(SFTP_ARGS.EMAIL_ARGS_FILE_TEMPLATE);
			if (file_template != null && file_template.length() > 0)
			{
				for (File f : fileList)
				{
					// Sizes are shown in KB with at most three fraction digits, using the default
					// locale, so 1536 bytes prints as 1.5.
					NumberFormat nf = NumberFormat.getInstance();
					nf.setMaximumFractionDigits(3);
					// The file's parent folder relative to the managed root is joined to the
					// remote directory. For example, root/a/x.pdf with directory "out" gives
					// "out/a".
					String relativePath = FilenameConflictUtils
							.getRelativePath(this.managedDirectoryRoot.getAbsolutePath(), f.getParent());
					if (StringUtils.isNotEmpty(relativePath))
					{
						relativePath = relativePath.replace("\\", "/");
						relativePath = directory + "/" + relativePath;
					}
					else
					{
						relativePath = directory;
					}
					// File template placeholders: {0} host, {1} port, {2} remote folder, {3} file
					// name and {4} size in KB.
					String s = MessageFormat.format(file_template, new Object[] { hostname, String.valueOf(port), relativePath,
							f.getName(), nf.format((f.length() / 1024.0)) });
					// If the remote folder is empty, which is the upload-to-root case, a doubled
					// slash before the file name is collapsed.
					if (StringUtils.isEmpty(relativePath))
					{
						s = s.replace("//" + f.getName(), "/" + f.getName());
					}
					files.append(s);
				}

			}
			// Server template placeholders: {0} host, {1} port, {2} directory and {3} the
			// concatenated per-file lines.
			body = body + MessageFormat.format(sftp_template, new Object[] { hostname, String.valueOf(port), directory, files.toString() });
		}
		if (body != null)
		{
			// The regex matches a literal backslash followed by n, so a body stored as
			// "Line1\nLine2" gets real line breaks.
			body = body.replaceAll("\\\\n", "\n");
		}
		String toAddress = getParameter(SFTP_ARGS.EMAIL_ARGS_TO);
		String serverName = getParameter(SFTP_ARGS.EMAIL_ARGS_SERVER);
 		TransformerUtil.sendEmail(instance.getId(), toAddress, null, null, fromAddress, null, serverName,
 				body, subj, this.serverPluginResources);
 		log.debug("<<sendEmail");
	}

	/**
	 * Initialize the member variables
	 * 
	 * @param transformerInstance
	 */
	private void initialize(TransformerInstance transformerInstance)
	{
		log.debug(">>initialize");
		// Attribute values are stored in the inherited value map under their argument number,
		// which getParameter later indexes by ordinal + 1.
		for (TransformerInstanceValue value : transformerInstance.getAttributeValues())
		{
			this.getValueMap().put(value.getArgumentNumber(), value.getValue());
		}

		hostname = getParameter(SFTP_ARGS.SERVER);
		userName = getParameter(SFTP_ARGS.USER);
		password = getParameter(SFTP_ARGS.PASSWORD);
		// The port is required. A missing or non-numeric value throws NumberFormatException, which
		// performDelivery wraps.
		port = Integer.parseInt(getParameter(SFTP_ARGS.PORT));
		directory = getParameter(SFTP_ARGS.DIRECTORY);
		
		// The remote directory is made absolute, so "exports" becomes "/exports" and an empty
		// value becomes "/".
		if (!directory.startsWith("/")) {
			directory = "/" + directory;
		}

		privateKeyPath = getParameter(SFTP_ARGS.PRIVATEKEY);
		passphrase = getParameter(SFTP_ARGS.PASSPHRASE);
		emailNotification = getParameter(SFTP_ARGS.EMAIL);
		proxyHostname = getParameter(SFTP_ARGS.PROXY_SERVER);
		String proxyPortStr = getParameter(SFTP_ARGS.PROXY_PORT);
		// A proxy port of 0 means none was given, and createSession then uses ProxyHTTP's default
		// port.
		proxyPort = StringUtils.isNotEmpty(proxyPortStr) ? Integer.parseInt(proxyPortStr) : 0;
		proxyUserName = getParameter(SFTP_ARGS.PROXY_USER);
		proxyPassword = getParameter(SFTP_ARGS.PROXY_PASSWORD);
		log.debug("<<initialize");
	}

	private String getParameter(SFTP_ARGS param)
	{
		// Returns null for any argument that was not supplied in the instance.
		return getValueMap().get(param.ordinal() + 1);
	}
	
	/**
	 * Create a Session for the SFTP Server using the parameters
	 * 
	 * @throws Exception
	 */
	private void createSession() throws Exception
	{
		log.debug(">>createSession");
		jsch = new JSch();
		ProxyHTTP proxy = null;		
		java.util.Properties config = new java.util.Properties();
		// This config is applied before connect. With StrictHostKeyChecking set to "no",
		// connecting proceeds even for hosts not already listed as known.
		config.put("StrictHostKeyChecking", "no");
		
		// Authentication precedence: a non-blank password wins even if a key is set. Next comes a
		// key without a passphrase, then a key with a passphrase. With none of these, the call
		// fails before any network access.
		if (StringUtils.isNotBlank(password))
		{
			log.trace("Creating SFTP Session using SFTP Password");
			session = jsch.getSession(userName, hostname, port);			
			session.setPassword(password);
		}
		else if (StringUtils.isNotBlank(privateKeyPath) && StringUtils.isBlank(passphrase))
		{
			log.trace("Creating SFTP Session using Private Key");
			jsch.addIdentity(privateKeyPath);
			session = jsch.getSession(userName, hostname, port);
		}
		else if (StringUtils.isNotBlank(privateKeyPath) && StringUtils.isNotBlank(passphrase))
		{
			log.trace("Creating SFTP Session using Private Key and PassPhrase");
			jsch.addIdentity(privateKeyPath, passphrase);
			session = jsch.getSession(userName, hostname, port);
		}
		else
		{
			log.error("SFTP File Upload Failed");
			throw new BaseTeamsException("message.error.sftp-server-authentication.failed", "Authentication Failed");
		}
		if (StringUtils.isNotBlank(proxyHostname)) 
		{
			log.trace("Creating proxy configuration for SFTP connection");	
			if (proxyPort != 0)
				proxy = new ProxyHTTP(proxyHostname, proxyPort);
			else 
				proxy = new ProxyHTTP(proxyHostname);
		}
		if (proxy != null)
		{
			log.trace("Adding proxy configuration for SFTP connection");
			// Proxy credentials are sent only when both the user and the password are non-blank.
			if (StringUtils.isNotBlank(proxyUserName) && StringUtils.isNotBlank(proxyPassword)) {
				proxy.setUserPasswd(proxyUserName, proxyPassword);
			}
			session.setProxy(proxy);
		}
		session.setConfig(config);
		// Performs the network connection and authentication, throwing JSchException if either
		// fails.
		session.connect();
		log.debug("Connected to SFTP Server");
		log.debug("<<createSession");
	}	

	/**
	 * Method for uploading the files to the SFTP Server
	 * 
	 * @param fileList
	 * @param instance
	 * @return true if the upload succeeded
	 */
	public boolean uploadFiles(List<File> fileList, TransformerInstance instance)
			throws JSchException, SftpException, IOException, BaseTeamsException
	{
		log.debug(">>uploadFiles");
		boolean uploadSuccessful = false;
		try
		{
			// This needs createSession to have connected the session field first.
			channel = session.openChannel("sftp");
			channel.connect();
			channelSftp = (ChannelSftp) channel;
			if (directory == "/")
			{
				channelSftp.cd("/");
			}
			else
			{
				checkIfDirExists(directory);
				channelSftp.cd(directory);
			}

			// Tracks the current remote folder, so a change of directory and the existence check
			// happen only when a file's target folder differs from the previous one.
			String workingDirectory = directory;
			for (File file : fileList)
			{
				// Rebuilds the file's subfolder under the remote directory. For example, with
				// directory "/out", a file at root/a/b/x.pdf goes to "/out/a/b". Backslashes from
				// Windows paths are turned into slashes.
				File destDirectory = new File(directory, FilenameConflictUtils
						.getRelativePath(this.managedDirectoryRoot.getAbsolutePath(), file.getParent()));
				String path = destDirectory.getPath();
				path = path.replace("\\", "/");
				if (!workingDirectory.equals(path))
				{
					checkIfDirExists(path);
					channelSftp.cd(path);
					workingDirectory = path;
				}
				fileInputStream = new FileInputStream(file);
				// Uploads into the channel's current directory under the local file name.
				channelSftp.put(fileInputStream, file.getName());
				fileInputStream.close();
				log.trace("Uploaded " + file.getName() + "to the SFTP server");
			}
			// An email is sent only when the EMAIL argument equals "Y", ignoring case. It happens
			// after all files are uploaded, and a failure there also fails the upload.
			if (StringUtils.equalsIgnoreCase(emailNotification, "Y"))
			{
				sendEmail(fileList, instance);
			}
			uploadSuccessful = true;
		}
		catch (Exception e)
		{
			uploadSuccessful = false;			
			log.error("SFTP File Upload Failed", e);
			throw new BaseTeamsException("message.error.sftp-file-upload.failed", "SFTP File Upload Failed", e);
		}
		finally
		{
			// Runs on success and on failure, closing the last stream and disconnecting the
			// channel and the session. Another upload therefore needs a new createSession.
			if (fileInputStream != null)
			{
				fileInputStream.close();
			}
			if (channelSftp != null)
			{
				channelSftp.disconnect();
			}
			if (channel != null)
			{	
				channel.disconnect();
			}
			if (session != null)
			{
				session.disconnect();
			}
		}
		log.debug("<<uploadFiles");
		return uploadSuccessful;
	}

	/**
	 * Ensures the given absolute path exists on the server, creating any missing levels one at a
	 * time. The parameter shadows the directory field.
	 */
	private void checkIfDirExists(String directory) throws SftpException, BaseTeamsException, JSchException, IOException
	{	
		SftpATTRS attrs = null;
		try
		{
			// set pwd sftp
			channelSftp.cd("/");
			// check if source exists or not
			attrs = channelSftp.lstat(directory);
		}
		catch (SftpException e)
		{						
			// When the full path is missing, each name component is walked from the root and
			// entered, or created and then entered. For "/out/a" with only "out" present, the walk
			// enters "out", then creates and enters "a". The caller then changes to the absolute
			// path itself.
			Iterator<Path> iterator = Paths.get(directory).iterator();			
			while(iterator.hasNext()) {
				String path = iterator.next().toString();
				try
				{				
					attrs = channelSftp.lstat(path);
					if (attrs != null) 
					{
						channelSftp.cd(path);
					}
				}
				catch (SftpException sftp) 
				{
					channelSftp.mkdir(path);			
					channelSftp.cd(path);
				}				
			}
		}	
	}
}
