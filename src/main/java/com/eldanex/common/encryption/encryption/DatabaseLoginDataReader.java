package com.eldanex.common.encryption.encryption;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.encryption.common.EncryptionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Utility class that knows where and how to read the database login data.
 */
public class DatabaseLoginDataReader {

	private static final Log log = LogFactory
			.getLog(DatabaseLoginDataReader.class);
	
	/**
	 * Return the database login data.
	 * @return database login data
	 * @throws EncryptionException error while reading and decrypting the login date
	 * @throws FileNotFoundException The login data could not be found
	 */
	public DatabaseLoginCredentials getDatabaseLoginData()
			throws EncryptionException, FileNotFoundException {

		// Nothing is cached here. Every call reads and decrypts the file again.
		log.debug("Data not in the cache - loading it...");

		String fileLocation = SystemProperty.getTeamsHome()
				+ "/servers/TEAMS_SEC_Srv.cfg";

		return this.getDatabaseLoginData(fileLocation);
	}

	/**
	 * Return the database login data from a given file.
	 * @return database login data
	 * @throws EncryptionException error while reading and decrypting the login date
	 * @throws FileNotFoundException The login data could not be found
	 */
	public DatabaseLoginCredentials getDatabaseLoginData(String fileLocation)
			throws FileNotFoundException, EncryptionException {
		File dbFile = new File(fileLocation);
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(dbFile)));
		String fileData = null;

		try {
			fileData = br.readLine();
		} catch (IOException e) {
			// A read failure is only logged. fileData stays null, and that null is then passed to
			// decryptString.
			log.error("Error reading file: " + dbFile, e);
		}
		finally {
			try {
				br.close();
			} catch (IOException e) {
				log.error("Unable to close stream.", e);
			}
		}

		/*
		 * An escaped "\n" is used in the file instead of an actual newline. We
		 * have to convert the escaped characters to get data that can be
		 * tokenized correctly.
		 */
		String loginData = EncryptDecrypt.decryptString(fileData);

		// Only literal backslash-n sequences after index 0 become real line breaks before
		// tokenizing.
		if (loginData.indexOf("\\n") > 0) {
			loginData = loginData.replace("\\n", "\n");
		}

		StringTokenizer tokens = new StringTokenizer(loginData, "\n");

		// Token order in this file is the password first, then the user, which is the reverse of
		// the BPM file. At least two tokens are needed.
		String password = tokens.nextToken().trim();
		String user = tokens.nextToken().trim();

		return new DatabaseLoginCredentials(user, password);
	}

}
