/*
 * Loads the OTDS administrator credentials from an encrypted file. The public method picks the
 * default path under the teams home directory, and the private one reads the first line, decrypts
 * it and splits it into user and password. Each call reads the file again.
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

public class OtdsLoginDataReader {
	
	 private static final Log log = LogFactory.getLog(OtdsLoginDataReader.class);
    
	public OtdsLoginCredentials getOtdsAdminLoginData() throws EncryptionException,
    IOException
    {
        log.debug("Data not in the cache - loading it...");
        String fileLocation = SystemProperty.getTeamsHome() +"/servers/OTDS_SEC_Srv.cfg";
        return getOtdsAdminLoginData(fileLocation);
    }
    
	private OtdsLoginCredentials getOtdsAdminLoginData(String fileLocation) throws IOException,
                                                                                   EncryptionException {
    
        OtdsLoginCredentials otdsAdmin = null;

		File otdsFile = new File(fileLocation);
		// Unlike the iHub reader, a read failure here is rethrown as IOException naming the file,
		// after finally has closed the reader.
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(otdsFile)));
		
		String fileData = null;
		try{
			fileData = br.readLine();
		}catch(IOException e){
			throw new IOException("Error reading file: " + otdsFile, e);
		}finally{
			try{
				br.close();
			}catch(IOException e2){
				log.error("Unable to close stream.",e2);
			}
		}
		
		// decrypt file data which consists of user name and password
        String loginData = EncryptDecrypt.decryptString(fileData);

        // Turns literal backslash-n pairs left in the decrypted text into real newlines so the
        // tokenizer can split on them.
        if (loginData.indexOf("\\n") > 0) {
            loginData = loginData.replace("\\n", "\n");
        }
		
        // split into user and password
        StringTokenizer tokens = new StringTokenizer(loginData, "\n");
        String user = tokens.nextToken().trim();
        // Only the first two non-empty lines are used: any further token is ignored, and fewer
        // than two make nextToken throw NoSuchElementException.
        String password = tokens.nextToken().trim();
	
        otdsAdmin = new OtdsLoginCredentials(user, password);
        
        return otdsAdmin;
    }
    
}
