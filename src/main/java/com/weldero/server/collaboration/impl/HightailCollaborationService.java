/*
 * Connects the collaboration layer to the Hightail REST API: exchanging, refreshing and checking
 * OAuth tokens, creating and configuring spaces, listing their files, uploading and downloading
 * file content, searching contacts and archiving spaces. Every request is built with Apache
 * HttpClient and passes through HightailUtils for its URL and proxy settings. Token exchange and
 * refresh send basic client credentials; every other request sends the bearer access token. Most
 * replies are read through anonymous ResponseHandlers that turn unexpected status codes into
 * HttpResponseException, then mapped from JSON with json-simple into the shared collaboration
 * types. Most operations sit inside a loop allowing retryCount + 1 attempts with a sleep between
 * them, after which they throw BaseTeamsException, or for single file transfers log the error and
 * return null; file transfers fan out over a dedicated ForkJoinPool, one task per file.
 */
package com.weldero.server.collaboration.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.hightail.SubscriptionInfo;
import com.weldero.collaboration.ApprovalType;
import com.weldero.collaboration.CollaborationUser;
import com.weldero.collaboration.ExternalCollaborationService;
import com.weldero.collaboration.FileContent;
import com.weldero.collaboration.FileUploadStatus;
import com.weldero.collaboration.Workspace;
import com.weldero.collaboration.WorkspaceFile;
import com.weldero.collaboration.WorkspaceFileCollection;
import com.weldero.collaboration.WorkspaceFileCriteria;
import com.weldero.collaboration.WorkspaceFileData;
import com.weldero.collaboration.WorkspaceFileInfo;
import com.weldero.collaboration.WorkspaceRequest;
import com.weldero.oauth2.OAuthCredentials;
import com.weldero.oauth2.OAuthTokens;
import com.weldero.oauth2.OAuthUtils;
import com.weldero.server.collaboration.utils.HightailUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Holds no instance fields. Every method creates its own HttpClient per attempt and closes it in a
 * finally block, and the parallel upload and download tasks share only the arguments passed to
 * them.
 */
public class HightailCollaborationService implements ExternalCollaborationService {

    private static final Log log = LogFactory.getLog(HightailCollaborationService.class);

    /**
     * Token exchange endpoint and its parameter names. generateToken puts
     * grant_type=authorization_code, the code and the redirect URI on the query string through
     * URIBuilder rather than in a request body.
     */
    private static final String HT_ENDPOINT = "api/v1/oauth2/token";
    private static final String HT_GRANT_TYPE_PARAM_NAME = "grant_type";
    private static final String HT_GRANT_TYPE_PARAM_VALUE = "authorization_code";
    private static final String HT_CODE_PARAM_NAME = "code";
    private static final String HT_REDIRECT_PARAM_NAME = "redirect_uri";

    /**
     * Called by validateToken with a bearer-authorised GET. Only the status code is used; a
     * successful body is never read.
     */
    private static final String HT_TOKEN_VALID_API = "api/v1/oauth2/isTokenValid";

    /**
     * Same path as the token exchange endpoint. refreshToken reuses the refresh_token parameter
     * name as the grant_type value, so the query string becomes grant_type=refresh_token plus
     * refresh_token=<stored token>.
     */
    private static final String HT_TOKEN_REFRESH_API = "api/v1/oauth2/token";
    private static final String HT_REFRESH_TOKEN_PARAM_NAME = "refresh_token";

    /**
     * Joined to the website base URL, not the API base URL. The url fragment from the space-create
     * reply is then appended to form the Workspace URL handed back to callers.
     */
    private static final String HT_APPROVAL_URL_FRAG = "space/";
    private static final String HT_SPACE_API = "api/v1/spaces";
    private static final String HT_ARCHIVE_SPACE_API = "api/v1/spaces/archive";
    /**
     * Appended after the space id to form the DELETE path that createWorkspace uses to remove
     * public access from a space it has just created.
     */
    private static final String HT_DELETE_PUBLIC_ACCESS_EXT = "/access/public";
    private static final String STATUS_PROPERTY = "status";
    private static final String NAME_PROPERTY = "name";
    private static final String DESCRIPTION_PROPERTY = "description";
    private static final String TYPE_PROPERTY = "type";
    /**
     * Sent as the type of every space that createSpaceCreateRequestBody describes.
     */
    private static final String OTMM_TYPE_VALUE = "OTMM";
    private static final String HT_SPACE_ID_LABEL = "id";
    private static final String HT_NAME_LABEL = "name";
    private static final String HT_URL_LABEL = "url";
    private static final String HT_PUBLIC_ROLE_LABEL = "publicRole";
    private static final String HT_SPACE_SUBSCRIBERS = "/subscribers";
    private static final String USER_EMAIL_PROPERTY = "userEmail";
    private static final String SPACE_ROLE_PROPERTY = "spaceRole";
    /**
     * Role given to each address in the users list, sent with immediateActivate false. Managers
     * get the administrator role on the next line, sent with immediateActivate true.
     */
    private static final String COLLABORATOR_SPACE_ROLE_VALUE = "ROLE_SPACE_EDIT";
    private static final String JOB_MANAGER_SPACE_ROLE_VALUE = "ROLE_SPACE_ADMINISTRATOR";
    private static final String SUBSCRIBERS_PROPERTY = "subscribers";
    private static final String IMMEDIATE_ACTIVATE_PROPERTY = "immediateActivate";

    /**
     * Contact search endpoint. getCollaborationUsers asks for up to 5000 results through the size
     * parameter and passes the search text as term.
     */
    private static final String HT_GET_CONTACTS_API = "api/v1/search/suggest/mentionable";
    private static final String HT_LIMIT_PARAM_NAME = "size";
    private static final String HT_SEARCH_PARAM_NAME = "term";
    private static final String HT_FULL_NAME_LABEL = "fullName";
    private static final String HT_EMAIL_ADDR_LABEL = "email";

    /**
     * Space path used by deleteSpace, which appends the space id directly after the trailing
     * slash.
     */
    private static final String HT_DELETE_SPACE_API_BASE = "api/v1/spaces/";

    /**
     * Listing path for a space's files. The space id is appended after the trailing slash, and
     * getWorkspaceFiles adds offset=0 and sort=name as query parameters.
     */
    private static final String SPACE_FILES_API_BASE = "api/v1/files/";
	private static final String OFFSET_PARAMETER = "offset";
	private static final String SORT_PARAMETER = "sort";

	/**
	 * Starts with a slash because generatePreviewAndFileUrls appends it straight onto the API base
	 * URL with a StringBuffer instead of calling constructUrl.
	 */
	private static final String PREVIEW_URL_BASE = "/api/v1/previews/";
    /**
     * Keys read from each entry of the children array in the file listing. Several share the value
     * name or type but are looked up on different objects: the file entry itself, or its nested
     * creator object.
     */
    private static final String CHILDREN_LABEL = "children";
    private static final String FILE_NAME_LABEL = "name";
    private static final String FILE_ID_LABEL = "fileId";
    private static final String VERSION_ID_LABEL = "versionId";
    private static final String MIMETYPE_LABEL = "type";
    private static final String CREATOR_LABEL = "creator";
    private static final String CREATOR_NAME_LABEL = "name";
    /**
     * approvalInfo is a nested object on a file entry. Its status and timestamp decide the
     * ApprovalType and approval date in parseFileDataJson.
     */
    private static final String APPROVAL_INFO_LABEL = "approvalInfo";
    private static final String APPROVAL_STATUS_LABEL = "status";
    private static final String APPROVAL_TIMESTAMP_LABEL = "timestamp";

    /**
     * Subscription endpoint, plus the organization policy endpoint that is queried only for
     * business accounts. The PARAM_NAME constants that follow are JSON keys read from the replies,
     * not query parameters.
     */
    private static final String HT_SUBSCRIPTION_INFO = "api/v1/subscription";
    private static final String HT_ORGANIZATION_INFO = "api/v1/policies/organization";
    private static final String HT_ENTITLEMENTS_PARAM_NAME = "entitlements";
    private static final String HT_SHARE_ACCESS_CODE_ENABLED_PARAM_NAME = "sendAccessCodes";
    private static final String HT_APPROVAL_ACCESS_CODE_ENABLED_PARAM_NAME = "accessCodeEnabled";
    private static final String HT_EXPIRATION_ENABLED_PARAM_NAME = "sendExpiration";
    private static final String HT_VERIFY_RECIPIENT_ENABLED_PARAM_NAME = "sendVerifyRecipients";
    private static final String HT_APPROVAL_ENABLED_PARAM_NAME = "sharingEnabled";
    private static final String HT_PRIVATE_SPACE_ENABLED_PARAM_NAME = "modifySpaceAccessEnabled";
    private static final String HT_ARCHIVE_ENABLED_PARAM_NAME = "archiveEnabled";
    private static final String HT_SUBSCRIPTION_PARAM_NAME = "subscription";
    private static final String HT_ORGANIZATION_ID_PARAM_NAME = "organizationId";
    /**
     * An organization id whose lower-cased form starts with this prefix marks the account as a
     * business account in parseSubscriptionInfoJson.
     */
    private static final String HT_BUSINESS_PLAN_PREFIX = "or";
    private static final String HT_APPROVAL_ACCESS_CODE_REQUIRED_PARAM_NAME = "accessCodesRequired";
    private static final String HT_SHARE_ACCESS_CODE_REQUIRED_PARAM_NAME = "sendPasswordProtected";
    private static final String HT_APPROVAL_COMPLEXITY_REQUIRED_PARAM_NAME = "accessCodesComplexityRequiredForSpace";
    private static final String HT_SHARE_COMPLEXITY_REQUIRED_PARAM_NAME = "accessCodesComplexityRequiredForSend";

    /**
     * Download and upload paths are resolved against their own base URLs from HightailUtils rather
     * than the general API base, and the space id is appended to each.
     */
    private static final String HT_FILE_DOWNLOAD_API = "api/v1/download/";
    public static final String HT_FILE_UPLOAD_API = "api/v1/upload/resumable/";

    /**
     * Exchanges an authorization code for tokens. Attempt i that fails sleeps retryInterval
     * seconds when i < retryCount and otherwise throws COLLABORATION_SYSTEM_AUTHORIZATION_FAILED.
     * With retryCount 2 that means attempts 0, 1 and 2 with two sleeps between them. A successful
     * parse leaves the loop early through break.
     */
    @Override
    public OAuthTokens generateToken(String code, OAuthCredentials oauthCredentials) throws BaseTeamsException {
        log.trace(">>generateToken()");

        OAuthTokens oauthTokens = null;
        CloseableHttpClient httpClient = null;
        // Captured once before the loop, so a retried exchange is parsed against the time of the
        // first attempt, not the one that succeeded.
        Calendar now = Calendar.getInstance();
        int retryCount = HightailUtils.getRetryCount();
        int retryInterval = HightailUtils.getRetryInterval();

        int i = 0;
        do {
            try {
                // A fresh client per attempt. The finally block closes it and advances i even when
                // break leaves the loop.
                httpClient = HttpClients.createDefault();
                URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_ENDPOINT));
                builder.addParameter(HT_GRANT_TYPE_PARAM_NAME, HT_GRANT_TYPE_PARAM_VALUE);
                builder.addParameter(HT_CODE_PARAM_NAME, code);
                builder.addParameter(HT_REDIRECT_PARAM_NAME, oauthCredentials.getRedirectURI());

                // The query string carries the authorization code, so only the endpoint is logged
                log.debug("Hightail URL to generate token. URL - " + HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_ENDPOINT));

                // A POST whose parameters all sit on the query string. The form-urlencoded content
                // type header is set, but no entity is attached.
                HttpPost method = new HttpPost(builder.build());
                // Token calls authenticate the client with basic credentials built from
                // OAuthCredentials; all other requests in this class send the bearer access token
                // instead.
                method.addHeader(HttpHeaders.AUTHORIZATION, HightailUtils.getBasicAuthenticationValue(oauthCredentials));
                method.addHeader(HightailUtils.CONTENT_TYPE_FORM_URLENCODED_HEADER);

                HightailUtils.setHttpProxyConfiguration(method);

                ResponseHandler<String> myHandler = new ResponseHandler<String>() {

                    public String handleResponse(
                            final HttpResponse response) throws IOException {
                        // Any status other than 200 is logged with its body and rethrown as
                        // HttpResponseException. The outer catch treats it like any other failure
                        // and retries.
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            if (response.getEntity() != null) {
                                log.error(EntityUtils.toString(response.getEntity()));
                            }
                            throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                        }
                        if (response.getEntity() == null) {
                            return null;
                        }
                        return EntityUtils.toString(response.getEntity());
                    }
                };

                String authResponseString = httpClient.execute(method, myHandler);

                if (log.isDebugEnabled()) {
                    log.debug("Hightail Authorization response received.");
                }

                // Parse message body response into OAuthTokens object
                oauthTokens = OAuthUtils.parseOauthTokens(authResponseString, now);
                break;
            } catch (Exception e) {
                if (i < retryCount) {
                    log.info("Retrying generate token operation. Iteration - " + i);
                    try {
                        // An interrupt during the back-off is only logged; the loop then goes on
                        // to the next attempt.
                        Thread.sleep(retryInterval * 1000);
                    } catch (InterruptedException ie) {
                        log.error(ie);
                    }
                } else {
                    throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_SYSTEM_AUTHORIZATION_FAILED, "Error authenticating with Hightail", e);
                }
            } finally {
                try {
                    if (httpClient != null) {
                        httpClient.close();
                    }
                } catch (Exception e) {
                    log.warn("Error closing httpClient", e);
                }
                i++;
            }
        } while (i <= retryCount);

        log.trace("<<generateToken()");
        return oauthTokens;
    }

    /**
     * Returns false without any network call when OAuthUtils.expiryDateTooClose reports the expiry
     * as within the 86400 threshold; otherwise it asks Hightail. Nothing is retried here. Any
     * non-200 reply, including 401, becomes false through the caught HttpResponseException. Other
     * failures, such as I/O or URI errors, are rethrown as COLLABORATION_TOKEN_VALIDATION_FAILED.
     */
    @Override
    public boolean validateToken(OAuthTokens oauthTokens) throws BaseTeamsException {
        log.trace(">>validateToken()");

        CloseableHttpClient httpClient = null;
        boolean tokenValid = true;

        try {
            // Created before the expiry check, so a client is opened and closed even on the path
            // that sends no request.
            httpClient = HttpClients.createDefault();

            // Check whether token expiry is too near
            if (OAuthUtils.expiryDateTooClose(oauthTokens.getExpiryTime(), 86400)) {
                tokenValid = false;
            }
            else {
                URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_TOKEN_VALID_API));

                log.debug("Hightail URL to validate token. URL - " + builder.toString());

                HttpGet method = new HttpGet(builder.build());
                method.addHeader(HttpHeaders.AUTHORIZATION, HightailUtils.getBearerAuthenticationValue(oauthTokens));
                HightailUtils.setHttpProxyConfiguration(method);

                ResponseHandler<String> myHandler = new ResponseHandler<String>() {

                    public String handleResponse(
                            final HttpResponse response) throws IOException {
                        int statusCode = response.getStatusLine().getStatusCode();

                        if (statusCode != HttpStatus.SC_OK) {
                            // If response code is 401 (Bad credentials), token is invalid, don't display query error to user
                            if (statusCode != HttpStatus.SC_UNAUTHORIZED) {
                                String errorResponseString = null;
                                if (response.getEntity() != null) {
                                    errorResponseString = EntityUtils.toString(response.getEntity());
                                }
                                log.error("Unexpected HTTP status code returned from isValidToken Hightail API call [" + statusCode + "], message body [" + errorResponseString
                                        + "]");
                            }

                            throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                        }

                        // The body of a 200 reply is not read; returning normally from the handler
                        // is what leaves tokenValid true.
                        return null;
                    }
                };

                try {
                    // HttpResponseException is caught here, inside the outer try, so a rejected
                    // token yields false instead of reaching the generic catch and being wrapped
                    // as an error.
                    httpClient.execute(method, myHandler);
                } catch (HttpResponseException hre) {
                    tokenValid = false;
                }

                if (log.isDebugEnabled()) {
                    log.debug("Hightail isTokenValid response: " + tokenValid);
                }
            }
        } catch (Exception e) {
            throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_TOKEN_VALIDATION_FAILED, "Error validating Hightail token", e);
        }
        finally {
            try {
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (Exception e) {
                log.warn("Error closing httpClient", e);
            }
        }

        log.trace("<<validateToken()");
        return tokenValid;
    }

    /**
     * Posts the stored refresh token with the client's basic credentials and parses the reply into
     * a new OAuthTokens object, which is returned. Retries follow the same retryCount + 1 attempt
     * pattern as generateToken. The last failure throws COLLABORATION_TOKEN_VALIDATION_FAILED.
     */
    @Override
    public OAuthTokens refreshToken(OAuthTokens oauthToken, OAuthCredentials oauthCredentials) throws BaseTeamsException {
        log.trace(">>refreshToken()");

        OAuthTokens newOauthTokens = null;
        CloseableHttpClient httpClient = null;
        int retryCount = HightailUtils.getRetryCount();
        int retryInterval = HightailUtils.getRetryInterval();

        int i = 0;

        do {
            try {
                httpClient = HttpClients.createDefault();
                // Unlike in generateToken, the reference time is taken inside each attempt, so the
                // successful attempt parses against its own start time.
                Calendar now = Calendar.getInstance();

                URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_TOKEN_REFRESH_API));
                builder.addParameter(HT_GRANT_TYPE_PARAM_NAME, HT_REFRESH_TOKEN_PARAM_NAME);
                builder.addParameter(HT_REFRESH_TOKEN_PARAM_NAME, oauthToken.getRefreshToken());

                // The query string carries the refresh token, so only the endpoint is logged
                log.debug("Hightail URL to refresh the access token. URL - " + HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_TOKEN_REFRESH_API));

                HttpPost method = new HttpPost(builder.build());
                method.addHeader(HttpHeaders.AUTHORIZATION, HightailUtils.getBasicAuthenticationValue(oauthCredentials));
                method.addHeader(HightailUtils.CONTENT_TYPE_FORM_URLENCODED_HEADER);

                HightailUtils.setHttpProxyConfiguration(method);

                ResponseHandler<String> myHandler = new ResponseHandler<String>() {

                    public String handleResponse(
                            final HttpResponse response) throws IOException {
                        int statusCode = response.getStatusLine().getStatusCode();

                        if (statusCode != HttpStatus.SC_OK) {
                            String errorResponseString = null;
                            if (response.getEntity() != null) {
                                errorResponseString = EntityUtils.toString(response.getEntity());
                            }
                            log.error("Unable to refresh access token through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                            throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                        }
                        if (response.getEntity() == null) {
                            return null;
                        }
                        return EntityUtils.toString(response.getEntity());
                    }
                };

                String refreshResponseString = httpClient.execute(method, myHandler);

                if (log.isDebugEnabled()) {
                    log.debug("Hightail refresh token response received.");
                }

                // Parse message body response into OAuthTokens object
                newOauthTokens = OAuthUtils.parseOauthTokens(refreshResponseString, now);
                break;
            } catch (Exception e) {
                if (i < retryCount) {
                    log.info("Retrying refresh token operation. Iteration - " + i);
                    try {
                        Thread.sleep(retryInterval * 1000);
                    } catch (InterruptedException ie) {
                        log.error(ie);
                    }
                } else {
                    throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_TOKEN_VALIDATION_FAILED, "Error occurred while refreshing Hightail token", e);
                }
            }
            finally {
                try {
                    if (httpClient != null) {
                        httpClient.close();
                    }
                } catch (Exception e) {
                    log.warn("Error closing httpClient", e);
                }
                i++;
            }
        } while (i <= retryCount);

        log.trace("<<refreshToken()");
        return newOauthTokens;
    }

    /**
     * Runs up to three phases in order, each with its own retry loop. First it creates the space.
     * Next it removes public access if the reply carried a publicRole. Last it adds subscribers if
     * either user list is non-null. The first phase gives up by throwing without cleanup. The
     * later two delete the already created space before throwing, so the caller receives no
     * Workspace from a failed later phase.
     */
    @Override
    public Workspace createWorkspace(WorkspaceRequest workspaceRequest, OAuthTokens oauthTokens) throws BaseTeamsException {
        log.trace(">>createWorkspace()");

        CloseableHttpClient httpClient = null;
        Workspace workspace = null;
        // Set from the create reply and read after the first loop to decide whether the
        // public-access phase runs.
        boolean isPublicSpace = false;
        int retryCount = HightailUtils.getRetryCount();
        int retryInterval =  HightailUtils.getRetryInterval();
        int i = 0;

        do {
            try {
                httpClient = HttpClients.createDefault();

                URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_SPACE_API));


                log.debug("Hightail URL to create work space. URL - " + builder.toString());

                HttpPost method = new HttpPost(builder.build());
                method.addHeader(HttpHeaders.AUTHORIZATION, HightailUtils.getBearerAuthenticationValue(oauthTokens));
                method.addHeader(HightailUtils.CONTENT_TYPE_JSON_HEADER);
                // Body built from the request's name and description. Either may be null and is
                // then left out of the JSON.
                HttpEntity requestBodyEntity = new StringEntity(createSpaceCreateRequestBody(workspaceRequest.getName(), workspaceRequest.getDescription()),
                        ContentType.APPLICATION_JSON);
                method.setEntity(requestBodyEntity);

                HightailUtils.setHttpProxyConfiguration(method);

                ResponseHandler<String> myHandler = new ResponseHandler<String>() {

                    public String handleResponse(final HttpResponse response) throws IOException {
                        int statusCode = response.getStatusLine().getStatusCode();

                        if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
                            String errorResponseString = null;
                            if (response.getEntity() != null) {
                                errorResponseString = EntityUtils.toString(response.getEntity());
                            }
                            log.error("Unable to create space through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                            throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                        }
                        if (response.getEntity() == null) {
                            return null;
                        }
                        return EntityUtils.toString(response.getEntity());
                    }
                };

                String responseString = httpClient.execute(method, myHandler);

                if (log.isDebugEnabled()) {
                    log.debug("Hightail space create response: " + responseString);
                }

                // A missing body, or one that parses to JSON null, leaves workspace null. This is
                // not retried because break still runs; the null check after the loop turns it
                // into a creation failure.
                if (responseString != null) {
                    StringReader reader = new StringReader(responseString);
                    JSONParser parser = new JSONParser();
                    JSONObject responseJson = (JSONObject) parser.parse(reader);
                    if (responseJson != null) {
                        String id = (String) responseJson.get(HT_SPACE_ID_LABEL);

                        String name = (String) responseJson.get(HT_NAME_LABEL);
                        String urlFragment = (String) responseJson.get(HT_URL_LABEL);
                        String publicRole = (String) responseJson.get(HT_PUBLIC_ROLE_LABEL);

                        // Any publicRole value, whatever it contains, marks the new space as
                        // public.
                        if (publicRole != null) {
                            isPublicSpace = true;
                        }

                        String url = HightailUtils.constructUrl(HightailUtils.getHightailWebsiteUrl(), HT_APPROVAL_URL_FRAG) + urlFragment;
                        workspace = new Workspace();
                        workspace.setId(id);
                        workspace.setName(name);
                        workspace.setUrl(url);

                    }
                }
                break;
            } catch (Exception e) {
                if (i < retryCount) {
                    log.info("Retrying create workspace operation. Iteration - " + i);
                    try {
                        Thread.sleep(retryInterval * 1000);
                    } catch (InterruptedException ie) {
                        log.error(ie);
                    }
                } else {
                    throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_WORKSPACE_CREATION_FAILED, "Error creating Hightail space", e);
                }
            } finally {
                try {
                    if (httpClient != null) {
                        httpClient.close();
                    }
                } catch (Exception e) {
                    log.warn("Error closing httpClient", e);
                }
                i++;
            }
        } while (i <= retryCount);

        // Null here only when the create reply had no usable body. The retry loop itself throws
        // only when every attempt failed with an exception.
        if (workspace == null) {
            throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_WORKSPACE_CREATION_FAILED, "Unable to create Hightail space");
        }

        // If workspace is public, make it private
        if (isPublicSpace) {
            // The counter is reset, so each phase gets its own full set of retryCount + 1
            // attempts.
            i = 0;
            do {
                try {
                    httpClient = HttpClients.createDefault();

                    // Example: space id S gives constructUrl(API base,
                    // api/v1/spaces/S/access/public) as the DELETE target.
                    URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_SPACE_API + "/" + workspace.getId() + HT_DELETE_PUBLIC_ACCESS_EXT));


                    log.debug("Hightail URL to delete public access on work space. URL - " + builder.toString());

                    HttpDelete deleteMethod = new HttpDelete(builder.build());
                    deleteMethod.addHeader(HttpHeaders.AUTHORIZATION, HightailUtils.getBearerAuthenticationValue(oauthTokens));

                    HightailUtils.setHttpProxyConfiguration(deleteMethod);

                    ResponseHandler<String> myHandler = new ResponseHandler<String>() {

                        public String handleResponse(final HttpResponse response) throws IOException {
                            int statusCode = response.getStatusLine().getStatusCode();

                            if (statusCode != HttpStatus.SC_OK) {
                                String errorResponseString = null;
                                if (response.getEntity() != null) {
                                    errorResponseString = EntityUtils.toString(response.getEntity());
                                }
                                log.error("Unable to make space private through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                                throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                            }
                            if (response.getEntity() == null) {
                                return null;
                            }
                            return EntityUtils.toString(response.getEntity());
                        }
                    };

                    String responseString = httpClient.execute(deleteMethod, myHandler);

                    if (log.isDebugEnabled()) {
                        log.debug("Hightail make space private response: " + responseString);
                    }
                    break;
                } catch (Exception e) {
                    if (i < retryCount) {
                        log.info("Retrying delete public access on workspace operation. Iteration - " + i);
                        try {
                            Thread.sleep(retryInterval * 1000);
                        } catch (InterruptedException ie) {
                            log.error(ie);
                        }
                    } else {
                        //delete the space
                        try {
                            // Runs in the catch block before the finally closes this attempt's
                            // client, so deleteSpace reuses the still-open client. A failure to
                            // delete is only logged, and the original error is the one thrown.
                            deleteSpace(workspace.getId(), httpClient, oauthTokens);
                        } catch (Exception e1) {
                            log.error("An error occurred while deleting the space. Space name - " + workspace.getName(), e1);
                        }
                        throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_WORKSPACE_CREATION_FAILED, "Error creating Hightail space", e);
                    }
                } finally {
                    try {
                        if (httpClient != null) {
                            httpClient.close();
                        }
                    } catch (Exception e) {
                        log.warn("Error closing httpClient", e);
                    }
                    i++;
                }
            } while (i <= retryCount);
        }

        // Add subscribers if collaborators or job managers exist
        if ((workspaceRequest.getUsers() != null) || (workspaceRequest.getManagers() != null)) {
            // Only null is tested, so two empty lists still send a request whose subscribers array
            // is empty.
            i = 0;
            do {
                try {
                    httpClient = HttpClients.createDefault();

                    StringBuilder url = new StringBuilder();
                    // Example: space S gives the spaces URL, a slash, S and then /subscribers.
                    url.append(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_SPACE_API) + "/");
                    url.append(workspace.getId());
                    url.append(HT_SPACE_SUBSCRIBERS);

                    log.debug("Hightail URL to add subscribers to work space. URL - " + url.toString());

                    URIBuilder subscribersBuilder = new URIBuilder(url.toString());
                    HttpPost method = new HttpPost(subscribersBuilder.build());
                    method.addHeader(HttpHeaders.AUTHORIZATION, HightailUtils.getBearerAuthenticationValue(oauthTokens));
                    method.addHeader(HightailUtils.CONTENT_TYPE_JSON_HEADER);
                    // Collaborators are listed before managers. An address present in both lists
                    // is sent twice, once with each role.
                    HttpEntity requestBodyEntity = new StringEntity(createSubscribersRequestBody(workspaceRequest.getUsers(),
                            workspaceRequest.getManagers()), ContentType.APPLICATION_JSON);
                    method.setEntity(requestBodyEntity);

                    HightailUtils.setHttpProxyConfiguration(method);

                    ResponseHandler<String> myHandler = new ResponseHandler<String>() {

                        public String handleResponse(final HttpResponse response) throws IOException {
                            int statusCode = response.getStatusLine().getStatusCode();

                            if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
                                String errorResponseString = null;
                                if (response.getEntity() != null) {
                                    errorResponseString = EntityUtils.toString(response.getEntity());
                                }
                                log.error("Unable to add subscribers to the space, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                                throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                            }
                            if (response.getEntity() == null) {
                                return null;
                            }
                            return EntityUtils.toString(response.getEntity());
                        }
                    };

                    String responseString = httpClient.execute(method, myHandler);

                    if (log.isDebugEnabled()) {
                        log.debug("Hightail work space subscribers response: " + responseString);
                    }
                    break;
                } catch (Exception e) {
                    if (i < retryCount) {
                        log.info("Retrying add subscribers to workspace operation. Iteration - " + i);
                        try {
                            Thread.sleep(retryInterval * 1000);
                        } catch (InterruptedException ie) {
                            log.error(ie);
                        }
                    } else {
                        //delete the space
                        try {
                            deleteSpace(workspace.getId(), httpClient, oauthTokens);
                            // Cleared only after a successful delete, so the log line in the inner
                            // catch can still read the name when deletion fails.
                            workspace = null;
                        } catch (Exception e1) {
                            log.error("An error occurred while deleting the work space. Work space name - " + workspace.getName(), e1);
                        }
                        throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_WORKSPACE_CREATION_FAILED, "Error creating Hightail space", e);
                    }
                } finally {
                    try {
                        if (httpClient != null) {
                            httpClient.close();
                        }
                    } catch (Exception e) {
                        log.warn("Error closing httpClient", e);
                    }
                    i++;
                }

            } while (i <= retryCount);
        }

        log.trace("<<createWorkspace()");
        return workspace;
    }

    /**
     * Uploads every FileContent into the space in parallel. It succeeds only if the result list
     * has one non-null entry per input. Any missing or failed file makes the whole call throw
     * COLLABORATION_UPLOAD_CONTENTS_FAILED, and this method does not remove the files that did
     * upload.
     */
    @Override
    public List<WorkspaceFile> uploadContents(List<FileContent> fileContents, Workspace workspace, OAuthTokens oauthTokens) throws BaseTeamsException {

        log.trace(">>uploadContents()");
        List<WorkspaceFile> workspaceFiles=null;
        // Built from the upload base URL rather than the general API base. Example: base U and
        // space S give constructUrl(U, api/v1/upload/resumable/) followed by S.
        String uploadUrl = HightailUtils.constructUrl(HightailUtils.getHightailUploadAPIBaseUrl(), HT_FILE_UPLOAD_API) + workspace.getId();
        log.debug("Hightail upload URL - " + uploadUrl);

        try{
            // fileContents must be non-null. An empty list produces an empty result, which passes
            // both checks below and is returned as is.
            log.info("No of files uploading into workspace. Size - " + fileContents.size());
            int chunkSize = HightailUtils.getChunkSize();
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            workspaceFiles = processUploads(workspace.getId(), uploadUrl, fileContents, chunkSize, oauthTokens);
            stopWatch.stop();
            log.info("Total time taken to upload the files into workspace. Time - " + stopWatch.getTime() + " milliseconds");
            if (workspaceFiles!=null) {
                // processSingleUpload returns null for a file whose upload or reply failed, so
                // contains(null) is the per-file failure test; the size comparison guards the list
                // as a whole.
                if ((fileContents.size()!=workspaceFiles.size()) ||(workspaceFiles.contains(null))){
                    throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_UPLOAD_CONTENTS_FAILED,"Unable to upload contents into Hightail space.");
                }
            } else {
                throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_UPLOAD_CONTENTS_FAILED,"Unable to upload contents into Hightail space.");
            }
            log.debug("Uploaded contents into workspace successfully.");
        } catch (InterruptedException | ExecutionException e){
            throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_UPLOAD_CONTENTS_FAILED,"Unable to upload contents into Hightail space.", e);
        }
        log.trace("<<uploadContents()");
        return workspaceFiles;
    }

    /**
     * Runs processSingleUpload for every file on a new ForkJoinPool sized at twice the reported
     * processor count, for example 8 threads on 4 processors. The fallback of 16 applies only when
     * the count is 0. Submitting the parallel stream from inside this pool keeps the uploads off
     * the common pool. Collecting an ordered stream keeps the results in the same order as
     * fileContents.
     */
    private List<WorkspaceFile> processUploads(String workspaceId, String uploadUrl, List<FileContent> fileContents, int chunkSize, OAuthTokens oauthTokens) throws
            InterruptedException, ExecutionException {

        log.trace(">>processUploads()");
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        int parallelism = 16;
        if (availableProcessors != 0) {
            parallelism = availableProcessors * 2;
        }

        log.info("Creating fork join pool. No of parallelism -  " + parallelism);
        ForkJoinPool forkJoinPool = new ForkJoinPool(parallelism);

        // get() blocks the caller until every file has finished. A RuntimeException escaping a
        // task surfaces here as ExecutionException.
        List<WorkspaceFile> result = forkJoinPool.submit(() -> (fileContents.stream().parallel()
                .map(fileContent -> processSingleUpload(workspaceId, uploadUrl, fileContent, chunkSize, oauthTokens)).collect(Collectors.toList())))
                .get();

        log.trace("<<processUploads()");
        return result;
    }

    /**
     * Sends one file as a sequence of resumable multipart chunks, one POST per chunk, and builds a
     * WorkspaceFile from the reply to the last chunk. A failure on any chunk restarts the whole
     * file from chunk 1 on the next attempt, up to retryCount + 1 attempts. Errors are logged
     * rather than thrown. A null result tells uploadContents that this file failed.
     */
    private WorkspaceFile processSingleUpload(String workspaceId, String uploadUrl, FileContent fileContent, int chunkSize, OAuthTokens oauthTokens) {

        log.debug(">>processSingleUpload()");
        String responseString = null;
        CloseableHttpClient closeableHttpClient = null;
        // Example: 10,500,000 bytes with chunkSize 5,000,000 gives 2 full chunks, and the
        // remainder check makes it 3 chunks with a last chunk of 500,000 bytes. An exact multiple
        // such as 10,000,000 stays at 2 chunks with lastChunkSize 0. A zero-byte file gets 0
        // chunks, sends nothing and ends with a null result.
        Long totalNoOfChunks = fileContent.getFileSize() / chunkSize;
        Long lastChunkSize = Integer.toUnsignedLong(0);

        if (fileContent.getFileSize() > totalNoOfChunks*chunkSize){
            lastChunkSize = fileContent.getFileSize() - (totalNoOfChunks * chunkSize);
            totalNoOfChunks = totalNoOfChunks + 1;
        }

        BufferedInputStream stream = null;
        int retryCount = HightailUtils.getRetryCount();
        int retryInterval = HightailUtils.getRetryInterval();

        int j = 0;

        do{
            try {
                // A new identifier and a reopened stream on every attempt, so a retry goes out as
                // a separate resumable upload starting at byte 0.
                String identifier = UUID.randomUUID().toString();
                stream = new BufferedInputStream(new FileInputStream(fileContent.getFile()));
                for (int i = 1; i <= totalNoOfChunks; i++) {
                    closeableHttpClient = HttpClients.createDefault();
                    HttpPost postRequest = new HttpPost(uploadUrl);
                    int bufferSize = chunkSize;
                    // Only the final chunk shrinks, and only when the size is not an exact
                    // multiple; every other chunk uses a full chunkSize buffer.
                    if (i ==totalNoOfChunks && !(lastChunkSize==0)) {
                        bufferSize = lastChunkSize.intValue();
                    }
                    // A new buffer per chunk, sized to the bytes this chunk is meant to carry.
                    byte[] buffer = new byte[bufferSize];

                    // Stops sending once the stream is already at end of file.
                    if (stream.read(buffer) == -1) {
                        break;
                    }
                    ByteArrayInputStream arrayStream = new ByteArrayInputStream(buffer);

                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    builder.addBinaryBody("file", arrayStream, ContentType.APPLICATION_OCTET_STREAM,
                            fileContent.getFilename());
                    builder.addTextBody("resumableFilename", fileContent.getFilename(), (ContentType.create(
                            "text/plain", Charset.forName("UTF-8"))));
                    // Chunk numbers are 1-based. resumableChunkSize is the nominal chunkSize on
                    // every chunk, while resumableCurrentChunkSize is this chunk's buffer length,
                    // for example 5,000,000 and 500,000 for chunk 3 in the example above.
                    builder.addTextBody("resumableChunkNumber", i + "", ContentType.DEFAULT_TEXT);
                    builder.addTextBody("resumableChunkSize", chunkSize + "", ContentType.DEFAULT_TEXT);
                    builder.addTextBody("resumableCurrentChunkSize", bufferSize + "", ContentType.DEFAULT_TEXT);
                    builder.addTextBody("resumableTotalSize", fileContent.getFileSize().toString(), ContentType.DEFAULT_TEXT);
                    builder.addTextBody("resumableTotalChunks", totalNoOfChunks + "", ContentType.DEFAULT_TEXT);
                    builder.addTextBody("resumableIdentifier", identifier, ContentType.DEFAULT_TEXT);
                    // resumableType is left out when the MIME type is unknown.
                    if (fileContent.getMimeType() != null) {
                        builder.addTextBody("resumableType", fileContent.getMimeType(), ContentType.DEFAULT_TEXT);
                    }
                    HttpEntity entity = builder.build();
                    postRequest.setEntity(entity);

                    postRequest.addHeader(HttpHeaders.AUTHORIZATION, HightailUtils.getBearerAuthenticationValue(oauthTokens));

                    HightailUtils.setHttpProxyConfiguration(postRequest);

                    ResponseHandler<String> myHandler = new ResponseHandler<String>() {

                        public String handleResponse(final HttpResponse response) throws IOException {
                            int statusCode = response.getStatusLine().getStatusCode();

                            if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
                                String errorResponseString = null;
                                if (response.getEntity() != null) {
                                    errorResponseString = EntityUtils.toString(response.getEntity());
                                }
                                log.error("Unable to upload file through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString +
                                        "]");
                                throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                            }
                            if (response.getEntity() == null) {
                                return null;
                            }
                            return EntityUtils.toString(response.getEntity());
                        }
                    };

                    // Each reply overwrites the previous one, so only the last chunk's reply is
                    // parsed. The chunk's client is closed at once, and the next chunk creates a
                    // new one.
                    responseString = closeableHttpClient.execute(postRequest, myHandler);
                    closeableHttpClient.close();
                }
                break;
            } catch (Exception e) {
                if (j < retryCount) {
                    log.info("Retrying upload file to workspace operation. Iteration - " + j);
                    try {
                        Thread.sleep(retryInterval * 1000);
                    } catch (InterruptedException ie) {
                        log.error(ie);
                    }
                } else {
                    log.error("An error occurred while uploading content into Hightail space. Asset Id - " + fileContent.getAssetId() + " Name - " + fileContent
                            .getFilename(), e);
                }
            } finally {
                // The stream is reopened at the start of each attempt, so it is closed here after
                // every attempt, whether that attempt finished or failed.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
                if (closeableHttpClient != null) {
                    try {
                        closeableHttpClient.close();
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
                j++;
            }
        } while (j <= retryCount);

        // Parsing happens once, after the retry loop, on the reply stored last.
        WorkspaceFile workspaceFile = new WorkspaceFile();
        try{
            boolean status = parseHightailUploadJson(responseString, workspaceFile);
            if (status) {
                workspaceFile.setFileUploadStatus(FileUploadStatus.UPLOADED);
            }
            else{
                // The upload response was missing or lacked a non-blank fileId or versionId, so
                // the file is reported as not uploaded.
                workspaceFile = null;
            }
            if (workspaceFile != null){
                workspaceFile.setAssetId(fileContent.getAssetId());
            }
        } catch (Exception e){
            log.error("An error occurred while uploading content into Hightail space. Asset Id - " + fileContent.getAssetId() + " Name - " + fileContent
                    .getFilename(), e);
        }

        if (workspaceFile != null) {
            workspaceFile.setWorkspaceId(workspaceId);
        }
        log.debug("<<processSingleUpload()");
        return workspaceFile;
    }

    /**
     * Downloads each listed file into stageArea in parallel, then returns one WorkspaceFileInfo
     * per input in input order. The first input whose fileId is absent from the results aborts
     * with COLLABORATION_DOWNLOAD_CONTENTS_FAILED. The infos already built are discarded, but
     * files already written stay in the staging area.
     */
    @Override
    public List<WorkspaceFileInfo> downloadContents(String stageArea, List<WorkspaceFileData> workspaceFileDataList, Workspace workspace, OAuthTokens oauthTokens)
            throws BaseTeamsException {

    log.debug(">>downloadContents()");
        String baseUrl = HightailUtils.constructUrl(HightailUtils.getHightailDownloadAPIBaseUrl(), HT_FILE_DOWNLOAD_API) + workspace.getId();
        List<WorkspaceFileInfo> workspaceFileInfos = new ArrayList<>();
        try {
            log.debug("Download base url - " + baseUrl);
            List<String> resultObjects = processDownloads(stageArea, baseUrl, oauthTokens, workspaceFileDataList);

            for (WorkspaceFileData workspaceFileData : workspaceFileDataList) {
                // processSingleDownload yields null for a failed file, so matching on fileId is
                // the success test. Two inputs sharing a fileId both pass if either of them
                // succeeded.
                if (resultObjects != null && resultObjects.contains(workspaceFileData.getFileId())) {
                    WorkspaceFileInfo workspaceFileInfo = new WorkspaceFileInfo();
                    workspaceFileInfo.setFileId(workspaceFileData.getFileId());
                    workspaceFileInfo.setName(workspaceFileData.getName());
                    workspaceFileInfo.setVersionId(workspaceFileData.getVersionId());
                    workspaceFileInfos.add(workspaceFileInfo);
                } else {
                    throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_DOWNLOAD_CONTENTS_FAILED,
                                                 "Unable to download contents from Hightail. File id - " + workspaceFileData.getFileId() +
                                                 " File name - " + workspaceFileData.getName());
                }
            }
        } catch (InterruptedException e) {
            throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_DOWNLOAD_CONTENTS_FAILED, "Unable to download contents from Hightail.", e);
            }
        catch (ExecutionException e) {
            throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_DOWNLOAD_CONTENTS_FAILED, "Unable to download content from Hightail.", e);
        }
        log.debug("All the contents downloaded successfully into given staging area.");
        log.trace("<<downloadContents()");
        return workspaceFileInfos;
    }

    /**
     * Uses the same pool sizing as processUploads. Each result element is the file id on success
     * or null on failure, in the order of workspaceFileDataList.
     */
    private List<String> processDownloads(String stageArea, String baseUrl, OAuthTokens oauthTokens, List<WorkspaceFileData> workspaceFileDataList) throws InterruptedException, ExecutionException {
        log.trace(">>processDownloads()");
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        int parallelism = 16;
        if (availableProcessors != 0) {
            parallelism = availableProcessors * 2;
        }
        log.info("Creating fork join pool. No of parallelism -  " + parallelism);
        ForkJoinPool forkJoinPool = new ForkJoinPool(parallelism);

        // processSingleDownload catches only IOException, so a RuntimeException from it reaches
        // downloadContents as ExecutionException.
        List<String> result = forkJoinPool.submit(() -> workspaceFileDataList.stream().parallel()
                .map(workspaceFileData -> processSingleDownload(stageArea, baseUrl, oauthTokens, workspaceFileData))
                .collect(Collectors.toList())).get();

        log.trace("<<processDownloads()");
        return result;
    }

    /**
     * Writes one file to stageArea/name, unless a file with that name already exists; in that case
     * it counts as downloaded without any request. Returns the file id on success, and null when
     * the name escapes the staging area or every attempt fails. Only IOException is retried.
     * HttpResponseException, thrown here for replies other than 200 or 201, is an IOException, so
     * bad statuses are retried too.
     */
    private String processSingleDownload(String stageArea, String baseUrl, OAuthTokens oauthToken, WorkspaceFileData workspaceFileData) {
        log.trace(">>processSingleDownload");
        String fileId=null;
        CloseableHttpClient closeableHttpClient = null;
        InputStream inputStream = null;
        int retryCount = HightailUtils.getRetryCount();
        int retryInterval = HightailUtils.getRetryInterval();

        int j = 0;
        do {
            try {
                String filePath = stageArea + "/" + workspaceFileData.getName();
                // Example: stageArea /s and name ../x normalize to /s and /x. /x does not start
                // with /s, so the file is refused. A name of . or an empty name resolves to /s
                // itself and is refused by the equals test.
                Path stagePath = Paths.get(stageArea + "/").toAbsolutePath().normalize();
                Path targetPath = Paths.get(filePath).toAbsolutePath().normalize();
                if (!targetPath.startsWith(stagePath) || targetPath.equals(stagePath)) {
                    log.error("File name resolves outside the staging area. File name - " + workspaceFileData.getName());
                    // break leaves fileId null without any retry, which downloadContents reports
                    // as a failed download.
                    break;
                }
                log.debug("Downloading content to staging area. Path - " + filePath);
                File file  = new File(filePath);
                // An existing file at the target, including one written for another entry with the
                // same name, is treated as already downloaded, and its content is not checked.
                if (!file.exists()) {
                    // Example: base B, which already ends in the space id, with file F and version
                    // V gives B/F/V.
                    final String downloadUrl = baseUrl + "/" + workspaceFileData.getFileId() + "/" + workspaceFileData.getVersionId();
                    log.debug("Hightail download url - " + downloadUrl);
                    HttpGet httpGet = new HttpGet(downloadUrl);
                    httpGet.addHeader(HttpHeaders.AUTHORIZATION, HightailUtils.getBearerAuthenticationValue(oauthToken));
                    closeableHttpClient = HttpClients.createDefault();

                    HightailUtils.setHttpProxyConfiguration(httpGet);
                    // Executed without a ResponseHandler so the entity can be streamed to disk.
                    // The content stream and the client are also closed in the finally block.
                    CloseableHttpResponse closeableHttpResponse = closeableHttpClient.execute(httpGet);
                    int statusCode = closeableHttpResponse.getStatusLine().getStatusCode();

                    if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
                        String errorResponseString = null;
                        if (closeableHttpResponse.getEntity() != null) {
                            errorResponseString = EntityUtils.toString(closeableHttpResponse.getEntity());
                        }
                        log.error("Unable to download file through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                        throw new HttpResponseException(closeableHttpResponse.getStatusLine().getStatusCode(), closeableHttpResponse.getStatusLine().getReasonPhrase());
                    }

                    HttpEntity entity = closeableHttpResponse.getEntity();
                    if (entity != null) {
                        inputStream = entity.getContent();
                        // Files.copy without options fails if targetPath already exists. A partial
                        // file left by a failed copy is removed so that the next attempt fetches it
                        // again.
                        try {
                            Files.copy(inputStream, targetPath);
                        } catch (FileAlreadyExistsException fe) {
                            throw fe;
                        } catch (IOException ce) {
                            Files.deleteIfExists(targetPath);
                            throw ce;
                        }
                        inputStream.close();
                    }
                    closeableHttpClient.close();
                }else{
                    log.debug("File is already exists in the given staging area. File name - " + workspaceFileData.getName());
                }
                // Reached both after a copy and when the file was already present.
                fileId = workspaceFileData.getFileId();
                break;
            } catch (IOException e) {
                if (j < retryCount) {
                    log.info("Retrying download content from workspace operation. Iteration - " + j);
                    try {
                        Thread.sleep(retryInterval * 1000);
                    } catch (InterruptedException ie) {
                        log.error(ie);
                    }
                } else {
                    log.error("An error while downloading content from Hightail", e);
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        log.error("An error occurred while closing the inputsteam", e);
                    }
                }
                if (closeableHttpClient != null) {
                    try {
                        closeableHttpClient.close();
                    } catch (IOException e) {
                        log.error("An error occurred while closing http client", e);
                    }
                }
                j++;
            }
        } while (j <= retryCount);

        return fileId;
    }

	/**
	 * Fetches the space's file listing with offset 0, sorted by name, filters it by the criteria's
	 * approval type, then adds preview and file URLs. Retries follow the retryCount + 1 pattern
	 * and end with COLLABORATION_WORKSPACE_FILEDATA_FAILED. A failure inside parseFileDataJson is
	 * retried as well, since it is thrown inside the same try.
	 */
	@Override
	public WorkspaceFileCollection getWorkspaceFiles(Workspace workspace, WorkspaceFileCriteria workspaceFileCriteria, OAuthTokens oauthTokens) throws BaseTeamsException {

        List<WorkspaceFileData> fileDataList = null;
        CloseableHttpClient httpClient = null;
        int retryCount = HightailUtils.getRetryCount();
        int retryInterval = HightailUtils.getRetryInterval();

        int j = 0;
        do {
            try {
                httpClient = HttpClients.createDefault();

                StringBuilder url = new StringBuilder();
                url.append(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), SPACE_FILES_API_BASE));
                url.append(workspace.getId());

                URIBuilder filesBuilder = new URIBuilder(url.toString());
                filesBuilder.addParameter(OFFSET_PARAMETER, "0");
                filesBuilder.addParameter(SORT_PARAMETER, "name");

                log.debug("Hightail URL to get files from the space. URL - " + filesBuilder.toString());

                HttpGet method = new HttpGet(filesBuilder.build());
                method.addHeader(HttpHeaders.AUTHORIZATION, HightailUtils.getBearerAuthenticationValue(oauthTokens));

                HightailUtils.setHttpProxyConfiguration(method);

                ResponseHandler<String> myHandler = new ResponseHandler<String>() {

                    public String handleResponse(final HttpResponse response) throws IOException {
                        int statusCode = response.getStatusLine().getStatusCode();

                        if (statusCode != HttpStatus.SC_OK) {
                            String errorResponseString = null;
                            if (response.getEntity() != null) {
                                errorResponseString = EntityUtils.toString(response.getEntity());
                            }
                            log.error("Unable to retrieve file data through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                            throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                        }
                        if (response.getEntity() == null) {
                            return null;
                        }
                        return EntityUtils.toString(response.getEntity());
                    }
                };

                String responseString = httpClient.execute(method, myHandler);

                if (log.isDebugEnabled()) {
                    log.debug("Hightail files response: " + responseString);
                }

                fileDataList = parseFileDataJson(responseString, workspaceFileCriteria);
                break;
            } catch (Exception e) {
                if (j < retryCount) {
                    log.info("Retrying get workspace files operation. Iteration - " + j);
                    try {
                        Thread.sleep(retryInterval * 1000);
                    } catch (InterruptedException ie) {
                        log.error(ie);
                    }
                } else {
                    throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_WORKSPACE_FILEDATA_FAILED, "Error retrieving Hightail file data from space", e);
                }
            }
            finally {
                try {
                    if (httpClient != null) {
                        httpClient.close();
                    }
                } catch (Exception e) {
                    log.warn("Error closing httpClient", e);
                }
                j++;
            }
        } while (j <= retryCount);

        // Runs after the loop on the list from the successful attempt. An empty or missing body
        // gives an empty list, for which no URLs are built.
        generatePreviewAndFileUrls(workspace.getId(), workspace.getUrl(), fileDataList);
        WorkspaceFileCollection workspaceFileCollection = new WorkspaceFileCollection();
        workspaceFileCollection.setWorkspaceFileDataList(fileDataList);
		return workspaceFileCollection;
	}

    /**
     * Searches contacts and returns them sorted by full name with String.compareTo, so the order
     * is case-sensitive: Zed comes before adam. A 404 or an empty body means no users and yields
     * an empty list rather than an error. The names compared are never null, because
     * parseHightailUsersJson drops blank names.
     */
    @Override
	public List<CollaborationUser> getCollaborationUsers(String criteria, OAuthTokens oauthTokens) throws BaseTeamsException {
        log.trace(">>getCollaborationUsers()");

        List<CollaborationUser> collaborationUsers = new ArrayList<>();
        CloseableHttpClient httpClient = null;
        int retryCount = HightailUtils.getRetryCount();
        int retryInterval = HightailUtils.getRetryInterval();

        int j = 0;
        do {
            try {
                httpClient = HttpClients.createDefault();

                URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_GET_CONTACTS_API));
                builder.addParameter(HT_LIMIT_PARAM_NAME, "5000");
                // Wildcard characters are stripped from the search term
                if (criteria != null) {
                    // A null criteria sends no term at all. A criteria made only of asterisks,
                    // such as *, sends an empty term.
                    builder.addParameter(HT_SEARCH_PARAM_NAME, criteria.replace("*", ""));
                }

                log.debug("Hightail URL to get users. URL - " + builder.toString());

                HttpGet method = new HttpGet(builder.build());
                method.addHeader(HttpHeaders.AUTHORIZATION, HightailUtils.getBearerAuthenticationValue(oauthTokens));

                HightailUtils.setHttpProxyConfiguration(method);

                ResponseHandler<String> myHandler = new ResponseHandler<String>() {

                    public String handleResponse(
                            final HttpResponse response) throws IOException {
                        int statusCode = response.getStatusLine().getStatusCode();

                        if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NOT_FOUND) {
                            String errorResponseString = null;
                            if (response.getEntity() != null) {
                                errorResponseString = EntityUtils.toString(response.getEntity());
                            }
                            log.error("Unable to get users through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                            throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                        }

                        // 404 gets past the status check above and is then handled like an empty
                        // body, returning null.
                        if (statusCode == HttpStatus.SC_NOT_FOUND || response.getEntity() == null) {
                            log.info("No users found in Hightail");
                            return null;
                        }

                        return EntityUtils.toString(response.getEntity());
                    }
                };

                String responseString = null;
                responseString = httpClient.execute(method, myHandler);

                log.debug("Hightail get users response: " + responseString);

                // Parse errors are logged inside parseHightailUsersJson and give an empty list, so
                // they are not retried. A reply that is not an array of objects instead raises
                // ClassCastException here, and that attempt is retried.
                collaborationUsers = parseHightailUsersJson(responseString);

                Collections.sort(collaborationUsers, new Comparator<CollaborationUser>() {
                    public int compare(CollaborationUser first, CollaborationUser second) {
                        return first.getName().compareTo(second.getName());
                    }
                });
                break;
            } catch (Exception e) {
                if (j < retryCount) {
                    log.info("Retrying get collaboration users operation. Iteration - " + j);
                    try {
                        Thread.sleep(retryInterval * 1000);
                    } catch (InterruptedException ie) {
                        log.error(ie);
                    }
                } else {
                    throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_GET_USERS_FAILED, "Error retrieving Hightail users", e);
                }
            }
            finally {
                try {
                    if (httpClient != null) {
                        httpClient.close();
                    }
                } catch (Exception e) {
                    log.warn("Error closing httpClient", e);
                }
                j++;
            }
        } while (j <= retryCount);

        log.trace("<<getCollaborationUsers()");
        return collaborationUsers;
    }

    /**
     * Example: name N with no description gives an object holding status ACTIVE, name N and type
     * OTMM. JSONObject is a HashMap, so the key order of the output is not fixed.
     */
    private String createSpaceCreateRequestBody(String name, String description) {
        log.trace(">>createSpaceCreateRequestBody()");

        JSONObject rootObject = new JSONObject();
        rootObject.put(STATUS_PROPERTY, "ACTIVE");
        if (name != null) {
            rootObject.put(NAME_PROPERTY, name);
        }
        if (description != null) {
            rootObject.put(DESCRIPTION_PROPERTY, description);
        }
        rootObject.put(TYPE_PROPERTY, OTMM_TYPE_VALUE);

        log.debug("Create space request body: " + rootObject.toString());
        log.trace("<<createSpaceCreateRequestBody()");
        return rootObject.toString();
    }

    /**
     * Example: users [a] and managers [b] give a subscribers array of two objects: a with
     * ROLE_SPACE_EDIT and immediateActivate false, then b with ROLE_SPACE_ADMINISTRATOR and
     * immediateActivate true. Null or empty lists add nothing, so two of them yield an empty
     * array. Addresses are neither checked nor de-duplicated.
     */
    @SuppressWarnings("unchecked")
    private String createSubscribersRequestBody(List<String> users, List<String> jobManagers) {
        log.trace(">>createSubscribersRequestBody()");

        JSONObject rootObject = new JSONObject();
        JSONArray subscribersArray = new JSONArray();

        // Start with collaborators
        if (users != null && users.size() > 0) {
            for (String emailAddr : users) {
                JSONObject subscriberObject = new JSONObject();
                subscriberObject.put(USER_EMAIL_PROPERTY, emailAddr);
                subscriberObject.put(SPACE_ROLE_PROPERTY, COLLABORATOR_SPACE_ROLE_VALUE);
                subscriberObject.put(IMMEDIATE_ACTIVATE_PROPERTY, false);
                subscribersArray.add(subscriberObject);
            }
        }

        // Add job managers
        if (jobManagers != null && jobManagers.size() > 0) {
            for (String emailAddr : jobManagers) {
                JSONObject subscriberObject = new JSONObject();
                subscriberObject.put(USER_EMAIL_PROPERTY, emailAddr);
                subscriberObject.put(SPACE_ROLE_PROPERTY, JOB_MANAGER_SPACE_ROLE_VALUE);
                subscriberObject.put(IMMEDIATE_ACTIVATE_PROPERTY, true);
                // Add each person
                subscribersArray.add(subscriberObject);
            }
        }

        rootObject.put(SUBSCRIBERS_PROPERTY, subscribersArray);

        log.debug("Space subscribers request body: " + rootObject.toString());
        log.trace("<<createSubscribersRequestBody()");
        return rootObject.toString();
    }

    /**
     * Turns the contacts array into CollaborationUser objects in reply order. A null body, or a
     * parse error after it is logged, gives an empty list. Casts are unchecked, so a body that is
     * not an array of objects throws ClassCastException to the caller.
     */
    private List<CollaborationUser> parseHightailUsersJson(String responseString) {
        List<CollaborationUser> collaborationUsers = new ArrayList<>();

        try {
            if (responseString != null) {
                StringReader reader = new StringReader(responseString);
                JSONParser parser = new JSONParser();
                JSONArray userArrayJson = (JSONArray) parser.parse(reader);

                if (userArrayJson != null) {
                    for (Iterator<JSONObject> iterator = userArrayJson.iterator(); iterator.hasNext(); ) {
                        JSONObject userJson = iterator.next();
                        if (userJson != null) {
                            String fullName = (String) userJson.get(HT_FULL_NAME_LABEL);
                            String emailAddr = (String) userJson.get(HT_EMAIL_ADDR_LABEL);

							// Don't include users with blank names, ones where the full name is actually an email address, or the Hightail back-end associated users
                            if (StringUtils.isNotBlank(fullName) && StringUtils.isNotBlank(emailAddr) &&
									!fullName.contains("@") && !emailAddr.equals("spaceexplorer@hightail.com")) {
                                CollaborationUser collaborationUser = new CollaborationUser();
                                collaborationUser.setName(fullName);
                                collaborationUser.setEmailAddress(emailAddr);

                                collaborationUsers.add(collaborationUser);
                            }
                        }
                    }
                }
            }
        }  catch (IOException | ParseException e) {
            log.error("Error parsing Hightail contacts response object",e);
        }
        return collaborationUsers;
    }

    /**
     * Sends DELETE for the space on the client passed in, which the caller owns and closes. Both
     * 200 and 204 count as success; any other status throws HttpResponseException. Nothing is
     * retried here; createWorkspace calls it once, from the final failure branch of a phase.
     */
    private void deleteSpace(String spaceId, CloseableHttpClient httpClient, OAuthTokens oauthTokens) throws Exception{
        log.trace(">>deleteSpace()");
        StringBuilder url = new StringBuilder();
        // Example: id S gives constructUrl(API base, api/v1/spaces/) followed by S.
        url.append(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_DELETE_SPACE_API_BASE));
        url.append(spaceId);

        URIBuilder deleteBuilder = new URIBuilder(url.toString());

        HttpDelete method = new HttpDelete(deleteBuilder.build());
        method.addHeader(HttpHeaders.AUTHORIZATION, HightailUtils.getBearerAuthenticationValue(oauthTokens));
        HightailUtils.setHttpProxyConfiguration(method);

        ResponseHandler<String> myHandler = new ResponseHandler<String>() {
            public String handleResponse(final HttpResponse response) throws IOException {
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NO_CONTENT) {
                    String errorResponseString = null;
                    if (response.getEntity() != null) {
                        errorResponseString = EntityUtils.toString(response.getEntity());
                    }
                    log.error("Unable to delete space through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                }
                if (response.getEntity() == null) {
                    return null;
                }
                return EntityUtils.toString(response.getEntity());
            }
        };
        String responseString = null;
        responseString = httpClient.execute(method, myHandler);

        if (log.isDebugEnabled()) {
            log.debug("Hightail delete space response: " + responseString);
        }
        log.trace("<<deleteSpace()");
    }

    /**
     * Reads the children array of the listing reply. Entries lacking name, fileId or versionId are
     * dropped before any filtering. Status APPROVED maps to APPROVED and NEEDS_WORK to REJECTED,
     * both case-insensitively; any other or missing status leaves NONE. Casts are unchecked, so an
     * unexpected JSON type throws back to getWorkspaceFiles, which retries.
     */
    private List<WorkspaceFileData> parseFileDataJson(String responseString, WorkspaceFileCriteria workspaceFileCriteria) throws Exception{
        log.trace(">>parseFileDataJson()");
        List<WorkspaceFileData> fileDataList = new ArrayList<>();

        // A null body gives an empty list, not an error.
        if (responseString != null) {
            StringReader reader = new StringReader(responseString);
            JSONParser parser = new JSONParser();
            JSONObject responseJson = (JSONObject) parser.parse(reader);

            if (responseJson != null) {
				JSONArray fileDataArrayJson = (JSONArray) responseJson.get(CHILDREN_LABEL);
				if (fileDataArrayJson != null) {
					int arraySize = fileDataArrayJson.size();
					for (int i = 0; i < arraySize; i++) {
						JSONObject fileDataJson = (JSONObject) fileDataArrayJson.get(i);
						if (fileDataJson != null) {
							String fileName = (String) fileDataJson.get(FILE_NAME_LABEL);
							String fileId = (String) fileDataJson.get(FILE_ID_LABEL);
							String versionId = (String) fileDataJson.get(VERSION_ID_LABEL);

							if (fileName != null && fileId != null && versionId != null) {
								WorkspaceFileData fileData = new WorkspaceFileData();
								// Every kept entry starts as NONE, and only a recognised status
								// below changes it.
								fileData.setApprovalType(ApprovalType.NONE);

								JSONObject approvalInfoJson = (JSONObject) fileDataJson.get(APPROVAL_INFO_LABEL);
								if (approvalInfoJson != null) {
									// First try to set approval status and date
									String approvalStatus = (String) approvalInfoJson.get(APPROVAL_STATUS_LABEL);
									if (approvalStatus != null) {
										// If an approval type is returned, we'll look for ones that are application-specific
										// only APPROVED and NEEDS_WORK will be taken into account
										ApprovalType approvalType = null;
										if (approvalStatus.equalsIgnoreCase("APPROVED")) {
											approvalType = ApprovalType.APPROVED;
										} else if (approvalStatus.equalsIgnoreCase("NEEDS_WORK")) {
											approvalType = ApprovalType.REJECTED;
										}
										if (approvalType != null) {
											fileData.setApprovalType(approvalType);
										}
									}

									// Next, try to set date (if it's not NONE)
									if (!fileData.getApprovalType().equals(ApprovalType.NONE)) {
										// Read as a Long because json-simple parses integral
										// numbers that way. Date takes the value as milliseconds
										// since the epoch.
										Long approvalTimestamp = (Long) approvalInfoJson.get(APPROVAL_TIMESTAMP_LABEL);
										if (approvalTimestamp != null) {
											Date approvalDate = new Date(approvalTimestamp);
											fileData.setApprovalDate(approvalDate);
										}
									}
								}

								// Skip this file if approval status doesn't match criteria
								if (workspaceFileCriteria == null || workspaceFileCriteria.getApprovalType() == null ||
										workspaceFileCriteria.getApprovalType() == fileData.getApprovalType()) {
									fileData.setName(fileName);
									fileData.setFileId(fileId);
									fileData.setVersionId(versionId);
									String mimeType = (String) fileDataJson.get(MIMETYPE_LABEL);
									fileData.setMimeType(mimeType);

									// creator is optional; without it creatorName stays unset.
									JSONObject creatorJson = (JSONObject) fileDataJson.get(CREATOR_LABEL);
									if (creatorJson != null) {
										String creatorName = (String) creatorJson.get(CREATOR_NAME_LABEL);
										fileData.setCreatorName(creatorName);
									}
									fileDataList.add(fileData);
								}
							}
						}
					}
				}
            }
        }

        log.trace("<<parseFileDataJson()");
        return fileDataList;
    }

    /**
     * Fills both URLs on each entry in place. Example: API base A, space S, file F, version V and
     * name n.jpg give preview A/api/v1/previews/S/F/V and file URL spaceUrl/files/F/V/n.jpg, with
     * the name appended as is. A null or empty list is left untouched.
     */
    private void generatePreviewAndFileUrls(String spaceId, String spaceUrl, List<WorkspaceFileData> fileDataList) {

        log.trace(">>generatePreviewAndFileUrls()");
        if (fileDataList != null && !fileDataList.isEmpty()) {
            String baseUrl = HightailUtils.getHightailBaseUrl();
			for (WorkspaceFileData fileData : fileDataList) {
				StringBuffer strBuf = new StringBuffer(baseUrl);
				strBuf.append(PREVIEW_URL_BASE);
				strBuf.append(spaceId);
				strBuf.append("/");
				strBuf.append(fileData.getFileId());
				strBuf.append("/");
				strBuf.append(fileData.getVersionId());
				fileData.setPreviewUrl(strBuf.toString());

				StringBuffer fileUrlBuffer = new StringBuffer(spaceUrl);
				fileUrlBuffer.append("/");
				fileUrlBuffer.append("files");
				fileUrlBuffer.append("/");
				fileUrlBuffer.append(fileData.getFileId());
				fileUrlBuffer.append("/");
				fileUrlBuffer.append(fileData.getVersionId());
				fileUrlBuffer.append("/");
				fileUrlBuffer.append(fileData.getName());
				fileData.setFileUrl(fileUrlBuffer.toString());
			}
        }

        log.trace("<<generatePreviewAndFileUrls()");
    }

    /**
     * Looks up the account's entitlements first and archives only when they allow it; otherwise it
     * returns false without calling the archive endpoint. Archiving uses the retryCount + 1
     * pattern, returning true on success or throwing COLLABORATION_WORKSPACE_ARCHIVAL_FAILED. A
     * failed subscription lookup propagates its own BaseTeamsException before any archive attempt.
     */
    @Override
    public Boolean archiveWorkspace(Workspace workspace, OAuthTokens oauthTokens) throws BaseTeamsException {

        Boolean archived= false;
        String workspaceId = workspace.getId();
        CloseableHttpClient httpClient = null;

        SubscriptionInfo subscriptionInfo = getAccountSubscriptionInfo(oauthTokens);

        if(subscriptionInfo.isArchiveEnabled()) {
            int retryCount = HightailUtils.getRetryCount();
            int retryInterval = HightailUtils.getRetryInterval();

            int j = 0;

            do {
                try {
                    httpClient = HttpClients.createDefault();
                    // Each attempt hands a new client to executeArchiveSpaceImpl and closes it in
                    // the finally block.
                    executeArchiveSpaceImpl(httpClient, workspaceId, oauthTokens);
                    archived = true;
                    break;
                } catch (Exception e) {
                    if (j < retryCount) {
                        log.info("Retrying archive workspace operation. Iteration - " + j);
                        try {
                            Thread.sleep(retryInterval * 1000);
                        } catch (InterruptedException ie) {
                            log.error(ie);
                        }
                    } else {
                        throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_WORKSPACE_ARCHIVAL_FAILED, "Unable to archive workspace with id:" + workspaceId, e);
                    }
                }
                finally {
                    try {
                        if (httpClient != null) {
                            httpClient.close();
                        }
                    } catch (Exception e) {
                        log.warn("Error closing httpClient", e);
                    }
                    j++;
                }
            } while (j <= retryCount);
        }
        return archived;

    }

    /**
     * Posts a JSON array holding the single space id to the archive endpoint. 200 and 201 count as
     * success; other statuses throw HttpResponseException for archiveWorkspace to retry. The
     * client belongs to the caller.
     */
    private void executeArchiveSpaceImpl(CloseableHttpClient httpClient, String workspaceId, OAuthTokens tokens) throws Exception{

        StringBuilder url = new StringBuilder();
        url.append(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_ARCHIVE_SPACE_API));

        URIBuilder archiveBuilder = new URIBuilder(url.toString());
        HttpPost method = new HttpPost(archiveBuilder.build());
        method.addHeader(HttpHeaders.AUTHORIZATION, HightailUtils.getBearerAuthenticationValue(tokens));
        method.addHeader(HightailUtils.CONTENT_TYPE_JSON_HEADER);
        HttpEntity requestBodyEntity = new StringEntity(createArchiveSpaceRequestBody(workspaceId), ContentType.APPLICATION_JSON);
        method.setEntity(requestBodyEntity);
        HightailUtils.setHttpProxyConfiguration(method);

        ResponseHandler<String> myHandler = new ResponseHandler<String>() {
            public String handleResponse(final HttpResponse response) throws IOException {
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
                    String errorResponseString = null;
                    if (response.getEntity() != null) {
                        errorResponseString = EntityUtils.toString(response.getEntity());
                    }
                    log.error("Unable to archive space through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                }
                if (response.getEntity() == null) {
                    return null;
                }
                return EntityUtils.toString(response.getEntity());
            }
        };
        String responseString = null;
        responseString = httpClient.execute(method, myHandler);

        if (log.isDebugEnabled()) {
            log.debug("Hightail archive space response: " + responseString);
        }
    }

    /**
     * Reads the subscription entitlements and, for business accounts, adds the organization policy
     * flags, with both requests on one client per attempt. If either call fails, including when a
     * required field is missing from either reply, the next attempt restarts the pair. The last
     * failure throws with the subscription-info message key.
     */
    private SubscriptionInfo getAccountSubscriptionInfo(OAuthTokens oauthTokens) throws BaseTeamsException {
        SubscriptionInfo subscriptionInfo = null;
        CloseableHttpClient httpClient = null;
        int retryCount = HightailUtils.getRetryCount();
        int retryInterval = HightailUtils.getRetryInterval();

        int j = 0;
        do {
            try {
                log.info("Retrieving account subscription information..");
                httpClient = HttpClients.createDefault();

                subscriptionInfo = getSubscriptionInfoRequest(oauthTokens, httpClient);

                // Only business accounts trigger the second request. For other accounts this class
                // does not set the organization-level flags.
                if (subscriptionInfo.isBusinessAccount()) {
                    log.debug("Is business account:" + subscriptionInfo.isBusinessAccount());
                    updateSubscriptionInfoWithOrganizationInfo(oauthTokens, httpClient, subscriptionInfo);
                }

                break;
            } catch (Exception e) {
                if (j < retryCount) {
                    log.info("Retrying subscription info operation. Iteration - " + j);
                    try {
                        Thread.sleep(retryInterval * 1000);
                    } catch (InterruptedException ie) {
                        log.error(ie);
                    }
                } else {
                    throw new BaseTeamsException("message.error.hightail.subscription-info.failed", "Error retrieving Hightail subscription info", e);
                }
            }
            finally {
                try {
                    if (httpClient != null) {
                        httpClient.close();
                    }
                } catch (Exception e) {
                    log.warn("Error closing httpClient", e);
                }
                j++;
            }
        } while (j <= retryCount);

        return subscriptionInfo;
    }

    /**
     * GETs the subscription endpoint on the caller's client and hands the body, possibly null, to
     * parseSubscriptionInfoJson. A null body finds no fields there and throws.
     */
    private SubscriptionInfo getSubscriptionInfoRequest(OAuthTokens tokens, CloseableHttpClient httpClient) throws Exception{

        URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_SUBSCRIPTION_INFO));
        HttpGet method = new HttpGet(builder.build());
        method.addHeader(HttpHeaders.AUTHORIZATION, HightailUtils.getBearerAuthenticationValue(tokens));

        HightailUtils.setHttpProxyConfiguration(method);

        ResponseHandler<String> myHandler = new ResponseHandler<String>() {
            public String handleResponse(final HttpResponse response) throws IOException {
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
                    String errorResponseString = null;
                    if (response.getEntity() != null) {
                        errorResponseString = EntityUtils.toString(response.getEntity());
                    }
                    log.error(
                            "Unable to retrieve subscription info through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                }
                if (response.getEntity() == null) {
                    return null;
                }
                return EntityUtils.toString(response.getEntity());
            }
        };

        String responseString = httpClient.execute(method, myHandler);

        if (log.isDebugEnabled()) {
            log.debug("Retrieve Hightail subscription info response: " + responseString);
        }

        return parseSubscriptionInfoJson(responseString);
    }

    /**
     * Requires six entitlement flags plus organizationId; if any is missing, or the body is null,
     * it throws. archiveEnabled is not among the required values and is copied as read.
     */
    private SubscriptionInfo parseSubscriptionInfoJson(String responseString)
            throws BaseTeamsException, IOException, ParseException {
        Boolean isShareAccessCodeEnabled = null;
        Boolean isApprovalAccessCodeEnabled = null;
        Boolean isExpirationDateEnabled = null;
        Boolean isVerifyRecipientEnabled = null;
        Boolean isApprovalEnabled = null;
        Boolean isPrivateSpaceEnabled = null;
        Boolean isArchiveEnabled = null;
        String organizationId = null;

        SubscriptionInfo subscriptionInfo = new SubscriptionInfo();

        if (responseString != null) {
            StringReader reader = new StringReader(responseString);
            JSONParser parser = new JSONParser();
            JSONObject responseJson = (JSONObject) parser.parse(reader);

            if (responseJson != null) {
                // Entitlement flags come from the nested entitlements object, and the organization
                // id from the nested subscription object. Casts are unchecked, so a wrong JSON
                // type throws ClassCastException and the lookup is retried.
                JSONObject entitlementsJson = (JSONObject) responseJson.get(HT_ENTITLEMENTS_PARAM_NAME);
                if (entitlementsJson != null) {
                    isShareAccessCodeEnabled = (Boolean) entitlementsJson.get(HT_SHARE_ACCESS_CODE_ENABLED_PARAM_NAME);
                    isApprovalAccessCodeEnabled = (Boolean) entitlementsJson.get(HT_APPROVAL_ACCESS_CODE_ENABLED_PARAM_NAME);
                    isExpirationDateEnabled = (Boolean) entitlementsJson.get(HT_EXPIRATION_ENABLED_PARAM_NAME);
                    isVerifyRecipientEnabled = (Boolean) entitlementsJson.get(HT_VERIFY_RECIPIENT_ENABLED_PARAM_NAME);
                    isApprovalEnabled = (Boolean) entitlementsJson.get(HT_APPROVAL_ENABLED_PARAM_NAME);
                    isPrivateSpaceEnabled = (Boolean) entitlementsJson.get(HT_PRIVATE_SPACE_ENABLED_PARAM_NAME);
                    isArchiveEnabled = (Boolean) entitlementsJson.get(HT_ARCHIVE_ENABLED_PARAM_NAME);
                }

                JSONObject subscriptionJson = (JSONObject) responseJson.get(HT_SUBSCRIPTION_PARAM_NAME);
                if (subscriptionJson != null) {
                    organizationId = (String) subscriptionJson.get(HT_ORGANIZATION_ID_PARAM_NAME);
                }
            }
        }
        if (isShareAccessCodeEnabled != null && isApprovalAccessCodeEnabled != null && isExpirationDateEnabled != null && isVerifyRecipientEnabled != null &&
                isApprovalEnabled != null && isPrivateSpaceEnabled != null && organizationId != null) {

            subscriptionInfo.setSharePasscodeAllowed(isShareAccessCodeEnabled);
            subscriptionInfo.setApprovalPasscodeAllowed(isApprovalAccessCodeEnabled);
            subscriptionInfo.setExpirationDateAllowed(isExpirationDateEnabled);
            subscriptionInfo.setVerifyRecipientsAllowed(isVerifyRecipientEnabled);
            subscriptionInfo.setArchiveEnabled(isArchiveEnabled);

            // approval cannot be enabled without private shares
            if (isPrivateSpaceEnabled && isApprovalEnabled) {
                subscriptionInfo.setApprovalEnabled(true);
            }
            else {
                // We will use 'false' to indicate that approval cannot be enabled
                subscriptionInfo.setApprovalEnabled(false);
            }

            // Example: an id of ORG7 lower-cases to org7 and marks a business account. An id not
            // starting with or leaves businessAccount unset here.
            if (organizationId.toLowerCase().startsWith(HT_BUSINESS_PLAN_PREFIX)) {
                subscriptionInfo.setBusinessAccount(true);
            }
        } else {
            throw new BaseTeamsException("message.error.hightail.subscription-info.failed", "Error parsing Hightail subscription info");
        }

        return subscriptionInfo;
    }

    /**
     * Fetches the organization policy on the caller's client and writes its four requirement flags
     * into the given SubscriptionInfo in place.
     */
    private void updateSubscriptionInfoWithOrganizationInfo(OAuthTokens tokens, CloseableHttpClient httpClient, SubscriptionInfo subscriptionInfo) throws Exception {

        log.info("Getting organization info..");
        URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_ORGANIZATION_INFO));
        HttpGet method = new HttpGet(builder.build());
        method.addHeader(HttpHeaders.AUTHORIZATION, HightailUtils.getBearerAuthenticationValue(tokens));

        HightailUtils.setHttpProxyConfiguration(method);

        ResponseHandler<String> myHandler = new ResponseHandler<String>() {
            public String handleResponse(final HttpResponse response) throws IOException {
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
                    String errorResponseString = null;
                    if (response.getEntity() != null) {
                        errorResponseString = EntityUtils.toString(response.getEntity());
                    }
                    log.error("Unable to retrieve organization info through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                }
                if (response.getEntity() == null) {
                    return null;
                }
                return EntityUtils.toString(response.getEntity());
            }
        };

        String responseString = httpClient.execute(method, myHandler);

        if (log.isDebugEnabled()) {
            log.debug("Retrieve Hightail organization info response: " + responseString);
        }

        parseOrganizationInfoJson(responseString, subscriptionInfo);
    }

    /**
     * All four flags must be present at the top level of the reply. A null body or any missing
     * flag throws, and getAccountSubscriptionInfo then retries. A non-boolean value fails the cast
     * and is retried the same way.
     */
    private void parseOrganizationInfoJson(String responseString, SubscriptionInfo subscriptionInfo)
            throws BaseTeamsException, IOException, ParseException {

        Boolean isShareAccessCodeRequired = null;
        Boolean isApprovalAccessCodeRequired = null;
        Boolean isComplexityRequiredForShare = null;
        Boolean isComplexityRequiredForApproval = null;

        if (responseString != null) {
            StringReader reader = new StringReader(responseString);
            JSONParser parser = new JSONParser();
            JSONObject responseJson = (JSONObject) parser.parse(reader);

            if (responseJson != null) {
                isApprovalAccessCodeRequired = (Boolean) responseJson.get(HT_APPROVAL_ACCESS_CODE_REQUIRED_PARAM_NAME);
                isShareAccessCodeRequired = (Boolean) responseJson.get(HT_SHARE_ACCESS_CODE_REQUIRED_PARAM_NAME);
                isComplexityRequiredForApproval = (Boolean) responseJson.get(HT_APPROVAL_COMPLEXITY_REQUIRED_PARAM_NAME);
                isComplexityRequiredForShare = (Boolean) responseJson.get(HT_SHARE_COMPLEXITY_REQUIRED_PARAM_NAME);
            }
        }
        if (isShareAccessCodeRequired != null && isApprovalAccessCodeRequired != null && isComplexityRequiredForShare != null && isComplexityRequiredForApproval
                != null) {

            subscriptionInfo.setSharePasscodeRequired(isShareAccessCodeRequired);
            subscriptionInfo.setApprovalPasscodeRequired(isApprovalAccessCodeRequired);
            subscriptionInfo.setSharePasscodeComplexityEnabled(isComplexityRequiredForShare);
            subscriptionInfo.setApprovalPasscodeComplexityEnabled(isComplexityRequiredForApproval);
        } else {
            throw new BaseTeamsException("message.error.hightail.subscription-info.failed", "Error parsing Hightail organization info");
        }
    }

    /**
     * Example: id S gives the body ["S"], a JSON array of one string.
     */
    private String createArchiveSpaceRequestBody(String workspaceId) {
        StringBuffer buf = new StringBuffer();
        buf.append("[\"");
        buf.append(workspaceId);
        buf.append("\"]");
        if(log.isDebugEnabled()) {
            log.debug("Set archive space request body: " + buf.toString());
        }
        return buf.toString();
    }

    /**
     * Copies fileId and versionId into workspaceFile. Returns false when there is no response or
     * the parsed object lacks either value. Parse errors are logged and rethrown, and processSingleUpload then logs
     * them and returns null.
     */
    private boolean parseHightailUploadJson(String responseString, WorkspaceFile workspaceFile) throws Exception {
        log.trace(">>parseHightailUploadJson()");

        try {
            if (responseString != null) {
                StringReader reader = new StringReader(responseString);
                JSONParser parser = new JSONParser();
                JSONObject responseJson = (JSONObject) parser.parse(reader);

                if (responseJson != null) {
                    String fileId = (String) responseJson.get(FILE_ID_LABEL);
                    String versionId = (String) responseJson.get(VERSION_ID_LABEL);
                    // Whitespace-only values count as missing too, and neither id is written
                    // unless both are present.
                    if (StringUtils.isNotBlank(fileId) && StringUtils.isNotBlank(versionId)) {
                        workspaceFile.setFileId(fileId);
                        workspaceFile.setVersionId(versionId);
                    }
                    else {
                        return false;
                    }
                }
            } else {
                return false;
            }

        }  catch (IOException | ParseException e) {
            log.error("Error parsing Hightail file upload response object",e);
           throw e;
        }

        log.trace("<<parseHightailUploadJson()");

        return true;

    }
    
}
