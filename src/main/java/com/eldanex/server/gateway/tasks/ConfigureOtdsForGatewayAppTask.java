/*
 * Sets up a directory service so that one gateway access role receives the user partitions of the
 * access roles held by a configured resource. It runs as a task restricted to system
 * administrators. executeTask reads the base URL and resource id from system settings and logs in
 * with stored admin credentials to get a ticket. It then hands one HTTP client and one ticket
 * header to each later REST call. When the base URL scheme is plain http, it first PUTs an
 * attribute that turns off SSL enforcement. It then lists resources to collect the configured
 * resource's role names and the gateway resource's first role, and for each collected role reads
 * its user partitions and posts them to the gateway role's members endpoint; any failing step
 * throws BaseTeamsException, and the client is closed in a finally block.
 */
package com.eldanex.server.gateway.tasks;

import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.OtdsLoginCredentials;
import com.eldanex.common.encryption.encryption.OtdsLoginDataReader;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Configures OTDS for OTAG deployment into OTMM server.
 *
 */
public class ConfigureOtdsForGatewayAppTask extends TeamsTask<Boolean> {
	private static final Log log = LogFactory.getLog(ConfigureOtdsForGatewayAppTask.class);

	/**
	 * Compared case-sensitively against each resource's name to find the gateway's access role. It
	 * is set only by the constructor and checked in validation before executeTask calls equals on
	 * it.
	 */
	private String _otagResourceName = null;

    // Content type to use when calling OTDS endpoints
	private static final BasicHeader CONTENT_TYPE_JSON_HEADER = new BasicHeader(HttpHeaders.CONTENT_TYPE, "application/json"); 
    

    // OTDS authentication
	
	// Used in HTTP header for sending OTDS ticket to endpoints requiring it
	private static final String OTDSTICKET_HEADER_NAME = "OTDSTicket";
	// The authentication endpoint
	private static final String AUTH_URL_PATH = "otdsws/rest/authentication/credentials";
	// Credentials JSON property names
	private static final String USER_NAME_PROPERTY = "userName";
	private static final String PASSWORD_PROPERTY = "password";
	// Property containing OTDS ticket in OTDS authentication response body
	private static final String OTDSTICKET_PROPERTY = "ticket";
	
	
	// Disable SSL Enforcement
	
	// Endpoint to query settings or set values
	private static final String DISABLE_ENFORCE_SSL_URL_PATH = "otdsws/rest/systemconfig/system_attributes/directory.auth.EnforceSSL";
	// Body content for PUT to disable enforcement
	private static final String DISABLE_ENFORCE_SSL_BODY = "{ " +
		"\"name\":\"directory.auth.EnforceSSL\", " +
      	"\"friendlyName\":\"Enforce SSL (Warning! Insecure if used on an untrusted network)\", " +
      	"\"requiresRestart\":false, " +
      	"\"value\":\"false\" " + 
      "}";

	    
	
	// Retrieve Access Roles from Resources
	
	// Endpoint to query access roles and their resources
	private static final String RETRIEVE_ACCESS_ROLES_FROM_RESOURCES_URL_PATH = "otdsws/rest/resources";
	// Property containing list of resources in response to access roles query
	private static final String RESOURCE_CONFIG_LIST_PROPERTY = "resourceConfigList";
	// Property containing a resource's ID
	private static final String RESOURCE_ID_PROPERTY = "resourceID";
	// Property containing a resource's name
	private static final String RESOURCE_NAME_PROPERTY = "resourceName";
	// Property containing a list of access roles for a resource
	private static final String ACCESS_ROLE_LIST_PROPERTY = "accessRoleList";
	// Property containing an access role's name
	private static final String NAME_PROPERTY = "name";
	
	
	// Retrieve OTMM Partitions
	
	// Endpoint to query for an access role's members
	private static final String RETRIEVE_OTMM_PARTITIONS_URL_PATH = "otdsws/rest/accessroles/";
	// Property containing an object containing a list of user partitions
	private static final String ACCESS_ROLE_MEMBERS_PROPERTY = "accessRoleMembers";
	// Property containing a list of user partitions
	private static final String USER_PARTITIONS_PROPERTY = "userPartitions";
	// Endpoint to update an access role's members, like OTAG's user partition
	private static final String UPDATE_OTAG_PARTITIONS_BASE_URL_PATH = "otdsws/rest/accessroles/";
	/**
	 * Appended after the encoded role name, so the update URL takes the form
	 * base/otdsws/rest/accessroles/<encoded role>/members.
	 */
	private static final String UPDATE_OTAG_PARTITIONS_URL_PATH_EXT = "/members";
	

    /**
     * Only stores the name; a null passes here and is caught later by the parameter check in
     * validateRequestAndParameters.
     */
    public ConfigureOtdsForGatewayAppTask(String otagResourceName) {
    	_otagResourceName = otagResourceName;
    }

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

	    // The administrator check runs before the parameter check, so a non-admin caller gets the
	    // admin error even when the resource name is null.
	    if (!session.isSystemAdministrator())
        {
            throw new BaseTeamsException("message.error.common.not.system.admin",
                "this method restricted to system administrators");
        }

		super.assertParameterNotNull("otagResourceName", _otagResourceName);
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
	    
	    TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
	    
	    // Never set to false: every failure leaves through an exception, so a result that is
	    // returned always carries true.
	    boolean success = true;
	    
	    CloseableHttpClient httpClient = null;
	    // Decided from the scheme of the built login URL and used later only to gate the
	    // SSL-enforcement request.
	    boolean isHttp = false;
	    
	    String otdsTicket = null;
	    
	    // retrieve system settings for the otdsBaseURL and OTMM resourceId
	    String otdsBaseUrl = getOtdsBaseURL();
	    
	    // Both settings are checked before the HTTP client is created, so a missing setting fails
	    // before any client exists or any request is sent.
	    if (StringUtils.isBlank(otdsBaseUrl)) {
	        throw new BaseTeamsException("message.error.gateway.otds.baseurl.not-configured",
	                "OTDS base URL not configured");
	    }
	    
	    String resourceId = getResourceId();
	    
	    if (StringUtils.isBlank(resourceId)) {
	        throw new BaseTeamsException("message.error.gateway.otds.resourceid.not-configured",
	                "OTMM Resource Id not configured");
	    }

	    // The outer try exists so that the finally block closes the client on every path,
	    // including the BaseTeamsExceptions thrown inside it.
	    try {
	        // Wraps client creation, URL parsing and login, so any failure there, including
	        // credential read or decrypt errors already raised as BaseTeamsException, is rewrapped
	        // under the authentication-failed message.
	        try {
	            httpClient = HttpClients.createDefault();
	            
	            URIBuilder builder = new URIBuilder(constructAuthUrl(otdsBaseUrl));
	            
	            isHttp = "http".equalsIgnoreCase(builder.getScheme());
	            
	            otdsTicket = executeAuthRequest(httpClient, builder);

	        } catch (Exception e) {
	            throw new BaseTeamsException("message.error.gateway.otds.authentication.failed",
	                    "Error authenticating with OpenText Directory Service server" , e);
	        }

	        // A 200 response with no body, or whose JSON lacks a ticket, gives null here and is
	        // reported as an invalid response rather than as a failed login.
	        if (StringUtils.isBlank(otdsTicket)) {
	            throw new BaseTeamsException("message.error.gateway.otds.authentication.invalid-response",
	                    "Error parsing OTDS Authentication response");
	        }

	        // One header object is built once and added to the request of each later call.
	        BasicHeader otdsTicketHeader = new BasicHeader(OTDSTICKET_HEADER_NAME, otdsTicket);        

	        if (isHttp) {
	            // execute the Disable SSL Enforcement request
	            try {
	                executeDisableEnforceSSLRequest(httpClient, otdsBaseUrl, otdsTicketHeader);
	            } catch (Exception e) {
	                throw new BaseTeamsException("message.error.gateway.otds.disable-ssl-enforcment.failed",
	                        "Disabling SSL Enforcement in OTDS failed" , e);
	            }
	        }
	        
	        // Filled by the retrieval call as an output parameter, while the gateway role name
	        // comes back as that call's return value.
	        List<String> accessRoleNameList = new ArrayList<String>();
	        String otagAccessRole = null;
	        // execute the Retrieve Access Roles from Resources request
	        try {
	            otagAccessRole = executeRetrieveAccessRolesFromResourcesRequest(accessRoleNameList,
	                    resourceId, httpClient, otdsBaseUrl, otdsTicketHeader);
	        } catch (Exception e) {
	            throw new BaseTeamsException("message.error.gateway.otds.access-roles.failed",
	                    "Retrieval of Access Roles from Resources in OTDS failed" , e);
	        }
	        
	        // Empty when no resource matched the configured id, when the matching resource had no
	        // role list, or when all its role names were blank.
	        if (accessRoleNameList.isEmpty()) {
	            throw new BaseTeamsException("message.error.gateway.otds.access-roles.invalid-response",
	                    "Error parsing Access Roles for OTMM Resource response");
	        }
	        
	        if (StringUtils.isBlank(otagAccessRole)) {
	            throw new BaseTeamsException("message.error.gateway.otds.access-roles.invalid-response",
	                    "Error parsing Access Role for OTAG Resource response");
	        }
	        
	        
	        // Roles are handled in list order. An exception on any role stops the loop, so roles
	        // before it have already been posted to the gateway role and later ones have not.
	        for (String accessRoleName : accessRoleNameList) {
	            
	            JSONArray otmmPartitionsArray = null;
	            // execute the Retrieve OTMM Partitions request
	            try {
	                otmmPartitionsArray = executeRetrieveOTMMPartitionsRequest(accessRoleName, 
	                        httpClient, otdsBaseUrl, otdsTicketHeader);
	                
	            } catch (Exception e) {
	                throw new BaseTeamsException("message.error.gateway.otds.otmm-partitions.failed",
	                        "Retrieval of OTMM User Partitions in OTDS failed" , e);
	            }
	            
	            // Null means the response had no body or lacked accessRoleMembers or
	            // userPartitions; an empty array is not null and is still posted.
	            if (otmmPartitionsArray == null) {
	                throw new BaseTeamsException("message.error.gateway.otds.otmm-partitions.invalid-response",
	                        "Error parsing OTMM User Partitions response");
	            }

	            // execute the Update OTAG Partitions request
	            try {
	                executeUpdateOTAGAccessRoleRequest(otagAccessRole, otmmPartitionsArray, 
	                        httpClient, otdsBaseUrl, otdsTicketHeader);
	            } catch (Exception e) {
	                throw new BaseTeamsException("message.error.gateway.otds.otag-accessrole.failed",
	                        "Update of OTAG Access Role in OTDS failed" , e);
	            }
	        }

	        
	        
        } finally {
            // always close the http client
            try {
                // Still null when HttpClients.createDefault itself failed, so there is nothing to
                // close.
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (Exception e) {
                // not really an error
                log.warn("Error closing httpClient", e);
            }
        }

	    // Reached only when no step threw, so the result is always true.
	    taskResult.setResultObject(new Boolean(success));
        
        return taskResult;
	}
	
	/**
	 * Execute the OTDS login request.
	 */
	private String executeAuthRequest(CloseableHttpClient httpClient,
			URIBuilder builder) throws Exception {

		String otdsTicket = null;

		// Credentials are read before any request is built, so a read or decrypt failure ends the
		// login without a network call.
		OtdsLoginCredentials otdsLoginCredentials = getOtdsAdminInfo();

	    // create the request method
	
        HttpPost method = new HttpPost(builder.build());
        method.addHeader(CONTENT_TYPE_JSON_HEADER);
        
        // create the json request body
        HttpEntity requestBodyEntity = new StringEntity(
                createAuthRequestBody(otdsLoginCredentials), ContentType.APPLICATION_JSON);

        // include request body in the request method
        method.setEntity(requestBodyEntity);

        
        // Create a custom response handler
        ResponseHandler<String> myHandler = new ResponseHandler<String>() {
            @Override
            public String handleResponse(
                    final HttpResponse response) throws IOException {
                // Only 200 counts as success; any other status, such as 401 for bad credentials,
                // becomes an HttpResponseException that the caller rewraps as authentication
                // failure.
                int status = response.getStatusLine().getStatusCode();
                
                if (status == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    // A 200 response without an entity returns null, which leaves the ticket null.
                    return entity != null ? EntityUtils.toString(entity) : null;
                } else {
                    throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
                }
            }
        };
        
        // execute the request
        String authResponseString = httpClient.execute(method, myHandler);
        
        if (log.isDebugEnabled()) {
            // Logs only whether a body arrived; the body itself, which holds the ticket, is not
            // logged.
            log.debug("OTDS Authorization response received: " + (authResponseString != null));
        }

        if (authResponseString != null) {
        
            StringReader reader = new StringReader(authResponseString);
        
            JSONParser parser = new JSONParser();
            // The cast assumes a top-level JSON object; any other JSON shape throws
            // ClassCastException, which surfaces as authentication failure.
            JSONObject authResponseJson = (JSONObject) parser.parse(reader);
            
            
            if (authResponseJson != null) {
                // A missing ticket property gives null, and a non-string value throws
                // ClassCastException.
                otdsTicket = (String) authResponseJson.get(OTDSTICKET_PROPERTY);
            }
        }
	        	    
	    return otdsTicket;

    }
	
	private String constructAuthUrl(String otagUrl)
	{
	      StringBuilder requestUrl = new StringBuilder(otagUrl);

	      if (otagUrl.endsWith("/")) {
	          requestUrl.append(AUTH_URL_PATH);
	      } else {
	          requestUrl.append("/").append(AUTH_URL_PATH);
	      }
	      
	      if (log.isDebugEnabled()) {
	          log.debug("Sending OTDS Authentication request to URL: " + requestUrl.toString());
	      }
	      
	      return requestUrl.toString();
	}

	/**
	 * Builds a two-property JSON object; json-simple escapes quotes and control characters in the
	 * values when serializing.
	 */
	private String createAuthRequestBody(OtdsLoginCredentials otdsLoginCredentials) {
	    
	    JSONObject json = new JSONObject();
	    json.put(USER_NAME_PROPERTY, otdsLoginCredentials.getUser());
	    json.put(PASSWORD_PROPERTY, otdsLoginCredentials.getPassword());

	    if (log.isDebugEnabled()) {
            // Only the user name is logged, never the password.
            log.debug("OTDS Authentication request for user: " + otdsLoginCredentials.getUser());
        }
	    
	    return json.toString();
	}
 
	/**
	 * PUTs the fixed attribute body that sets the enforcement value to false. Success needs a 200,
	 * and the response body is only written to the debug log.
	 */
	private void executeDisableEnforceSSLRequest(CloseableHttpClient httpClient, String otdsUrl, 
	        BasicHeader otdsTicketHeader) throws Exception {
	    
	    URIBuilder builder = new URIBuilder(constructEnforceSSLUrl(otdsUrl));
        // URIBuilder here only parses and rebuilds the joined string, so a malformed base URL
        // fails with URISyntaxException before any request is sent.
        HttpPut method = new HttpPut(builder.build());
        method.addHeader(CONTENT_TYPE_JSON_HEADER);
        method.addHeader(otdsTicketHeader);
        
        HttpEntity requestBodyEntity = new StringEntity(
                DISABLE_ENFORCE_SSL_BODY, ContentType.APPLICATION_JSON);

        // include request body in the request method
        method.setEntity(requestBodyEntity);

        
        // Create a custom response handler
        ResponseHandler<String> myHandler = new ResponseHandler<String>() {
            @Override
            public String handleResponse(
                    final HttpResponse response) throws IOException {
                int status = response.getStatusLine().getStatusCode();
                
                // Only 200 is accepted here, whereas the members update also accepts 204.
                if (status == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    return entity != null ? EntityUtils.toString(entity) : null;
                } else {
                    throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
                }
            }
        };
        
        // execute the request
        String response = httpClient.execute(method, myHandler);
        
        if (log.isDebugEnabled()) {
            log.debug("Disable Enforce SSL response: " + response);
        }

	}
	
	private String constructEnforceSSLUrl(String otagUrl)
	{
	      StringBuilder requestUrl = new StringBuilder(otagUrl);

	      if (otagUrl.endsWith("/")) {
	          requestUrl.append(DISABLE_ENFORCE_SSL_URL_PATH);
	      } else {
	          requestUrl.append("/").append(DISABLE_ENFORCE_SSL_URL_PATH);
	      }
	      
	      if (log.isDebugEnabled()) {
	          log.debug("Sending Disable Enforce SSL request to URL: " + requestUrl.toString());
	      }
	      
	      return requestUrl.toString();
	}
	
	/**
	 * GETs one role's record and digs out accessRoleMembers.userPartitions. The parsed array is
	 * returned as it is, and the caller embeds that same object in the update body.
	 */
	private JSONArray executeRetrieveOTMMPartitionsRequest(String accessRoleName, 
	        CloseableHttpClient httpClient, String otdsUrl, 
            BasicHeader otdsTicketHeader) throws Exception {
	    
	    JSONArray userPartitionsJson = null;
	    
	    URIBuilder builder = new URIBuilder(constructRetrieveOTMMPartitionsUrl(accessRoleName, otdsUrl));
        HttpGet method = new HttpGet(builder.build());
        method.addHeader(CONTENT_TYPE_JSON_HEADER);
        method.addHeader(otdsTicketHeader);
        
        // Create a custom response handler
        ResponseHandler<String> myHandler = new ResponseHandler<String>() {
            @Override
            public String handleResponse(
                    final HttpResponse response) throws IOException {
                int status = response.getStatusLine().getStatusCode();
                
                if (status == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    return entity != null ? EntityUtils.toString(entity) : null;
                } else {
                    throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
                }
            }
        };
        
        // execute the request
        String response = httpClient.execute(method, myHandler);
        
        if (log.isDebugEnabled()) {
            log.debug("Retrieve OTMM partitions response: " + response);
        }

        // Each level is null-checked, so a missing body or property yields null; a value of the
        // wrong JSON type throws ClassCastException instead.
        if (response != null) {
        
            StringReader reader = new StringReader(response);
        
            JSONParser parser = new JSONParser();
            JSONObject responseJson = (JSONObject) parser.parse(reader);
            
            if (responseJson != null) {
                JSONObject accessRoleMembersJson = (JSONObject) responseJson.get(ACCESS_ROLE_MEMBERS_PROPERTY);
                
                if (accessRoleMembersJson != null) {
                    userPartitionsJson = (JSONArray) accessRoleMembersJson.get(USER_PARTITIONS_PROPERTY);
                }
            }
        }

	    return userPartitionsJson;
	}
	
	private String constructRetrieveOTMMPartitionsUrl(String accessRoleName, String otagUrl) 
	        throws URISyntaxException
	{
	      StringBuilder requestUrl = new StringBuilder(otagUrl);

	      if (otagUrl.endsWith("/")) {
	          requestUrl.append(RETRIEVE_OTMM_PARTITIONS_URL_PATH);
	      } else {
	          requestUrl.append("/").append(RETRIEVE_OTMM_PARTITIONS_URL_PATH);
	      }
	      
	      requestUrl.append(encodePathFragment(accessRoleName));
	      
	    	      
	      if (log.isDebugEnabled()) {
	          log.debug("Sending Retrieve OTMM User Partitions request to URL: " + requestUrl.toString());
	      }
	      
	      return requestUrl.toString();
	}
	
	/**
	 * Walks resourceConfigList once. A resource whose id matches resourceId, ignoring case, adds
	 * all its non-blank role names to the caller's list. A resource whose name equals the gateway
	 * name exactly supplies only the name of its first role.
	 */
	private String executeRetrieveAccessRolesFromResourcesRequest(List<String> accessRoleNameList,                 
	        String resourceId, CloseableHttpClient httpClient, String otdsUrl, 
            BasicHeader otdsTicketHeader) throws Exception {

	    String otagAccessRole = null;
	    
	    URIBuilder builder = new URIBuilder(constructRetrieveAccessRolesFromResourcesUrl(otdsUrl));
        HttpGet method = new HttpGet(builder.build());
        method.addHeader(CONTENT_TYPE_JSON_HEADER);
        method.addHeader(otdsTicketHeader);
        
        // Create a custom response handler
        ResponseHandler<String> myHandler = new ResponseHandler<String>() {
            @Override
            public String handleResponse(
                    final HttpResponse response) throws IOException {
                int status = response.getStatusLine().getStatusCode();
                
                if (status == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    return entity != null ? EntityUtils.toString(entity) : null;
                } else {
                    throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
                }
            }
        };
        
        // execute the request
        String response = httpClient.execute(method, myHandler);
        
        if (log.isDebugEnabled()) {
            log.debug("Retrieve OTMM partitions response: " + response);
        }

        if (response != null) {
        
            StringReader reader = new StringReader(response);
        
            JSONParser parser = new JSONParser();
            JSONObject responseJson = (JSONObject) parser.parse(reader);
            
            if (responseJson != null) {
                JSONArray resourceConfigListJson = (JSONArray) responseJson.get(RESOURCE_CONFIG_LIST_PROPERTY);
                
                if (resourceConfigListJson != null) {
                    // The whole list is scanned with no early exit, so several resources can
                    // contribute role names to the list.
                    for (int i = 0; i < resourceConfigListJson.size(); i++) {
                        JSONObject resourceJson = (JSONObject) resourceConfigListJson.get(i);
                        
                        if (resourceJson != null) {
                            
                            String resourceIdToCheck = (String) resourceJson.get(RESOURCE_ID_PROPERTY);
                            String resourceNameToCheck = (String) resourceJson.get(RESOURCE_NAME_PROPERTY);
                            
                            // The id check comes first, so a resource that matches both the id and
                            // the gateway name is treated only as the configured resource.
                            // resourceId is non-blank because executeTask checks it before
                            // calling.
                            if (resourceId.equalsIgnoreCase(resourceIdToCheck)) {
                                // if this is the OTMM resource, stash the access role name
                                JSONArray accessRoleListJson = (JSONArray) resourceJson.get(ACCESS_ROLE_LIST_PROPERTY);
                                
                                if (accessRoleListJson != null) {
                                    for (int j = 0; j < accessRoleListJson.size(); j++) {
                                        JSONObject accessRoleJson = (JSONObject) accessRoleListJson.get(j);
                                        
                                        if (accessRoleJson != null) {
                                            String accessRoleName = (String) accessRoleJson.get(NAME_PROPERTY);
                                            
                                            // Blank names are skipped but duplicate names are
                                            // kept, so a name listed twice is fetched and posted
                                            // twice.
                                            if (!StringUtils.isBlank(accessRoleName)) {
                                                accessRoleNameList.add(accessRoleName);
                                            }
                                        }
                                    }
                                }
                            } else if (_otagResourceName.equals(resourceNameToCheck)) {
                                // if this is the OTAG resource, stash the access role name
                                JSONArray accessRoleListJson = (JSONArray) resourceJson.get(ACCESS_ROLE_LIST_PROPERTY);
                                
                                // Only the first role is read. When several resources share the
                                // gateway name, the last one wins, and if its first role has no
                                // name property the result becomes null again.
                                if (accessRoleListJson != null && !accessRoleListJson.isEmpty()) {
                                    
                                    JSONObject accessRoleJson = (JSONObject) accessRoleListJson.get(0);
                                    
                                    if (accessRoleJson != null) {
                                        otagAccessRole = (String) accessRoleJson.get(NAME_PROPERTY);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        
        return otagAccessRole;
	}

	private String constructRetrieveAccessRolesFromResourcesUrl(String otagUrl)
	{
	      StringBuilder requestUrl = new StringBuilder(otagUrl);

	      if (otagUrl.endsWith("/")) {
	          requestUrl.append(RETRIEVE_ACCESS_ROLES_FROM_RESOURCES_URL_PATH);
	      } else {
	          requestUrl.append("/").append(RETRIEVE_ACCESS_ROLES_FROM_RESOURCES_URL_PATH);
	      }
	      
	      if (log.isDebugEnabled()) {
	          log.debug("Sending Retrieve Access Roles from Resources request to URL: " + requestUrl.toString());
	      }
	      
	      return requestUrl.toString();
	}
	
	/**
	 * POSTs a body of the form {"userPartitions": [...]} to the gateway role's members endpoint,
	 * sending the partition array exactly as it was read from the source role.
	 */
	private void executeUpdateOTAGAccessRoleRequest(String otagAccessRole,                 
	        JSONArray otmmPartitionsArray, CloseableHttpClient httpClient, String otdsUrl, 
            BasicHeader otdsTicketHeader) throws Exception {
	    
	    URIBuilder builder = new URIBuilder(constructUpdateOTAGAccessRoleUrl(otagAccessRole, otdsUrl));
        HttpPost method = new HttpPost(builder.build());
        method.addHeader(CONTENT_TYPE_JSON_HEADER);
        method.addHeader(otdsTicketHeader);

        JSONObject obj = new JSONObject();
        // The literal key matches the value of USER_PARTITIONS_PROPERTY used when reading, so the
        // array is written back under the same name it was read from.
        obj.put("userPartitions", otmmPartitionsArray);
        
        if (log.isDebugEnabled()) {
            log.debug("Update OTAG access role body: " + obj.toString());
        }
        
        HttpEntity requestBodyEntity = new StringEntity(
                obj.toString(), ContentType.APPLICATION_JSON);

        method.setEntity(requestBodyEntity);

        
        // Create a custom response handler
        ResponseHandler<String> myHandler = new ResponseHandler<String>() {
            @Override
            public String handleResponse(
                    final HttpResponse response) throws IOException {
                int status = response.getStatusLine().getStatusCode();
                
                // Both 200 and 204 count as success, so an empty success response passes; any
                // other status throws.
                if (status == HttpStatus.SC_OK || status == HttpStatus.SC_NO_CONTENT ) {
                    HttpEntity entity = response.getEntity();
                    return entity != null ? EntityUtils.toString(entity) : null;
                } else {
                    throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
                }
            }
        };
        
        // execute the request
        String response = httpClient.execute(method, myHandler);
	}
	
	private String constructUpdateOTAGAccessRoleUrl(String otagAccessRole, String otagUrl)
	        throws URISyntaxException
	{
	      StringBuilder requestUrl = new StringBuilder(otagUrl);

	      if (otagUrl.endsWith("/")) {
	          requestUrl.append(UPDATE_OTAG_PARTITIONS_BASE_URL_PATH);
          } else {
	          requestUrl.append("/").append(UPDATE_OTAG_PARTITIONS_BASE_URL_PATH);
	      }
	      
	      requestUrl.append(encodePathFragment(otagAccessRole));

	      requestUrl.append(UPDATE_OTAG_PARTITIONS_URL_PATH_EXT);
	      
	      if (log.isDebugEnabled()) {
	          log.debug("Sending update to OTAG access role request to URL: " + requestUrl.toString());
	      }
	      
	      return requestUrl.toString();
	}
	
	
	private String getOtdsBaseURL()
	{
	  // first look for explicit OTDS base URL
	  // check System setting INTERNAL_OTDS_BASE_URL : scope = OTDS
	  // if value is blank then get OTDS_BASE_URL : scope = OTDS
	        
	        String otdsUrl = SystemSettingTaskHelper.getSystemSetting(
	                "OTDS", "GENERAL", 
	                "INTERNAL_OTDS_BASE_URL");
	        
	        // The fallback is taken on blank, not just null, so a whitespace-only internal setting
	        // still falls back; when both settings are blank the caller rejects the result.
	        if (StringUtils.isBlank(otdsUrl)) {
	            otdsUrl = SystemSettingTaskHelper.getSystemSetting(
	                    "OTDS", "GENERAL", 
	                    "OTDS_BASE_URL");
	        }
	        
	        return otdsUrl;
	}
	
    /**
     * Returns the setting as stored; executeTask rejects a blank value before any request is made.
     */
    private String getResourceId()
    {
        return SystemSettingTaskHelper.getSystemSetting("OTDS",
                "GENERAL", "OTMM_RESOURCE_ID");
    }
    
    /**
     * Maps the two reader failures to distinct message keys. Because this runs inside the login
     * step, executeTask then rewraps either one as an authentication failure.
     */
    private OtdsLoginCredentials getOtdsAdminInfo()
            throws BaseTeamsException {
        
        OtdsLoginCredentials otdsLoginCredentials = null;
        try {
            otdsLoginCredentials = new OtdsLoginDataReader().getOtdsAdminLoginData();
        } catch (IOException e) {
            throw new BaseTeamsException("message.error.gateway.otds.credentials.read-failed",
                    "Exception reading OTDS admin information.", e);
        } catch (EncryptionException e) {
            throw new BaseTeamsException("message.error.gateway.otds.credentials.decrypt-failed",
                    "Exception decrypting OTDS admin information.", e);
        }
       
        return otdsLoginCredentials;
    }

    /**
     * The multi-argument URI constructor quotes characters that are illegal in a path, such as
     * spaces, and getRawPath keeps that quoting; for example, A B becomes A%20B. Slashes and
     * at-signs are not quoted, so a slash in a role name adds a path segment.
     */
    private String encodePathFragment(String pathFragment) throws URISyntaxException
    {
        URI fragmentUri = new URI(null, null, pathFragment, null);
        
        return fragmentUri.getRawPath();
    }
    
}
