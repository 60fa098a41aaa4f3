package com.eldanex.common.encryption.encryption;

import com.eldanex.common.encryption.base64.BASE64Decoder;
import com.eldanex.common.encryption.base64.BASE64Encoder;
import com.eldanex.common.encryption.common.DelimitedFileParser;
import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.common.PropertyManager;
import com.eldanex.common.encryption.key.EncryptDecryptKey;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.security.Key;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class supports the encryption and decryption of strings and files. The
 * encryption and decryption key are specified within a string contained in an
 * EncryptDecryptKey class.
 * 
 */
public class EncryptDecrypt {
	private static final Log log = LogFactory.getLog(EncryptDecrypt.class);

	/**
	 * Values starting with this prefix are returned unencrypted. One separator character after the
	 * prefix and the final character are removed.
	 */
	private static final String NO_ENCRYPT_PREFIX = "NO_ENCRYPT";

	private static Cipher decryptCipher = null;
	private static Cipher encryptCipher = null;
	// encoded version of key
	private static Key m_key = null;

	private static PropertyManager m_propManager = PropertyManager.getInstance();
	/**
	 * This is built when the class loads. A missing property produces the word "null" inside the
	 * transformation string.
	 */
	private static String m_algorithm = new StringBuffer(m_propManager
			.getProperty(PropertyManager.algorithm)).append('/').append(
			m_propManager.getProperty(PropertyManager.mode)).append('/')
			.append(m_propManager.getProperty(PropertyManager.padding))
			.toString();

	/**
	 * Private constructor. Preventing new objecs from creating...
	 * 
	 */
	private EncryptDecrypt() throws Exception {
	}

	/**
	 * Using the provider specified in the configuration file set this provider
	 * at the highest preference so that the correct classes will be found
	 * 
	 */
	private static void setPreferredProvider() throws Exception {
		log.trace(">>setProvider()");

		String providerName = m_propManager
				.getProperty(PropertyManager.provider);

		if ((null != providerName) && providerName.trim().length() > 0) {
			// If the named provider is not installed, insertProviderAt receives null and throws.
			// That is reported as an encryption failure.
			Provider provider = Security.getProvider(providerName);
			Security.removeProvider(providerName);
			Security.insertProviderAt(provider, 1);
			log.info("Raised the priority of the provider " + providerName
					+ " to 1");
		}

		if (log.isDebugEnabled())
			log.debug("Using provider " + providerName);

		log.trace("<<setProvider()");
	}

	/**
	 * Get the stored version of the key and make it ready for use...
	 * 
	 * @return
	 * @throws Exception
	 */
	private static Key getKey() throws Exception {
		if (m_key == null) {
			setPreferredProvider();
			// The key is a Java-serialized Key object. The provider is raised first so the key's
			// classes and the cipher come from it.
			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(EncryptDecryptKey.getKeyBytes()));
			m_key = (Key) in.readObject();
			in.close();
		}
		return m_key;
	}

	/**
	 * Get the cipher in the form ready for encryption...
	 * 
	 * @return
	 * @throws Exception
	 */
	private static Cipher getEncryptCipher() throws Exception {
		if (encryptCipher == null) {
			// The cipher is cached and shared. Only decryptString is synchronized, so concurrent
			// encryptString calls share one Cipher instance.
			encryptCipher = Cipher.getInstance(m_algorithm);
			encryptCipher.init(Cipher.ENCRYPT_MODE, getKey());
		}
		return encryptCipher;
	}

	/**
	 * Get the cipher in the form ready for decryption...
	 * 
	 * @return
	 * @throws Exception
	 */
	private static Cipher getDecryptCipher() throws Exception {
		if (decryptCipher == null) {
			decryptCipher = Cipher.getInstance(m_algorithm);
			decryptCipher.init(Cipher.DECRYPT_MODE, getKey());
		}
		return decryptCipher;
	}

	/**
	 * This method performs the actual encoding of the input String to Base64
	 * encoded String
	 * 
	 * @param plainData
	 *            - String that required encoding
	 * 
	 * @return encoded String
	 */
	private static String encrypting(String p_plainData) throws Exception {
		// plain text
		byte[] stringBytes = p_plainData.getBytes("UTF8");
		// encrypt using the cipher
		byte[] raw = getEncryptCipher().doFinal(stringBytes);
		// converts to base64 for easier display
		BASE64Encoder encoder = new BASE64Encoder();
		return encoder.encode(raw);
	}

	/**
	 * This method performs the actual decoding of the input String from Base64
	 * encoded String
	 * 
	 * @param encryptedData
	 *            - String that is to be decoded
	 * 
	 * @return decoded string
	 */
	private static String decrypting(String p_encryptedData) throws Exception {
		String result = null;

		if (p_encryptedData.startsWith(NO_ENCRYPT_PREFIX)) {
			// For "NO_ENCRYPT(abc)" this gives "abc": the prefix plus one character is skipped,
			// and the last character is dropped.
			result = p_encryptedData.substring(NO_ENCRYPT_PREFIX.length() + 1,
					p_encryptedData.length() - 1);
			log.warn("Unecrypted data exists in configuration");
		} else {
			// converts from base64 to bytes
			// uses the Base64.decode() method
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] raw = decoder.decodeBuffer(p_encryptedData);
			byte[] stringBytes = getDecryptCipher().doFinal(raw);
			// Encryption uses UTF-8, so decryption must also use UTF-8 to get the original text
			// back.
			result = new String(stringBytes, "UTF8");
		}

		return result;
	}

	/**
	 * This method encrypts a the supplied String and returns the encrypted data
	 * in the form of a Base64 encoded String
	 * 
	 * @param data
	 *            - plain text data to be encrypted
	 * 
	 * @return encrypted data in Base64 encoded form
	 */
	public static String encryptString(String p_data)
			throws EncryptionException {
		String l_strData = null;

		try {
			l_strData = encrypting(p_data);
		} catch (Exception e) {
			throw new EncryptionException("Unable to encrypt string. "
					+ e.getMessage(), e);
		}
		return l_strData;
	}

	/**
	 * Decrypt a Base64 encoded string and return the unecoded data.
	 * 
	 * @param encodedData
	 *            - Base64 encoded string to be decrypted
	 * 
	 * @return unencoded (plain text data)
	 */
	public static synchronized String decryptString(String p_data)
			throws EncryptionException {
		String l_enData = null;

		try {
			l_enData = decrypting(p_data);
		} catch (Exception e) {
			throw new EncryptionException("Unable to decrypt string. "
					+ e.getMessage(), e);
		}

		return l_enData;
	}

	/**
	 * Encrypt the contents of the specified file. The specified filename will
	 * be used to store the Base64 encoded data produced. Any data contained in
	 * the file will be overwritten.
	 * 
	 * @param filename
	 *            - String path to the file containing the plain text data
	 * 
	 */
	public static void encryptFile(String p_fileForEncryption)
			throws EncryptionException {
		String l_data = null;
		String l_outData = null;

		try {
			// get the contents of the file for enc
			DelimitedFileParser dfp = new DelimitedFileParser(
					p_fileForEncryption);
			// Line breaks are kept, so the decrypted text has the file's original line structure.
			l_data = dfp.readFile(true);
		} catch (IOException e) {
			throw new EncryptionException(
					"Error reading file for encryption. " + e.getMessage(), e);
		}

		try {
			// encrypt the data held in the file
			l_outData = encrypting(l_data);
		} catch (Exception e) {
			throw new EncryptionException(
					"Error encrypting the file. Check if it is present and not encoded. "
							+ e.getMessage(), e);
		}

		try {
			// overwrite any existing file with the supplied name
			// with the encrypted data following a base64 encoding
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new FileWriter(p_fileForEncryption, false)), true);
			out.println(l_outData);
			out.close();
		} catch (IOException e) {
			throw new EncryptionException(
					"Error writing out the encrypted file. " + e.getMessage(), e);
		}
	}

	/**
	 * Read the contents of the specified file which is assumed to contain Base64
	 * encoded data. The data will be decoded and written back to the file.
	 * 
	 * @param filename
	 *            - String path to the encoded text data
	 * 
	 */
	public static void decryptFile(String p_encryptedFile)
			throws EncryptionException {
		String l_data = null;
		String l_outData = null;

		try {
			// get the contents of the file for decryption
			DelimitedFileParser l_dfp = new DelimitedFileParser(
					p_encryptedFile);
			// Line breaks are removed, so Base64 split across lines decodes as one block.
			l_data = l_dfp.readFile(false);
		} catch (IOException e) {
			throw new EncryptionException(
					"Error reading file for decrytion. " + e.getMessage(), e);
		}

		try {
			// decrypt the data held in the file
			// get the data out
			l_outData = decrypting(l_data);
		} catch (Exception e) {
			throw new EncryptionException(
					"Error decrypting the file. Check if it is present and encoded. "
							+ e.getMessage(), e);
		}

		try {
			// overwrite the file with the decrypted data
			PrintWriter l_out = new PrintWriter(new BufferedWriter(
					new FileWriter(p_encryptedFile, false)), true);
			// println adds a line break, so each encrypt or decrypt cycle adds one trailing line
			// break to the file.
			l_out.println(l_outData);
			l_out.close();
		} catch (IOException e) {
			throw new EncryptionException(
					"Error writing out the decrypted file. " + e.getMessage(), e);
		}
	}
}
