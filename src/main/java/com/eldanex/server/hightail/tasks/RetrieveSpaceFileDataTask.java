/*
 * Lists the files of one Hightail space as HightailFileData objects. It takes the OAuth tokens
 * from the session cache and issues a single GET for the space with offset 0 and custom sort. It
 * turns each usable entry of the response's "children" array into a file record with content type,
 * creator and approval state. After the HTTP client is closed, it builds a preview URL for each
 * file from the space, file and version ids. Token lookup has to succeed before any network call
 * is made, and request or parse failures are wrapped in a BaseTeamsException.
 */
package com.eldanex.server.hightail.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.hightail.HightailFileData;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.util.ContentUtils;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.utils.HightailUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

/**
 * Retrieves metadata for all files in a given Hightail space. Uses the cached
 * access token of the session, will throw an exception if it is missing or invalid.
 *
 */
public class RetrieveSpaceFileDataTask extends TeamsTask<List<HightailFileData>> {

	private static final Log log = LogFactory.getLog(RetrieveSpaceFileDataTask.class);

	/**
	 * The space id is appended directly after the URL built from this path, so it forms the last
	 * path segment.
	 */
	private static final String SPACE_METADATA_API_BASE = "api/v1/files/";

	private static final String OFFSET_PARAMETER = "offset";
	private static final String SORT_PARAMETER = "sort";

	/**
	 * A preview URL takes the form base + this path + spaceId + "/" + fileId + "/" + versionId;
	 * for space "s1", file "f2" and version "v3" that gives base/api/v1/previews/s1/f2/v3.
	 */
	private static final String PREVIEW_URL_BASE = "/api/v1/previews/";

	/**
	 * The creator name is nested inside "creator", and status and timestamp are nested inside
	 * "approvalInfo"; the other keys sit on each child entry.
	 */
	private static final String CHILDREN_LABEL = "children";
	private static final String FILE_NAME_LABEL = "name";
	private static final String FILE_ID_LABEL = "fileId";
	private static final String VERSION_ID_LABEL = "versionId";
	private static final String MIMETYPE_LABEL = "type";
	private static final String CREATOR_LABEL = "creator";
	private static final String CREATOR_NAME_LABEL = "name";
	private static final String APPROVAL_INFO_LABEL = "approvalInfo";
	private static final String APPROVAL_STATUS_LABEL = "status";
	private static final String APPROVAL_TIMESTAMP_LABEL = "timestamp";


	/**
	 * Used both in the request URL and in every generated preview URL.
	 */
	private String _spaceId = null;

	public RetrieveSpaceFileDataTask(String spaceId) {
		_spaceId = spaceId;
	}

	@Override
	protected TaskResult<List<HightailFileData>> executeTask(TaskRequest request, SecuritySession securitySession)
			throws BaseTeamsException {
		TaskResult<List<HightailFileData>> taskResult = new TaskResult<List<HightailFileData>>();
		List<HightailFileData> fileDataList = null;
		CloseableHttpClient httpClient = null;

		// The tokens come from the session cache rather than the constructor; if none are cached,
		// the task fails before opening a client.
		HightailOauthTokens currentTokens = HightailUtils.retrieveCachedTokens(request, securitySession);
		if (currentTokens == null) {
			throw new BaseTeamsException("message.error.hightail.tokens.not-found", "Hightail access token not found.");
		}

		try {
			httpClient = HttpClients.createDefault();
			fileDataList = retrieveFileDataFromSpace(httpClient, currentTokens, request);
		}
		catch (Exception e) {
			// Covers HTTP status failures, JSON parse errors and cast errors from unexpected value
			// types.
			throw new BaseTeamsException("message.error.hightail.space-filedata.failed", "Error retrieving Hightail file data from space",	e);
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

		//populate a generic preview url for all files in our space
		generatePreviewUrls(fileDataList);

		// On success the list is never null, since parseFileDataJson always returns a list,
		// possibly empty.
		taskResult.setResultObject(fileDataList);
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// Rejects a task built without a space id before any request is made.
		assertParameterNotNull("spaceId", _spaceId);
	}

	private List<HightailFileData> retrieveFileDataFromSpace(CloseableHttpClient httpClient, HightailOauthTokens tokens, TaskRequest request)
			throws Exception {

		StringBuilder url = new StringBuilder();
		url.append(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), SPACE_METADATA_API_BASE));
		url.append(_spaceId);

		URIBuilder builder = new URIBuilder(url.toString());
		// Only this one request, starting at offset 0, is made; no further offsets are fetched.
		builder.addParameter(OFFSET_PARAMETER, "0");
		final String sortParameterValue = "custom";
		builder.addParameter(SORT_PARAMETER, sortParameterValue);

		HttpGet method = new HttpGet(builder.build());
		method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(tokens));

		// Create a custom response handler
        ResponseHandler < String > myHandler = new ResponseHandler < String > () {

            @Override
            public String handleResponse(
                    final HttpResponse response) throws IOException {
                int statusCode = response.getStatusLine().getStatusCode();
                // Only 200 counts as success here, so a 201 takes the error path.
                if (statusCode == HttpStatus.SC_OK) {
                	return (response.getEntity() == null) ? null : EntityUtils.toString(response.getEntity());
                } else {
                	String errorResponseString = null;
                	if (response.getEntity() != null) {
                		errorResponseString = EntityUtils.toString(response.getEntity());
                	}
    				log.error("Unable to retrieve file data through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(),
                    		response.getStatusLine().getReasonPhrase());
                }
            }
        };

        String responseString = null;
        responseString = httpClient.execute(method, myHandler);
        if(log.isDebugEnabled()) {
        	// The pretty-printing happens only when debug logging is on, because it parses the
        	// whole body a second time.
        	outputResponse(responseString);
        }

		return parseFileDataJson(responseString, request);
	}

	/**
	 * Builds the list in response order, skipping null entries and entries that lack a name,
	 * fileId or versionId.
	 */
	private List<HightailFileData> parseFileDataJson(String responseString, TaskRequest request) throws Exception
	{
		List<HightailFileData> fileDataList = new ArrayList<HightailFileData>();

		if(responseString != null) {
			//convert the string to a reader object
			StringReader reader = new StringReader(responseString);

			JSONParser parser = new JSONParser();
			JSONObject responseJson = (JSONObject)parser.parse(reader);
			if(responseJson != null) {
				// A missing "children" key, like a null body, yields an empty list rather than an
				// error.
				JSONArray fileDataArrayJson = (JSONArray) responseJson.get(CHILDREN_LABEL);
				if(fileDataArrayJson != null) {
					int arraySize = fileDataArrayJson.size();
					for(int i = 0; i < arraySize; i++) {
						JSONObject fileDataJson = (JSONObject) fileDataArrayJson.get(i);
						if(fileDataJson != null) {
							String fileName = (String) fileDataJson.get(FILE_NAME_LABEL);
							String fileId = (String) fileDataJson.get(FILE_ID_LABEL);
							String versionId = (String) fileDataJson.get(VERSION_ID_LABEL);

							//these three fields are required to import the file
							if(fileName != null && fileId != null && versionId != null) {

								HightailFileData fileData = new HightailFileData(fileName, fileId, versionId);

								String mimeType = (String) fileDataJson.get(MIMETYPE_LABEL);
								fileData.setMimeType(mimeType);
								// The content type falls back to the preferences default when the
								// MIME type is missing or unmapped.
								fileData.setContentType(getContentTypeForMimeType(mimeType, request));

								JSONObject creatorJson = (JSONObject) fileDataJson.get(CREATOR_LABEL);
								if(creatorJson != null) {
									String creatorName = (String) creatorJson.get(CREATOR_NAME_LABEL);
									fileData.setCreatorName(creatorName);
								}

								//default to none, overridden by a known approval status
								fileData.setApprovalType(HightailFileData.ApprovalType.NONE);
								// Without approvalInfo the file keeps the NONE type set just above
								// and gets no approval date.
								JSONObject approvalInfoJson = (JSONObject) fileDataJson.get(APPROVAL_INFO_LABEL);
								if(approvalInfoJson != null) {
									String approvalStatus = (String) approvalInfoJson.get(APPROVAL_STATUS_LABEL);
									if(approvalStatus != null) {
										// A null lookup result keeps NONE, so any status the
										// lookup cannot match is treated as no approval.
										HightailFileData.ApprovalType approvalType = HightailFileData.ApprovalType.findByApprovalTypeName(approvalStatus);
										if(approvalType != null) {
											fileData.setApprovalType(approvalType);
										}
									}

									// The timestamp is read only for a real approval state;
									// json-simple parses integral numbers as Long, and Date treats
									// the value as milliseconds since the epoch.
									if(!fileData.getApprovalType().equals(HightailFileData.ApprovalType.NONE)) {
										Long approvalTimestamp = (Long) approvalInfoJson.get(APPROVAL_TIMESTAMP_LABEL);
										if(approvalTimestamp != null) {
											Date approvalDate = new Date(approvalTimestamp);
											fileData.setApprovalDate(approvalDate);
										}
									}
								}

								fileDataList.add(fileData);
							}
						}
					}
				}
			}
		}

		return fileDataList;
	}

	/**
	 * Example: a null MIME type, or one that ContentUtils cannot map, both return the preferences
	 * default content type.
	 */
	private String getContentTypeForMimeType(String mimeType, TaskRequest request)
			throws BaseTeamsException {
		String contentType = null;
		if(mimeType != null) {
			contentType = ContentUtils.getContentTypeForMimeType(mimeType, request);
		}
		if(contentType == null) {
			contentType = ContentUtils.getPreferncesDefaultContextType();
		}

		return contentType;
	}

	/**
	 * Generates the default preview url for all files from the space id and the
	 * file and version id of each file, as the response does not contain a URL.
	 */
	private void generatePreviewUrls(List<HightailFileData> fileDataList)
	{
		// Does nothing for a null or empty list and makes no network call, which is why it can run
		// after the client is closed.
		if(fileDataList != null && !fileDataList.isEmpty()) {
			String baseUrl = HightailUtils.getHightailBaseUrl();

			for (HightailFileData fileData : fileDataList) {
				// A fresh buffer is used per file, so each URL starts from the bare base URL.
				StringBuffer strBuf = new StringBuffer(baseUrl);
				strBuf.append(PREVIEW_URL_BASE);
				strBuf.append(_spaceId);
				strBuf.append("/");
				strBuf.append(fileData.getFileId());
				strBuf.append("/");
				strBuf.append(fileData.getVersionId());

				fileData.setPreviewUrl(strBuf.toString());
			}
		}
	}

	/**
	 * Used for debug logging only; any parse or serialization error is swallowed so that logging
	 * can never fail the task.
	 */
	private void outputResponse(String response) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			// tell Jackson to parse any json string into a generic Object type
		    Object json = mapper.readValue(response, Object.class);

		    // configure Jackson to pretty print the json for easy reading
		    String indented = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(json);

		    // now print the indented json
			log.debug("response: " + indented);
		} catch (Exception e) { }
	}
}
