package com.weldero.server.collaboration.utils;

import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.oauth2.OAuthCredentials;
import com.weldero.oauth2.OAuthTokens;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

public class HightailUtils {
	private static final Log log = LogFactory.getLog(HightailUtils.class);

	public static final BasicHeader CONTENT_TYPE_JSON_HEADER = new BasicHeader("Content-Type", "application/json");
	public static final BasicHeader CONTENT_TYPE_FORM_URLENCODED_HEADER = new BasicHeader("Content-Type",
			"application/x-www-form-urlencoded");

	/**
	 * Fetches Hightail API base Url from system setting. If not found, returns
	 * default url.
	 * 
	 * @return hightail base url
	 */
	public static String getHightailBaseUrl() {
		return SystemSettingTaskHelper.getSystemSetting("HIGHTAIL", "CONFIG", "HIGHTAIL_API_BASE_URL", "https://api.spaces.hightail.com");
	}

	/**
	 * Fetches Hightail Upload API base Url from system setting. If not found,
	 * returns default url.
	 * 
	 * @return hightail upload base url
	 */
	public static String getHightailUploadAPIBaseUrl() {
		return SystemSettingTaskHelper.getSystemSetting("HIGHTAIL", "CONFIG", "HIGHTAIL_UPLOAD_API_BASE_URL", "https://upload.spaces.hightail.com");
	}
	
	/**
	 * Fetches Hightail Download API base Url from system setting. If not found,
	 * returns default url.
	 * 
	 * @return hightail download base url
	 */
	public static String getHightailDownloadAPIBaseUrl() {
		return SystemSettingTaskHelper.getSystemSetting("HIGHTAIL", "CONFIG", "HIGHTAIL_DOWNLOAD_API_BASE_URL", "https://download.spaces.hightail.com");
	}

	
	/**
	 * Fetches Hightail website base Url from system setting. If not found,
	 * returns default url.
	 * 
	 * @return hightail website url
	 */
	public static String getHightailWebsiteUrl() {
		return SystemSettingTaskHelper.getSystemSetting("HIGHTAIL", "CONFIG", "HIGHTAIL_WEBSITE_URL", "https://spaces.hightail.com");
	}

	/**
	 * Fetches Hightail API request retry count from system setting. If not
	 * found, returns default 3.
	 * 
	 * @return retry count
	 */
	public static int getRetryCount() {
		return SystemSettingTaskHelper.getIntSystemSetting("HIGHTAIL", "CONFIG", "HIGHTAIL_RETRY_COUNT", 3);
	}

	/**
	 * Fetches Hightail API request retry interval from system setting. If not
	 * found, returns default 5.
	 * 
	 * @return retry interval
	 */
	public static int getRetryInterval() {
		return SystemSettingTaskHelper.getIntSystemSetting("HIGHTAIL", "CONFIG", "HIGHTAIL_RETRY_INTERVAL", 5);
	}

	/**
	 * Fetches Hightail chunk size from system setting. If not found, returns
	 * default 5MB.
	 * 
	 * @return chunk size
	 */
	public static int getChunkSize() {
		// The default is 5 * 1024 * 1024 = 5242880 bytes.
		return SystemSettingTaskHelper.getIntSystemSetting("HIGHTAIL", "CONFIG", "CHUNK_SIZE", 5 * 1024 * 1024);
	}

	/**
	 * Returns value for Basic Authorization header
	 * 
	 * @param credentials
	 * @return
	 */
	public static String getBasicAuthenticationValue(OAuthCredentials credentials) {
		String auth = credentials.getClientId() + ":" + credentials.getClientSecret();
		// Client id and secret are joined with a colon and Base64 encoded as the Basic scheme
		// expects; for example id a and secret b encode a:b to YWI6Yg==. Characters outside
		// ISO-8859-1 become question marks.
		byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.ISO_8859_1));
		return "Basic " + new String(encodedAuth);
	}

	/**
	 * Returns value for Bearer Authorize header
	 * 
	 * @param oauthToken
	 * @return
	 */
	public static String getBearerAuthenticationValue(OAuthTokens oauthToken) {
		String value = null;
		if (oauthToken != null) {
			// Returns null when no tokens are given, so callers must handle a missing header
			// value.
			value = "Bearer " + oauthToken.getAccessToken();
		}

		return value;
	}

	/**
	 * Constructs url based on base url and endpoint
	 * 
	 * @param baseUrl
	 * @param endpoint
	 * @return
	 */
	public static String constructUrl(String baseUrl, String endpoint) {
		StringBuilder requestUrl = new StringBuilder(baseUrl);
		if (baseUrl.endsWith("/")) {
			requestUrl.append(endpoint);
		} else {
			requestUrl.append("/" + endpoint);
		}
		return requestUrl.toString();
	}
	
	public static Boolean isHightailProxyEnabled(){
    	String isProxyConfiguredStr=  SystemSettingTaskHelper.getSystemSetting("HIGHTAIL",
        "CONFIG", "USE_PROXY_CALLING_HIGHTAIL_API", "FALSE");
    	// Only the text TRUE, ignoring case and surrounding spaces, enables the proxy; any other
    	// value disables it.
    	Boolean isProxyConfigured=isProxyConfiguredStr.trim().equalsIgnoreCase("TRUE")?true:false;
    	return isProxyConfigured;
    }
    
    public static String getHightailProxyHost(){
    	return SystemSettingTaskHelper.getSystemSetting("COMMON",
        "SERVER", "HTTP_PROXY_HOST", null);
    }
    
    public static Integer getHightailProxyPort(){
    	// A port of 0, the default, means no port is set.
    	return SystemSettingTaskHelper.getIntSystemSetting("COMMON",
        "SERVER", "HTTP_PROXY_PORT",0);
    }
    
    /**
     * Routes the request through the configured HTTP proxy when proxy use is
     * enabled for Hightail and a proxy host is set.
     * 
     * @param method
     */
    public static void setHttpProxyConfiguration(HttpRequestBase method )
    {
    	 log.trace(">>setHttpProxyConfiguration()");
    	 
    		if(isHightailProxyEnabled())
    		{
    			log.trace("Hightail Api invocation will happen via proxy");

    			// With proxy use on but no host configured, the request keeps its existing config
    			// and goes direct.
    			if (StringUtils.isNotBlank(getHightailProxyHost())) 
    			{
    				HttpHost proxy = null;
    		        // A nonzero port is used as given; otherwise HttpHost falls back to its
    		        // default port for the scheme.
    		        if (getHightailProxyPort() != 0) 
    		        {
    		          proxy = new HttpHost(getHightailProxyHost(), getHightailProxyPort());
    		        }
    		        else
    		        {
    			        proxy = new HttpHost(getHightailProxyHost());
    		        }
    		        
    		        // The new RequestConfig replaces any config already on the request, so
    		        // timeouts set earlier are lost; set them after this call or in the same
    		        // config.
    		        RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
    		        method.setConfig(config);
    			}
    		}
          log.trace("<<setHttpProxyConfiguration()");
    }
}
