package com.eldanex.common.encryption.driver;

import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.EncryptDecryptWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class supports the encryption and decryption of strings and files. The
 * encryption and decryption key are specified within a string contained in an
 * EncryptDecryptKey class.
 * 
 * 
 */
public class EncryptDecryptDriver {

	private static final Log log = LogFactory
			.getLog(EncryptDecryptDriver.class);

	/*
	 * This method can be called from the command line and requires two
	 * parameters: usage: EncryptDecryptDriver mode filename/text mode must be
	 * one of 'e', 'd', 'ef' or 'df' 'e' : encrypt a supplied string of text 'd' :
	 * decrypt a supplied string of text 'ef': encrypt the contents of the file
	 * supplied 'df': decrypt the contents of the file supplied On completion of
	 * encoding or decoding, Base64 information is written in the form of ASCII
	 * text.
	 * 
	 */
	public static void main(String[] args) {

		// The process exits when fewer than two arguments are given, so args[0] and args[1] are
		// always present below.
		if (args.length < 2) {
			log.error("Missing args");
			System.exit(1);
		}

		// Extra arguments are joined with single spaces. For example, "d a b" gives the data "a
		// b", so unquoted text containing spaces still arrives as one string.
		String l_data = args[1];

		// construct the data string from the input params...
		for (int ii = 2; ii < args.length; ++ii)
			l_data += new StringBuffer(" ").append(args[ii]);

		try {
			String value = EncryptDecryptWrapper.doEncryptDecrypt(args[0],
					l_data);
			// The same label is printed for every mode, and for "ef" it prints null.
			System.out.println("**Decrypted data is** " + value);
		} catch (EncryptionException ex) {
			log
					.error("Error ocuured during encryption/decryption: "
							+ ex.getMessage());
			System.exit(1);
		}
	}
}
