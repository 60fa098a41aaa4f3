package com.eldanex.server.hightail.utils;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.hightail.HightailCredentials;
import com.eldanex.hightail.HightailFile;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.tasks.RetrieveCredentialsTask;
import com.eldanex.server.hightail.tasks.RetrieveOauthTokensByIdTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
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

/**
 * Utility class for the Hightail integration.
 */
public class HightailUtils
{
    private static final Log log = LogFactory.getLog(HightailUtils.class);

    public static final BasicHeader CONTENT_TYPE_JSON_HEADER = new BasicHeader("Content-Type", "application/json");
    public static final BasicHeader CONTENT_TYPE_FORM_URLENCODED_HEADER = new BasicHeader("Content-Type", "application/x-www-form-urlencoded");
    
    private static final String HT_ACCESS_TOKEN_LABEL = "access_token";
    private static final String HT_REFRESH_TOKEN_LABEL = "refresh_token";
    private static final String HT_EXPIRES_IN_LABEL = "expires_in";

    private static final String HIGHTAIL_LOGIN_REDIRECT_API = "/otmmapi/v5/hightail/tokens/oauth2";

    
    /**
     * Retrieve the OTMM redirect url as an absolute URL
     * 
     * @return
     */
    public static String getOtmmRedirectUrl()
    {
        // Read the base URL from system settings.
        String webAppsUrl = SystemSettingTaskHelper.getSystemSetting(
                "WEB_APPLICATIONS",
                "CONFIG",
                "WEB_APPS_BASE_URL");

        // Append the hightail token retrieval API
        return webAppsUrl + HIGHTAIL_LOGIN_REDIRECT_API;
    }

    /**
     * Retrieve the HighTail Base API URL
     * 
     * @return
     */
    public static String getHightailBaseUrl()
    {
        return SystemSettingTaskHelper.getSystemSetting(
                "HIGHTAIL",
                "CONFIG",
                "HIGHTAIL_API_BASE_URL",
                "https://api.spaces.hightail.com");
    }
    
    /**
     * Retrieve the HighTail Upload API Base URL
     * 
     * @return
     */
    public static String getHightailUploadAPIBaseUrl()
    {
        return SystemSettingTaskHelper.getSystemSetting(
                "HIGHTAIL",
                "CONFIG",
                "HIGHTAIL_UPLOAD_API_BASE_URL",
                "https://upload.spaces.hightail.com");
    }
    
    /**
     * Retrieve the HighTail Download API Base URL
     * 
     * @return
     */
    public static String getHightailDownloadAPIBaseUrl()
    {
        return SystemSettingTaskHelper.getSystemSetting(
                "HIGHTAIL",
                "CONFIG",
                "HIGHTAIL_DOWNLOAD_API_BASE_URL",
                "https://download.spaces.hightail.com");
    }

    /**
     * Retrieve the HighTail Base Website URL
     * 
     * @return
     */
    public static String getHightailWebsiteUrl()
    {
        return SystemSettingTaskHelper.getSystemSetting(
                "HIGHTAIL",
                "CONFIG",
                "HIGHTAIL_WEBSITE_URL",
                "https://spaces.hightail.com");
    }

    /**
     * Builds an HTTP Basic value from "clientId:clientSecret" encoded as ISO-8859-1 then Base64,
     * so any character outside Latin-1 in either part is replaced before encoding. A null id or
     * secret becomes the text "null" through string concatenation.
     */
    public static String getBasicAuthenticationValue(HightailCredentials credentials)
    {
        String auth = credentials.getClientId() + ":" + credentials.getClientSecret();
        
        // The encoded bytes are plain ASCII, so building the String with the platform default
        // charset gives the same text on any platform.
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.ISO_8859_1));
        return "Basic " + new String( encodedAuth );
    }

    /**
     * Returns null when no tokens are given, so callers must check before setting an Authorization
     * header. A token object with a null access token yields "Bearer null".
     */
    public static String getBearerAuthenticationValue(HightailOauthTokens tokens)
    {
        String value = null;

        if (tokens != null)
        {
            value = "Bearer " + tokens.getAccessToken();
        }
      
        return value;
    }
    
    public static String constructUrl(String baseUrl, String endpoint)
    {
        // Construct the URL, adding a slash only if the base URL has none at its end.
        StringBuilder requestUrl = new StringBuilder(baseUrl);
        if (baseUrl.endsWith("/"))
        {
            requestUrl.append(endpoint);
        }
        else
        {
            requestUrl.append("/" + endpoint);
        }
        
        return requestUrl.toString();
    }

    /**
     * Parse the Hightail oAuth tokens response object JSON and extract the tokens. 
     * 
     * @param responseString
     * @return
     */
    @SuppressWarnings("unchecked")
    public static HightailOauthTokens parseHightailTokensJson(String responseString, Calendar now, SecuritySession session)
    {
        // Null is returned for null input, for unparseable JSON, when either token is blank, or
        // when expires_in is missing.
        // Each of these cases is logged as an error and none of them throws.
        HightailOauthTokens tokens = null;
        
        try
        {
            if (responseString != null)
            {
                StringReader reader = new StringReader(responseString);
                JSONParser parser = new JSONParser();
                // The cast throws ClassCastException if the top-level JSON is an array or a
                // scalar. That exception is not caught here.
                JSONObject authResponseJson = (JSONObject) parser.parse(reader);
                
                if (authResponseJson != null)
                {
                    String accessToken = (String) authResponseJson.get(HT_ACCESS_TOKEN_LABEL);
                    String refreshToken = (String) authResponseJson.get(HT_REFRESH_TOKEN_LABEL);
                    // json-simple parses whole numbers as Long, so this cast holds for integers. A
                    // fractional expires_in value would arrive as a Double and throw here.
                    Long expiresIn = (Long) authResponseJson.get(HT_EXPIRES_IN_LABEL);
                    
                    // This runs before the blank-token check and changes the caller's Calendar in
                    // place. A missing expires_in leaves the expiry date null, so no tokens are
                    // returned.
                    Date expiryDate = expiresIn != null ? HightailUtils.calculateExpiraryDate(now, expiresIn) : null;
                    
                    // Check if any key values are missing and no point saving those
                    if (expiryDate != null && StringUtils.isNotBlank(accessToken) && StringUtils.isNotBlank(refreshToken))
                    {
                        tokens = new HightailOauthTokens(session.getUserId(), accessToken, refreshToken, expiryDate);
                    }
                }
            }
            
        }
        catch (IOException | ParseException e) {
            log.error("Error parsing Hightail tokens response object", e);
        }
        
        if (tokens == null)
        {
            log.error("Unable to find token information in Hightail tokens response object");
        }
        
        return tokens;
    }
    
    /**
     * Manage Hightail tokens in the cache. Retrieve them from the cache if they are
     * there otherwise retrieve them from the system database. 
     * 
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    public static HightailOauthTokens retrieveCachedTokens(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // The cache is keyed by session id, while the database lookup is keyed by user id. A new
        // session for the same user therefore misses the cache once and then fills it.
        HightailOauthTokens tokens = null;
        
        // Retrieve the tokens from the cache.
        tokens = (HightailOauthTokens) CacheManager.getInstance().getCachedObject(
                "HIGHTAIL_OAUTH_TOKENS", 
                String.valueOf(session.getId()));
        
        if (tokens != null)
        {
            return tokens;
        }
        
        // Retrieve the tokens from the database and add them to the cache. 
        RetrieveOauthTokensByIdTask retrieveTask = new RetrieveOauthTokensByIdTask(session.getUserId());
        TaskResult<HightailOauthTokens> retrieveResult = retrieveTask.execute(request, session);
        
        tokens = retrieveResult.getResultObject();
        
        // A null result is not cached, so users without stored tokens hit the database on every
        // call.
        if (tokens != null)
        {
            CacheManager.getInstance().setCachedObject(
                    "HIGHTAIL_OAUTH_TOKENS",
                    String.valueOf(session.getId()), 
                    tokens);
        }
                    
        return tokens;
    }
    
    /**
     * Retrieve the Hightail credentials from the system database. 
     * 
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    public static HightailCredentials retrieveCachedCredentials(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Retrieve the credentials with the credentials task.
        RetrieveCredentialsTask retrieveTask = new RetrieveCredentialsTask();
        TaskResult<HightailCredentials> retrieveResult = retrieveTask.execute(request, session);        
        return retrieveResult.getResultObject();
    }

    /**
     * Mutates and returns the time of the given Calendar. For example, now 10:00:00 with 3600
     * seconds gives 11:00:00, and the caller's Calendar then also reads 11:00:00. The seconds are
     * truncated with intValue, and a null argument throws.
     */
    public static Date calculateExpiraryDate(Calendar now, Long seconds)
    {
        now.add(Calendar.SECOND, seconds.intValue());
        log.debug("Expirary date is: " + now.getTime());
        return now.getTime();
    }

    /**
     * Parse the Hightail upload response JSON and insert the fileId and VersionId.
     * If it does not contain either then return false otherwise true.
     * 
     * @param responseString
     * @param hightailFile
     * @return
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
    public static boolean parseHightailUploadJson(String responseString, HightailFile hightailFile) throws Exception
    {
        log.trace(">>parseHightailUploadJson()");
        
        try
        {
            // A null response, or JSON whose top level is null, skips the checks and returns true
            // without setting any ids. Only blank or missing ids return false.
            if (responseString != null)
            {
                StringReader reader = new StringReader(responseString);
                JSONParser parser = new JSONParser();
                JSONObject responseJson = (JSONObject) parser.parse(reader);
                
                if (responseJson != null)
                {
                    String fileId = (String) responseJson.get("fileId");
                    String versionId = (String) responseJson.get("versionId");
                    
                    // Both ids are set together or neither is set, so hightailFile never holds one
                    // id without the other.
                    if (StringUtils.isNotBlank(fileId) && StringUtils.isNotBlank(versionId))
                    {
                        hightailFile.setFileId(fileId);
                        hightailFile.setVersionId(versionId);
                    }
                    else
                    {
                        return false;
                    }
                }
            }
            
        }
        catch (IOException | ParseException e) {
            log.error("Error parsing Hightail file upload response object", e);
            // Parse and IO failures are logged and rethrown, unlike the token parser, which
            // swallows them.
            throw e;
        }
         
        log.trace("<<parseHightailUploadJson()");

        return true;
    }

    /**
     * Check if the integration is configured to make API calls via Proxy
     * @return
     */
    public static Boolean isHightailProxyEnabled()
    {
        String isProxyConfiguredStr = SystemSettingTaskHelper.getSystemSetting(
                "HIGHTAIL",
                "CONFIG",
                "USE_PROXY_CALLING_HIGHTAIL_API",
                "FALSE");
        
        // Only "true" in any letter case, with surrounding whitespace trimmed, enables the proxy.
        // Any other value means disabled.
        Boolean isProxyConfigured = isProxyConfiguredStr.trim().equalsIgnoreCase("TRUE");
        return isProxyConfigured;
    }
    
    /**
     * Retrieve the Configured HttpProxyHostName
     * @return
     */
    public static String getHightailProxyHost()
    {
        return SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "HTTP_PROXY_HOST", null);           
    }
    
    /**
     * Retrieve the configured HTTPProxyPort
     * @return
     */
    public static Integer getHightailProxyPort()
    {     
        // A value of 0 means no port is configured. setHttpProxyConfiguration then lets HttpHost
        // choose its scheme default.
        return  SystemSettingTaskHelper.getIntSystemSetting("COMMON", "SERVER", 
                "HTTP_PROXY_PORT", 0);       
    }

    
    
    /**
     * Retrieve the Configured Chunk size for uploading files in bytes.
     * @return
     */
    public static int getChunkSize()
    {
        // The default chunk size is 5242880 bytes, which is 5 × 1024 × 1024, or 5 MiB.
        return SystemSettingTaskHelper.getIntSystemSetting(
                "HIGHTAIL",
                "CONFIG",
                "CHUNK_SIZE",
                5242880);
    }

    /**
     * If the configurations are done to use the proxy then set the proxy configuration on this
     * httpRequestBase object so that all HTTPClient requests, done via the object to hightail, 
     * will go via proxy
     * 
     * @param method instance of HttpRequestBase
     */
    public static void setHttpProxyConfiguration(HttpRequestBase method)
    {
        log.trace(">>setHttpProxyConfiguration()");
        // check if proxy is configured for Hightail API calls
        if (isHightailProxyEnabled())
        {
            log.trace("Hightail Api invocation will happen via proxy");
            // check if ProxyHostName is configured
            if (StringUtils.isNotBlank(getHightailProxyHost()))
            {
                HttpHost proxy = null;
                // Proxy port is configured, set proxy with port
                if (getHightailProxyPort().intValue() != 0)
                {
                    proxy = new HttpHost(getHightailProxyHost(), getHightailProxyPort().intValue());
                }
                else
                { // Proxy port is not configured, hence set proxy object without port number
                    proxy = new HttpHost(getHightailProxyHost());
                }
                // This replaces any RequestConfig already on the method, so timeouts set earlier
                // would be lost. Call this first, or merge the settings.
                RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
                method.setConfig(config);
            }
        }
        log.trace("<<setHttpProxyConfiguration()");
    }
}
