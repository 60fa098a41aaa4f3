/*
 * A JAAS login module that, at initialization, reads the database user and password from an
 * encrypted file under TEAMS_HOME. It hands them to PicketBox's ConfiguredIdentityLoginModule as
 * its options. All the work happens in initialize; login only delegates to the parent.
 */
package com.eldanex.server.jaas;

import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.encryption.encryption.DatabaseLoginDataReader;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.picketbox.datasource.security.ConfiguredIdentityLoginModule;

/**
 * Custom login module that reads DB credentials from the file and
 * extends JBoss' ConfiguredIdentityLoginModule.
 */
public class JBossDbLoginModule extends ConfiguredIdentityLoginModule {

	private static final Log log = LogFactory.getLog(JBossDbLoginModule.class);
	
	@SuppressWarnings("unchecked")
	@Override
	public void initialize(Subject sub, CallbackHandler handler,
			Map sharedStateMap, Map optionsMap) {
		
	    log.trace(">>initialize()");
	     
	    // The JVM system property is read directly; without it the module throws
	    // IllegalStateException instead of building a path from null.
	    String teamsHome = System.getProperty("TEAMS_HOME");
	    if(teamsHome == null){
	        log.error("Unable to initialize DB login module: TEAMS_HOME system property is not set");
	        throw new IllegalStateException("Unable to initialize DB login module: TEAMS_HOME system property is not set");
	    }
	    
	    String fileName = teamsHome + "/servers/TEAMS_SEC_Srv.cfg";
	    log.debug("Reading configuration file ["+fileName+"]");
	    
	    String user, password;
	    
	    try{
	        DatabaseLoginCredentials databaseLoginCredentials = new DatabaseLoginDataReader().getDatabaseLoginData(fileName);
	        user = databaseLoginCredentials.getUser();
	        password = databaseLoginCredentials.getPassword();
	    }catch (Exception e){
	        log.warn("Unable to initialize DB login module:" + e.getMessage(),e);
	        throw new IllegalStateException("Unable to initialize DB login module:" + e.getMessage(),e);
	    }
		
	    // The options are copied so keys can be added without touching the caller's map. Because
	    // the puts come after putAll, values from the file replace any configured principal,
	    // userName or password.
	    HashMap mutableOptionsMap = new HashMap();
        if(optionsMap != null){
            mutableOptionsMap.putAll(optionsMap);
        }
        
        mutableOptionsMap.put("principal", user);
        mutableOptionsMap.put("userName", user);
        mutableOptionsMap.put("password", password);
	
        super.initialize(sub, handler, sharedStateMap, mutableOptionsMap);
        
        log.trace("<<initialize()");
	}

	@Override
	public boolean login() throws LoginException {
		return super.login();
	}
	
}
