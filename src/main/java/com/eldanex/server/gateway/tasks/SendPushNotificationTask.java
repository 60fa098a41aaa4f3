/*
 * Sends one push notification for a single user through the gateway's admin push endpoint and
 * reports whether the send went through. The constructor captures the recipient, title, summary
 * and data map, and validateRequestAndParameters requires all of them except the map. executeTask
 * reads the gateway URL, server key and app name from system settings, builds a RequestBody
 * holding a DataObject, serializes it with Gson and posts it. Failures after the settings check
 * are logged and turn the Boolean result to false instead of raising an error.
 */
package com.eldanex.server.gateway.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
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

public class SendPushNotificationTask extends TeamsTask<Boolean>
{
	
	private static final Log log = LogFactory.getLog(SendPushNotificationTask.class);
	
	/**
	 * Recipient parts; createRequestBody joins them as loginName@partition, so "user1" and "p1"
	 * give the single entry "user1@p1".
	 */
	private String _loginName;
	private String _partition;
	private String _title;
	private String _summary;
	/**
	 * Free-form payload sent as data.message; it is not checked, and when it is null Gson's
	 * default of skipping null fields leaves message out of the JSON.
	 */
	private Map<String, String> _dataMap;
	
	
	public SendPushNotificationTask(String loginName, String partition, String title, String summary, Map<String, String> dataMap) {
		
		this._loginName = loginName;
		this._partition = partition;
		this._title = title;
		this._summary = summary;
		this._dataMap = dataMap;
		
	}	
	
	@Override
	protected void validateRequestAndParameters (TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		
		super.assertParameterNotNull("loginName",_loginName);
		super.assertParameterNotNull("partition",_partition);
		super.assertParameterNotNull("title",_title);
		super.assertParameterNotNull("summary",_summary);
		
	}
	
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		
		// Starts true so the early return for missing settings also reports success; only the
		// catch block below sets it false.
		boolean success = true;
		
		CloseableHttpClient httpClient = null;
		HttpPost method = null;
		
		try {
			
			String otagUrl = SystemSettingTaskHelper.getSystemSetting("OTAG", 
					  "GENERAL",
					  "OTAG_ADMIN_URL");
			
			String trustedKey = SystemSettingTaskHelper.getSystemSetting("OTAG", 
					 											   "GENERAL", 
					 											   "TRUSTED_SERVER_KEY");
			
			
			String appName = SystemSettingTaskHelper.getSystemSetting("OTAG", 
					 							"GENERAL", 
					 							"TASK_MOBILE_APP_NAME");
			
			// A blank value for any of the three settings means push is not configured: the task
			// returns true without creating a client or sending anything.
			if(StringUtils.isBlank(otagUrl) || StringUtils.isBlank(trustedKey) || StringUtils.isBlank(appName)) {
				taskResult.setResultObject(new Boolean(success));
				return taskResult;
			}
			
			// Created only after the settings check, so on the early return the finally block sees
			// null and skips close.
			httpClient = HttpClients.createDefault();
			URIBuilder builder = new URIBuilder(constructUrl(otagUrl));
			
			method = new HttpPost(builder.build());
			
			// The trusted server key authenticates the call through a custom "key" header rather
			// than a user login.
			BasicHeader keyHeader = new BasicHeader("key", trustedKey);
			method.addHeader(keyHeader);					
			
			BasicHeader contentTypeHeader = new BasicHeader("Content-Type", "application/json");
			method.addHeader(contentTypeHeader);
			
			RequestBody requestBody = createRequestBody(appName);
			Gson gson = buildGson();
			String requestBodyJson = gson.toJson(requestBody);
			
			if(log.isDebugEnabled()) {
				log.debug("requestBody: " + requestBodyJson);
			}
			HttpEntity requestBodyEntity = new StringEntity(requestBodyJson, ContentType.APPLICATION_JSON);
			method.setEntity(requestBodyEntity);
			
			// Any status other than 200, including other 2xx codes, throws HttpResponseException,
			// which the catch below turns into a false result; on 200 the body is read as a string
			// and is used only for debug logging.
			ResponseHandler<String> myHandler = new ResponseHandler<String>() {
				
			        public String handleResponse(final HttpResponse response) throws IOException {
			            
			           if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			               throw new HttpResponseException(
			            		   response.getStatusLine().getStatusCode(),
			            		   response.getStatusLine().getReasonPhrase());
			            }
			            
			           return EntityUtils.toString(response.getEntity());
			        }

			};
			
			String response = httpClient.execute(method, myHandler);
		
			if(log.isDebugEnabled()) {
				log.debug("Gateway response: " + response);
			}	
			
		}
		catch(Exception ge) {
			// Catches every exception, including URISyntaxException from a malformed URL setting,
			// I/O errors and non-200 replies, so past validation the task reports failure only
			// through its result.
			log.error("Unable to send push request to user " + _loginName, ge);
			success = false;
		}
		finally {
			// A failure while closing is only logged, so it cannot change the result already
			// computed.
			try {
				if(httpClient != null) {
					httpClient.close();
				}
			}
			catch(Exception e) {
				log.warn("Error closing httpClient", e);
			}
		}
		
		
		taskResult.setResultObject(new Boolean(success));
		return taskResult;
	}
	
	/**
	 * Joins the push path with exactly one slash: a base of "x/gw" or "x/gw/" both yield
	 * "x/gw/v3/admin/push".
	 */
	private String constructUrl(String otagUrl) {
	
		StringBuilder requestUrl = new StringBuilder(otagUrl);
		
		if(otagUrl.endsWith("/")) {
			requestUrl.append("v3/admin/push");
		}
		else {
			requestUrl.append("/");
			requestUrl.append("v3/admin/push");
		}
		if(log.isDebugEnabled()) {
			log.debug("Sending gateway push notification to URL: " + requestUrl.toString());
		}
		
		return requestUrl.toString();
		
	}
	
	/**
	 * Targets exactly one user with broadcast left false; created is Date.getTime(), milliseconds
	 * since the epoch at the moment the body is built.
	 */
	private RequestBody createRequestBody(String targetApp) {
		
		Date now = new Date();
		long unixTime = now.getTime();
		
		DataObject dataObject = new DataObject(targetApp, unixTime, _dataMap);
		List<String> userList = new ArrayList<String>();
		StringBuilder userBuf = new StringBuilder(_loginName);
		userBuf.append("@");
		userBuf.append(_partition);
		userList.add(userBuf.toString());
		return new RequestBody(userList, _title, _summary, dataObject);
		
	}
	
	/**
	 * A lone "_" keeps its name because the length check needs a character after the underscore.
	 * The RequestBody and DataObject fields have no underscore, so their JSON keys equal their
	 * field names.
	 */
	private Gson buildGson() {
		 
		GsonBuilder builder = new GsonBuilder();
		
		//strip a leading underscore from field names in the JSON output
		builder.setFieldNamingStrategy(new FieldNamingStrategy() {
			
		    @Override
		    public String translateName(Field f) {
		        String fieldName = f.getName();
		        if(fieldName.startsWith("_") && fieldName.length() > 1) {
		        	fieldName = fieldName.substring(1); 
		        }
		        return fieldName;
		    }
		});

		return builder.create();
		
	}
	
	/**
	 * Serialized as the "data" object: target is the mobile app name from settings, created the
	 * build time, and message the caller's map.
	 */
	private class DataObject implements Serializable {
				
		String target;
		long created;
		Map<String,String> message;
		
		public DataObject() {}
		
		public DataObject(String target, long created, Map<String,String> message) {
			this.target = target;
			this.created = created;
			this.message = message;
		}
		
		public String getTarget() {
			return target;
		}

		public void setTarget(String target) {
			this.target = target;
		}

		public long getCreated() {
			return created;
		}

		public void setCreated(long created) {
			this.created = created;
		}

		public Map<String, String> getMessage() {
			return message;
		}

		public void setMessage(Map<String, String> message) {
			this.message = message;
		}

	}
	
	/**
	 * Top-level JSON body, for example
	 * {"broadcast":false,"users":["user1@p1"],"title":...,"summary":...,"data":{...}}.
	 */
	private class RequestBody implements Serializable {
		
		boolean broadcast = false;
		List<String> users = new ArrayList<String>();
		String title;
		String summary;		
		DataObject data;
		
		public RequestBody() {}
		
		public RequestBody(List<String>users, String title, String summary, DataObject data) {
			this.users = users;
			this.title = title;
			this.summary = summary;
			this.data = data;
		}
		
		public boolean isBroadcast() {
			return broadcast;
		}
		
		public void setBroadcast(boolean broadcast) {
			this.broadcast = broadcast;
		}
		
		public List<String> getUsers() {
			return users;
		}
		
		public void setUsers(List<String> users) {
			this.users = users;
		}
		
		public String getTitle() {
			return title;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}
		
		public String getSummary() {
			return summary;
		}
		
		public void setSummary(String summary) {
			this.summary = summary;
		}
		
		public DataObject getData() {
			return data;
		}
		
		public void setData(DataObject data)  {
			this.data = data;
		}
		
	}
	
}
