/*
 * Unpublishes a collection by sending an HTTP DELETE for it to the digital hub collection service.
 * On a 200 or 202 reply it clears the collection's microsite and stores the collection again. The
 * hub base URL comes from system settings: the internal URL is preferred, and the public URL is
 * the fallback. Exceptions from the HTTP call or the update are logged and not rethrown, so
 * callers get a result whose object is null unless the update step ran.
 */
package com.weldero.server.collection.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.collection.Collection;
import com.weldero.server.collection.entity.CollectionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class UnpublishCollectionTask extends TeamsTask<Collection> {
    private TeamsIdentifier _collectionId = null;
    private static final Log log = LogFactory.getLog(UnpublishCollectionTask.class);
    /**
     * When true, a successful reply leaves the stored collection unchanged and the result object
     * stays null.
     */
    private Boolean _skipUpdateCollection = Boolean.FALSE;

    /**
     * Takes effect only if called before execute, since only executeTask reads the flag.
     */
    public void setSkipUpdateCollection(boolean skipUpdate) {
        _skipUpdateCollection = skipUpdate;
    }

    /**
     * Task to Unpublish a collection
     */
    public UnpublishCollectionTask(TeamsIdentifier collectionId) {
        _collectionId = collectionId;
    }

    /** {@inheritDoc} */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        super.assertParameterNotNull("Collection Id", _collectionId);

    }

    /** {@inheritDoc} */
    @Override
    protected TaskResult<Collection> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask. UnpublishCollectionTask");
        TaskResult<Collection> result = new TaskResult<Collection>();
        // get DH server url
        String digitalHubHostName = SystemSettingTaskHelper.getSystemSetting("DIGITALHUB", "CONFIG", "INTERNAL_DIGITALHUB_SERVER_URL",
                SystemSettingTaskHelper.getSystemSetting("DIGITALHUB", "CONFIG", "DIGITALHUB_SERVER_URL"));
        // If both settings are blank, the task stops with an exception before any request is sent.
        if (StringUtils.isBlank(digitalHubHostName))
            throw new BaseTeamsException("message.error.collection.publish-request-failed", "The value of digital hub host name is not given.");

        // get collection
        CollectionEntity collectionEntity = CollectionStorageManager.getInstance().retrieveCollectionById(_collectionId, session, request.getStorageContext());

        // The string form of the session's message digest is sent as the Authorization header
        // value.
        String authTokenConstruct = session.getMessageDigest().toString();
        // The try-with-resources block closes the client whether the request succeeds or fails.
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            // execute DELETE request to hub collection service
            // The hub URL is joined directly with the path, so a trailing slash in the setting
            // gives a double slash.
            HttpDelete httpDelete = new HttpDelete(digitalHubHostName + "/api/v6/collection/" + this._collectionId);
            httpDelete.addHeader("Authorization", authTokenConstruct);
            httpDelete.addHeader("Content-Type", "application/json");
            HttpResponse response = httpclient.execute(httpDelete);
            // Both 200 and 202 count as success. Any other status is only logged, and the
            // collection is not changed.
            if ((response.getStatusLine().getStatusCode() == 202 || response.getStatusLine().getStatusCode() == 200) && !_skipUpdateCollection) {
                // response is successful
                collectionEntity.getCollection().setMicrosite(null);
                CollectionStorageManager.getInstance().updateCollection(collectionEntity, request.getStorageContext());
                result.setResultObject(collectionEntity.getCollection());
            } else {
                // response is error
                log.error("Request was not successful. Status returned:" + response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace, and the task still
            // returns its result normally.
            log.error(e.getMessage());
        }
        log.trace("<<<ExecuteTask. UnpublishCollectionTask");
        return result;
    }
}
