/*
 * Uploads local files to one FTP or FTPS server in a single session. The setters and
 * addListOfFiles fill the state, then send connects, logs in, sets binary type and the transfer
 * mode, and stores each file in list order. Each file's remote folder is the default remote
 * directory joined with the file's folder relative to the managed directory root, and
 * makeDirectories creates that path step by step before the upload.
 */
package evsara.common.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import com.eldanex.common.utils.FilenameConflictUtils;

/**
 * Sends files to an FTP server (or FTPS: protocol "FTPS", "SSL" or "TLS") into a remote
 * directory, keeping each file's folder below the managed directory root, with commons-net.
 */
public class TForwardFTP
{
	private static final Log log = LogFactory.getLog(TForwardFTP.class);

	/**
	 * Optional; it is added to the client before connecting, so it sees the whole session
	 * including login.
	 */
	private final ProtocolCommandListener listener;
	/**
	 * Filled in call order by addListOfFiles; send uploads in that order, and a file added twice
	 * is sent twice.
	 */
	private final List<File> files = new ArrayList<File>();
	private String destination;
	private int port = FTP.DEFAULT_PORT;
	private String defaultRemoteDirectory;
	private String username;
	private String password;
	private boolean passive = true;
	private String protocol = "FTP";
	private int dataTransferMode = FTP.STREAM_TRANSFER_MODE;
	private File managedDirectoryRoot;

	/**
	 * @param listener gets the commands and replies of the FTP session (may be null)
	 */
	public TForwardFTP(ProtocolCommandListener listener)
	{
		this.listener = listener;
	}

	public void setDestination(String destination)
	{
		this.destination = destination;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setDefaultRemoteDirectory(String defaultRemoteDirectory)
	{
		this.defaultRemoteDirectory = defaultRemoteDirectory;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setPassive(boolean passive)
	{
		this.passive = passive;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	/**
	 * @param dataTransferMode FTP.STREAM_TRANSFER_MODE (10), BLOCK (11) or COMPRESSED (12)
	 */
	public void setDataTransferMode(int dataTransferMode)
	{
		this.dataTransferMode = dataTransferMode;
	}

	public void addListOfFiles(File[] list)
	{
		if (list != null)
		{
			for (File f : list)
			{
				files.add(f);
			}
		}
	}

	/**
	 * The folder that the files' remote folders are taken relative to (null: all go into the remote directory).
	 */
	public void addManagedDirectoryRoot(File root)
	{
		this.managedDirectoryRoot = root;
	}

	/**
	 * Connects, logs in and stores every file.
	 *
	 * @return the number of files sent, or -1 when the transfer failed
	 */
	public int send()
	{
		// Any protocol other than null or "FTP" (case ignored) gives an FTPSClient; "FTPS" becomes
		// "TLS", and any other value, such as "SSL", is passed on as the protocol name.
		FTPClient ftp = protocol == null || "FTP".equalsIgnoreCase(protocol) ? new FTPClient()
				: new FTPSClient("FTPS".equalsIgnoreCase(protocol) ? "TLS" : protocol);
		if (listener != null)
		{
			ftp.addProtocolCommandListener(listener);
		}
		try
		{
			ftp.connect(destination, port);
			// The greeting's reply code is checked after connect; a non-2xx reply counts as a
			// refusal and returns -1.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
			{
				log.error("FTP server " + destination + " refused the connection: " + ftp.getReplyString());
				return -1;
			}
			if (!ftp.login(username, password))
			{
				log.error("FTP login to " + destination + " failed: " + ftp.getReplyString());
				return -1;
			}
			// Runs after login: PBSZ 0 then PROT P ask for a protected data channel for the
			// uploads that follow.
			if (ftp instanceof FTPSClient)
			{
				((FTPSClient) ftp).execPBSZ(0);
				((FTPSClient) ftp).execPROT("P");
			}
			if (passive)
			{
				ftp.enterLocalPassiveMode();
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.setFileTransferMode(dataTransferMode);
			// Example: base "incoming", root /data/m and file /data/m/a/b/x.jpg, with relative
			// path "a\b", give dir "incoming/a/b" and remote "incoming/a/b/x.jpg"; with no base
			// and no relative path the name "x.jpg" goes into the current remote directory.
			String base = defaultRemoteDirectory == null ? "" : defaultRemoteDirectory;
			int sent = 0;
			for (File file : files)
			{
				String dir = base;
				if (managedDirectoryRoot != null)
				{
					String rel = FilenameConflictUtils.getRelativePath(managedDirectoryRoot.getAbsolutePath(), file.getParent());
					if (rel != null && rel.length() > 0)
					{
						// Backslashes from a Windows path become slashes, so the remote path uses
						// FTP separators.
						dir = (dir.length() == 0 ? "" : dir + "/") + rel.replace('\\', '/');
					}
				}
				if (dir.length() > 0)
				{
					makeDirectories(ftp, dir);
				}
				String remote = (dir.length() == 0 ? "" : dir + "/") + file.getName();
				try (InputStream in = new FileInputStream(file))
				{
					// A failed store ends the run at once with -1, so the files already uploaded
					// are not reported.
					if (!ftp.storeFile(remote, in))
					{
						log.error("Unable to store " + remote + " on " + destination + ": " + ftp.getReplyString());
						return -1;
					}
				}
				sent++;
			}
			ftp.logout();
			return sent;
		}
		catch (IOException e)
		{
			log.error("FTP transfer to " + destination + " failed: " + e, e);
			return -1;
		}
		finally
		{
			// Runs on every exit, including each -1 return, so the connection is closed; a
			// disconnect error is only logged at debug level.
			if (ftp.isConnected())
			{
				try
				{
					ftp.disconnect();
				}
				catch (IOException e)
				{
					log.debug("FTP disconnect failed: " + e);
				}
			}
		}
	}

	/**
	 * Creates each prefix of dir in turn, e.g. "a/b/c" as "a", "a/b", "a/b/c". A leading slash
	 * keeps the path absolute, and empty segments from doubled slashes are skipped. The result of
	 * makeDirectory is not checked, so a folder that already exists does not stop the upload.
	 */
	private static void makeDirectories(FTPClient ftp, String dir) throws IOException
	{
		StringBuilder path = new StringBuilder(dir.startsWith("/") ? "/" : "");
		for (String part : dir.split("/"))
		{
			if (part.length() == 0)
			{
				continue;
			}
			path.append(part);
			ftp.makeDirectory(path.toString());
			path.append('/');
		}
	}
}
