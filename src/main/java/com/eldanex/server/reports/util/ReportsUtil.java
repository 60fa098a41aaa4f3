/*
 * Sends HTTP requests to a reports web service, turns its JSON replies into typed objects, and
 * obtains a login token for that service from the caller's security session. The shared instance's
 * generic call method builds either a GET with headers and query parameters or a POST carrying a
 * multipart file upload or a URL-encoded form. It runs the request on a new client that is closed
 * after each call. A 200 or 201 body is parsed as JSON and mapped onto the requested type. The
 * token method fills in the session's validated ticket from the stored client session when it is
 * missing, exchanges that ticket for a resource ticket, and posts it to the service's login path
 * through the generic call method.
 */
package com.eldanex.server.reports.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.entity.ClientSessionEntity;
import com.fasterxml.jackson.core.type.TypeReference;
import com.weldero.mediamanager.otds.OtdsServices;
import com.weldero.reports.wrapper.MagellanLoginResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ReportsUtil {
	private static final Log log = LogFactory.getLog(ReportsUtil.class);
	/**
	 * Eagerly created single instance; the private constructor leaves getInstance as the only way
	 * to reach it, and the class has no mutable fields, so the instance can be shared.
	 */
	private static final ReportsUtil reportsUtil = new ReportsUtil();

	/**
	 * The call method acts only on GET and POST; any other value sends no request, and the method
	 * returns null.
	 */
	public enum HttpRequestMethod {
		GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE;
	}

	private ReportsUtil() {
		super();
	}

	public static ReportsUtil getInstance() {
		return reportsUtil;
	}

	/**
	 * Returns null when no request was sent, when the status is anything but 200 or 201, or when
	 * the response has no body. Otherwise it returns the parsed body mapped onto type, so callers
	 * cast the Object result to T. A bad status is only logged, never thrown.
	 */
	public <T> Object invokeMagellanApi(String apiUrl, HttpRequestMethod method, Map<String, String> headerMap,
			List<BasicNameValuePair> params, TypeReference<T> type, boolean isFileUpload, File file,
			String filePathInIhub) throws ClientProtocolException, IOException, UnsupportedOperationException,
			ParseException, BaseTeamsException, URISyntaxException {
		log.trace(">>invokeMagellanApi");
		// A new default client is made for each call, and the finally block closes it on every
		// path.
		CloseableHttpClient httpClient = HttpClients.createDefault();
		CloseableHttpResponse response = null;
		HttpGet httpGet = null;
		HttpPost httpPost = null;
		URIBuilder uriBuilder = null;
		Object obj = null;
		FileInputStream fis = null;
		try {

		if (method == HttpRequestMethod.GET) {
			httpGet = new HttpGet(apiUrl);
			if (headerMap != null && headerMap.size() > 0) {
				for (Map.Entry<String, String> entry : headerMap.entrySet()) {
					httpGet.addHeader(entry.getKey(), entry.getValue());
				}
			}
			if (params != null && params.size() > 0) {
				List<NameValuePair> nvPairList = new ArrayList<NameValuePair>(params.size());
				nvPairList.addAll(params);
				// Parameters are appended to the URI already parsed from apiUrl, so an existing
				// query is kept; e.g. apiUrl ending in ?a=1 with pair b=2 gives ?a=1&b=2.
				uriBuilder = new URIBuilder(httpGet.getURI()).addParameters(nvPairList);
				httpGet.setURI(uriBuilder.build());
			}
			response = httpClient.execute(httpGet);
		} else if (method == HttpRequestMethod.POST) {
			httpPost = new HttpPost(apiUrl);
			if (headerMap != null && headerMap.size() > 0) {
				for (Map.Entry<String, String> entry : headerMap.entrySet()) {
					httpPost.addHeader(entry.getKey(), entry.getValue());
				}
			}
			// In upload mode params is ignored; only the file, the target path and a replace flag
			// are sent.
			if (isFileUpload) {
				if (file != null && file.exists()) {
					MultipartEntityBuilder builder = MultipartEntityBuilder.create();
					builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
					try {
						// The stream must stay open until execute writes the request body, which
						// is why it is closed only after the response has been read.
						fis = new FileInputStream(file);
						builder.addBinaryBody("file", fis, ContentType.APPLICATION_OCTET_STREAM, file.getName());
					} catch (IOException e) {
						log.error("Error while reading the file: " + e);
					}
					// The name part carries the target path argument, and replaceExisting is
					// always sent as true, asking the service to overwrite.
					builder.addTextBody("name", filePathInIhub, ContentType.DEFAULT_TEXT);
					builder.addTextBody("replaceExisting", "true", ContentType.DEFAULT_TEXT);
					HttpEntity entity = builder.build();
					httpPost.setEntity(entity);
				} else {
					// A missing file is only logged; the POST is still sent, with headers and no
					// body.
					log.error("File to be uploaded to Ihub is not found : " + (file != null ? file.getName() : null));
				}
			} else {
				if (params != null && params.size() > 0) {
					// Fields are sent form-encoded in UTF-8; with no params the POST has no body.
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				}
			}
			response = httpClient.execute(httpPost);
		}
		if (response != null) {
			int httpStatusCode = response.getStatusLine().getStatusCode();
			log.debug("Status Code : " + httpStatusCode);
			// 201 is accepted as well as 200; any other status is logged and leaves obj null.
			if (httpStatusCode != 200 && httpStatusCode != 201) {
				log.error("Invalid login response from magellan api: " + httpStatusCode);
			} else {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					try (InputStream inputStream = entity.getContent();) {
						JSONParser jsonParser = new JSONParser();
						// json-simple parses the body into maps, lists and primitives, and that
						// tree is handed with the type reference to the serialization helper to
						// build the result.
						Object object = jsonParser.parse(new InputStreamReader((response.getEntity().getContent())));
						obj = JacksonSerializationUtil.deserializeObjectByType(object, type);
					}
				}
			}
		}
		if (fis != null) {
			fis.close();
		}
		} finally {
			httpClient.close();
		}
		log.trace("<<invokeMagellanApi");
		return obj;
	}

	/**
	 * Returns null without error when the base URL is blank, when no resource ticket comes back,
	 * or when the login call itself returns null. Any exception is logged and rethrown wrapped in
	 * a BaseTeamsException. The session can be changed: its validated ticket is filled in from the
	 * stored client session if it was null.
	 */
	public MagellanLoginResponse getApiAuthToken(String biReportsApiUrl, StorageContext storageContext,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>getApiAuthToken");
		MagellanLoginResponse magellanLoginResponse = null;
		try {
			if (StringUtils.isNotBlank(biReportsApiUrl)) {
				// The resource id is read from the REPORT/CONFIG system settings and is null when
				// unset.
				String biReportsResourceId = SystemSettingTaskHelper.getStringSystemSetting("REPORT", "CONFIG",
						"MAGELLAN_REPORTS_RESOURCE_ID", null);
				String loginUrl = biReportsApiUrl + "/login";
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(1);
				// The stored client session is consulted only when the session has no validated
				// ticket, keyed by the session id passed through Long.valueOf. If that session has
				// no SSO token either, the ticket stays null and goes on to the ticket request as
				// it is.
				if (session.getOtdsValidatedOTMMTicket() == null) {
					ClientSessionEntity clientSessionEntity = SecuritySessionStorageManager.getInstance()
							.retrieveClientSessionEntity(storageContext, Long.valueOf(session.getId()));
					if (clientSessionEntity != null && clientSessionEntity.getSsoToken() != null) {
						session.setOtdsValidatedOTMMTicket(clientSessionEntity.getSsoToken());
					}
				}
				// Exchanges the session ticket for one scoped to the reports resource id.
				String otdsResourceTicket = OtdsServices.requestTicketForResource(session.getOtdsValidatedOTMMTicket(),
						biReportsResourceId);
				log.info("Received OTDS Ticket for Magellan");
				if (StringUtils.isNotBlank(otdsResourceTicket)) {
					// The ticket is Base64-encoded from its default-charset bytes and sent as the
					// only form field; e.g. ticket "abc" becomes "YWJj".
					String extendedCredentials = Base64.getEncoder().encodeToString(otdsResourceTicket.getBytes());
					params.add(new BasicNameValuePair("extendedCredentials", extendedCredentials));
					// A POST with no headers and no upload; the cast matches the type named by the
					// type reference.
					magellanLoginResponse = (MagellanLoginResponse) invokeMagellanApi(loginUrl, HttpRequestMethod.POST,
							null, params, new TypeReference<MagellanLoginResponse>() {
							}, false, null, null);
					log.trace("Received response from Magellan login api");
				} else {
					log.error("Failed to recieve Api AuthToken for Magellan");
				}
			}
		} catch (Exception e) {
			log.error("Invalid login response from magellan api " + e.getMessage());
			throw new BaseTeamsException("message.error.reports.configuration-value-not-set",
					"Invalid login response from magellan api", e);
		} finally {
			log.debug("<<getApiAuthToken");
		}
		return magellanLoginResponse;
	}
}
