/*
 * Licenses one Shutterstock image for the current user, downloads it into a staging directory and
 * returns the updated file info as the task result. executeTask loads the cached OAuth tokens and
 * opens an HTTP client. executeLicenseMedia builds a JSON licence request from fileInfo through
 * getHttpRequestBody, getInputJsonObject and getMetadataObject, then posts it.
 * processLicenseRequest reads the reply, records the allotment charge, settles the file name and
 * hands the download URL to downloadImage. The one fileInfo object is both the input and the
 * output: it is changed in place and then returned.
 */
package com.weldero.server.shutterstock.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.shutterstock.ShutterstockField;
import com.weldero.mediamanager.shutterstock.ShutterstockFileInfo;
import com.weldero.mediamanager.shutterstock.ShutterstockMetadata;
import com.weldero.server.shutterstock.ShutterstockOauthTokens;
import com.weldero.server.shutterstock.utils.ShutterstockUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class StageContentFromShutterstockTask extends TeamsTask<ShutterstockFileInfo> {
    private final static Log log = LogFactory
            .getLog(StageContentFromShutterstockTask.class);
    /**
     * Relative path joined onto the configured Shutterstock base URL; the SS_PARAM constants below
     * name the query parameter and the JSON keys of the licence request and its reply.
     */
    private final static String SS_IMAGE_LICENCE_API = "v2/images/licenses";
    private final static String SS_PARAM_SUBSCRIPTION_ID = "subscription_id";
    private final static String SS_PARAM_IMAGE_ID = "image_id";
    private final static String SS_PARAM_IMAGE_FORMAT = "format";
    private final static String SS_PARAM_IMAGE_SIZE = "size";
    private final static String SS_PARAM_METADATA = "metadata";
    private final static String SS_PARAM_IMAGES = "images";
    private final static String SS_PARAM_ALLOTMENT_CHARGE = "allotment_charge";
    private final static String SS_PARAM_DATA="data";
    private final static String SS_PARAM_DOWNLOAD="download";
    private final static String SS_PARAM_URL="url";

    /**
     * Describes the image to license and is also the result object, whose file name and metadata
     * fields are rewritten while the reply is processed.
     */
    private ShutterstockFileInfo fileInfo;
    /**
     * Directory that receives the licensed file; the target path is built as stageArea followed by
     * a literal "/" and the resolved file name.
     */
    private String stageArea;

    public StageContentFromShutterstockTask(ShutterstockFileInfo fileInfo,String stageArea){
        this.fileInfo = fileInfo;
        this.stageArea = stageArea;
    }


    @Override
    protected void validateRequestAndParameters(TaskRequest request,
                                                SecuritySession session) throws BaseTeamsException {
        // Both constructor arguments are required because the later steps dereference fileInfo and
        // build a file path from stageArea.
        super.assertParameterNotNull("fileInfo", fileInfo);
        super.assertParameterNotNull("stageArea",stageArea);
    }

    @Override
    protected TaskResult<ShutterstockFileInfo> executeTask(TaskRequest request,
                                     SecuritySession session) throws BaseTeamsException {
        TaskResult<ShutterstockFileInfo> taskResult = new TaskResult<>();
        log.trace(">>executeTask()");

        ShutterstockOauthTokens currentTokens = ShutterstockUtils
                .retrieveCachedTokens(request, session);

        // Without cached tokens no bearer header can be built, so the task fails before any HTTP
        // client is created.
        if (currentTokens == null) {
            throw new BaseTeamsException(
                    "message.error.shutterstock.logout.failed",
                    "Shutterstock access token not found.");
        }

        CloseableHttpClient httpClient = null;
        try {
            // initialize HTTP client
            httpClient = HttpClients.createDefault();
            // Failures in the licence call, JSON building or reply handling all land in the catch
            // below and are rewrapped under the license-asset failure key, including the
            // BaseTeamsException raised for an error entry in the reply.
            executeLicenseMedia(httpClient, currentTokens,session);
        } catch (Exception e) {
            throw new BaseTeamsException(
                    "message.error.shutterstock.license-asset.failed",
                    "Error returning Shutterstock license asset ", e);
        } finally {
            // A failure while closing is only logged, so it cannot replace the outcome of the try
            // block.
            try {
                if (httpClient != null)
                    httpClient.close();
            } catch (Exception e) {
                log.warn("Error closing httpClient", e);
            }
        }
        // By this point fileInfo carries the resolved file name and the added allotment charge
        // field.
        taskResult.setResultObject(fileInfo);
        log.trace("<<executeTask()");
        return taskResult;
    }

    private void executeLicenseMedia(CloseableHttpClient httpClient,ShutterstockOauthTokens tokens,SecuritySession securitySession) throws Exception {

        // The subscription id goes in the query string, giving for example
        // .../v2/images/licenses?subscription_id=<id>, while the image details travel in the JSON
        // body.
        URIBuilder builder = new URIBuilder(ShutterstockUtils.constructUrl(ShutterstockUtils.getShutterstockBaseUrl(),
                SS_IMAGE_LICENCE_API));
        builder.setParameter(SS_PARAM_SUBSCRIPTION_ID,fileInfo.getSubscriptionId());
        HttpPost httpPost = new HttpPost(builder.build());
        httpPost.addHeader("Authorization", ShutterstockUtils.getBearerAuthenticationValue(tokens));
        httpPost.addHeader(ShutterstockUtils.CONTENT_TYPE_JSON_HEADER);
        httpPost.setEntity(getHttpRequestBody());
        ShutterstockUtils.setHttpProxyConfiguration(httpPost);
        ResponseHandler<String> myHandler = new ResponseHandler<String>() {

            /**
             * Process the license response returned from the api call
             * to Shutterstock.
             *
             * @param response the api response
             * @return the response body as a String
             * @throws IOException if the response body could not be read
             */
            @Override
            public String handleResponse(final HttpResponse response)
                    throws IOException {
                int statusCode = response.getStatusLine().getStatusCode();

                // Any non-200 status ends in HttpResponseException, which httpClient.execute
                // passes out of executeLicenseMedia; for 401 the body is not read or logged, and
                // for every other code it is logged first.
                if (statusCode != 200) {
                    if (statusCode != 401) {
                        String errorResponseString = null;
                        if (response.getEntity() != null) {
                            errorResponseString = EntityUtils.toString(response
                                    .getEntity());
                        }
                        log.error("Unexpected HTTP status code returned from license image Shutterstock API call ["
                                + statusCode
                                + "], message body ["
                                + errorResponseString + "]");
                    }
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                }

                // A 200 reply without a body yields null as the reply string handed to
                // processLicenseRequest.
                if (response.getEntity() == null)
                    return null;

                return EntityUtils.toString(response.getEntity());
            }
        };
        String authResponseString = httpClient.execute(httpPost, myHandler);
        processLicenseRequest(authResponseString);
    }

    /**
     * Builds the body {"images":[{...}]} with exactly one image entry, taken from
     * getInputJsonObject; the JSON content type comes from the header set in executeLicenseMedia.
     */
    private StringEntity getHttpRequestBody(){
        StringEntity entity = null;
        JSONArray inputArray =new JSONArray();
        JSONObject inputObject = new JSONObject();
        inputArray.add(getInputJsonObject());
        inputObject.put(SS_PARAM_IMAGES,inputArray);
        try {
            entity = new StringEntity(inputObject.toJSONString());
        } catch (UnsupportedEncodingException e) {
            log.warn("Stage Content from Shutterstock HTTP body construction failed ", e);
        }
        return entity;
    }

    /**
     * Reads the reply's data array, where each entry holds either an error or an allotment_charge
     * plus download.url; when several entries succeed, the charge and URL of the last one are
     * kept.
     */
    private void processLicenseRequest(String authReponse) throws BaseTeamsException{
        String assetUrl = null;
        String allotmentCharge = null;
        String fileName = null;
        JSONParser parser = new JSONParser();
        try {

            JSONObject outputObject = (JSONObject) parser.parse(authReponse);
            JSONArray dataArray = (JSONArray) outputObject.get(SS_PARAM_DATA);
            for(Object assetObject : dataArray){
                JSONObject dataObject = (JSONObject) assetObject;
                // An error entry aborts processing before any fileInfo change or download happens,
                // even when an earlier entry succeeded.
                if(dataObject.containsKey("error")){
                    log.error("Shutterstock license api returned error: " + dataObject.get("error").toString());
                    throw new BaseTeamsException("message.error.shutterstock.license-asset.failed",
                            dataObject.get("error").toString());

                }else {
                    allotmentCharge = dataObject.get(SS_PARAM_ALLOTMENT_CHARGE).toString();
                    JSONObject downloadObject = (JSONObject) dataObject.get(SS_PARAM_DOWNLOAD);
                    assetUrl = downloadObject.get(SS_PARAM_URL).toString();
                }
            }
            // The charge is appended to fileInfo's metadata fields before the file name is settled
            // and before the download runs.
            populateAllotmentCharge(allotmentCharge);
            // Example: with no name set and a URL ending in abc123.jpg, the name becomes
            // abc123.jpg; with the name photo.png, the base name is kept and the licensed
            // extension is applied, giving photo.jpg.
            if (fileInfo.getFileName() == null){
                fileName = FilenameUtils.getName(assetUrl);
                fileInfo.setFileName(FilenameUtils.getName(assetUrl));
            }else {
                fileName = getConcatenatedFileName(FilenameUtils.getBaseName(fileInfo.getFileName()), FilenameUtils.getExtension(assetUrl));
                //Keep the new file name, with the extension of the licensed asset
                fileInfo.setFileName(fileName);
            }


            String filePath = stageArea + "/" + fileName;
            try {
                // IOException from the download is logged and does not fail the task; this
                // includes the FileAlreadyExistsException that Files.copy throws when a file of
                // that name already exists in stageArea.
                downloadImage(assetUrl, filePath);
            } catch (IOException e) {
                log.warn("Stage Content from Shutterstock file copy failed ", e);
            }
        } catch (ParseException e) {
            log.warn("Stage Content from Shutterstock Parsing Failed", e);
        }
    }

    /**
     * Joins the two parts with a single dot; if the URL has no extension, FilenameUtils returns an
     * empty string and the name ends in a dot.
     */
    private String getConcatenatedFileName(String baseName,String extension){
        return baseName + "." + extension;
    }

    /**
     * Streams the URL content straight to destinationPath; try-with-resources closes the input
     * stream even when the copy fails.
     */
    private void downloadImage(String assetUrl,String destinationPath) throws IOException {
        try (InputStream in = new URL(assetUrl).openStream()){
            Files.copy(in, Paths.get(destinationPath));
        }
    }

    /**
     * One image entry of the request, holding metadata, image_id, format and size, all taken from
     * fileInfo.
     */
    private JSONObject getInputJsonObject(){
        JSONObject arrayObject = new JSONObject();
        arrayObject.put(SS_PARAM_METADATA,getMetadataObject());
        arrayObject.put(SS_PARAM_IMAGE_ID,fileInfo.getShutterstockId());
        arrayObject.put(SS_PARAM_IMAGE_FORMAT,fileInfo.getFormat());
        arrayObject.put(SS_PARAM_IMAGE_SIZE,fileInfo.getSize());

        return arrayObject;
    }

    /**
     * Builds the optional metadata map from fileInfo's userdata fields and returns an empty object
     * when there is no userdata or no field list.
     */
    private JSONObject getMetadataObject(){
        JSONObject jsonObject = new JSONObject();
        //Add Optional Metadata
        List<ShutterstockField> fieldList = null;
        ShutterstockMetadata userdata =  fileInfo.getUserdata();
        if (userdata!=null)    {
            fieldList = userdata.getFields();
        }
        if (fieldList != null){
            //Send at most four fields
            for (int i = 0;i < fieldList.size() && i < ShutterstockUtils.MAX_USERDATA_FIELDS;i++) {
                ShutterstockField field = fieldList.get(i);
                if (field != null) {
                    // Null fields are skipped but still count toward the MAX_USERDATA_FIELDS cap,
                    // because the cap is checked on the list index; a repeated key overwrites the
                    // earlier value.
                    jsonObject.put(field.getKey(), field.getValue());
                }
            }
        }
        return jsonObject;
    }

    /**
     * Adds an allotment_charge STRING field to fileInfo's metadata; getMetadata() and its field
     * list must be non-null, and the list must accept add.
     */
    private void populateAllotmentCharge(String allotmentCharge){
        ShutterstockMetadata shutterstockMetaData = fileInfo.getMetadata();
        List<ShutterstockField> shutterstockField =  shutterstockMetaData.getFields();
        ShutterstockField shutterstockFieldObj = new ShutterstockField();
        shutterstockFieldObj.setKey(SS_PARAM_ALLOTMENT_CHARGE);
        shutterstockFieldObj.setValue(allotmentCharge);
        shutterstockFieldObj.setDataType(ShutterstockField.FieldType.STRING);
        shutterstockField.add(shutterstockFieldObj);
        shutterstockMetaData.setFields(shutterstockField);
        fileInfo.setMetadata(shutterstockMetaData);
    }
}
