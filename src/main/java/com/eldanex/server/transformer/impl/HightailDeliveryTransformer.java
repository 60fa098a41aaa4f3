/*
 * Delivers the files of an export job to a Hightail space through its REST API. performDelivery
 * copies the transformer arguments into the value map and checks the session, storage context,
 * OAuth tokens, space id, space type and recipient emails, failing with a BaseTeamsException when
 * any is missing. It then uploads each non-descriptor file in chunks and invites the recipients
 * through a space-send call. For approval spaces it can also set an access code, and it posts
 * approval requests that link the uploaded file and version ids to the returned subscriber user
 * ids. Every remote call goes through a wrapper that retries on HttpResponseException.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.legacy.ExportConstants;
import com.eldanex.hightail.HightailSpace;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.entity.HightailStorageManager;
import com.eldanex.server.hightail.utils.HightailUtils;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Space id, space type and the email list are instance fields set by performDelivery and read by
 * the request and body builders, so those helpers give correct results only after performDelivery
 * has filled them for the current delivery.
 */
public class HightailDeliveryTransformer extends AbstractManagedDirectoryDeliveryTransformer
{
 // logger
 private static final Log log = LogFactory.getLog(HightailDeliveryTransformer.class);

 // Hightail Constants
 private static final String HT_FILE_UPLOAD_API = "api/v1/upload/resumable/";
 /**
  * The space id follows this prefix, then /send for share spaces or /subscribers for approval
  * spaces; with no suffix the same URL is the target of the access-code PUT.
  */
 private static final String HT_SPACE_SEND_API_BASE = "api/v1/spaces/";
 private static final String HT_SPACE_SEND_SHARE_API_EXT = "/send";
 private static final String HT_SPACE_SEND_APPROVAL_API_EXT = "/subscribers";
 /**
  * The space id is appended to form the approval endpoint, so approvals are posted per space
  * rather than per file.
  */
 private static final String HT_SEND_APPROVAL_API_BASE = "api/v2/approvals/";
 private static final String HT_SET_ACCESS_CODE_APPROVAL_API_BASE = "api/v1/spaces/";

 /**
  * Both keys are looked up in the HIGHTAIL / CONFIG settings group when the transformer is
  * constructed.
  */
 private static final String HIGHTAIL_RETRY_COUNT = "HIGHTAIL_RETRY_COUNT";
 private static final String HIGHTAIL_RETRY_INTERVAL = "HIGHTAIL_RETRY_INTERVAL";

 // transformer argument numbers (*_ARGNUM - used to get array value of argument from
 // result set)
 private static final int EMAILS_ARGNUM = 1;
 private static final int SUBJECT_ARGNUM = 2;
 private static final int MESSAGE_ARGNUM = 3;
 private static final int EXPIRATION_DATE_ARGNUM = 4;
 private static final int VERIFY_IDENTITY_ARGNUM = 5;
 private static final int DOWNLOAD_RECEIPT_ARGNUM = 6;
 /**
  * The access code is replaced by **** in the debug log of incoming arguments and stripped from
  * every logged request body.
  */
 private static final int ACCESS_CODE_ARGNUM = 7;
 private static final int DUE_DATE_ARGNUM = 8;
 /**
  * Only the space id, space type and email list are required; every other argument is optional and
  * is left out of, or defaults within, the request bodies when blank.
  */
 private static final int SPACE_ID_ARGNUM = 9;
 private static final int SPACE_TYPE_ARGNUM = 10;

 // Hightail property/key names
 private static final String EMAILS_PROPERTY = "emails";
 private static final String SUBJECT_PROPERTY = "subject";
 private static final String MESSAGE_PROPERTY = "message";
 private static final String EXPIRATION_DATE_PROPERTY = "expiresAt";
 private static final String VERIFY_IDENTITY_PROPERTY = "verifyRecipient";
 private static final String DOWNLOAD_RECEIPT_PROPERTY = "downloadReceiptRequested";
 private static final String ACCESS_CODE_PROPERTY = "accessCode";
 private static final String SEND_EMAIL_PROPERTY = "sendEmail";
 private static final String USER_EMAIL_PROPERTY = "userEmail";
 private static final String SPACE_ROLE_PROPERTY = "spaceRole";
 /**
  * Every subscriber added to an approval space gets this same edit role; there is no per-recipient
  * role.
  */
 private static final String SPACE_ROLE_VALUE = "ROLE_SPACE_EDIT";
 private static final String SUBSCRIBERS_PROPERTY = "subscribers";

 // Holds the space id for the Hightail space we are delivering to
 private String _spaceId = null;

 // Holds the "Share" or "Approvals" space type
 private HightailSpace.SpaceType _spaceType = null;

 // Holds the list of email addresses for sending export job package
 private List<String> _emailAddressList = null;
 
 // Retry Count and Interval
 private int _retryCount = SystemSettingTaskHelper.getIntSystemSetting(
   "HIGHTAIL", "CONFIG", HIGHTAIL_RETRY_COUNT, 3);
  
  /**
   * Both values are read once, when the instance is built; the defaults are 3 retries and 5
   * seconds, and the interval is multiplied by 1000 to give the sleep in milliseconds.
   */
  private int _retryInterval = SystemSettingTaskHelper.getIntSystemSetting(
    "HIGHTAIL", "CONFIG", HIGHTAIL_RETRY_INTERVAL, 5);

 /*
  * (non-Javadoc)
  * @see
  * com.eldanex.server.transformer.impl.AbstractManagedDirectoryDeliveryTransformer
  * #performDelivery(
  * com.eldanex.transformer.TransformerInstance, java.util.List)
  */
 @Override
 protected ExportJobTransformationResult performDelivery(TransformerInstance transformerInstance,
   List<File> fileList) throws BaseTeamsException
 {
  // populate transformer attribute values into property map
  for(TransformerInstanceValue value : transformerInstance.getAttributeValues())
  {
   // Argument 7 is the access code, so its value is masked here while every other argument is
   // logged as is.
   if(log.isDebugEnabled())
    log.debug("Argument number=" + value.getArgumentNumber() + ", value="
      + (Integer.valueOf(ACCESS_CODE_ARGNUM).equals(value.getArgumentNumber()) ? "****" : value.getValue()));

   // copy each incoming value to the value map
   getValueMap().put(value.getArgumentNumber(), value.getValue());
  }

  // retrieve Security Session and Storage Context
  SecuritySession session = getServerPluginResources().getSecuritySession();
  StorageContext context = getServerPluginResources().getStorageContext();

  // Both are needed: the session supplies the user whose Hightail tokens are used and the context
  // is passed to the token lookup; the else branch logs which one was missing before failing.
  if(session != null && context != null)
  {
   // retrieve the access token based off the user id associated with the incoming
   // export job
   HightailOauthTokens tokens = HightailStorageManager.getInstance().retrieveTokensById(
     session.getUserId(), context);

   // The tokens belong to the user of the security session, so uploads and invitations run under
   // that user's Hightail account.
   if(tokens != null)
   {
    // grab argument values from incoming transformer instance
    _spaceId = getArgumentValue(SPACE_ID_ARGNUM);
    // isNotBlank rejects null, empty and whitespace-only ids, so "  " fails here instead of
    // producing a malformed URL.
    if(StringUtils.isNotBlank(_spaceId))
    {
     // Enum.valueOf needs the exact constant name of a SpaceType, matched case-sensitively.
     _spaceType = HightailSpace.SpaceType.valueOf(getArgumentValue(SPACE_TYPE_ARGNUM));
     if(_spaceType != null)
     {
      _emailAddressList = splitSemicolonSeperatedParameter(getArgumentValue(EMAILS_ARGNUM));
      if(_emailAddressList != null && !_emailAddressList.isEmpty())
      {
       CloseableHttpClient httpClient = null;

       // The URL is built once and reused for every chunk of every file in this delivery.
       String uploadUrl = HightailUtils.constructUrl(
         HightailUtils.getHightailUploadAPIBaseUrl(), HT_FILE_UPLOAD_API) + _spaceId;

       try
       {
        // The cookie spec is applied as the default config, so every request sent through this
        // client uses it.
        RequestConfig config = RequestConfig.custom().setCookieSpec(
          "standard").build();
        // One client serves all uploads and API calls of this delivery; it is closed in the
        // finally block whether or not a step fails.
        httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();

        // Filled by the upload step only for approval spaces; for share spaces it stays empty and
        // is never read.
        List<UploadedFileIds> uploadedFileIdsList = new ArrayList<UploadedFileIds>();

        boolean foundFileToUpload = false;
        // iterate through the files to upload to Hightail
        for(File file : fileList)
        {
         // The export descriptor files, XML or CSV, are never uploaded; every other file in the
         // list is.
         if(!file.getName().equals(ExportConstants.EXPORT_DESCRIPTOR_FILENAME_XML)
           && !file.getName().equals(ExportConstants.EXPORT_DESCRIPTOR_FILENAME_CSV))
         {
          // Files go up one at a time in list order; if any file still fails after its retries,
          // the exception leaves the loop and the later files are not uploaded.
          uploadFileToHightailSpace(httpClient, file, uploadUrl, tokens,
            uploadedFileIdsList);

          foundFileToUpload = true;
         }
         else
         {
          if(log.isDebugEnabled())
           log.debug("Skipping upload of asset metadata file: " + file.getName());
         }
        }

        // An export with only descriptor files still goes on to the space send, so recipients are
        // invited even to a space that received nothing.
        if(!foundFileToUpload)
         log.warn("No uploadable files found in Hightail export job");

        // do a space send to email recipient and get back a list of user ids
        List<String> userIdList = executeSpaceSendRequest(httpClient, tokens);

        // Only approval spaces get the access-code PUT and the approval request; share spaces pass
        // the access code inside the space-send body instead.
        if(_spaceType.equals(HightailSpace.SpaceType.APPROVAL))
        {
         // Set the Access Code for the approvals space.
         if(StringUtils.isNotBlank(getArgumentValue(ACCESS_CODE_ARGNUM)))
          executeSetAccesscodeForApprovalRequest(httpClient, tokens);

         // only send the approval, if there's at least 1 file to upload to the same
         // space
         if(foundFileToUpload && userIdList != null && !userIdList.isEmpty())
         {
          // send an approval to the email recipients from space send
          executeSendApprovalRequest(httpClient, tokens, uploadedFileIdsList,
            userIdList);
         }
        }
       }
       catch(Exception e)
       {
        // Any failure in the try block is wrapped here, including a BaseTeamsException from a
        // helper and an HttpResponseException left over after the retries ran out.
        throw new BaseTeamsException("message.error.transformer.failed",
          "Error calling the Hightail APIs", e);
       }
       finally
       {
        try
        {
         // Close errors are only logged, so they never replace the result or the exception of the
         // delivery itself.
         if(httpClient != null)
         {
          httpClient.close();
         }
        }
        catch(Exception e)
        {
         log.warn("Error closing httpClient", e);
        }
       }
      }
      else
      {
       log.error("Unable to execute Hightail Delivery Transformer, email address list attribute");
       throw new BaseTeamsException("message.error.transformer.invalid-request",
         "Email address list not specified.");
      }
     }
     else
     {
      log.error("Unable to execute Hightail Delivery Transformer, invalid space type attribute");
      throw new BaseTeamsException("message.error.transformer.invalid-request",
        "Hightail space type not specified.");
     }
    }
    else
    {
     log.error("Unable to execute Hightail Delivery Transformer, invalid space id attribute");
     throw new BaseTeamsException("message.error.transformer.invalid-request",
       "Hightail space id not specified.");
    }
   }
   else
   {
    log.error("Unable to execute Hightail Delivery Transformer, unable to retrieve access token");
    throw new BaseTeamsException("message.error.hightail.tokens.not-found",
      "Hightail access token not found.");
   }

   // construct the transform result
   ExportJobTransformationResult transformResult = new ExportJobTransformationResult(true);
   // Delivery sends the files to Hightail instead of producing new local files, so the result
   // carries an empty transformed-file list.
   transformResult.setTransformedFiles(new ArrayList<File>());

   return transformResult;
  }
  else
  {
   if(session == null)
    log.error("Unable to execute Hightail Delivery Transformer, invalid security session");

   if(context == null)
    log.error("Unable to execute Hightail Delivery Transformer, invalid storage context");

   // Reached when either the session or the storage context is null; both are logged first so the
   // single exception can be traced to its cause.
   throw new BaseTeamsException("message.error.transformer.load-transformer-info-failed",
     "SecuritySession or StorageContext not found.");
  }
 }

 /**
  * Uploads an individual file from the file list passed into the Transformer to the
  * specified Hightail space, retrying on HTTP errors.
  * @param fileToUpload
  * @param uploadUrl
  * @throws Exception
  */
 private void uploadFileToHightailSpace(HttpClient httpClient, File fileToUpload,
   String uploadUrl, HightailOauthTokens tokens, List<UploadedFileIds> uploadedFileIdsList)
   throws Exception
 {
  
  // Counts failed attempts; the file is tried up to _retryCount + 1 times. With the default 3:
  // fail, sleep, count 1; fail, sleep, count 2; fail, sleep, count 3; a fourth failure is
  // rethrown.
  int retryCount = 0;
  while (true) 
  {
   try
   {
    uploadFileToHightailSpaceImpl(httpClient, fileToUpload, uploadUrl, tokens, uploadedFileIdsList);
    return;
   } 
   catch (HttpResponseException e)
   {
    // Only HttpResponseException, raised by the response handler for a status other than 200 or
    // 201, is retried; I/O errors, parse failures and other exceptions propagate at once.
    if (retryCount >= _retryCount)
    {
        throw e;
    } 
    else
    {
     log.warn("Retrying upload file to Hightail:" + e);
     try
     {
        // With the default interval of 5 this waits 5000 ms; an interruption during the wait is
        // logged and the retry still goes ahead.
        Thread.sleep(_retryInterval * 1000);
     } catch (InterruptedException ie){
        log.error(ie);
     }
     retryCount  = retryCount + 1;
     // The while(true) loop starts another attempt whether or not this branch is taken; the limit
     // is enforced only by the check at the top of the catch.
     if (retryCount < _retryCount) 
     {
        continue;
     }
    }
   }  
  }
 }
 
 private void uploadFileToHightailSpaceImpl(HttpClient httpClient, File fileToUpload,
   String uploadUrl, HightailOauthTokens tokens, List<UploadedFileIds> uploadedFileIdsList)
   throws Exception
 {
  log.trace(">>uploadFileToHightailSpaceImpl()");

  // A file of length 0 yields zero chunks: no request is sent, and for an approval space the
  // missing response makes the upload fail below.
  Long fileSize = fileToUpload.length();
  
  int chunkSize = HightailUtils.getChunkSize();
  log.debug("Chuck size to upload the file content - " + chunkSize );
  
  // Long division plus a remainder check: a 2500-byte file with a 1000-byte chunk size gives 2
  // full chunks, lastChunkSize 500 and 3 chunks in all; a 2000-byte file gives 2 chunks and
  // lastChunkSize stays 0.
  Long totalNoOfChunks = fileSize / chunkSize;
  // a remainder smaller than the chunk size goes into one extra, shorter chunk
  Long lastChunkSize = 0L;
  if(fileSize > (totalNoOfChunks * chunkSize))
  {
   lastChunkSize = fileSize - (totalNoOfChunks * chunkSize);
   totalNoOfChunks++;
  }
  log.debug("Total no of chunks - " + totalNoOfChunks);
  
  BufferedInputStream stream = null;
  String responseString = null;
  try
  {
   log.info("Started uploading file to Hightail space.");
   // generate identifier
   String identifier = UUID.randomUUID().toString();
   // Chunks are read in sequence from this one stream, so chunk i covers the bytes that follow
   // chunk i-1.
   stream = new BufferedInputStream(new FileInputStream(fileToUpload));
   // Chunk numbers start at 1, and each chunk is sent as its own POST to the same upload URL.
   for(int i = 1; i <= totalNoOfChunks; i++)
   {
    HttpPost postRequest = new HttpPost(uploadUrl);
    int bufferSize = chunkSize;
    // Only the final chunk can be shorter, and only when the file size is not an exact multiple of
    // the chunk size.
    if(i == totalNoOfChunks && lastChunkSize != 0)//last chunk
    {
     bufferSize = lastChunkSize.intValue();
    }
    byte[] buffer = new byte[bufferSize];
    int bytesRead = stream.read(buffer);

    // If the stream ends before the computed chunk count, for example because the file shrank, the
    // loop stops without sending the remaining chunks.
    if(bytesRead == -1)
    {
     break;
    }
    else
    {
     //Use this as Multipart entity.
     ByteArrayInputStream arrayStream = new ByteArrayInputStream(buffer);
     
     //Use MultipartEntityBuilder object to build the HTTP Entity
     MultipartEntityBuilder builder = MultipartEntityBuilder.create();
     builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
     // Each part is sent as a resumable-upload field set: the chunk bytes under "file" plus text
     // fields naming the file, the chunk position and the sizes.
     builder.addBinaryBody("file", arrayStream, ContentType.APPLICATION_OCTET_STREAM, fileToUpload.getName());
     builder.addTextBody("resumableFilename", fileToUpload.getName(), ContentType.create("text/plain", Charset.forName("UTF-8")));
     builder.addTextBody("resumableChunkNumber", i + "", ContentType.DEFAULT_TEXT);
     // resumableChunkSize is always the nominal chunk size, while resumableCurrentChunkSize is
     // this chunk's own length, e.g. 1000 and 500 for the last chunk of the 2500-byte example.
     builder.addTextBody("resumableChunkSize", chunkSize + "", ContentType.DEFAULT_TEXT);
     builder.addTextBody("resumableCurrentChunkSize", bufferSize + "", ContentType.DEFAULT_TEXT);
     builder.addTextBody("resumableTotalSize", fileSize.toString(), ContentType.DEFAULT_TEXT);
     builder.addTextBody("resumableTotalChunks", totalNoOfChunks + "", ContentType.DEFAULT_TEXT);
     // The random identifier is generated once per attempt and shared by every chunk of that
     // attempt; a retry starts again from chunk 1 with a new identifier.
     builder.addTextBody("resumableIdentifier", identifier, ContentType.DEFAULT_TEXT);
     
     HttpEntity entity = builder.build();
     
     
     postRequest.setEntity(entity);
     // The bearer value is built from the same tokens for every chunk; they are not refreshed
     // during the upload.
     postRequest.addHeader("Authorization", HightailUtils
       .getBearerAuthenticationValue(tokens));
     HightailUtils.setHttpProxyConfiguration(postRequest);

     // Create a custom response handler
     ResponseHandler<String> myHandler = new ResponseHandler<String>()
     {
      @Override
      public String handleResponse(final HttpResponse response) throws IOException
      {
       int statusCode = response.getStatusLine().getStatusCode();

       // Only 200 and 201 count as success; any other status has its body read for the error log
       // and is turned into an HttpResponseException, the one type the retry wrapper catches.
       if(statusCode == 200 || statusCode == 201)
       {
         if (response.getEntity() == null)
         {
          return null;
         }
         else
         {
          return EntityUtils.toString(response.getEntity());
         }
       }
       else
       {
        String errorResponseString = null;
        if(response.getEntity() != null)
         errorResponseString = EntityUtils.toString(response.getEntity());

        log.error("Unable to upload file through Hightail API, status code ["
          + statusCode + "], message body [" + errorResponseString + "]");
        throw new HttpResponseException(response.getStatusLine().getStatusCode(),
          response.getStatusLine().getReasonPhrase());
       }
      }
     };

     // The handler form of execute lets HttpClient consume the response and release the
     // connection; each chunk overwrites responseString, so only the last chunk's response is
     // kept.
     responseString = httpClient.execute(postRequest, myHandler);
    }
   }
   
   // if we have a response string, for each upload request, we should keep the
   // file id and version id because we will need those later for the "Send
   // Approval" operation in order to associate it with the actual space
   if(_spaceType.equals(HightailSpace.SpaceType.APPROVAL))
   {
    UploadedFileIds fileIds = null;
    // For approval spaces the last chunk's response must yield both a file id and a version id;
    // otherwise a BaseTeamsException is thrown, which the retry wrapper does not catch.
    if(responseString != null)
     fileIds = parseHightailUploadJson(responseString);

    if(fileIds != null)
    {
     uploadedFileIdsList.add(fileIds);
    }
    else
    {
     log.error("Unable to parse response from Hightail file upload");
     throw new BaseTeamsException("message.error.transformer.failed",
       "Unable to parse response from Hightail file upload");
    }
   }
   if(log.isInfoEnabled())
    log.info("Uploaded file [" + fileToUpload.getName() + "] to space [" + _spaceId
      + "] successfully. Response returned is [" + responseString + "]");
  }
  catch(Exception e)
  {
   // upload errors are passed on to the caller
   throw e;
  }
  finally
  {
   // The file stream is closed on success and on failure; a close error is only logged so it
   // cannot hide an upload exception.
   if(stream != null)
   {
    try
    {
     stream.close();
    }
    catch(IOException e)
    {
     log.error(e);
    }
   }
  }
  log.trace("<<uploadFileToHightailSpaceImpl()");
 }

 /**
  * Returns null when the response is null, cannot be parsed, or lacks a non-blank fileId or
  * versionId; every null result is logged with the raw response.
  */
 public UploadedFileIds parseHightailUploadJson(String responseString)
 {
  UploadedFileIds fileIds = null;
  try
  {
   if(responseString != null)
   {
    StringReader reader = new StringReader(responseString);
    JSONParser parser = new JSONParser();

    // The response is expected to be a JSON object at its root, holding fileId and versionId as
    // strings.
    JSONObject responseJson = (JSONObject) parser.parse(reader);
    if(responseJson != null)
    {
     // retrieve the file id/version id through Hightail response
     String fileId = (String) responseJson.get("fileId");
     String versionId = (String) responseJson.get("versionId");

     // Both ids must be present; a response with only a fileId yields null, and the upload then
     // fails for approval spaces.
     if(StringUtils.isNotBlank(fileId) && StringUtils.isNotBlank(versionId))
      fileIds = new UploadedFileIds(fileId, versionId);
    }
   }
  }
  catch(IOException | ParseException e)
  {
   log.error("Error parsing Hightail file upload response object", e);
  }

  if(fileIds == null)
  {
   log.error("Unable to find file information in Hightail file upload response object ["
     + responseString + "]");
  }

  return fileIds;
 }

 /**
  * More of a convenience class to hold a pair of file and version ids.
  */
 private class UploadedFileIds
 {
  private String _fileId;
  private String _versionId;

  /**
   * One instance is created per uploaded file of an approval space and later becomes one entry of
   * the approvals array.
   */
  public UploadedFileIds(String fileId, String versionId)
  {
   _fileId = fileId;
   _versionId = versionId;
  }

  public String getFileId()
  {
   return _fileId;
  }

  public String getVersionId()
  {
   return _versionId;
  }
 }

 /**
  * Uses the Hightail API to send invitation to the entire space using the email address
  * specified in the Transformer.
  * @param httpClient
  * @param tokens
  * @throws Exception
  */
 private List<String> executeSpaceSendRequest(CloseableHttpClient httpClient,
   HightailOauthTokens tokens) throws Exception
 {
  // Same retry rule as the upload: up to _retryCount + 1 attempts, retrying only on
  // HttpResponseException and sleeping _retryInterval seconds between attempts.
  int retryCount = 0;
  List<String> userIdList = new ArrayList<String>();
  while (true) 
  {  
   try
   {  
   // Depending on the type of space, there will be different API endpoints which we
   // will need to target for the Space Send API.
   if(_spaceType.equals(HightailSpace.SpaceType.APPROVAL))
   {
     // Approval spaces return the user ids of the new subscribers, which the approval request
     // needs later.
     userIdList = executeSpaceSendRequestForApprovalImpl(httpClient, tokens);
   }
  else
  {
    executeSpaceSendRequestForShareImpl(httpClient, tokens);
  }
  // Share spaces return the empty list created above, so the caller never gets null from this
  // method.
  return userIdList;
   }
   catch (HttpResponseException e)
   {
    if (retryCount >= _retryCount)
    {
        throw e;
    } 
    else
    {
     log.warn("Retrying send invitations through Hightail:" + e);
     try
     {
        Thread.sleep(_retryInterval * 1000);
     } catch (InterruptedException ie){
        log.error(ie);
     }
     retryCount  = retryCount + 1;
     if (retryCount < _retryCount) 
     {
        continue;
     }
    }
   }
  }
 }

 /**
  * POSTs the subscriber list to base + api/v1/spaces/{spaceId}/subscribers and returns the user
  * ids parsed from the response.
  */
 private List<String> executeSpaceSendRequestForApprovalImpl(CloseableHttpClient httpClient,
   HightailOauthTokens tokens) throws Exception
 {
   StringBuilder url = new StringBuilder(128);
   url.append(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(),
     HT_SPACE_SEND_API_BASE));
   url.append(_spaceId);
   url.append(HT_SPACE_SEND_APPROVAL_API_EXT);

   URIBuilder uriBuilder = new URIBuilder(url.toString());
   HttpPost method = new HttpPost(uriBuilder.build());
   
   method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(tokens));
   method.addHeader(HightailUtils.CONTENT_TYPE_JSON_HEADER);
   
   // The body is built anew on each call, so each retry sends the current arguments and email
   // list.
   HttpEntity requestBodyEntity = new StringEntity(createSpaceSendForApprovalRequestBody(),
        ContentType.APPLICATION_JSON);
   method.setEntity(requestBodyEntity);
   
   
   HightailUtils.setHttpProxyConfiguration(method);

    
    ResponseHandler<String> myHandler = new ResponseHandler<String>() {
        @Override
        public String handleResponse(final HttpResponse response) throws IOException {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200 || statusCode == 201) {
                if (response.getEntity() == null)
                {
                 return null;
                }
                else
                {
                 return EntityUtils.toString(response.getEntity());
                }
            } 
            else 
            {
              String errorResponseString = null;
              if(response.getEntity() != null)
               errorResponseString = EntityUtils.toString(response.getEntity());

              log.error("Unable to send invitations to space for Approvals through Hightail API, status code ["
                + statusCode + "], message body [" + errorResponseString + "]");
              throw new HttpResponseException(response.getStatusLine().getStatusCode(),
                response.getStatusLine().getReasonPhrase());
            }
        }
    };
    
    String responseString = null;
   
    // A non-success status throws HttpResponseException from the handler, which the wrapper in
    // executeSpaceSendRequest retries.
    responseString = httpClient.execute(method, myHandler);
    
   if(log.isDebugEnabled())
    log.debug("Hightail send invitations for Approvals response: " + responseString);

  // A response with no body gives an empty list, so the caller then skips the approval request.
  return parseSpaceSendForApprovalsJson(responseString);
 }

 private String createSpaceSendForApprovalRequestBody()
 {
  JSONObject rootObject = new JSONObject();

  // create the array of subscribers
  JSONArray subscribersArray = new JSONArray();
  {
   for(String emailAddr : _emailAddressList)
   {
    JSONObject subscriberObject = new JSONObject();
    subscriberObject.put(USER_EMAIL_PROPERTY, emailAddr);
    subscriberObject.put(SPACE_ROLE_PROPERTY, SPACE_ROLE_VALUE);

    subscribersArray.add(subscriberObject);
   }
  }
  rootObject.put(SUBSCRIBERS_PROPERTY, subscribersArray);

  if(StringUtils.isNotBlank(getArgumentValue(SUBJECT_ARGNUM)))
   rootObject.put(SUBJECT_PROPERTY, getArgumentValue(SUBJECT_ARGNUM));
  if(StringUtils.isNotBlank(getArgumentValue(MESSAGE_ARGNUM)))
   rootObject.put(MESSAGE_PROPERTY, getArgumentValue(MESSAGE_ARGNUM));

  if(log.isDebugEnabled())
   log.debug("Space Send for Approvals request body: " + rootObject.toString());

  return rootObject.toString();
 }

 /**
  * Parses a JSON array of subscriber objects into their userId values, in array order; a null
  * response yields an empty list.
  */
 public List<String> parseSpaceSendForApprovalsJson(String responseString) throws Exception
 {
  List<String> userIdList = new ArrayList<String>();

  if(responseString != null)
  {
   StringReader reader = new StringReader(responseString);
   JSONParser parser = new JSONParser();

   // The response root must be a JSON array, unlike the upload response, which is an object.
   JSONArray subscriberArrayJson = (JSONArray) parser.parse(reader);
   if(subscriberArrayJson != null)
   {
    Iterator<JSONObject> iterator = subscriberArrayJson.iterator();
    while(iterator.hasNext())
    {
     JSONObject subscriberJson = iterator.next();

     if(subscriberJson != null)
     {
      // retrieve the user id through Hightail response
      String userId = (String) subscriberJson.get("userId");

      // A subscriber without a userId fails the whole parse with a BaseTeamsException, which is
      // not retried and is wrapped again by performDelivery.
      if(userId != null)
       userIdList.add(userId);
      else
       throw new BaseTeamsException("message.error.transformer.failed",
         "Unable to parse response from Hightail Space Send for Approvals");
     }
    }
   }
  }

  return userIdList;
 }

 /**
  * This Hightail space send operation is only applicable to shares.
  * @param httpClient
  * @param tokens
  * @throws Exception
  */
 private void executeSpaceSendRequestForShareImpl(CloseableHttpClient httpClient,
   HightailOauthTokens tokens) throws Exception
 {
   StringBuilder url = new StringBuilder(128);
   url.append(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(),
     HT_SPACE_SEND_API_BASE));
   url.append(_spaceId);
   // POSTs to base + api/v1/spaces/{spaceId}/send; the response is only logged, since shares need
   // no ids afterwards.
   url.append(HT_SPACE_SEND_SHARE_API_EXT);

   URIBuilder uriBuilder = new URIBuilder(url.toString());
   HttpPost method = new HttpPost(uriBuilder.build());
   
   method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(tokens));
   method.addHeader(HightailUtils.CONTENT_TYPE_JSON_HEADER);
   
   HttpEntity requestBodyEntity = new StringEntity(createSpaceSendForShareRequestBody(),
        ContentType.APPLICATION_JSON);
   method.setEntity(requestBodyEntity);
   
   HightailUtils.setHttpProxyConfiguration(method);

   ResponseHandler<String> myHandler = new ResponseHandler<String>() {
    @Override
    public String handleResponse(final HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 200 || statusCode == 201) {
            if (response.getEntity() == null)
            {
             return null;
            }
            else
            {
             return EntityUtils.toString(response.getEntity());
            }
        } 
        else 
        {
          String errorResponseString = null;
          if(response.getEntity() != null)
           errorResponseString = EntityUtils.toString(response.getEntity());

          log.error("Unable to send invitations for Share to space through Hightail API, status code ["
            + statusCode + "], message body [" + errorResponseString + "]");
          throw new HttpResponseException(response.getStatusLine().getStatusCode(),
            response.getStatusLine().getReasonPhrase());
        }
    }
  };
  
  String responseString = null;
  
  // A non-success status throws from the handler and is retried by executeSpaceSendRequest.
  responseString = httpClient.execute(method, myHandler);

  if(log.isDebugEnabled())
   log.debug("Hightail send invitations for Share response: " + responseString);
}

 /**
  * Builds the share body: the emails array, then subject, message, expiresAt and accessCode only
  * when non-blank, the expiry passed on as the raw argument text.
  */
 private String createSpaceSendForShareRequestBody()
 {
  JSONObject rootObject = new JSONObject();

  // create the array of email addresses
  JSONArray emailAddrArray = new JSONArray();
  {
   for(String emailAddr : _emailAddressList)
   {
    emailAddrArray.add(emailAddr);
   }
  }
  rootObject.put(EMAILS_PROPERTY, emailAddrArray);

  if(StringUtils.isNotBlank(getArgumentValue(SUBJECT_ARGNUM)))
   rootObject.put(SUBJECT_PROPERTY, getArgumentValue(SUBJECT_ARGNUM));
  if(StringUtils.isNotBlank(getArgumentValue(MESSAGE_ARGNUM)))
   rootObject.put(MESSAGE_PROPERTY, getArgumentValue(MESSAGE_ARGNUM));
  if(StringUtils.isNotBlank(getArgumentValue(EXPIRATION_DATE_ARGNUM)))
   rootObject.put(EXPIRATION_DATE_PROPERTY, getArgumentValue(EXPIRATION_DATE_ARGNUM));

  // These flags are always present: "Y" in any case gives true, while null, "N" or "yes" give
  // false.
  rootObject.put(VERIFY_IDENTITY_PROPERTY, convertArgToBoolean(getArgumentValue(VERIFY_IDENTITY_ARGNUM)));
  rootObject.put(DOWNLOAD_RECEIPT_PROPERTY,
    convertArgToBoolean(getArgumentValue(DOWNLOAD_RECEIPT_ARGNUM)));

  if(StringUtils.isNotBlank(getArgumentValue(ACCESS_CODE_ARGNUM)))
   rootObject.put(ACCESS_CODE_PROPERTY, getArgumentValue(ACCESS_CODE_ARGNUM));

  // sendEmail is always true, so every share send asks for the invitation to be emailed.
  rootObject.put(SEND_EMAIL_PROPERTY, convertArgToBoolean("Y"));

  if(log.isDebugEnabled())
  {
   // the access code is kept out of the log
   JSONObject logObject = new JSONObject(rootObject);
   // The copy is a separate map, so removing the code from it leaves the request body that is
   // returned unchanged.
   logObject.remove(ACCESS_CODE_PROPERTY);
   log.debug("Space Send for Share request body: " + logObject.toString());
  }

  return rootObject.toString();
 }

 /**
  * Uses the Hightail API to set Access Code on Hightail space.
  * @param httpClient
  * @param tokens
  * @throws Exception
  */
 private void executeSetAccesscodeForApprovalRequest(CloseableHttpClient httpClient,
   HightailOauthTokens tokens) throws Exception
 {
  // Same retry rule as the other wrappers: up to _retryCount + 1 attempts on
  // HttpResponseException, with a _retryInterval-second sleep between them.
  int retryCount = 0;
  while (true) 
  {
   try
   {
    executeSetAccesscodeForApprovalRequestImpl(httpClient, tokens);
    return;
   }
   catch (HttpResponseException e)
   {
    if (retryCount >= _retryCount)
    {
        throw e;
    } 
    else
    {
     log.warn("Retrying set access code for approvals through Hightail:" + e);
     try
     {
        Thread.sleep(_retryInterval * 1000);
     } catch (InterruptedException ie){
        log.error(ie);
     }
     retryCount  = retryCount + 1;
     if (retryCount < _retryCount) 
     {
        continue;
     }
    }
   }
  }
 }

 /**
  * Sets the access code with a PUT to base + api/v1/spaces/{spaceId}, the space URL with no
  * suffix; performDelivery calls this only when the access-code argument is non-blank.
  */
 private void executeSetAccesscodeForApprovalRequestImpl(CloseableHttpClient httpClient,
   HightailOauthTokens tokens) throws Exception
 {
   StringBuilder url = new StringBuilder(128);
   url.append(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_SPACE_SEND_API_BASE));
   url.append(_spaceId);
   URIBuilder uriBuilder = new URIBuilder(url.toString());
   // PUT rather than POST, since this updates a property of the existing space.
   HttpPut method = new HttpPut(uriBuilder.build());
   
   method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(tokens));
   method.addHeader(HightailUtils.CONTENT_TYPE_JSON_HEADER);

   HttpEntity requestBodyEntity = new StringEntity(createSetAccesscodeForApprovalRequestBody(),
        ContentType.APPLICATION_JSON);
   method.setEntity(requestBodyEntity);
   
   HightailUtils.setHttpProxyConfiguration(method);

   ResponseHandler<String> myHandler = new ResponseHandler<String>() {
    @Override
    public String handleResponse(final HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 200 || statusCode == 201) {
            if (response.getEntity() == null)
            {
             return null;
            }
            else
            {
             return EntityUtils.toString(response.getEntity());
            }
        } 
        else 
        {
           String errorResponseString = null;
           if(response.getEntity() != null)
            errorResponseString = EntityUtils.toString(response.getEntity());

           log.error("Unable to set access code for approvals through Hightail API, status code ["
             + statusCode + "], message body [" + errorResponseString + "]");
           throw new HttpResponseException(response.getStatusLine().getStatusCode(),
             response.getStatusLine().getReasonPhrase());
        }
    }
  };
  
  String responseString = null;
  
  responseString = httpClient.execute(method, myHandler);

   if(log.isDebugEnabled())
    log.debug("Hightail set access code for approvals response: " + responseString);
 }

 /**
  * Produces {"accessCode": <argument 7>} with no other fields.
  */
 private String createSetAccesscodeForApprovalRequestBody()
 {
  JSONObject accesscodeObject = new JSONObject();
  accesscodeObject.put(ACCESS_CODE_PROPERTY, getArgumentValue(ACCESS_CODE_ARGNUM));

  if(log.isDebugEnabled())
  {
   // the access code is kept out of the log
   JSONObject logObject = new JSONObject(accesscodeObject);
   logObject.remove(ACCESS_CODE_PROPERTY);
   log.debug("Set Access Code for Approvals request body: " + logObject.toString());
  }

  return accesscodeObject.toString();
 }
 
 
 /**
  * Same retry rule as the other wrappers; performDelivery calls this only after at least one file
  * was uploaded and the space send returned one or more user ids.
  */
 private void executeSendApprovalRequest(CloseableHttpClient httpClient,
   HightailOauthTokens tokens, List<UploadedFileIds> uploadedFileIdsList,
   List<String> userIdList) throws Exception
{
  int retryCount = 0;
  while (true) 
  {
    try
    {
       executeSendApprovalRequestImpl(httpClient, tokens, uploadedFileIdsList, userIdList);
       return;
    } 
    catch (HttpResponseException e)
    { 
       if (retryCount >= _retryCount)
       {
          throw e;
       } 
       else
       {
          log.warn("Retrying send approvals through Hightail:" + e);
          try
          {
             Thread.sleep(_retryInterval * 1000);
          } catch (InterruptedException ie){
             log.error(ie);
          }
          retryCount  = retryCount + 1;
          if (retryCount < _retryCount) 
          {
             continue;
          }
       }
    }
  }
}

 /**
  * POSTs the approvals array to base + api/v2/approvals/{spaceId}; the response is only logged.
  */
 private void executeSendApprovalRequestImpl(CloseableHttpClient httpClient,
   HightailOauthTokens tokens, List<UploadedFileIds> uploadedFileIdsList,
   List<String> userIdList) throws Exception
 {
   StringBuilder url = new StringBuilder(128);
   url.append(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(),
     HT_SEND_APPROVAL_API_BASE));
   // This endpoint is on API version 2, while the upload and space calls use version 1.
   url.append(_spaceId);

   URIBuilder uriBuilder = new URIBuilder(url.toString());
   HttpPost method = new HttpPost(uriBuilder.build());
   
   method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(tokens));
   method.addHeader(HightailUtils.CONTENT_TYPE_JSON_HEADER);
   
   HttpEntity requestBodyEntity = new StringEntity(createSendApprovalRequestBody(uploadedFileIdsList, userIdList),
        ContentType.APPLICATION_JSON);
   method.setEntity(requestBodyEntity);
   HightailUtils.setHttpProxyConfiguration(method);

   
   ResponseHandler<String> myHandler = new ResponseHandler<String>() {
    @Override
    public String handleResponse(final HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 200 || statusCode == 201) {
            if (response.getEntity() == null)
            {
             return null;
            }
            else
            {
             return EntityUtils.toString(response.getEntity());
            }
        } 
        else 
        {
           String errorResponseString = null;
           if(response.getEntity() != null)
            errorResponseString = EntityUtils.toString(response.getEntity());

           log.error("Unable to send approvals through Hightail API, status code ["
             + statusCode + "], message body [" + errorResponseString + "]");
           throw new HttpResponseException(response.getStatusLine().getStatusCode(),
             response.getStatusLine().getReasonPhrase());
        }
    }
  };
  
  String responseString = null;
  
  responseString = httpClient.execute(method, myHandler);
   
  if(log.isDebugEnabled())
   log.debug("Hightail send approvals response: " + responseString);
 }

 /**
  * Builds one approval per uploaded file, each naming every subscriber as approver. With 2 files
  * and users u1, u2 the result is an array of 2 objects, each holding fileId, versionId,
  * orderMode, an optional dueDate and approversRequired [{"id":"u1"},{"id":"u2"}].
  */
 private String createSendApprovalRequestBody(List<UploadedFileIds> uploadedFileIdsList,
   List<String> userIdList)
 {
  // for each approvers required object, we need to do it in an array
  JSONArray approversRequiredArray = new JSONArray();
  // create each approvers required object
  {
   for(String userId : userIdList)
   {
    JSONObject approverRequiredObject = new JSONObject();
    // Each approver is identified by the user id returned from the subscriber send, not by email
    // address.
    approverRequiredObject.put("id", userId);

    approversRequiredArray.add(approverRequiredObject);
   }
  }

  JSONArray approvalsArray = new JSONArray();
  {
   for(UploadedFileIds fileIds : uploadedFileIdsList)
   {
    JSONObject approvalObject = new JSONObject();
    approvalObject.put("fileId", fileIds.getFileId());
    approvalObject.put("versionId", fileIds.getVersionId());
    // orderMode is fixed to "any" for every file; it cannot be set through a transformer argument.
    approvalObject.put("orderMode", "any");
    if(StringUtils.isNotBlank(getArgumentValue(DUE_DATE_ARGNUM)))
     approvalObject.put("dueDate", getArgumentValue(DUE_DATE_ARGNUM));
    // The same approver array instance goes into every approval object; it is only serialised,
    // never changed after this point.
    approvalObject.put("approversRequired", approversRequiredArray);

    approvalsArray.add(approvalObject);
   }
  }

  if(log.isDebugEnabled())
   log.debug("Send Approvals request body: " + approvalsArray.toString());

  return approvalsArray.toString();
 }

 /**
  * Only "Y", in any letter case, maps to true; null and every other value map to false.
  */
 private boolean convertArgToBoolean(String argValue)
 {
  boolean response = false;
  if(argValue != null && argValue.equalsIgnoreCase("Y"))
  {
   response = true;
  }
  return response;
 }

 /**
  * Splits on ";", trims each piece and drops empty ones; null or empty input gives an empty list,
  * never null.
  */
 private List<String> splitSemicolonSeperatedParameter(String parameter)
 {
  List<String> trimmedList = new ArrayList<String>();
  if(parameter != null && parameter.length() > 0)
  {
   // split
   String[] tokens = parameter.split(";");
   // for each token
   for(String token : tokens)
   {
    // trim whitespace
    token = token.trim();
    if(token.length() > 0)
    {
     trimmedList.add(token);
    }
   }
  }
  return trimmedList;
 }

 /**
  * A convenience method to obtain the value of a given argument.
  * @param argumentNumber The <code>Integer</code> of the argument.
  * @return The <code>String</code> value of the argument, or <code>null</code>
  *         if the argument does not exist.
  */
 private String getArgumentValue(Integer argumentNumber)
 {
  // Argument numbers are keys of the value map filled at the start of performDelivery; an argument
  // not supplied yields null.
  Map<Integer, String> map = getValueMap();
  return map.get(argumentNumber);
 }
}
