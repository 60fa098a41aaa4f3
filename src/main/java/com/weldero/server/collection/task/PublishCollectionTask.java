/*
 * Publishes a collection as a Digital Hub microsite and returns the collection. executeTask reads
 * the Digital Hub system settings and loads the collection. It then decides whether to publish and
 * whether to notify users. An internal call always publishes. An external call publishes when
 * forcePublish is set or when prepareUsersPermissionList finds registered consumer users among the
 * collection's shares. Publishing POSTs to the hub, stores the returned URL on the collection and
 * saves it. The two per-task fields filled by prepareUsersPermissionList are later read by
 * sendCollectionPermissionsChangeEvent, so that call must come first.
 */
package com.weldero.server.collection.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.task.RetrieveUserGroupUsersTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.TeamsUser;
import com.weldero.collection.Collection;
import com.weldero.collection.security.CollectionAccessLevel;
import com.weldero.collection.security.CollectionShareAccessInfo;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;
import com.weldero.server.collection.util.CollectionHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PublishCollectionTask extends TeamsTask<Collection>{
	private static final Log log = LogFactory.getLog(PublishCollectionTask.class);
	
	/**
	 * Required; validateRequestAndParameters rejects a null id before executeTask runs.
	 */
	private TeamsIdentifier _collectionId;
	/**
	 * Optional; sent as brandId in the publish body only when non-null.
	 */
	private String _brandId;
	/**
	 * Defaults to false and only changes through setInternal; when true, share inspection is
	 * skipped and publishing is unconditional.
	 */
	private Boolean _isInternal = Boolean.FALSE;
	private Boolean _forcePublish = Boolean.FALSE;
	/**
	 * Highest share permission per registered consumer user id, filled by
	 * prepareUsersPermissionList and passed on to the permission-changed event.
	 */
	private Map<String,Integer> usertoPermListMap = new HashMap<String,Integer>();
	/**
	 * Registered consumer user ids found among the shares; a non-empty list both triggers
	 * publishing and turns on the notification.
	 */
	private List<String> registeredConsumerUsersList = new ArrayList<String>();

	/**
	 * The internal flag is not a constructor argument; callers set it through setInternal before
	 * execution.
	 */
	public PublishCollectionTask(TeamsIdentifier collectionId,String brandId,Boolean forcePublish)
	{
		this._collectionId=collectionId;
		this._brandId = brandId;
		this._forcePublish = forcePublish;
	}
	
	/**
	 * Only the collection id is checked; a null forcePublish is not rejected here.
	 */
	@Override
	protected void validateRequestAndParameters( TaskRequest request, SecuritySession session) throws BaseTeamsException {
	
		super.assertParameterNotNull("Collection Id", this._collectionId);
	}

	/**
	 * Settings are read first so a misconfigured hub fails before any collection is loaded.
	 */
	@Override
    protected TaskResult<Collection> executeTask( TaskRequest request,SecuritySession session) throws BaseTeamsException
    {
		log.trace(">>executeTask()");
    	log.debug("collection  Id - " +this._collectionId);
    	Boolean sendNotification = Boolean.FALSE;
    	Boolean createMicrosite = Boolean.FALSE;
    	TaskResult<Collection> result=new TaskResult<Collection>();
    	
    	//Step1. Check if DH is enabled
    	String isDHEnabled = SystemSettingTaskHelper.getSystemSetting("DIGITALHUB","CONFIG",
				"DIGITALHUB_ENABLED","false");
    	// Public hub URL; it is also the fallback for the internal URL and the base used to rebase
    	// returned microsite URLs.
    	String dhPublicUrl = SystemSettingTaskHelper.getSystemSetting("DIGITALHUB","CONFIG",
				"DIGITALHUB_SERVER_URL");
    	// When no internal URL is configured, the public URL is used for the POST.
    	String digitalHubHostName = SystemSettingTaskHelper.getSystemSetting("DIGITALHUB","CONFIG"
    			,"INTERNAL_DIGITALHUB_SERVER_URL",dhPublicUrl);
      	// A missing setting parses as false, so the microsite type defaults to Authenticated.
      	boolean allowPublicAccess = Boolean.parseBoolean(SystemSettingTaskHelper.getSystemSetting(
    			"DIGITALHUB","CONFIG","ALLOW_PUBLIC_ACCESS"));
      	
      	//If DH enabled yet URL is empty
      	if(isDHEnabled.equalsIgnoreCase("true") && StringUtils.isBlank(digitalHubHostName))
    	{
    		 // Enabled but with neither an internal nor a public URL set, nothing can be posted,
    		 // so the task fails early.
    		 throw new BaseTeamsException("message.error.collection.publish-request-failed","Digital Hub system settings are not configured properly.");
    	}
		// The session's message digest string becomes the Authorization header of the POST.
		String authTokenConstruct = session.getMessageDigest().toString();
    	//get collection details for this microsite
    	CollectionEntity collectionEntity = null;
    	if(this._isInternal)
    	{
    		log.debug("Internal call to PublishCollectionTask");
    		// The internal path loads the collection without the FULL level of detail because
    		// share info is not inspected.
    		collectionEntity = CollectionStorageManager.getInstance().retrieveCollectionById(this._collectionId, session,request.getStorageContext());
    		createMicrosite = Boolean.TRUE;
    	}
    	else
    	{
    		log.debug("External API call to PublishCollectionTask");
    		// FULL detail is loaded here because the share-access list is needed for the
    		// registered-consumer check below.
    		collectionEntity = CollectionStorageManager.getInstance().retrieveCollectionById(this._collectionId, CollectionHelper.LevelOfDetail.FULL.getPrompt(), session,request.getStorageContext());
    	
    		//Step2. check if need to create microsite - (if the collection is shared with any registered consumer user)
    		//OR if the caller provided the forcePublish parameter
       		      
    		if(collectionEntity.getCollection().getCollectionShareAccessInfo() != null && !collectionEntity.getCollection().getCollectionShareAccessInfo().isEmpty())
    		{
    			// Fills registeredConsumerUsersList and usertoPermListMap, which the two decisions
    			// below and the later notification read.
    			this.prepareUsersPermissionList(collectionEntity,request,session);
    			if(this._forcePublish || registeredConsumerUsersList.size() > 0 )
    				createMicrosite = Boolean.TRUE;
    			//Send notification if registered consumer users were found
    			if(registeredConsumerUsersList.size() > 0)
    				sendNotification = Boolean.TRUE;
    		}
    		else
    			createMicrosite = _forcePublish;
    	}
       	// If publishing is wanted but the hub is disabled, only an error is logged and the
       	// collection is not updated, yet the notification block below still runs.
       	if(createMicrosite)
    	{
    		//API call to create microsite
    		if(isDHEnabled.equalsIgnoreCase("false"))
    			log.error("Unable to publish collection, Digital Hub is not enabled.");
    		else{
    			log.debug("Publishing collection to Digital Hub");
    		    // A fresh client per call, closed in the finally block whether or not the request
    		    // succeeds.
    		    CloseableHttpClient httpclient = HttpClients.createDefault();
    		    HttpPost post = new HttpPost(digitalHubHostName+"/api/v6/collection/"+this._collectionId+"/publish");
    		        		    	
    	
    			post.addHeader("Authorization", authTokenConstruct);
    			post.addHeader("Content-Type","application/json");
    			JSONObject settingsJson = new JSONObject();
    			
    			// The microsite access type follows the ALLOW_PUBLIC_ACCESS setting.
    			if(allowPublicAccess)
    				settingsJson.put("type", "Public");
    			else
    				settingsJson.put("type", "Authenticated");
        		if(this._brandId !=null)
        			settingsJson.put("brandId", this._brandId);
    		    		    	
    		    StringEntity requestEntity;
    		    String url = "";
    			try {
    				requestEntity = new StringEntity(
    						settingsJson.toJSONString(),
    					    ContentType.APPLICATION_JSON);
    				post.setEntity(requestEntity);
    			} catch (Exception e) {
    				throw new BaseTeamsException("Unable to set body parameter for publish microsite ",e.getMessage(),e);
    			}
    		    try
    		    {
    		    	HttpResponse  response= httpclient.execute(post);
    				
    		    	// Both 200 and 202 count as success; any other status is thrown, then replaced
    		    	// by the catch below.
    		    	if (response.getStatusLine().getStatusCode() != 202 && response.getStatusLine().getStatusCode() != 200) {
    		    		throw new BaseTeamsException("message.error.collection.publish-request-failed","The post request for publish was not successful. Status returned:"+response.getStatusLine().getStatusCode());
    		    	} 
    				
    				JSONParser parser = new JSONParser();
    				// The response body must be a JSON object; anything else fails the cast and
    				// ends in the creation-failed error.
    				Object obj = parser.parse(new InputStreamReader(response.getEntity().getContent()));
    				JSONObject jsonObject = (JSONObject)obj;
    				 // A response without a url key leaves url null, and that null is stored on
    				 // the collection.
    				 url = (String) jsonObject.get("url");
    				log.debug("Url for the new microsite created:"+url);
    				
    				//in case the url retrieved is not the public facing DH url then rebase it onto the public url
    				if(StringUtils.isNotBlank(url) && !(url.toUpperCase().contains(dhPublicUrl.toUpperCase())))
    				{
    					// Both URLs must contain /media. For example, a returned A/media/s1 with
    					// public P/media becomes P/media/s1. Without /media, indexOf gives -1,
    					// substring throws, and the catch reports failure.
    					String siteRelativeUrl = url.substring(url.indexOf("/media"));
    					String dhPublicBaseUrl = dhPublicUrl.substring(0, dhPublicUrl.indexOf("/media"));
    					url =dhPublicBaseUrl+siteRelativeUrl;
    					log.trace("Public Url for the new microsite created:"+url);

    				}
    			    
    		    }
    		    catch(Exception e)
    		    {
    		    	// Every exception in the try, including the status-code error above, is
    		    	// rethrown as this single creation-failed error.
    		    	throw new BaseTeamsException(ErrorCode.COLLECTION.MICROSITE_CREATION_FAILED,"The connection for post was not successful.");
    		    }
    		    finally
    		    {
    		    	try {
    		    		httpclient.close();
    		    	} catch (IOException e) {
    		    		log.warn("Unable to close the http client: " + e.getMessage());
    		    	}
    		    }
     		    // Reached only after a successful response, so url holds the value from the hub,
     		    // possibly rebased.
     		    collectionEntity.getCollection().setMicrosite(url);
    			
    		    // Persists the new microsite URL; the returned collection carries it as well.
    		    CollectionStorageManager.getInstance().updateCollection(collectionEntity, request.getStorageContext());
    		
    		}
    		// Runs whenever registered consumer users were found, independent of whether the hub
    		// call happened.
    		if(sendNotification)
    		{	
    			//notify the registered consumer users of the granted permissions
    			sendCollectionPermissionsChangeEvent(collectionEntity,request,session);
    			
    		}
    	}
    	else
    		log.warn("Unable to publish collection, as neither parameter forcePublish is set nor the collection is shared to any Registered Consumer User having No Access role.");
    	
    	// The collection is returned even when nothing was published.
    	result.setResultObject(collectionEntity.getCollection());
    	log.trace("<<executeTask()");
    	return result;
    }
	
	/**
	 * Accumulates into the instance fields rather than returning, so it expects empty fields on a
	 * fresh task.
	 */
	private void prepareUsersPermissionList(CollectionEntity collectionEntity, TaskRequest request,SecuritySession session) throws BaseTeamsException{
		
		List<String> allRegisteredConsumerUsersList = new ArrayList<String>();
		// The full list of registered consumer user ids is fetched once and matched against every
		// share.
		allRegisteredConsumerUsersList = CollectionHelper.getRegisteredConsumerUserIds(request, session);
		
		List<CollectionShareAccessInfo> collectionShareAccessInfoList = collectionEntity.getCollection().getCollectionShareAccessInfo();
		for(CollectionShareAccessInfo collectionShareAccessInfo: collectionShareAccessInfoList)
		{
			// The share's access id is parsed as an integer permission rank; a non-numeric id
			// throws NumberFormatException.
			String shareAccessId = collectionShareAccessInfo.getAccessId().asString();
			if(collectionShareAccessInfo.getAccessLevel().equals(CollectionAccessLevel.USER))
			{
				//check if user is registered consumer
				String userId = collectionShareAccessInfo.getUserId().asString();
				// Direct user shares count only if the user is a registered consumer.
				if(allRegisteredConsumerUsersList.contains(userId)) {
					  	registeredConsumerUsersList.add(userId);
						int currUserPerm = Integer.parseInt(shareAccessId);
						// When a user has several shares, the higher rank wins; shares of 2 then 5
						// leave 5.
						if(usertoPermListMap.containsKey(userId))
						{
							int userPerminMap = Integer.parseInt(usertoPermListMap.get(userId).toString());
							//In case same user has multiple permission attached in the map, keep the user with higher permission
							if(currUserPerm > userPerminMap)
								usertoPermListMap.put(userId, currUserPerm);
							else
								usertoPermListMap.put(userId,userPerminMap);
						}
						else
							usertoPermListMap.put(collectionShareAccessInfo.getUserId().asString(), currUserPerm);
				}		
			}
			else if(collectionShareAccessInfo.getAccessLevel().equals(CollectionAccessLevel.USERGROUP))
			{
				// Group shares are expanded to their member users by running the group-members
				// task with the same request and session.
				RetrieveUserGroupUsersTask usersTask =  new RetrieveUserGroupUsersTask(collectionShareAccessInfo.getUserGroupId());
				TaskResult<List<TeamsUser>> usersResult = usersTask.execute(request,session);
				
				List<TeamsUser> usersList = usersResult.getResultObject();
				List<TeamsIdentifier> userIdList = CollectionHelper.getUserIdList(usersList);
				
				//check if user in the group is registered consumer 
				int userPermfromGrp = Integer.parseInt(shareAccessId);
				
				for(TeamsIdentifier userId : userIdList)
				{
					String strUserId = userId.toString();
					if(allRegisteredConsumerUsersList.contains(strUserId)) {
						 registeredConsumerUsersList.add(strUserId);
						// The same higher-rank rule applies across direct and group shares, so a
						// user with a direct 3 and a group 4 ends at 4.
						if(this.usertoPermListMap.containsKey(userId.asString()))
						{
							int userPerminMap = this.usertoPermListMap.get(strUserId);
							if(userPermfromGrp > userPerminMap)
								usertoPermListMap.put(strUserId,userPermfromGrp);
							else
								usertoPermListMap.put(strUserId, userPerminMap);
						}
						else
							usertoPermListMap.put(strUserId, userPermfromGrp);
					}
						
				}
			}
		}
	}
	
	/**
	 * Relies on the fields populated earlier by prepareUsersPermissionList.
	 */
	private void sendCollectionPermissionsChangeEvent(CollectionEntity collectionEntity, TaskRequest request, SecuritySession session)throws BaseTeamsException
	{
		//Send permission change notification unless event generation is suppressed
		if(!isEventGenerationSuppressed() )
		{
			// Reports both collected structures as granted permissions for this collection's id
			// and name.
			CollectionHelper.sendCollectionPermissionChangedEvent(this.usertoPermListMap, this.registeredConsumerUsersList, null,collectionEntity.getCollection().getId().asString(), collectionEntity.getCollection().getName(), CollectionHelper.PermissionType.GRANTED.getPrompt(), request, session);
		}	
	}
	
	/**
	 * Returns the flag that selects the internal path in executeTask.
	 */
	public Boolean isInternal() {
		return _isInternal;
	}

	/**
	 * Must be called before execution for it to affect the publish decision.
	 */
	public void setInternal(Boolean isInternal) {
		this._isInternal = isInternal;
	}
	
}
