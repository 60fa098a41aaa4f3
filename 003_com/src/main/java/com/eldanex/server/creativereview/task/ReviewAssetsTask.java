/*
 * Opens a review session for one creative review and returns the launch object that carries its
 * review URL. It reads the review's asset entities, fetches those assets under the review's proxy
 * session when one exists and otherwise under the caller's session, and, depending on a
 * preference, adds earlier versions of each asset. For each resulting asset version it chooses a
 * preview or PDF rendition, stops with an exception that lists every asset lacking a usable
 * rendition or a supported file extension, and moves a reviewer in status 1001 to status 1002.
 * Finally it works out whether the session is view-only, creates the proof session, and sends a
 * review event unless event sending is suppressed.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.content.services.AssetContentServices;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.creativereview.CreativeReviewLaunchObject;
import com.eldanex.creativereview.ReviewApprovalState;
import com.eldanex.creativereview.Reviewer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewAssetEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserEntity;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;
import com.eldanex.server.creativereview.util.LookupDomainUtil;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;
import com.eldanex.user.UserIdentifier;
import com.weldero.creativereview.viki.AssetObject;
import com.weldero.creativereview.viki.VikiServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads successful url which will be redirected to external editor
 * The TaskResult.getResultObject() returns the launch object holding the review URL
 */
public class ReviewAssetsTask extends TeamsTask<CreativeReviewLaunchObject>
{

    private final static Log log = LogFactory.getLog(ReviewAssetsTask.class);


    /**
     * The review id is set once in the constructor and keys every storage lookup, asset load,
     * proof session and event in executeTask.
     */
    private TeamsIdentifier _creativeReviewId;
    /**
     * How much asset history to include: 1 means current versions only, 0 (the default) means each
     * history entry up to the current version, and any other value N means the first N history
     * entries. Like the lists below, it is read once when the class loads, so later preference
     * changes are not seen.
     */
    private static int NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW = Preferences.getIntPreference("CREATIVEREVIEW", "VIKI", "NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW", 0);
    /**
     * These lists hold the comma-separated values of their preferences, and membership is tested
     * with exact, case-sensitive string equality against each asset's mime type or content type.
     */
    private static List<String> CONTENT_TYPE_LIST_USE_PREVIEW_PROXY = Arrays.asList(Preferences.getPreference("CREATIVEREVIEW", "VIKI", "USE_PREVIEW_PROXY_FOR_CONTENT_TYPE", "").split(","));
    private static List<String> CONTENT_TYPE_LIST_USE_RENDITION_PDF = Arrays.asList(Preferences.getPreference("CREATIVEREVIEW", "VIKI", "USE_RENDITION_PDF_FOR_CONTENT_TYPE", "").split(","));
    private static List<String> MIME_TYPE_LIST_USE_PREVIEW_PROXY = Arrays.asList(Preferences.getPreference("CREATIVEREVIEW", "VIKI", "USE_PREVIEW_PROXY_FOR_MIME_TYPE", "").split(","));
    private static List<String> MIME_TYPE_LIST_USE_RENDITION_PDF = Arrays.asList(Preferences.getPreference("CREATIVEREVIEW", "VIKI", "USE_RENDITION_PDF_FOR_MIME_TYPE", "").split(","));
    /**
     * The values are upper-cased here and the extension is upper-cased in validateFileFormat, so a
     * preference value of "pdf" still matches a file named "proof.PDF".
     */
    private static List<String> FILE_EXTENSIONS_SUPPORTED_BY_VPROOF = Arrays.asList(Preferences.getPreference("CREATIVEREVIEW", "VIKI", "FILE_EXTENSIONS_SUPPORTED_BY_VPROOF", "").toUpperCase().split(","));

    public ReviewAssetsTask(TeamsIdentifier reviewId)
    {
        super();
        _creativeReviewId = reviewId;
    }

    /**
     * Returns a result whose object is the launch object from CreativeReviewEventUtil's sibling
     * VikiServiceImpl.CreateProofSession. It throws BaseTeamsException when any asset lacks a
     * usable rendition, when any content path has an unsupported extension, or when the proof
     * session comes back without a review URL. Every asset and rendition call uses the proxy
     * session when there is one, while the reviewer lookup, the review lookup, the approval
     * states, the proof session and the event use the caller's session.
     */
    @Override
    protected TaskResult<CreativeReviewLaunchObject> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>ExecuteTask. ReviewAssetsTask");
        CreativeReviewLaunchObject result = null;
        List<Object> result_list = new ArrayList<Object>();
        List<CreativeReviewAssetEntity> assetEntityList = null;

        // When this is non-null, it replaces the caller's session for asset and rendition
        // retrieval below.
        SecuritySession proxySession = VerifyCreativeReviewAdmin.getProxySecuritySession(_creativeReviewId, request, session);

        assetEntityList =
                CreativeReviewStorageManager.getInstance().getReviewAssetList( _creativeReviewId, null, true, request.getStorageContext() );
        int assetCount = assetEntityList.size();
        AssetIdentifier[] aessetIds = new AssetIdentifier[assetCount];
        for(int i=0; i<assetCount; i++)
            aessetIds[i] = assetEntityList.get(i).getAssetId();

        // Get assets for current user
        AssetIdsSelectionContext assetIdSelectionContext = new AssetIdsSelectionContext();
        List<TeamsIdentifier> temp = new ArrayList<TeamsIdentifier>();
        for(AssetIdentifier assetId : aessetIds)
            temp.add(assetId);
        assetIdSelectionContext.setAssetIds(temp);

        AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
        assetDataLoadRequest.setLoadCreativeReviewInfo(true);
        assetDataLoadRequest.setCreativeReviewId(_creativeReviewId);


        AssetList assetArrayForCurUser = null;
        if(proxySession != null)
        {
            // The window starts at 0 and is as long as the number of review entities, so a single
            // call can return all of the requested ids.
            assetArrayForCurUser =
                    AssetServices.getInstance().retrieveAssets(assetIdSelectionContext, assetDataLoadRequest, new Long(0), new Long(assetCount), null, proxySession);
        }
        else
        {
            assetArrayForCurUser =
                    AssetServices.getInstance().retrieveAssets(assetIdSelectionContext, assetDataLoadRequest, new Long(0), new Long(assetCount), null, session);
        }
        List<Asset> assetsListForCurUser = assetArrayForCurUser.getAssets();

        List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
        // Null entries in the returned list are skipped, so assetIds can be shorter than the
        // review's entity list when some assets do not come back for this session.
        for(Asset asset : assetsListForCurUser)
        {
            if(asset != null)
                assetIds.add(asset.getAssetId());
        }

        // Get number of versions for each asset
        AssetIdentifier[] aessetIdsWithHistory = null;
        // With the value 1, no history is fetched and only the current asset ids are reviewed.
        if(NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW == 1)
        {
            aessetIdsWithHistory = assetIds.toArray(new AssetIdentifier[assetIds.size()]);
        }
        else
        {
            List<AssetIdentifier> aessetIdsWithVersions = new ArrayList<AssetIdentifier>();
            for(AssetIdentifier assetId : assetIds)
            {
                BulkAssetResult assetRes = null;
                if(proxySession != null)
                    assetRes = AssetServices.getInstance().retrieveAssetHistory(assetId, false, false, proxySession);
                else
                    assetRes = AssetServices.getInstance().retrieveAssetHistory(assetId, false, false, session);
                List idList = assetRes.getListOfSuccessfulAssetId();
                if(NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW == 0) // review all versions
                {
                    // History ids are added in the order returned, up to and including the one
                    // whose id equals the current asset's id. For example, history ids 5, 7, 9
                    // with a current id of 7 add 5 and 7, and if no entry matches, every entry is
                    // added.
                    for(int i=0; i < idList.size(); i++)
                    {
                        aessetIdsWithVersions.add((AssetIdentifier)idList.get(i));
                        // stop adding
                        if(((AssetIdentifier)idList.get(i)).getId() == assetId.getId())
                            break;
                    }
                    continue;
                }
                // add versions for this identifier
                for(int i=0; i < NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW && i < idList.size(); i++)
                {
                    // This takes at most N leading history entries. With N of 3 and a history of
                    // two, both are added, and a negative N adds none.
                    aessetIdsWithVersions.add((AssetIdentifier)idList.get(i));
                }
            }
            aessetIdsWithHistory = aessetIdsWithVersions.toArray(new AssetIdentifier[aessetIdsWithVersions.size()]);
        }

        // A second retrieval loads content info for the full set of ids, including any older
        // versions, and assets[i] pairs one-to-one with assetsObjectsToViki[i].
        RetrieveAssetsCriteria retrieveAssetsCriteria = new RetrieveAssetsCriteria(aessetIdsWithHistory);
        AssetDataLoadRequest dataLoadRequest = new AssetDataLoadRequest();
        dataLoadRequest.setLoadAssetContentInfo(true);
        Asset[] assets = null;
        if(proxySession != null)
            assets = AssetServices.getInstance().retrieveAssets(retrieveAssetsCriteria, dataLoadRequest, proxySession);
        else
            assets = AssetServices.getInstance().retrieveAssets(retrieveAssetsCriteria, dataLoadRequest, session);

        // validate the rendition formats
        AssetObject[] assetsObjectsToViki = new AssetObject[assets.length];
        // Each entry has the form name(v.version) and is reported only after every asset has been
        // checked, so a single exception lists all the failures.
        List<String> failedAssets = new ArrayList<String>();
        for(int i =0; i < assets.length; i++)
        {
            boolean usePreviewProxy = false;
            boolean useRenditionPdfProxy = false;
            assetsObjectsToViki[i] = new AssetObject(assets[i]);

            // get rendition format
            usePreviewProxy = MIME_TYPE_LIST_USE_PREVIEW_PROXY.contains(assets[i].getMimeType()) || CONTENT_TYPE_LIST_USE_PREVIEW_PROXY.contains(assets[i].getContentType());
            useRenditionPdfProxy = MIME_TYPE_LIST_USE_PREVIEW_PROXY.contains(assets[i].getMimeType()) || CONTENT_TYPE_LIST_USE_RENDITION_PDF.contains(assets[i].getContentType());

            // The mime type takes precedence. A mime type in the preview list selects preview,
            // otherwise one in the PDF list selects PDF. Only when the mime type is in neither
            // list do the content-type lists decide, and preview wins when both of those match
            // because it is checked first below.
            if(MIME_TYPE_LIST_USE_PREVIEW_PROXY.contains(assets[i].getMimeType()))
            {
                usePreviewProxy = true;
            }
            else if(MIME_TYPE_LIST_USE_RENDITION_PDF.contains(assets[i].getMimeType()))
            {
                usePreviewProxy = false;
                useRenditionPdfProxy = true;
            }
            else
            {
                usePreviewProxy = CONTENT_TYPE_LIST_USE_PREVIEW_PROXY.contains(assets[i].getContentType());
                useRenditionPdfProxy = CONTENT_TYPE_LIST_USE_RENDITION_PDF.contains(assets[i].getContentType());
            }

            // An asset matching none of the lists requests no rendition, so its content path stays
            // whatever AssetObject(asset) set, and that path is what validateFileFormat checks.
            if(usePreviewProxy || useRenditionPdfProxy)
            {
                RenditionLoadRequest loadRequest = new RenditionLoadRequest();
                if(usePreviewProxy)
                {
                    loadRequest.setLoadPreview(true);
                    loadRequest.setRequestedFormat(ContentData.ContentDataSource.INPUTSTREAM);
                    // Only the preview rendition is read here. A missing preview content marks the
                    // asset as failed rather than aborting the loop.
                    RenditionContentInfo rendInfo =
                            AssetContentServices.getInstance().retrieveRenditionContent(assets[i].getAssetId(), loadRequest, null, proxySession != null ? proxySession : session);
                    ContentInfo contentInfo = rendInfo.getPreviewContent();
                    if(contentInfo != null)
                    {
                        assetsObjectsToViki[i].setContentPath(contentInfo.getContentPath());
                    }
                    else
                    {
                      failedAssets.add(assetsObjectsToViki[i].getName() + "(v." + assetsObjectsToViki[i].getVersion() + ")");
                    }
                }
                else if(useRenditionPdfProxy)
                {

                    // Both the PDF preview and the plain preview are requested in the same load,
                    // so the fallback below needs no second call: the PDF preview path is used
                    // when present, then the preview path, and the asset fails only when both are
                    // missing.
                    loadRequest.setLoadPdfPreview(true);
                    // if PDF is not supported, use preview rendition
                    loadRequest.setLoadPreview(true);
                    loadRequest.setRequestedFormat(ContentData.ContentDataSource.INPUTSTREAM);
                    RenditionContentInfo rendInfo = null;
                    if(proxySession != null)
                        rendInfo = AssetContentServices.getInstance().retrieveRenditionContent(assets[i].getAssetId(), loadRequest, null, proxySession);
                    else
                        rendInfo = AssetContentServices.getInstance().retrieveRenditionContent(assets[i].getAssetId(), loadRequest, null, session);
                    ContentInfo contentInfo = rendInfo.getPdfPreviewContent();
                    if(contentInfo != null)
                    {
                        assetsObjectsToViki[i].setContentPath(contentInfo.getContentPath());
                    }
                    else
                    {
                        contentInfo = rendInfo.getPreviewContent();
                        if(contentInfo != null)
                        {
                            assetsObjectsToViki[i].setContentPath(contentInfo.getContentPath());
                        }
                        else
                          failedAssets.add(assetsObjectsToViki[i].getName() + "(v." + assetsObjectsToViki[i].getVersion() + ")");
                    }
                }
            }

        }

        // Entries are joined with ";  ", so two failures give "a.psd(v.2);  b.ai(v.1)", with no
        // separator after the last entry.
        if(failedAssets.size() > 0)
        {
            StringBuilder failedFiles = new StringBuilder();
            int i=0;
            for(String failedAsset : failedAssets)
            {
                failedFiles.append(failedAsset);
                ++i;
                if(i < failedAssets.size())
                    failedFiles.append(";  ");
            }
            // This is thrown before any reviewer update, so a rendition failure leaves the
            // reviewer's status and start date unchanged.
            throw new BaseTeamsException("message.error.creative.review.no-renditions : ", "Failed to get the preview proxy or preview rendition for the following files : " + failedFiles.toString());
        }

        // This runs only after every asset has a rendition path, and like the rendition check it
        // throws before any storage update.
        validateFileFormat(assetsObjectsToViki);

        UserIdentifier userId = session.getUserId();
        CreativeReviewUserEntity userEntity = null;
        // move the reviewer from status 1001 to 1002 and record the start date
        log.trace(">>>ExecuteTask. GetReviewerForReviewTask");
        userEntity = CreativeReviewStorageManager.getInstance().getReviewer(_creativeReviewId, userId, request.getStorageContext() );
        // Only the change from status 1001 to 1002 is made. A reviewer who is already in another
        // status, or who has no entity, keeps the existing status and start date, so opening the
        // review again does not reset the start date.
        if(userEntity != null && userEntity.getStatusId() == 1001)
        {
            userEntity.setStatusId(1002);
            userEntity.setStartDate(new Date());
            CreativeReviewStorageManager.getInstance().updateReviewer(userEntity,request.getStorageContext());
        }
        CreativeReviewStorageManager.getInstance().getReviewerRoleList(request.getStorageContext());

        // The reviewer passed to the proof session comes from this sub-task, which runs under the
        // caller's session and the same request.
        GetReviewerForReviewTask task = new GetReviewerForReviewTask(_creativeReviewId, userId);
        TaskResult<Reviewer> reviewer_res = task.execute(request, session);
        Reviewer user = reviewer_res.getResultObject();

        CreativeReviewEntity reviewEntity = CreativeReviewStorageManager.getInstance().
                retrieveCreativeReviewById(_creativeReviewId,session.getUserId(),request.getStorageContext());
        // viewOnly ends up true when either the review status or the reviewer status calls for it,
        // and neither check can set it back to false.
        boolean viewOnly = false;
        Integer currentStatus = reviewEntity.getCreativeReview().getStatus();
        // review status 3 opens the session view-only
        if(3 == currentStatus)
            viewOnly = true;

        // reviewer status 1003 opens the session view-only
        if(user.getStatusType() != null && user.getStatusType().getId() == 1003)
            viewOnly = true;

        // get statelist
        List<ReviewApprovalState> approvalStateList = LookupDomainUtil.getApprovalStateList(session);

        // The assets, including any older versions, are handed over in the order of the second
        // retrieval, each with the content path chosen above.
        CreativeReviewLaunchObject launchObj = VikiServiceImpl.CreateProofSession(user, _creativeReviewId, assetsObjectsToViki, approvalStateList, viewOnly, session);
        // A launch object without a review URL counts as a failed session, and no result is
        // returned or event sent.
        if(launchObj.getReviewURL() == null)
            throw new BaseTeamsException("message.error.creative.review.vproof-session", null);
        TaskResult<CreativeReviewLaunchObject> r = new TaskResult<CreativeReviewLaunchObject>();
        r.setResultObject(launchObj);
        log.trace("Creative Review  Launch URL: " + launchObj.getReviewURL());


        // The review is read again here only to supply its name to the event.
        CreativeReviewEntity review = CreativeReviewStorageManager.getInstance()
                                .retrieveCreativeReviewById(_creativeReviewId, session.getUserId(), request.getStorageContext());
        // Send event
        if(!request.isEventSendingSuppressed())
            CreativeReviewEventUtil.sendReviewAssetsEvent(_creativeReviewId, review.getCreativeReview().getName(), session);
        
        log.trace("<<<ExecuteTask. ReviewAssetsTask");
        return r;
    }

    /**
     * Checks the extension of each asset's content path against the configured list, upper-casing
     * it first, so "proof.pdf" is looked up as "PDF". It collects every non-matching asset as
     * name(v.version) and throws one exception that lists them all, joined with ";  " in the same
     * way as the rendition failures.
     */
    private void validateFileFormat(AssetObject[] assets) throws BaseTeamsException
    {
        List<String> failedAssets = new ArrayList<String>();
        for(AssetObject asset : assets)
        {
            String ext = FilenameUtils.getExtension(asset.getContentPath());
            if(!FILE_EXTENSIONS_SUPPORTED_BY_VPROOF.contains(ext.toUpperCase()))
                failedAssets.add(asset.getName() + "(v." + asset.getVersion() + ")");
        }
        if(failedAssets.size() > 0)
        {
            StringBuilder failedFiles = new StringBuilder();
            int i=0;
            for(String failedAsset : failedAssets)
            {
                failedFiles.append(failedAsset);
                ++i;
                if(i < failedAssets.size())
                    failedFiles.append(";  ");
            }
            throw new BaseTeamsException("message.error.creative.review.file-not-supported : ", "The following files have renditions which are not supported : " + failedFiles.toString());
        }
    }


    /**
     * Rejects a task that was built with a null review id.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
                                                SecuritySession session) throws BaseTeamsException
    {

        super.assertParameterNotNull("reviewId", _creativeReviewId);
    }


}
