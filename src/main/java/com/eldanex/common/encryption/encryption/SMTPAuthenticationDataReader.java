/*
 * Returns the SMTP user and password. They are loaded from an encrypted file under the teams home
 * directory on first use and kept in a static field until clearCachedData resets it. The public
 * method checks that field, and the private one reads the first line, decrypts it and splits it on
 * newlines.
 */
package com.eldanex.common.encryption.encryption;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.encryption.common.EncryptionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads and decrypts the SMTP credentials file and caches
 * the credentials in an SMTPAuthenticationData object.
 */
public class SMTPAuthenticationDataReader
{

    private static final Log log = LogFactory.getLog(SMTPAuthenticationDataReader.class);
    
    /**
     * Null means not loaded yet; a failed load leaves it null, so the next call tries the file
     * again.
     */
    private static SMTPAuthenticationData smtpAuthenticationData;

    /** Drops the cached credentials (after SMTPAuthenticationDataWriter stored new ones). */
    static void clearCachedData() {
        smtpAuthenticationData = null;
    }

    public static SMTPAuthenticationData getSMTPAuthenticationData() throws EncryptionException,
            IOException {
        log.trace(">>getSMTPAuthenticationData()");
        // Reading the field once into a local makes the method return the value it checked even if
        // clearCachedData runs in between. Concurrent first calls may each read the file, and the
        // last one stored wins.
        SMTPAuthenticationData authData = smtpAuthenticationData;
        if (authData == null) {
            log.debug("Data not in the cache - loading it...");
            String fileLocation = SystemProperty.getTeamsHome() + "/servers/SMTP_SEC_Srv.cfg";
            authData = getSMTPAuthenticationData(fileLocation);
            smtpAuthenticationData = authData;
        }
        log.trace("<<getSMTPAuthenticationData()");
        return authData;
    }

    private static SMTPAuthenticationData getSMTPAuthenticationData(String fileLocation) throws IOException,
                                                                                   EncryptionException {

        File smtpSecFile = new File(fileLocation);
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(smtpSecFile)));

        String fileData = null;
        try {
            fileData = br.readLine();
        } catch (IOException e) {
            // The read error is rethrown naming the file; finally still closes the reader first.
            throw new IOException("Error reading file: " + smtpSecFile, e);
        } finally {
            try {
                br.close();
            } catch (IOException e2) {
                log.error("Unable to close stream.", e2);
            }
        }

        // decrypt file data which consists of user name and password
        String data = EncryptDecrypt.decryptString(fileData);

        if (data.indexOf("\\n") > 0) {
            data = data.replace("\\n", "\n");
        }

        // split into user and password
        StringTokenizer tokens = new StringTokenizer(data, "\n");
        // A decrypted value such as "mail\npw" becomes user mail and password pw; a single token
        // makes the second nextToken throw.
        String user = tokens.nextToken().trim();
        String password = tokens.nextToken().trim();

        return new SMTPAuthenticationData(user, password);
    }

}
