package com.eldanex.common.encryption.encryption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.encryption.common.EncryptionException;

/**
 * An encrypted credentials file $TEAMS_HOME/servers/&lt;id&gt;.cfg as the readers of this package read
 * it: one line holding the encryption of "user\npassword".
 */
final class CredentialsFile
{
	private CredentialsFile()
	{
	}

	/** The file of the credentials with the given id (SMTP_SEC_Srv, index_SEC, ...). */
	static File fileOf(String credentialsId)
	{
		return new File(SystemProperty.getTeamsHome() + "/servers/" + credentialsId + ".cfg");
	}

	/**
	 * Replaces the file's content with the encrypted user and password (the servers folder is
	 * created when missing).
	 */
	static void write(File file, String user, String password) throws EncryptionException, FileNotFoundException
	{
		if (user == null || password == null || user.trim().isEmpty() || password.trim().isEmpty()
				|| user.indexOf('\n') >= 0 || password.indexOf('\n') >= 0)
		{
			// the readers split the two on a line break and trim them
			throw new EncryptionException("User name and password must be non-blank single lines");
		}
		String line = EncryptDecrypt.encryptString(user + "\n" + password);
		File folder = file.getParentFile();
		if (folder != null && !folder.isDirectory() && !folder.mkdirs())
		{
			throw new FileNotFoundException("Cannot create folder " + folder);
		}
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8));
		out.println(line);
		out.close();
		if (out.checkError())
		{
			throw new EncryptionException("Error writing the credentials file " + file);
		}
	}

	/** The user and password of the file (its first line decrypted). */
	static String[] read(File file) throws EncryptionException, IOException
	{
		String line;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try
		{
			line = in.readLine();
		}
		finally
		{
			in.close();
		}
		if (line == null)
		{
			throw new EncryptionException("Empty credentials file " + file);
		}
		String data = EncryptDecrypt.decryptString(line);
		if (data.indexOf("\\n") > 0)
		{
			data = data.replace("\\n", "\n");
		}
		StringTokenizer tokens = new StringTokenizer(data, "\n");
		if (tokens.countTokens() < 2)
		{
			throw new EncryptionException("The credentials file " + file + " holds no user and password");
		}
		return new String[] { tokens.nextToken().trim(), tokens.nextToken().trim() };
	}
}
