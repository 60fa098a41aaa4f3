// Stand-in for the dk.eos.net.ftp FTP client (not on Maven Central): members the server calls only, over Apache Commons Net.
package dk.eos.net.ftp;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An FTP session (passive mode): connect, log in, choose the transfer type, move between and make directories, and upload files into the current directory. Every failed command throws an IOException with the server's reply.
 */
public class Ftp
{
	private final FTPClient client = new FTPClient();

	public Ftp()
	{
	}

	/**
	 * Connects to the host (port 21, or "host:port").
	 */
	public void connect(String host) throws IOException
	{
		int colon = host.lastIndexOf(':');
		if (colon > 0)
		{
			client.connect(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
		}
		else
		{
			client.connect(host);
		}
		if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
		{
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("FTP server refused the connection: " + reply);
		}
		client.enterLocalPassiveMode();
	}

	public void login(String user, String password) throws IOException
	{
		check(client.login(user, password), "login");
	}

	/**
	 * @param type 'I' for binary (image) transfers, 'A' for ASCII
	 */
	public void setType(char type) throws IOException
	{
		check(client.setFileType(type == 'A' || type == 'a' ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE), "type " + type);
	}

	public String pwd() throws IOException
	{
		return client.printWorkingDirectory();
	}

	public void cd(String dir) throws IOException
	{
		check(client.changeWorkingDirectory(dir), "cd " + dir);
	}

	public void mkdir(String dir) throws IOException
	{
		check(client.makeDirectory(dir), "mkdir " + dir);
	}

	/**
	 * Uploads a local file under its own name into the current remote directory.
	 *
	 * @param overwrite whether an existing remote file of that name is replaced (else the upload goes to a unique name)
	 */
	public void put(String localFile, boolean overwrite) throws IOException
	{
		File file = new File(localFile);
		InputStream in = new FileInputStream(file);
		try
		{
			check(overwrite ? client.storeFile(file.getName(), in) : client.storeUniqueFile(file.getName(), in), "put " + file.getName());
		}
		finally
		{
			in.close();
		}
	}

	public void logout() throws IOException
	{
		client.logout();
	}

	public void disconnect() throws IOException
	{
		if (client.isConnected())
		{
			client.disconnect();
		}
	}

	private void check(boolean ok, String command) throws IOException
	{
		if (!ok)
		{
			throw new IOException("FTP " + command + " failed: " + client.getReplyString());
		}
	}
}
