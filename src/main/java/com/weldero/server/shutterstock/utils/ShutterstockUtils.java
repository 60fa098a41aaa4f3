package com.weldero.server.shutterstock.utils;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.mediamanager.shutterstock.ShutterstockCredentials;
import com.weldero.server.shutterstock.ShutterstockOauthTokens;
import com.weldero.server.shutterstock.tasks.RetrieveOauthTokensByIdTask;
import com.weldero.server.shutterstock.tasks.RetrieveShutterstockCredentialsTask;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/*
 * Class - ShutterstockUtils
 * Purpose - contains static methods required for invoking Shutterstock Api
 *
 */
public class ShutterstockUtils {

    private static final Log log = LogFactory.getLog(ShutterstockUtils.class);

    // Http header
    public final static BasicHeader CONTENT_TYPE_JSON_HEADER = new BasicHeader("Content-Type", "application/json");
    public final static BasicHeader CONTENT_TYPE_FORM_URLENCODED_HEADER =  new BasicHeader("Content-Type", "application/x-www-form-urlencoded");

    // Shutterstock Api json tag
    private static final String SS_ACCESS_TOKEN_LABEL = "access_token";
    private static final String SS_REFRESH_TOKEN_LABEL = "refresh_token";
    private static final String SS_EXPIRES_IN_LABEL = "expires_in";

    // resource end point
    private static final String SS_LOGIN_REDIRECT_API = "/otmmapi/v6/shutterstock/tokens/oauth2";

    // Shutterstock related constants
    public static final int MAX_USERDATA_FIELDS = 4;

    /**
     * Appends api end point to base url of shutterstock
     *
     * @param baseUrl
     * @param urlEndPoint
     * @return
     */
    public static String constructUrl(String baseUrl, String urlEndPoint) {
        StringBuilder requestUrl = new StringBuilder(baseUrl);
        if (baseUrl.endsWith("/")) {
            requestUrl.append(urlEndPoint);
        } else {
            requestUrl.append("/" + urlEndPoint);
        }
        return requestUrl.toString();
    }

    public static String getShutterstockBaseUrl() {
        // The fourth argument is the default used when the
        // SHUTTERSTOCK/CONFIG/SHUTTERSTOCK_API_BASE_URL setting is not present.
        return SystemSettingTaskHelper.getSystemSetting("SHUTTERSTOCK",
                                                        "CONFIG",
                                                        "SHUTTERSTOCK_API_BASE_URL",
                                                        "https://api.shutterstock.com");
    }

    /**
     * Returns the url for handling the OAuth2 Redirect access tokens
     *
     * @return url for OAuth2 Redirects
     */
    public static String getOtmmRedirectUrl() {
        // No default is passed here, so if the setting is absent the string concatenation below
        // gives "null/otmmapi/...".
        String webAppsUrl = SystemSettingTaskHelper.getSystemSetting("WEB_APPLICATIONS",
                                                                     "CONFIG",
                                                                     "WEB_APPS_BASE_URL");

        // This path must match the endpoint that receives the OAuth2 redirect. The value is used
        // as the redirect target, so the two must stay in step.
        return webAppsUrl + SS_LOGIN_REDIRECT_API;
    }

    /**
     * parses response string representing Shutterstock tokens into ShutterstockOauthTokens object.
     *
     * @param responseString
     */
    public static ShutterstockOauthTokens parseShutterstockTokensJson(String responseString, Calendar now, SecuritySession session) {

        // The method returns null on null input, on unparsable JSON, or when access_token is
        // missing or blank. Callers have to handle null.
        ShutterstockOauthTokens tokens = null;

        // Response values
        Long expiresIn = null;
        Date expiryDate = null;
        String refreshToken = null;
        String accessToken = null;

        try {
            if (responseString != null) {

                StringReader reader = new StringReader(responseString);
                JSONParser parser = new JSONParser();
                // A well-formed response whose top level is not a JSON object makes this cast
                // throw ClassCastException. That exception is not caught below.
                JSONObject authResponseJson = (JSONObject)parser.parse(reader);

                if (authResponseJson != null) {
                    accessToken = (String)authResponseJson.get(SS_ACCESS_TOKEN_LABEL);
                    refreshToken = (String)authResponseJson.get(SS_REFRESH_TOKEN_LABEL);
                    // json-simple parses whole numbers as Long, so a fractional or string
                    // expires_in throws ClassCastException here.
                    expiresIn = (Long)authResponseJson.get(SS_EXPIRES_IN_LABEL);

                    if (expiresIn != null) {
                        // The now argument is changed in place, so the caller's Calendar is moved
                        // forward by expiresIn seconds.
                        expiryDate = calculateExpiraryDate(now, expiresIn);
                    }

                    // The refresh token and expiry date may still be null; only the access token
                    // is required.
                    if (StringUtils.isNotBlank(accessToken)) {
                        tokens = new ShutterstockOauthTokens(session.getUserId(), accessToken, refreshToken, expiryDate);
                    }
                }
            }
        } catch (IOException | ParseException e) {
            log.error("Error parsing Shutterstock tokens response object", e);
        }

        if (tokens == null) {
            // This logs the whole response string, including any token values it contains.
            log.error("Unable to find token information in Shutterstock tokens response object ["+responseString+"]");
        }

        return tokens;
    }

    /**
     * Calculates exparary date based on time at the date when auth token was read in and expires_in
     * which comes in seconds.
     *
     * @param now
     * @param seconds
     * @return calculated expirary date
     */
    public static Date calculateExpiraryDate(Calendar now, Long seconds) {
        // This changes the passed Calendar, and the returned Date is that same moment. For
        // example, a now of 10:00:00 with seconds=3600 becomes 11:00:00. intValue() truncates
        // values beyond the int range, and a null seconds throws.
        now.add(Calendar.SECOND, seconds.intValue());
        log.debug("Expirary date is: "+now.getTime());
        return now.getTime();
    }

    /**
     * Get cached Shutterstock tokens based on current sessions ID
     *
     * @param request
     * @param session
     * @return Shutterstock tokens
     * @throws BaseTeamsException
     */
    public static ShutterstockOauthTokens retrieveCachedTokens(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        // The cache key is the session id, but the database lookup is by user id. Each new session
        // of the same user therefore reloads the tokens once and then caches its own copy.
        ShutterstockOauthTokens tokens = null;

        // Check to see if tokens are in cache
        tokens = (ShutterstockOauthTokens)CacheManager.getInstance().getCachedObject(
                                        "SHUTTERSTOCK_OAUTH_TOKENS", String.valueOf(session.getId()));
        // This is a cache hit. Expiry is not checked here, so a cached token may already be
        // expired.
        if (tokens != null) {
            return tokens;
        }

        RetrieveOauthTokensByIdTask retrieveTask = new RetrieveOauthTokensByIdTask(session.getUserId());
        TaskResult<ShutterstockOauthTokens> retrieveResult = retrieveTask.execute(request, session);
        tokens = retrieveResult.getResultObject();

        // add tokens to cache
        if (tokens != null) {
            // A null result is not cached, so every later call repeats the lookup task until
            // tokens exist.
            CacheManager.getInstance().setCachedObject(
                "SHUTTERSTOCK_OAUTH_TOKENS", String.valueOf(session.getId()), tokens);
        }

        return tokens;
    }

    /**
     * Retrieves the Shutterstock credentials
     *
     * @param request
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public static ShutterstockCredentials retrieveCachedCredentials(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        // In spite of the method name, nothing is cached here. Every call runs the retrieval task.
        RetrieveShutterstockCredentialsTask retrieveTask = new RetrieveShutterstockCredentialsTask();
        TaskResult<ShutterstockCredentials> retrieveResult = retrieveTask.execute(request, session);

        return retrieveResult.getResultObject();
    }

    /**
     * Constructs and returns the bearer authorization value for Shutterstock Api to use
     *
     * @param tokens
     */
    public static String getBearerAuthenticationValue(ShutterstockOauthTokens tokens) {
        String value = null;
        if (tokens != null) {
            // This returns null when no tokens are given. Callers should skip the Authorization
            // header rather than send "Bearer null".
            value = "Bearer "+tokens.getAccessToken();
        }
        return value;
    }

    /*
     * Returns boolean indicating whether proxy is required to call shutterstock api
     */
    public static Boolean isShutterstockProxyEnabled() {
        String isProxyConfiguredStr = SystemSettingTaskHelper.getSystemSetting("SHUTTERSTOCK",
                                                                               "CONFIG",
                                                                               "USE_PROXY_CALLING_SHUTTERSTOCK_API",
                                                                               "FALSE");
        // Only "TRUE", case-insensitive and trimmed, turns the proxy on. Any other value,
        // including the default "FALSE", turns it off.
        Boolean isProxyConfigured = isProxyConfiguredStr.trim().equalsIgnoreCase("TRUE")? true : false;
        return isProxyConfigured;
    }

    /*
     * Returns Proxy host of only host name configured for Http Connection
     */
    public static String getShutterstockProxyHost() {
        return SystemSettingTaskHelper.getSystemSetting("COMMON",
                                                        "SERVER",
                                                        "HTTP_PROXY_HOST",
                                                        null);
    }

    /*
     * Returns Proxy Port configured for Http Connection
     */
    public static Integer getShutterstockProxyPort() {
        // A default of 0 means no port is configured, and setHttpProxyConfiguration treats 0 as
        // "use the scheme's default port".
        return SystemSettingTaskHelper.getIntSystemSetting("COMMON",
                                                           "SERVER",
                                                           "HTTP_PROXY_PORT",
                                                           0);
    }

    /*
     * Sets Http Proxy configuration in Http request in order to invoke Shutterstock Api
     */
    public static void setHttpProxyConfiguration(HttpRequestBase method) {
        log.trace(">>setHttpProxyConfiguration()");
        if (isShutterstockProxyEnabled()) {

            log.trace("Shutterstock Api invocation will happen via proxy");
            // Each getter call reads the setting again. With proxy enabled but no host set, the
            // request keeps its existing config.
            if (StringUtils.isNotBlank(getShutterstockProxyHost())) {
                HttpHost proxy = null;
                // Comparing the Integer to 0 unboxes it, so a null result here would throw
                // NullPointerException.
                if (getShutterstockProxyPort() != 0) {
                    proxy = new HttpHost(getShutterstockProxyHost(), getShutterstockProxyPort());
                } else {
                    proxy = new HttpHost(getShutterstockProxyHost());
                }
                // A new RequestConfig replaces any config already set on the method. Timeouts set
                // earlier are lost, so call this before setting other config, or merge the two.
                RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
                method.setConfig(config);
            }
        }
        log.trace("<<setHttpProxyConfiguration()");
    }
}
