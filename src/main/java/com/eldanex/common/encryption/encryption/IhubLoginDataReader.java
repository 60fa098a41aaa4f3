/*
 * Reads one encrypted line from an iHub credentials file, decrypts it and splits it into user,
 * password and an optional URL. The no-argument method builds the default path under the teams
 * home directory and hands it to the path-taking method, which does all the work. Nothing is
 * cached, so each call reads the file again.
 */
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

public class IhubLoginDataReader
{

    private static final Log log = LogFactory.getLog(IhubLoginDataReader.class);

    public static IhubLoginCredentials getIhubLoginCredentials() throws EncryptionException, FileNotFoundException {
        log.debug("Data not in the cache - loading it...");
        String fileLocation = SystemProperty.getTeamsHome() + "/servers/iHub_SEC.cfg";
        return getIhubLoginCredentials(fileLocation);
    }

    public static IhubLoginCredentials getIhubLoginCredentials(String fileLocation) throws FileNotFoundException,
            EncryptionException {
        File dbFile = new File(fileLocation);
        // A missing file throws FileNotFoundException to the caller, but a read failure is only
        // logged, not thrown.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(dbFile)));

        String fileData = null;
        try{
            fileData = br.readLine();
        }catch(IOException e){
            log.error("Error reading file: " + dbFile, e);
        }finally{
            try{
                br.close();
            }catch(IOException e2){
                log.error("Unable to close stream.",e2);
            }
        }
        
        // decrypt file data which consists of user name, password and optional URL
        String loginData = EncryptDecrypt.decryptString(fileData);

        // Decrypted text may hold the two characters backslash and n instead of line breaks; once
        // one is found past index 0, replace turns every such pair into a newline.
        if(loginData.indexOf("\\n") > 0)
        {
            loginData = loginData.replace("\\n", "\n");
        }

        // split into user, password and optional URL
        StringTokenizer tokens = new StringTokenizer(loginData, "\n");
        // StringTokenizer skips empty lines, and fewer than two tokens make nextToken throw
        // NoSuchElementException; "bob\nsecret" gives user bob, password secret and no URL.
        String user = tokens.nextToken().trim();
        String password = tokens.nextToken().trim();
        String url = null;

        if (tokens.hasMoreTokens())
        {
            url = tokens.nextToken().trim();
        }

        // The URL comes first in the constructor and stays null when only two lines were
        // decrypted.
        return new IhubLoginCredentials(url, user, password);
    }

}
