/*
 * Reads the Hightail account's entitlements with a bearer-token GET and copies them into a
 * SubscriptionInfo. When the subscription's organization id marks a business plan, a second GET
 * reads the organization's passcode policies into the same object. The subscription request must
 * run first, because its parsed result decides whether the organization request happens at all.
 * Both requests share one HTTP client, which is closed in a finally block. Any failure along the
 * way surfaces as a single BaseTeamsException, so callers get either a fully populated
 * SubscriptionInfo or an exception.
 */
package com.eldanex.server.hightail.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.hightail.SubscriptionInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.utils.HightailUtils;

import java.io.IOException;
import java.io.StringReader;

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
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Retrieves the Hightail subscription info and, for business accounts, the
 * organization policies. Assumes the passed-in access token is valid, will
 * throw an exception if not.
 *
 */
public class RetrieveHightailSubscriptionInfoTask extends TeamsTask<SubscriptionInfo> {

	private static final Log log = LogFactory.getLog(RetrieveHightailSubscriptionInfoTask.class);

	/**
	 * Relative paths, joined to the configured Hightail base URL by HightailUtils.constructUrl
	 * before each request.
	 */
	private static final String HT_SUBSCRIPTION_INFO_API = "api/v1/subscription";
	private static final String HT_ORGANIZATION_INFO_API = "api/v1/policies/organization";

	//json params for subscription info
	private static final String HT_ENTITLEMENTS_PARAM_NAME = "entitlements";
	/**
	 * Keys read from the "entitlements" object of the subscription response;
	 * parseSubscriptionInfoJson requires every one of them except archiveEnabled, or it throws.
	 */
	private static final String HT_SHARE_ACCESS_CODE_ENABLED_PARAM_NAME = "sendAccessCodes";
	private static final String HT_APPROVAL_ACCESS_CODE_ENABLED_PARAM_NAME = "accessCodeEnabled";
	private static final String HT_EXPIRATION_ENABLED_PARAM_NAME = "sendExpiration";
	private static final String HT_VERIFY_RECIPIENT_ENABLED_PARAM_NAME = "sendVerifyRecipients";
	private static final String HT_APPROVAL_ENABLED_PARAM_NAME = "sharingEnabled";
	private static final String HT_PRIVATE_SPACE_ENABLED_PARAM_NAME = "modifySpaceAccessEnabled";
	private static final String HT_ARCHIVE_ENABLED_PARAM_NAME = "archiveEnabled";
	/**
	 * "subscription" is the object that holds organizationId, and the id's prefix is what selects
	 * the business path.
	 */
	private static final String HT_SUBSCRIPTION_PARAM_NAME = "subscription";
	private static final String HT_ORGANIZATION_ID_PARAM_NAME = "organizationId";
	private static final String HT_BUSINESS_PLAN_PREFIX = "or";

	//json params for organization info
	private static final String HT_APPROVAL_ACCESS_CODE_REQUIRED_PARAM_NAME ="accessCodesRequired";
	/**
	 * Keys read from the top level of the organization policy response; all four must be present
	 * booleans, or parsing throws.
	 */
	private static final String HT_SHARE_ACCESS_CODE_REQUIRED_PARAM_NAME="sendPasswordProtected";
	private static final String HT_APPROVAL_COMPLEXITY_REQUIRED_PARAM_NAME="accessCodesComplexityRequiredForSpace";
	private static final String HT_SHARE_COMPLEXITY_REQUIRED_PARAM_NAME="accessCodesComplexityRequiredForSend";

	/**
	 * Supplies the bearer value for both requests; validateRequestAndParameters rejects a null
	 * value.
	 */
	private HightailOauthTokens _tokens = null;

	public RetrieveHightailSubscriptionInfoTask(HightailOauthTokens tokens) {
		_tokens = tokens;
	}

	@Override
	protected TaskResult<SubscriptionInfo> executeTask(TaskRequest request, SecuritySession securitySession)
			throws BaseTeamsException {
		// Created before either request so the organization parse can add its flags to the same
		// instance that the subscription parse filled.
		TaskResult<SubscriptionInfo> taskResult = new TaskResult<SubscriptionInfo>();
		SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
		CloseableHttpClient httpClient = null;
		try {
			httpClient = HttpClients.createDefault();

			// True only when the organization id has the business prefix, and only after all
			// required entitlements were parsed; otherwise the call has already thrown.
			boolean isBusinessAccount = executeGetSubscriptionInfoRequest(httpClient, subscriptionInfo);

			if (isBusinessAccount) {
				executeGetOrganizationInfoRequest(httpClient, subscriptionInfo);
			}

		}
		catch (Exception e) {
			// Wraps HTTP status failures, JSON parse errors, cast errors from unexpected value
			// types and the parse methods' own BaseTeamsExceptions under one message key.
			throw new BaseTeamsException("message.error.hightail.subscription-info.failed", "Error retrieving Hightail subscription info", e);
		}
		finally {
			// A failure while closing is only logged, so it neither replaces the exception thrown
			// above nor discards an already built result.
			try {
				if (httpClient != null) {
					httpClient.close();
				}
			} catch (Exception e) {
				log.warn("Error closing httpClient", e);
			}
		}

		// Reached only when every request and parse succeeded.
		taskResult.setResultObject(subscriptionInfo);
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// Rejects a task built with null tokens.
		assertParameterNotNull("tokens", _tokens);
	}

	private boolean executeGetSubscriptionInfoRequest(CloseableHttpClient httpClient, SubscriptionInfo subscriptionInfo)
			throws Exception {

		// No query parameters are added; the endpoint is identified by the path alone.
		URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_SUBSCRIPTION_INFO_API));

		HttpGet method = new HttpGet(builder.build());
		// An expired or rejected token yields a non-success status, which the handler below turns
		// into an exception.
		method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(_tokens));

		// Create a custom response handler
        ResponseHandler < String > myHandler = new ResponseHandler < String > () {

            @Override
            public String handleResponse(
                    final HttpResponse response) throws IOException {
                int statusCode = response.getStatusLine().getStatusCode();
                // Only 200 and 201 count as success; a success with no entity returns null, which
                // parseSubscriptionInfoJson then rejects as incomplete.
                if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED) {
                	return (response.getEntity() == null) ? null : EntityUtils.toString(response.getEntity());
                } else {
                	// The error body is read only for the log line; the thrown
                	// HttpResponseException propagates out of execute to executeTask.
                	String errorResponseString = null;
                	if (response.getEntity() != null) {
                		errorResponseString = EntityUtils.toString(response.getEntity());
                	}
    				log.error("Unable to retrieve subscription info through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(),
                    		response.getStatusLine().getReasonPhrase());
                }
            }
        };

		// Executing with a ResponseHandler lets HttpClient consume the entity and release the
		// connection once the handler returns.
		String responseString = httpClient.execute(method, myHandler);
		if(log.isDebugEnabled()) {
			log.debug("Retrieve Hightail subscription info response: " + responseString);
		}

		return parseSubscriptionInfoJson(responseString, subscriptionInfo);
	}

	Boolean isComplexityRequiredForSpace = null;
	Boolean isComplexityRequiredForSend = null;

	/**
	 * Returns whether the account is a business account and fills the entitlement flags; it throws
	 * instead of returning when the body is null or any required value is missing.
	 */
	private boolean parseSubscriptionInfoJson(String responseString, SubscriptionInfo subscriptionInfo) throws BaseTeamsException, IOException, ParseException
	{
		boolean isBusinessAccount = false;
		Boolean isShareAccessCodeEnabled = null;
		Boolean isApprovalAccessCodeEnabled = null;
		Boolean isExpirationDateEnabled = null;
		Boolean isVerifyRecipientEnabled = null;
		Boolean isApprovalEnabled = null;
		Boolean isPrivateSpaceEnabled = null;
		Boolean isArchiveEnabled = null;
		String organizationId = null;

		if(responseString != null) {
			//convert the string to a reader object
			StringReader reader = new StringReader(responseString);

			JSONParser parser = new JSONParser();
			// A top-level JSON array or other non-object would fail this cast, and the failure is
			// wrapped by executeTask.
			JSONObject responseJson = (JSONObject)parser.parse(reader);
			if(responseJson != null) {
				// A missing entitlements object leaves every flag null, which forces the exception
				// below.
				JSONObject entitlementsJson = (JSONObject) responseJson.get(HT_ENTITLEMENTS_PARAM_NAME);
				if(entitlementsJson != null) {
					isShareAccessCodeEnabled = (Boolean) entitlementsJson.get(HT_SHARE_ACCESS_CODE_ENABLED_PARAM_NAME);
					isApprovalAccessCodeEnabled = (Boolean) entitlementsJson.get(HT_APPROVAL_ACCESS_CODE_ENABLED_PARAM_NAME);
					isExpirationDateEnabled = (Boolean) entitlementsJson.get(HT_EXPIRATION_ENABLED_PARAM_NAME);
					isVerifyRecipientEnabled = (Boolean) entitlementsJson.get(HT_VERIFY_RECIPIENT_ENABLED_PARAM_NAME);
					isApprovalEnabled = (Boolean) entitlementsJson.get(HT_APPROVAL_ENABLED_PARAM_NAME);
					isPrivateSpaceEnabled = (Boolean) entitlementsJson.get(HT_PRIVATE_SPACE_ENABLED_PARAM_NAME);
					isArchiveEnabled = (Boolean) entitlementsJson.get(HT_ARCHIVE_ENABLED_PARAM_NAME);
				}

				JSONObject subscriptionJson = (JSONObject) responseJson.get(HT_SUBSCRIPTION_PARAM_NAME);
				if(subscriptionJson != null) {
					organizationId = (String) subscriptionJson.get(HT_ORGANIZATION_ID_PARAM_NAME);
				}
			}
		}

		// All six required flags plus organizationId must be present; a JSON null counts as
		// missing, and a non-boolean value fails the cast above instead.
		if(isShareAccessCodeEnabled != null && isApprovalAccessCodeEnabled != null && isExpirationDateEnabled != null
				&& isVerifyRecipientEnabled != null && isApprovalEnabled != null && isPrivateSpaceEnabled != null
				&& organizationId != null) {
			subscriptionInfo.setSharePasscodeAllowed(isShareAccessCodeEnabled);
			subscriptionInfo.setApprovalPasscodeAllowed(isApprovalAccessCodeEnabled);
			subscriptionInfo.setExpirationDateAllowed(isExpirationDateEnabled);
			subscriptionInfo.setVerifyRecipientsAllowed(isVerifyRecipientEnabled);
			subscriptionInfo.setArchiveEnabled(isArchiveEnabled);

			//approval is enabled only if sharing in private spaces is allowed
			if(isPrivateSpaceEnabled && isApprovalEnabled) {
				subscriptionInfo.setApprovalEnabled(true);
			} else {
				subscriptionInfo.setApprovalEnabled(false);
			}

			//business plans start with "or"
			if(organizationId.toLowerCase().startsWith(HT_BUSINESS_PLAN_PREFIX)) {
				isBusinessAccount = true;
				subscriptionInfo.setBusinessAccount(true);
			}
		}
		else {
			// A null body, missing entitlements or a missing organization id all end here.
			throw new BaseTeamsException("message.error.hightail.subscription-info.failed", "Error parsing Hightail subscription info");
		}

		return isBusinessAccount;
	}

	/**
	 * Follows the same request and response handling as the subscription call but hits the
	 * organization policy path; executeTask invokes it only for business accounts.
	 */
	private void executeGetOrganizationInfoRequest(CloseableHttpClient httpClient, SubscriptionInfo subscriptionInfo)
			throws Exception {

		URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_ORGANIZATION_INFO_API));

		HttpGet method = new HttpGet(builder.build());
		method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(_tokens));

		// Create a custom response handler
        ResponseHandler < String > myHandler = new ResponseHandler < String > () {

            @Override
            public String handleResponse(
                    final HttpResponse response) throws IOException {
            	int statusCode = response.getStatusLine().getStatusCode();
                // As with the subscription call, only 200 and 201 count as success, and a missing
                // entity leads to a parse exception.
                if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED) {
                	return (response.getEntity() == null) ? null : EntityUtils.toString(response.getEntity());
                } else {
                	String errorResponseString = null;
                	if (response.getEntity() != null) {
                		errorResponseString = EntityUtils.toString(response.getEntity());
                	}
    				log.error("Unable to retrieve organization info through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(),
                    		response.getStatusLine().getReasonPhrase());
                }
            }
        };

		// The body is parsed only after a success status, since the handler throws on any other.
		String responseString = httpClient.execute(method, myHandler);
		if(log.isDebugEnabled()) {
			log.debug("Retrieve Hightail organization info response: " + responseString);
		}

		parseOrganizationInfoJson(responseString, subscriptionInfo);
	}

	/**
	 * Copies the four passcode policy flags onto the SubscriptionInfo; if any one is missing or
	 * the body is null, it throws without setting any of them.
	 */
	private void parseOrganizationInfoJson(String responseString, SubscriptionInfo subscriptionInfo) throws BaseTeamsException, IOException, ParseException
	{
		Boolean isShareAccessCodeRequired = null;
		Boolean isApprovalAccessCodeRequired = null;
		Boolean isComplexityRequiredForShare = null;
		Boolean isComplexityRequiredForApproval = null;

		if(responseString != null) {
			//convert the string to a reader object
			StringReader reader = new StringReader(responseString);

			JSONParser parser = new JSONParser();
			JSONObject responseJson = (JSONObject)parser.parse(reader);
			if(responseJson != null) {
				isApprovalAccessCodeRequired = (Boolean) responseJson.get(HT_APPROVAL_ACCESS_CODE_REQUIRED_PARAM_NAME);
				isShareAccessCodeRequired = (Boolean) responseJson.get(HT_SHARE_ACCESS_CODE_REQUIRED_PARAM_NAME);
				isComplexityRequiredForApproval = (Boolean) responseJson.get(HT_APPROVAL_COMPLEXITY_REQUIRED_PARAM_NAME);
				isComplexityRequiredForShare = (Boolean) responseJson.get(HT_SHARE_COMPLEXITY_REQUIRED_PARAM_NAME);
			}
		}

		// All four flags are checked before any setter runs, so a partial policy never reaches the
		// SubscriptionInfo.
		if(isShareAccessCodeRequired != null && isApprovalAccessCodeRequired != null
				&& isComplexityRequiredForShare != null && isComplexityRequiredForApproval != null) {
			subscriptionInfo.setSharePasscodeRequired(isShareAccessCodeRequired);
			subscriptionInfo.setApprovalPasscodeRequired(isApprovalAccessCodeRequired);
			subscriptionInfo.setSharePasscodeComplexityEnabled(isComplexityRequiredForShare);
			subscriptionInfo.setApprovalPasscodeComplexityEnabled(isComplexityRequiredForApproval);
		}
		else {
			throw new BaseTeamsException("message.error.hightail.subscription-info.failed", "Error parsing Hightail organization info");
		}
	}
}
