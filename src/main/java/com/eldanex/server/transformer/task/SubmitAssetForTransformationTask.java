/*
 * Submits one asset transformation job to a remote JSON service over HTTP, then records the
 * submission locally. executeTask calls submitRequest, which fills in a default callback URL when
 * none is set and stamps the request with the caller's identity. It then serializes the request
 * and job data, posts the request to a URL chosen by content type, and builds a
 * TransformationJobDetails from the serialized strings and the reply. That details object is kept
 * in a field and handed to RegisterTransformationJobTask, so submitRequest must run before
 * registration. The request object passed to the constructor is changed in place: its callback URL
 * and external id are set.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.dmts.CallbackData;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.dmts.params.BaseTransformationParams;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformationJobDetails;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public class SubmitAssetForTransformationTask extends TeamsTask<TransformationJobResponse>
{
    private TransformationJobRequest transformationJobRequest;
    private TransformationJobData transformationJobData;
    private String contentType;
    private String assetId;
    /**
     * Null until submitRequest receives a reply, then set by
     * prepareTransformationJobDetailsObject; executeTask reads it for registration.
     */
    private TransformationJobDetails transformationJobDetails;

    /**
     * Public and not final, so a caller can replace it before execution; one instance is created
     * per task and posts the JSON body, mapping the reply to TransformationJobResponse.
     */
    public RestTemplate restTemplate = new RestTemplate();

    private static final Log log = LogFactory.getLog(SubmitAssetForTransformationTask.class);

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Only the four constructor inputs are checked; transformationJobDetails is produced
        // during execution, so it is not validated here.
        super.assertParameterNotNull("Transformation Job Request", transformationJobRequest);
        super.assertParameterNotNull("Transformation Job Data", transformationJobData);
        super.assertParameterNotNull("Content Type", contentType);
        super.assertParameterNotNull("Asset Id", assetId);
    }

    public SubmitAssetForTransformationTask(TransformationJobRequest transformationJobRequest, TransformationJobData transformationJobData,
            String contentType, String assetId)
    {
        this.transformationJobRequest = transformationJobRequest;
        this.transformationJobData = transformationJobData;
        this.contentType = contentType;
        this.assetId = assetId;
    }

    @Override
    protected TaskResult<TransformationJobResponse> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        TransformationJobResponse transformationJobResponse = submitRequest(request, session);
        // The tag is taken only from the first operation parameter, which must be a
        // BaseTransformationParams; an empty parameter list yields no tag.
        log.info("ASSET TRANSFORMATION"
                + ((transformationJobRequest.getOperationParams() != null && !transformationJobRequest.getOperationParams().isEmpty() && transformationJobRequest.getOperationParams().get(0).getTag() != null) ? "["
                        + transformationJobRequest.getOperationParams().get(0).getTag() + "]" : "")
                + " IS STARTED." + " JOB ID - [" + transformationJobData.getOtmmJobId() + "]," + (transformationJobData.getSubJobId() != null ? " SUB JOB ID - [" + transformationJobData.getSubJobId() + "]," : "")
                + " DMTS JOB ID - [" + transformationJobResponse.getJobId() + "], ASSET ID - [" + assetId + "]"
                + (transformationJobData.getTransformContent() != null && transformationJobData.getTransformContent().getFile() != null
                        ? " AND ASSET NAME - [" + transformationJobData.getTransformContent().getFile().getName() + "]" : ""));
        // Registration runs with the same request and session after the job was accepted remotely.
        // If it throws, the exception propagates and no result is returned, though the remote job
        // already exists.
        RegisterTransformationJobTask task = new RegisterTransformationJobTask(transformationJobDetails);
        task.execute(request, session);
        TaskResult<TransformationJobResponse> result = new TaskResult<TransformationJobResponse>();

        result.setResultObject(transformationJobResponse);
        log.trace("<<executeTask()");
        return result;
    }

    /**
     * Returns the service's reply and, as a side effect, fills transformationJobDetails. A blank
     * callback URL (null, empty or whitespace only) is replaced before serialization, so both the
     * posted JSON and the stored copy carry it. Any exception while building, serializing or
     * posting is wrapped as TRANSFORMATION_SUBMIT_FAILED with the cause's message.
     */
    public TransformationJobResponse submitRequest(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>submitRequest()");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        if (StringUtils.isBlank(transformationJobRequest.getCallbackUrl()))
        {
            transformationJobRequest.setCallbackUrl(getCallBackURL());
        }
        TransformationJobResponse transformationJobResponse = null;
        String transformationRequestStr = null;
        String transformationJobDataStr = null;
        try
        {
            // The external id is the string form of CallbackData built from the session user id,
            // the login name and the transformation id, and it travels with the request to the
            // service.
            CallbackData otmmData = new CallbackData(session.getUserId().asString(), session.getLoginName(),transformationJobData.getTransformationId());
            transformationJobRequest.setExternalId(otmmData.toString());
            // Serialized after the callback URL and external id are set, so the stored string
            // matches the body that is posted; the job data string is only stored, never sent.
            transformationRequestStr = JacksonSerializationUtil.serializeObject(transformationJobRequest);
            transformationJobDataStr = JacksonSerializationUtil.serializeObject(transformationJobData);
            HttpEntity<String> httpRequest = new HttpEntity<String>(transformationRequestStr, headers);

            String serviceURL = getDMTSURL(contentType);
            // With RestTemplate's default error handling, a non-success HTTP status raises an
            // exception, which lands in the catch below.
            transformationJobResponse = restTemplate.postForObject(serviceURL, httpRequest, TransformationJobResponse.class);

        }
        catch (Exception e)
        {
            throw new BaseTeamsException(ErrorCode.TRANSFORMATION.TRANSFORMATION_SUBMIT_FAILED, e.getMessage(), e);
        }
        log.trace("<<submitRequest()");
        // Runs outside the try. It passes the DMTS job id and status code from the reply, plus the
        // job instance id from the job data.
        prepareTransformationJobDetailsObject(transformationRequestStr, transformationJobDataStr, transformationJobResponse.getJobId(),
                transformationJobData.getJobInstanceId(), transformationJobResponse.getStatus().getCode());
        return transformationJobResponse;
    }

    /**
     * Joins the configured base URL, a slash and a media path. contentType "video" or "Audio" (any
     * case) gives base/api/v1/video/jobs; any other value, such as "IMAGE", gives
     * base/api/v1/image/jobs. A base that already ends in a slash ends up with two.
     */
    private String getDMTSURL(String contentType)
    {
        log.trace(">>getDMTSURL()");
        String baseURL = SystemSettingTaskHelper.getSystemSetting("DMTS", "CONFIG", "DMTS_SERVICE_BASE_URL");
        String relativeURL = null;
        if (contentType.equalsIgnoreCase("VIDEO") || contentType.equalsIgnoreCase("AUDIO"))
            relativeURL = "api/v1/video/jobs";
        else
            relativeURL = "api/v1/image/jobs";

        StringBuilder sb = new StringBuilder();
        sb.append(baseURL).append("/").append(relativeURL);
        log.trace("<<getDMTSURL()");
        return sb.toString();
    }

    /**
     * Builds the default callback as the server's base URL followed by /DMTSCallback.do.
     */
    private String getCallBackURL()
    {
    	log.trace(">>getCallBackURL()");
        String baseURL = TeamsConstants.getTeamsURL();

        StringBuilder sb = new StringBuilder();
        sb.append(baseURL).append("/").append("DMTSCallback.do");
        log.trace("<<getCallBackURL()");
        return sb.toString();
    }


    /**
     * Prepare the TransformationJobDetails POJO
     */
    public TransformationJobDetails prepareTransformationJobDetailsObject(String tranformationJobRequest, String transformationJobData,
            String dmtsJobId, long jobInstanceId, String status) throws BaseTeamsException
    {
        // Replaces the field on every call and also returns it. The String parameter named
        // transformationJobData shadows the field of the same name, so the OTMM job id and
        // transformer type are read through this.transformationJobData.
        log.trace(">>prepareTransformationJobDetailsObject()");
        transformationJobDetails = new TransformationJobDetails();
        transformationJobDetails.setDmtsJobId(dmtsJobId);
        transformationJobDetails.setStatus(status);
        transformationJobDetails.setAssetId(assetId);
        transformationJobDetails.setJobInstanceId(jobInstanceId);
        transformationJobDetails.setTransformationRequest(tranformationJobRequest);
        transformationJobDetails.setTransformationJobData(transformationJobData);
        transformationJobDetails.setOtmmJobId(this.transformationJobData.getOtmmJobId());
        // The job data must carry a transformer type here, since its string value is read without
        // a null check.
        transformationJobDetails.setTransformationType(this.transformationJobData.getTransformerType().getStringValue());
        log.trace("<<prepareTransformationJobDetailsObject()");
        return transformationJobDetails;
    }
}
