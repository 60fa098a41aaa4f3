/*
 * Checks whether a gateway base URL and a set of credentials can log in to the gateway's admin
 * auth endpoint, and maps the outcome to a ValidationResponse. validateRequestAndParameters
 * requires a base URL, a password when a username is given, and a system administrator session.
 * executeTask fills in the stored OTDS admin credentials when no username was passed and rejects
 * URLs that cannot be parsed. Otherwise it posts a JSON login body and classifies the reply.
 * Network, status and parsing failures become response values rather than exceptions; failures
 * reading the stored credentials are the exception and propagate.
 */
package com.eldanex.server.gateway.tasks;

import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.OtdsLoginCredentials;
import com.eldanex.common.encryption.encryption.OtdsLoginDataReader;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.gateway.GatewayConstants;
import com.eldanex.gateway.GatewayConstants.ValidationResponse;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ValidateGatewayUrlAndCredentialsTask extends  TeamsTask<ValidationResponse>
{

	private static final Log log = LogFactory.getLog(ValidateGatewayUrlAndCredentialsTask.class);
	
	/**
	 * executeTask overwrites _username and _password with the stored admin credentials when
	 * _username is null, so a later execution of the same instance reuses those values.
	 */
	private String _baseUrl = null;
	private String _username = null;
	private String _password = null;
	
	/**
	 * One static header instance is added to every auth request.
	 */
	private static final BasicHeader CONTENT_TYPE_JSON_HEADER = new BasicHeader("Content-Type", "application/json");
	
	private static final String AUTH_URL_PATH = "v3/admin/auth";
	private static final String USER_NAME_PROPERTY = "userName";
	private static final String PASSWORD_PROPERTY = "password";
	private static final String ADMIN_PROPERTY = "admin";
	private static final String CLIENTDATA_PROPERTY = "clientData";
	private static final String CLIENTID_PROPERTY = "clientId";
	
	public ValidateGatewayUrlAndCredentialsTask(String baseUrl, String username, String password) 
	{
		this._baseUrl = baseUrl;
		this._username = username;
		this._password = password;
		
	}
	
	@Override
	protected void validateRequestAndParameters (TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("baseUrl",_baseUrl);
		
		if(_username != null) {
			//without a username the stored OTDS admin credentials are used, so a password is only required here
			super.assertParameterNotNull("password",_password);
		}
		// This runs after the parameter asserts, so a missing URL is reported before the
		// permission error.
		if (!session.isSystemAdministrator())
		{
			throw new BaseTeamsException("message.error.common.not.system.admin", "this method restricted to system administrators");
		}

	}
	
	
	@Override
	protected TaskResult<ValidationResponse> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		TaskResult<ValidationResponse> taskResult = new TaskResult<ValidationResponse>();
		
		ValidationResponse response = null;
		
		CloseableHttpClient httpClient = null;
		
		// getOtdsAdminInfo throws BaseTeamsException on a read or decryption failure, and that
		// propagates out of executeTask, unlike the HTTP errors handled below.
		if(_username == null) {
			//reuse the stored OTDS admin credentials
			OtdsLoginCredentials otdsLoginCredentials = getOtdsAdminInfo();
			_username = otdsLoginCredentials.getUser();
			_password = otdsLoginCredentials.getPassword();
		}
		
		if(!isValidURL(_baseUrl)) {
			//don't even bother trying to authenticate
			response = ValidationResponse.INVALID_URL;
		}
		else {
			
			// The client is closed in finally even if executeAuthRequest throws; a close failure
			// is only logged, so the computed response is still returned.
			try {
				httpClient = HttpClients.createDefault();
				response = executeAuthRequest(httpClient);
			}
			finally {
				try {
					if(httpClient != null) {
						httpClient.close();
					}
				}
				catch(Exception e) {
					log.warn("Error closing httpClient", e);
				}
			}
			
		}		
		
		taskResult.setResultObject(response);
		return taskResult;
		
	}
	
	/**
	 * Starts at SUCCESS and downgrades: INVALID_URL if the request URI cannot be built,
	 * INVALID_CREDENTIALS on HTTP 401, UNABLE_TO_CONNECT on any other non-200 status, I/O error or
	 * unusable body, and NOT_ADMIN when the JSON reply has admin set to false.
	 */
	private ValidationResponse executeAuthRequest(CloseableHttpClient httpClient) {
		
		ValidationResponse response = GatewayConstants.ValidationResponse.SUCCESS;
		HttpPost method;
		
		try {
			URIBuilder builder = new URIBuilder(constructAuthUrl(_baseUrl));		
			method = new HttpPost(builder.build());
		}
		catch(Exception e) {
			//the URL was already validated, but check again just in case
			log.error("Invalid OTAG URL", e);
			response = ValidationResponse.INVALID_URL;
			return response;
		}
		
		method.addHeader(CONTENT_TYPE_JSON_HEADER);			
		
		HttpEntity requestBodyEntity = new StringEntity(createAuthRequestBody(), ContentType.APPLICATION_JSON);
		method.setEntity(requestBodyEntity);
		
		ResponseHandler<String> myHandler = new ResponseHandler<String>() {
			
		        public String handleResponse(final HttpResponse response) throws IOException {
		            
		           if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
		               throw new HttpResponseException(
		            		   response.getStatusLine().getStatusCode(),
		            		   response.getStatusLine().getReasonPhrase());
		            }
		           
		           // A 200 reply without an entity yields null, which the caller treats as an
		           // invalid response.
		           if(response.getEntity() == null) {
		        	   return null;
		           } 
		           
		           return EntityUtils.toString(response.getEntity());
		        }
		};
		
		try {
			
			String authResponseString = httpClient.execute(method, myHandler);
				
			if(log.isDebugEnabled()) {
				log.debug("OTAG Authorization response: " + authResponseString);
			}
			
			// This BaseTeamsException, and the one thrown for parse errors below, are caught by
			// the last catch of the outer try, so an empty or malformed body ends as
			// UNABLE_TO_CONNECT.
			if(authResponseString == null) {
				throw new BaseTeamsException("message.error.gateway.otag.authentication.invalid-response",
			 			  		 			 "Error parsing OTAG Authentication response");
			}
			
			try {
				
				StringReader reader = new StringReader(authResponseString);
				
				JSONParser parser = new JSONParser();
				JSONObject authResponseJson = (JSONObject)parser.parse(reader);
				
				// A missing admin key or a non-Boolean value makes the cast or the unboxing in the
				// test below throw. The catch wraps that error, so such replies also end as
				// UNABLE_TO_CONNECT.
				Boolean isAdmin = (Boolean)authResponseJson.get(ADMIN_PROPERTY);
				
				//a non-admin account is reported, not rejected
				if(!isAdmin) {
					response = ValidationResponse.NOT_ADMIN;
				}
				
			}
			catch(Exception e) {
				
				throw new BaseTeamsException("message.error.gateway.otag.authentication.invalid-response",
											 "Error parsing OTAG Authentication response", e);
				
			}	
			
		}
		catch(HttpResponseException hre) {
			
			// Only 401 counts as bad credentials; for example, 403 or 500 are logged and reported
			// as UNABLE_TO_CONNECT.
			int statusCode = hre.getStatusCode();
			if(statusCode == HttpStatus.SC_UNAUTHORIZED) {
				response = ValidationResponse.INVALID_CREDENTIALS;
			}
			else {
				log.error("Unable to connect to OTAG URL", hre);
				response = ValidationResponse.UNABLE_TO_CONNECT;
			}
		}
		catch(Exception e) {
			
			log.error("Unable to connect to OTAG URL", e);
			response = ValidationResponse.UNABLE_TO_CONNECT;
			
		}
		
		return response;

	}
	
	/**
	 * Same single-slash join as the push task: "x/gw" and "x/gw/" both give "x/gw/v3/admin/auth".
	 */
	private String constructAuthUrl(String otagUrl) {
		
		StringBuilder requestUrl = new StringBuilder(otagUrl);
		
		if(otagUrl.endsWith("/")) {
			requestUrl.append(AUTH_URL_PATH);
		}
		else {
			requestUrl.append("/");
			requestUrl.append(AUTH_URL_PATH);
		}
		if(log.isDebugEnabled()) {
			log.debug("Sending OTAG Authentication request to URL: " + requestUrl.toString());
		}
		
		return requestUrl.toString();
	
	}
	
	
	/**
	 * Builds {"userName":..., "password":..., "clientData":{"clientId":<random UUID>}} with
	 * json-simple, whose toString yields the JSON text that is sent.
	 */
	private String createAuthRequestBody() {
		
		//a random client id is sent with each authentication request
		UUID clientUUID = UUID.randomUUID();
		
		JSONObject rootObject = new JSONObject();
		rootObject.put(USER_NAME_PROPERTY, _username);
		rootObject.put(PASSWORD_PROPERTY, _password);
		
		JSONObject subObject = new JSONObject();
		subObject.put(CLIENTID_PROPERTY, clientUUID.toString());
		
		rootObject.put(CLIENTDATA_PROPERTY, subObject);
		
		if(log.isDebugEnabled()) {
			//mask the password before logging
			JSONObject logObject = new JSONObject(rootObject);
			logObject.put(PASSWORD_PROPERTY, "********");
			log.debug("OTAG Authentication request body: " + logObject.toString());
		}
		
		
		
		return rootObject.toString();
		
	}
	
	/**
	 * Wraps the reader's IOException and EncryptionException in BaseTeamsException with distinct
	 * message keys, so a read failure can be told apart from a decryption failure.
	 */
	static OtdsLoginCredentials getOtdsAdminInfo() throws BaseTeamsException
	{
		
		OtdsLoginCredentials otdsLoginCredentials = null;
		
		try {
			otdsLoginCredentials = new OtdsLoginDataReader().getOtdsAdminLoginData();
			return otdsLoginCredentials;
		}
		catch(IOException ioe) {
			throw new BaseTeamsException("message.error.gateway.otds.credentials.read-failed", 
										 "Exception reading OTDS admin information.", ioe);
		}
		catch(EncryptionException ee) {
			throw new BaseTeamsException("message.error.gateway.otds.credentials.decrypt-failed", 
					 					"Exception decrypting OTDS admin information.", ee);
		}
		
	}
	
	/**
	 * Two-stage syntax check with no network access: new URL rejects text without a known
	 * protocol, such as "host/gw", and toURI rejects characters that URI syntax forbids, such as a
	 * space. Either failure is logged and returns false.
	 */
	private static boolean isValidURL(String url) {
	
		URL u = null;
		
		try {
	        u = new URL(url); 
	    } 
		catch (MalformedURLException e) {
	        log.error("Invalid OTAG URL", e);
	    	return false;
	    }
		
		try {
	        u.toURI();
	    } 
		catch (URISyntaxException e) {
	        log.error("Invalid OTAG URL", e);
	    	return false;
	    }
		
		return true;
		
	}
	
}
