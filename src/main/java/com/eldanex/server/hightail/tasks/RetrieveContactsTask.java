package com.eldanex.server.hightail.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.hightail.HightailConstants;
import com.eldanex.hightail.UserContact;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.utils.HightailUtils;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Searches OTMM users and Hightail contacts for the criteria. It returns one list ordered by name,
 * with people found in both sources merged into a single entry.
 */
public class RetrieveContactsTask extends TeamsTask<List<UserContact>>
{

	private static final Log log = LogFactory.getLog(RetrieveContactsTask.class);

	private static final int SORT_ASC  = 0;
	
	private static final String HT_GET_CONTACTS_API = "api/v1/search/suggest/mentionable";
	
	private static final String HT_LIMIT_PARAM_NAME = "size";

	private static final String HT_SEARCH_PARAM_NAME = "term";

	private static final String HT_USER_ID_LABEL = "id";

	private static final String HT_FULL_NAME_LABEL = "fullName";

	private static final String HT_EMAIL_ADDR_LABEL = "email";

	private String _criteria = null;

	private TeamsIdentifier _fetId = null;

	private int _limit = 0;
	
	
	public RetrieveContactsTask(String criteria, TeamsIdentifier fetId, int limit)
	{
		_criteria = criteria;

		_fetId = fetId;

		_limit  = limit;
	}


	@Override
	protected TaskResult<List<UserContact>> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException
	{

		TaskResult<List<UserContact>> taskResult = new TaskResult<List<UserContact>>();

		List<UserContact> otmmContactList = null;
		Set<String> otmmEmailSet = new HashSet<String>();
		List<UserContact> htContactList = null;

		/**
		 * For robustness, a failure retrieving one of the two contact lists does not stop the task.
		 * The other list is still retrieved and processing continues.
		 * 
		 * The overall task is marked as failed only when both lists cannot be retrieved.
		 */
		boolean haveFailure = false;

		// Each source is tried on its own. A failed OTMM search only sets a flag, and the task
		// throws only when the Hightail lookup fails as well.
		try
		{
			//retrieve otmm contats first
			otmmContactList = retrieveOtmmUsers(request, otmmEmailSet, securitySession);
		}
		catch(BaseTeamsException bte)
		{
			log.error("Unable to retrieve OTMM users", bte);
			haveFailure = true;
		}

		try
		{
			//retrieve hightail contatcs next
			htContactList = retrieveHightailContacts(request, otmmEmailSet, securitySession);
		}
		catch(BaseTeamsException bte)
		{
			log.error("Unable to retrieve Hightail contacts", bte);
			// If only the Hightail side fails, its list stays null and the merge returns just the
			// OTMM users.
			if(haveFailure){
				throw bte;
			}
		}


		//merge the two lists together
		List<UserContact> mergedContactList = mergeContactLists(otmmContactList, htContactList);
		
		//set the list of contatc and return
		taskResult.setResultObject(mergedContactList);

		return taskResult;


	}


	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		//validate criteria
		assertParameterNotNull("criteria", _criteria);

		assertParameter("criteria", StringUtils.isNotEmpty(_criteria), "criteria not defined");

	}




	/**
	 * Fills otmmEmailSet with each user's email address as a side effect. The Hightail entries
	 * with those addresses are kept, so that the merge joins each with its OTMM user.
	 */
	private List<UserContact> retrieveOtmmUsers(TaskRequest request, Set<String> otmmEmailSet, SecuritySession securitySession)
		throws BaseTeamsException
	{

		List<UserContact> contactList = null;

		//search on user first/last name. Show all active, use email status active_only
		UserCriteria userCriteria = new UserCriteria();
		userCriteria.setFirstAndLastName(_criteria);
		userCriteria.setUsersToShow(UserCriteria.UserSearchOptionEnum.ACTIVE_ONLY.name());
		userCriteria.setEmailAddressStatus(UserCriteria.emailAddressStatusEnum.ACTIVE_ONLY);
		userCriteria.setSortByName(UserCriteria.sortNameEnum.FIRST_AND_LAST_NAME.name());
		userCriteria.setSortType(SORT_ASC);
		userCriteria.setFetId(_fetId);

		// Fetches at most _limit users, starting from the first.
		List<TeamsUser> results = UserStorageManager.getInstance()
				.retrievePagedUsers(userCriteria, 0, _limit,  request.getStorageContext(), securitySession);

		if(results!=null)
		{
			contactList = new ArrayList<UserContact>(results.size());
			
			UserContact contact = null;

			for(TeamsUser user:results)
			{
				contact = new UserContact(user.getParticipant().getFirstAndLastName(), user.getEmailAddress(), HightailConstants.ContactSource.OTMM);
				contact.setOtmmUserId(user.getUserId());
				
				contactList.add(contact);
				
				otmmEmailSet.add(user.getEmailAddress());

			}

		}
		else
		{
			// A null result becomes an empty list, so a caller can tell "no users" apart from a
			// failure, which leaves the list null.
			contactList = new ArrayList<UserContact>();
		}
		
		return contactList;
		
	}
	
	


	private List<UserContact> retrieveHightailContacts(TaskRequest request, Set<String> otmmEmailSet, SecuritySession securitySession)
		throws BaseTeamsException
	{

		//retrieve hightail tokens from cache for this user
		HightailOauthTokens tokens = HightailUtils.retrieveCachedTokens(request, securitySession);
		if(tokens == null)
		{
			throw new BaseTeamsException("message.error.hightail.tokens.not-found", "Hightail access token not found.");
		}


		List<UserContact> contactList = new ArrayList<UserContact>();

		CloseableHttpClient httpClient = null;

		try
		{

			//call hightail get contacts api
			httpClient = HttpClients.createDefault();
			contactList = executeRetrieveContactsRequest(httpClient, otmmEmailSet, tokens);
		}
		catch (Exception e)
		{
			throw new BaseTeamsException("message.error.hightail.get-contacts.failed", "Error retrieving Hightail contacts", e);
		}
		finally
		{
			//make sure to close the connection
			try
			{
				if(httpClient!=null){
					httpClient.close();
				}
			}
			catch (Exception e)
			{
				log.warn("Error closing httpClient", e);
			}
		}

		return contactList;

	}


	/**
	 * Performs the actual call to hightail get contacts service
	 */
	private List<UserContact> executeRetrieveContactsRequest(final CloseableHttpClient httpClient, final Set<String> otmmEmailSet, final HightailOauthTokens tokens)
		throws Exception
	{

		List<UserContact> contactList = new ArrayList<UserContact>();

		URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_GET_CONTACTS_API));

		//dont have a sensible default limit yet.. large number should fetch all contacts we need.
		if(_limit>0)
		{
			builder.addParameter(HT_LIMIT_PARAM_NAME, Integer.toString(_limit));
		}
		else
		{
			builder.addParameter(HT_LIMIT_PARAM_NAME, "5000");
		}
		
		// Asterisks are removed from the search term before sending it. For example, "jo*n" is
		// sent as "jon".
		builder.addParameter(HT_SEARCH_PARAM_NAME, _criteria.replace("*", ""));

		HttpGet method = new HttpGet(builder.build());

		method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(tokens));

		HightailUtils.setHttpProxyConfiguration(method);

		//Create a response handler, a 404 means no contacts were found
		ResponseHandler<String> myHandler = new ResponseHandler<String>() {

			public String handleResponse(
					final HttpResponse response) throws IOException {

				int statusCode = response.getStatusLine().getStatusCode();
				// A 404 is treated as "no contacts" and returns null, which later parses to an
				// empty list.
				if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NOT_FOUND) 
				{
					if(statusCode == HttpStatus.SC_NOT_FOUND || response.getEntity() == null){
						return null;
					}
					
					return EntityUtils.toString(response.getEntity());
				} 
				else 
				{
					//get the message entity for logging
					String errorResponseString = null;
					if(response.getEntity() != null){
						errorResponseString = EntityUtils.toString(response.getEntity());
					}

					log.error("Unable to get contacts through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");

					throw new HttpResponseException(
							response.getStatusLine().getStatusCode(),
							response.getStatusLine().getReasonPhrase());
				}
			}

		};

		String responseString = null;
		
		try
		{
			responseString = httpClient.execute(method, myHandler);
		}
		catch(HttpResponseException hre)
		{
			//continue execution, a failed request yields no hightail contacts
		}

		if(log.isDebugEnabled()){
			log.debug("Hightail get contacts response: " + responseString);
		}



		contactList = parseHightailContactsJson(responseString, otmmEmailSet);

		//sort the list by name
		Collections.sort(contactList, new Comparator<UserContact>()
		{
			public int compare(UserContact a1, UserContact a2)
			{
				return a1.getName().compareTo(a2.getName());
			}}
		);

		return contactList;

	}



	private List<UserContact> parseHightailContactsJson(String responseString, Set<String> otmmEmailSet)
	{
		List<UserContact> contactList = new ArrayList<UserContact>();

		try
		{
			if(responseString!=null)
			{

				//parse the contact array from the raw json string
				StringReader reader = new StringReader(responseString);

				JSONParser parser = new JSONParser();

				JSONArray contactArrayJson = (JSONArray)parser.parse(reader);
				if(contactArrayJson!=null)
				{

					JSONObject contactJson = null;

					Iterator<JSONObject> iterator = contactArrayJson.iterator();
					while (iterator.hasNext())
					{						
						contactJson = iterator.next();
						if(contactJson!=null)
						{

							String htUserId = (String)contactJson.get(HT_USER_ID_LABEL);
							String fullName = (String)contactJson.get(HT_FULL_NAME_LABEL);
							String emailAddr= (String)contactJson.get(HT_EMAIL_ADDR_LABEL);

							// An entry is kept only if it has a name and an email, the name
							// contains no "@" and it is not the excluded service address. An
							// entry whose email the OTMM search also returned is kept for the
							// merge, which joins it with the OTMM user into one BOTH entry.
							if(
									StringUtils.isNotBlank(fullName)					
									&&
									StringUtils.isNotBlank(emailAddr)									
									&&
									!fullName.contains("@")
									&&
									//filter out hightail spaceexplore user from list
									!emailAddr.equals("spaceexplorer@hightail.com")
							)
							{
								
								UserContact contact = new UserContact(fullName, emailAddr,HightailConstants.ContactSource.HIGHTAIL );								
								contact.setHightailUserId(htUserId);

								contactList.add(contact);

							}

						}

					}//end array iterator

				}

			}


		}
		catch (IOException | ParseException e)
		{
			log.error("Error parsing Hightail contacts response object", e);
		}


		return contactList;

	}
	
	
	
	/**
	 * This is a two-way merge of two lists, each expected to be in name order already. Ties on
	 * name are broken by email, both compared ignoring case. An exact name-and-email match becomes
	 * a single BOTH entry that carries both ids. For example, OTMM [Ann, Cy] and Hightail [Bo, Cy]
	 * with the same email give [Ann, Bo, Cy(BOTH)].
	 */
	private List<UserContact> mergeContactLists(List<UserContact>otmmContactList, List<UserContact>htContactList)
	{
		List<UserContact> contactList = new ArrayList<UserContact>();
		
		int otmmIdx=0;
		int htIdx=0;
		
		// If either list is null, the pairwise loop is skipped and the other list is appended in
		// its existing order.
		if((otmmContactList!=null) && (htContactList!=null))
		{
			//go through both arrays.. our goal is to compare each list in alphabetical order by name/email
			while(otmmIdx<otmmContactList.size() && htIdx<htContactList.size())
			{
				UserContact otmmContact = otmmContactList.get(otmmIdx);
				UserContact htContact = htContactList.get(htIdx);
				
				int nameComparision = otmmContact.getName().compareToIgnoreCase(htContact.getName());
				
				if(nameComparision>0)  //OTMM user is alphabetically greater, so advance hightail counter
				{
					contactList.add(htContact);
					
					htIdx++;
				}
				else if(nameComparision<0) //OTMM user is less than Hightail, so advance OTMM counter
				{
					contactList.add(otmmContact);
					
					otmmIdx++;
				}
				else  //equal.. so compare on email address
				{
					
					int emailComparision = otmmContact.getEmail().compareToIgnoreCase(htContact.getEmail());
					
					if(emailComparision>0)  //OTMM user is alphabetically greater, so advance hightail counter
					{
						contactList.add(htContact);
						
						htIdx++;
					}
					else if(emailComparision<0) //OTMM user is less than Hightail, so advance OTMM counter
					{
						contactList.add(otmmContact);
						
						otmmIdx++;
					}
					else  //emails are equal
					{
						
						UserContact mergedContact = new UserContact(otmmContact.getName(), otmmContact.getEmail(), HightailConstants.ContactSource.BOTH);
						mergedContact.setOtmmUserId(otmmContact.getOtmmUserId());
						mergedContact.setHightailUserId(htContact.getHightailUserId());
						
						contactList.add(mergedContact);
						
						htIdx++;
						otmmIdx++;
						
					}
					
				}
				
			}
		}
		
		//now add any outstanding entries to the list
		if(otmmContactList!=null)
		{
			while(otmmIdx<otmmContactList.size())
			{
				contactList.add(otmmContactList.get(otmmIdx));
				
				otmmIdx++;
			}
			
		}
		
		if(htContactList!=null)
		{
			while(htIdx<htContactList.size())
			{
				contactList.add(htContactList.get(htIdx));
				
				htIdx++;
			}
			
		}
		
		
		return contactList;
	
	}
	


}
