/*
 * Checks whether the user's cached Shutterstock OAuth token still works by calling the user
 * subscriptions endpoint, and returns a TokenValidation result. executeTask loads the cached
 * tokens and credentials and returns an invalid result at once when no tokens exist. Otherwise
 * executeUserSubscriptionRequest issues the GET and turns any non-200 status into a null response.
 * A null response makes executeTask delete the stored tokens through DeleteOauthTokensTask and
 * return the invalid result from constructInvalidResult; a non-null response becomes the provider
 * info of a valid result.
 */
package com.weldero.server.shutterstock.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.shutterstock.ShutterstockCredentials;
import com.weldero.mediamanager.shutterstock.TokenValidation;
import com.weldero.server.shutterstock.ShutterstockOauthTokens;
import com.weldero.server.shutterstock.utils.ShutterstockUtils;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * TeamsTask implementation for validating the Oauth2 token for this user
 *
 */
public class ValidateShutterstockTokenTask extends
        TeamsTask<TokenValidation> {
    private final static Log log = LogFactory
            .getLog(ValidateShutterstockTokenTask.class);
    /**
     * Endpoint path joined onto the base URL; an authorized GET to it serves as the token probe.
     */
    private final static String SS_USER_SUBSCRIPTION_API  = "v2/user/subscriptions";
    private final static String SS_ACCEPT_PARAM_NAME = "Accept";
    private final static String SS_ACCEPT_PARAM_VALUE = "application/json";

    /**
     * The task takes no constructor parameters, so there is nothing to check; tokens and
     * credentials are read from the request and session at run time.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
                                                SecuritySession securitySession) throws BaseTeamsException {
    }

    @Override
    protected TaskResult<TokenValidation> executeTask(TaskRequest request,
                                     SecuritySession securitySession) throws BaseTeamsException {
        TaskResult<TokenValidation> taskResult = new TaskResult<TokenValidation>();
        // Starts as valid and is replaced only when the probe returns null.
        TokenValidation validationResult = new TokenValidation(true);
        ShutterstockOauthTokens currentTokens = ShutterstockUtils.retrieveCachedTokens(request,
                securitySession);
        // credentials is dereferenced on every path, including the no-token path, so a cached
        // credentials object is expected.
        ShutterstockCredentials credentials = ShutterstockUtils.retrieveCachedCredentials(request,securitySession);

        if (currentTokens == null) {
            taskResult.setResultObject(constructInvalidResult(credentials));
            return taskResult;
        }

        CloseableHttpClient httpClient = null;
        try {
            //initialize HTTP client
            httpClient = HttpClients.createDefault();
            String apiResponse = null;
            //a null response means the token is not valid
            apiResponse = executeUserSubscriptionRequest(httpClient,currentTokens,securitySession);
            // Provider info and client id are set before the null check; on the invalid path the
            // whole object is replaced, so these values are dropped.
            validationResult.setProviderInfo(apiResponse);
            validationResult.setClientId(credentials.getClientId());
            if (apiResponse == null) {
                // invalidate token
                DeleteOauthTokensTask deleteTask = new DeleteOauthTokensTask(securitySession.getUserId());
                // The delete task runs with the same request and session and is keyed on the
                // session's user id.
                deleteTask.execute(request, securitySession);
                validationResult = constructInvalidResult(credentials);
            }
        } catch (Exception e) {
            // Errors other than an HTTP status failure reach this catch, such as connection errors
            // or a failing delete task, and are rewrapped under the token-validation failure key.
            throw new BaseTeamsException("message.error.shutterstock.token-validation.failed",
                    "Error validating Shutterstock token", e);
        } finally {
            try {
                if (httpClient != null)
                    httpClient.close();
            } catch (Exception e) {
                log.warn("Error closing httpClient", e);
            }
        }
        taskResult.setResultObject(validationResult);
        return taskResult;
    }

    private String executeUserSubscriptionRequest(CloseableHttpClient httpClient,ShutterstockOauthTokens tokens,SecuritySession
            securitySession) throws Exception{
        String apiResponse = null;
        URIBuilder builder = new URIBuilder(ShutterstockUtils.constructUrl(ShutterstockUtils.getShutterstockBaseUrl(),
                SS_USER_SUBSCRIPTION_API));
        HttpGet method = new HttpGet(builder.build());
        method.addHeader(SS_ACCEPT_PARAM_NAME, SS_ACCEPT_PARAM_VALUE);
        method.addHeader("Authorization",ShutterstockUtils.getBearerAuthenticationValue(tokens));
        ShutterstockUtils.setHttpProxyConfiguration(method);

        ResponseHandler<String> myHandler = new ResponseHandler<String>() {

            /**
             * Process the user_subscription response returned from the api call to Shutterstock.
             *
             * @param response the api response
             * @return the response body as a String
             * @throws IOException if response body could not be got
             */
            @Override
            public String handleResponse(final HttpResponse response) throws IOException {
                int statusCode = response.getStatusLine().getStatusCode();

                // Every non-200 status ends in HttpResponseException, which is caught below and
                // turned into null; for 401 the body is not read or logged, and for every other
                // code it is logged.
                if (statusCode != 200) {
                    if (statusCode != 401) {
                        String errorResponseString = null;
                        if (response.getEntity() != null) {
                            errorResponseString = EntityUtils.toString(response.getEntity());
                        }
                        log.error("Unexpected HTTP status code returned from isValidToken Shutterstock API call ["
                                + statusCode + "], message body [" + errorResponseString + "]");
                    }
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine()
                            .getReasonPhrase());
                }

                // A 200 reply with no body also yields null and is therefore treated as an invalid
                // token, which leads to token deletion.
                if (response.getEntity() == null) {
                    return null;
                }

                return EntityUtils.toString(response.getEntity());
            }
        };
        // this will throw an exception if the validation is unsuccessful
        try{
            // Only HttpResponseException is mapped to null here; I/O errors still propagate to
            // executeTask.
            apiResponse = httpClient.execute(method, myHandler);
        }catch (HttpResponseException hre){
            apiResponse = null;
        }

        // The guard skips building the concatenated message when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Shutterstock user subscriptions response: " + apiResponse);
        }

        return apiResponse;
    }

    /**
     * The invalid result holds the flag false, the cached client id and the redirect URL from
     * ShutterstockUtils.getOtmmRedirectUrl.
     */
    private TokenValidation constructInvalidResult(ShutterstockCredentials credentials) {
        return new TokenValidation(
                false,credentials.getClientId(), ShutterstockUtils.getOtmmRedirectUrl());
    }
}
