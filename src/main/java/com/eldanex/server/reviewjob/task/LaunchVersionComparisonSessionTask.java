/*
 * Opens a review session for a set of asset versions and returns the launch object that carries
 * its review URL. It loads the assets with their content info and chooses for each one a preview
 * or PDF rendition, using configured MIME-type and content-type lists. It then checks each
 * rendition's file extension against a configured list and calls
 * VikiServiceImpl.CreateProofSession with the user's locale and the stored approval states.
 * Quick-review mode lowers the minimum asset count from two to one and opens without the compare
 * view. Rendition and extension failures are each gathered by asset name and version and raised
 * together as one BaseTeamsException.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.creativereview.CreativeReviewLaunchObject;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobAssetApprovalState;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetsForContextTask;
import com.eldanex.server.asset.content.task.RetrieveRenditionContentTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.system.task.RetrieveLocaleForUserTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.system.LocaleBundle;
import com.weldero.creativereview.viki.AssetObject;
import com.weldero.creativereview.viki.VikiServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LaunchVersionComparisonSessionTask extends TeamsTask<CreativeReviewLaunchObject>
{

    /**
     * The log.
     */
    private static final Log    log       = LogFactory
                                                  .getLog(LaunchVersionComparisonSessionTask.class);

    /**
     * Must be non-null, as validateRequestAndParameters asserts; executeTask casts each entry to
     * TeamsIdentifier.
     */
    private List<AssetIdentifier> _assetIds         = null;
    /**
     * False by default, so the one-argument constructor gives a comparison that needs at least two
     * assets and opens in compare view.
     */
    private boolean             _isQuickReview = false;

    public LaunchVersionComparisonSessionTask(List<AssetIdentifier> assetIds)
    {
        _assetIds = assetIds;
    }

    public LaunchVersionComparisonSessionTask(List<AssetIdentifier> assetIds,
            boolean isQuickReview)
    {
        _assetIds = assetIds;
        _isQuickReview = isQuickReview;
    }

    @Override
    protected TaskResult<CreativeReviewLaunchObject> executeTask(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>executeTask()");

        // Construct an asset selection context so we can use the generic
        // "retrieve task".
        AssetIdsSelectionContext assetIdSelectionContext = new AssetIdsSelectionContext();
        // setAssetIds takes TeamsIdentifier, so the ids are copied into a list of that type; the
        // cast in the loop throws ClassCastException for any id that is not a TeamsIdentifier.
        List<TeamsIdentifier> temp = new ArrayList<TeamsIdentifier>();
        
        for (AssetIdentifier assetId : _assetIds) {
            temp.add((TeamsIdentifier)assetId);
        }
        
        assetIdSelectionContext.setAssetIds(temp);

        AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
        // Requests that each asset be loaded with its content info, not just its core data.
        assetDataLoadRequest.setLoadAssetContentInfo(true);
        RetrieveAssetsForContextTask retrieveAssetsTask = new RetrieveAssetsForContextTask(
                assetIdSelectionContext, null, new Long(0), new Long(temp.size()),
                assetDataLoadRequest);
        TaskResult<AssetList> assetResult = retrieveAssetsTask.execute(
                request, session);
        AssetList assetArrayForCurUser = assetResult.getResultObject();

        // setup vproof session
        int minAssetsRequired = 2;
        boolean openInCompareView = true;
        // Quick review accepts a single asset and opens without compare view; a normal launch with
        // one asset fails the check below.
        if (_isQuickReview)
        {
            minAssetsRequired = 1;
            openInCompareView = false;
        }
        // A null result, a null asset list or too few assets all raise the same error; for
        // example, two ids that return only one asset fail unless this is a quick review.
        if (assetArrayForCurUser == null
                || assetArrayForCurUser.getAssets() == null
                || assetArrayForCurUser.getAssets().size() < minAssetsRequired)
        {
            throw new BaseTeamsException(
                    "message.error.reviewjob.no-compare-versions",
                    "Failed to get the asset versions to compare");
        }

        List<Asset> assetsListForCurUser = assetArrayForCurUser.getAssets();
        // The array is filled in the same order as the asset list, and i indexes both.
        AssetObject[] assetsObjectsToViki = new AssetObject[assetsListForCurUser.size()];
        List<String> failedAssets = new ArrayList<String>();
        int i = 0;
        // The setting is split on commas with no trimming, so "image/png, image/jpeg" yields "
        // image/jpeg", which never equals the MIME type "image/jpeg".
        List<String> mimeTypeListUsePreviewProxy = Arrays.asList(SystemSettingTaskHelper.getSystemSetting(
                "CREATIVEREVIEW",
                "VIKI",
                "USE_PREVIEW_PROXY_FOR_MIME_TYPE",
                "").split(","));
        List<String> mimeTypeListUseRenditionPDF = Arrays.asList(SystemSettingTaskHelper.getSystemSetting(
                "CREATIVEREVIEW",
                "VIKI",
                "USE_RENDITION_PDF_FOR_MIME_TYPE",
                "").split(","));

        for (Asset asset : assetsListForCurUser)
        {
            boolean usePreviewProxy = false;
            boolean useRenditionPdfProxy = false;
            assetsObjectsToViki[i] = new AssetObject(asset);
            // MIME-type lists are checked first, and the preview list wins when a MIME type
            // appears in both lists.
            if (mimeTypeListUsePreviewProxy.contains(asset.getMimeType()))
            {
                usePreviewProxy = true;
            }
            else if (mimeTypeListUseRenditionPDF.contains(asset.getMimeType()))
            {
                useRenditionPdfProxy = true;
            }
            else
            {
                // Content-type lists are read only when the MIME type matched neither list, and
                // they are read again for each such asset; both flags can end up true, and then
                // the preview branch below takes priority.
                List<String> contentTypeListUseRenditionPDF = Arrays.asList(SystemSettingTaskHelper.getSystemSetting(
                        "CREATIVEREVIEW",
                        "VIKI",
                        "USE_RENDITION_PDF_FOR_CONTENT_TYPE",
                        "").split(","));
                List<String> contentTypeListUsePreviewProxy = Arrays.asList(SystemSettingTaskHelper.getSystemSetting(
                        "CREATIVEREVIEW",
                        "VIKI",
                        "USE_PREVIEW_PROXY_FOR_CONTENT_TYPE",
                        "").split(","));
                usePreviewProxy = contentTypeListUsePreviewProxy.contains(asset.getContentType());
                useRenditionPdfProxy = contentTypeListUseRenditionPDF.contains(asset.getContentType());
            }
            // An asset that matches no list keeps the AssetObject built from it, gets no rendition
            // lookup and is never added to failedAssets.
            if (usePreviewProxy || useRenditionPdfProxy)
            {
                RenditionLoadRequest req = new RenditionLoadRequest();
                req.setRequestedFormat(ContentData.ContentDataSource.BYTE_ARRAY);
                if (usePreviewProxy)
                {
                    // A thumbnail is loaded as well, but only the preview content is used below.
                    req.setLoadThumbnail(true);
                    req.setLoadPreview(true);

                    TaskResult renditionResult = new RetrieveRenditionContentTask(
                            asset.getAssetId(), req, null)
                            .execute(request, session);

                    // The result object is cast to RenditionContentInfo with no type check.
                    RenditionContentInfo rendInfo = (RenditionContentInfo) renditionResult.getResultObject();
                    ContentInfo contentInfo = rendInfo.getPreviewContent();
                    if (contentInfo != null)
                    {
                        // The rendition's content manager id and path replace the AssetObject's
                        // values; validateFileFormat later reads this path's extension.
                        assetsObjectsToViki[i].setContentManagerId(contentInfo.getContentManagerId().getId());
                        assetsObjectsToViki[i].setContentPath(contentInfo.getContentPath());
                    }
                    else
                    {
                        // Failures are recorded as name plus version, for example "logo(v.3)".
                        failedAssets.add(assetsObjectsToViki[i].getName() + "(v."
                                + assetsObjectsToViki[i].getVersion() + ")");
                    }
                }
                else if (useRenditionPdfProxy)
                {
                    // The regular preview is requested together with the PDF preview, so the
                    // fallback below needs no second retrieval.
                    req.setLoadPdfPreview(true);
                    req.setLoadPreview(true);

                    TaskResult renditionResult = new RetrieveRenditionContentTask(
                            asset.getAssetId(), req, null)
                            .execute(request, session);

                    RenditionContentInfo rendInfo = (RenditionContentInfo) renditionResult.getResultObject();
                    ContentInfo contentInfo = rendInfo.getPdfPreviewContent();
                    if (contentInfo != null)
                    {
                        assetsObjectsToViki[i].setContentManagerId(contentInfo.getContentManagerId().getId());
                        assetsObjectsToViki[i].setContentPath(contentInfo.getContentPath());
                    }
                    else
                    {
                        //No PDF proxy. Try Preview proxy
                        contentInfo = rendInfo.getPreviewContent();
                        if (contentInfo != null)
                        {
                            assetsObjectsToViki[i].setContentManagerId(contentInfo.getContentManagerId().getId());
                            assetsObjectsToViki[i].setContentPath(contentInfo.getContentPath());
                        }
                        else
                        {
                            failedAssets.add(assetsObjectsToViki[i].getName() + "(v."
                                    + assetsObjectsToViki[i].getVersion() + ")");
                        }
                    }

                }

            }
            // i advances for every asset, including those that needed no rendition, so it stays
            // aligned with the array.
            i++;
        }
        // Every missing rendition is reported at once, e.g. two failures produce "a(v.1);
        // b(v.2)"; the separator goes only between entries because i counts the entries already
        // appended.
        if (failedAssets.size() > 0)
        {
            StringBuilder failedFiles = new StringBuilder();
            i = 0;
            for (String failedAsset : failedAssets)
            {
                failedFiles.append(failedAsset);
                i++;
                if (i < failedAssets.size())
                {
                    failedFiles.append(";  ");
                }
            }
            throw new BaseTeamsException(
                    "message.error.reviewjob.no-renditions : ",
                    "Failed to get the preview proxy or preview rendition for the following files : "
                            + failedFiles.toString());
        }
        // The extension check runs only after every asset has a resolved rendition.
        validateFileFormat(assetsObjectsToViki);

        // The participant passed to the session carries only the current user's id.
        ReviewJobParticipant user = new ReviewJobParticipant();
        user.setUserId(session.getUserId());
        RetrieveLocaleForUserTask retriveLocalTask = new RetrieveLocaleForUserTask();
        LocaleBundle localeBundle = retriveLocalTask.execute(
                request, session).getResultObject();
        // The user's locale string is passed to the session as its language code.
        String languageCode = localeBundle.getLocaleString();
        log.trace("Creative Review  Language Code: " + languageCode);
        // Approval states are read from storage with the request's storage context and handed to
        // the session as they are.
        List<ReviewJobAssetApprovalState> approvalStateList = ReviewJobStorageManager.getInstance()
                .getAssetApprovalStateList(request.getStorageContext());

        CreativeReviewLaunchObject launchObj = VikiServiceImpl
                .CreateProofSession(user, null, null, null, assetsObjectsToViki, approvalStateList, true, openInCompareView, languageCode, session);
        // A missing review URL is treated as a failed session creation and raised with a null
        // detail message.
        if (launchObj.getReviewURL() == null)
        {
            throw new BaseTeamsException(
                    "message.error.reviewjob.vproof-session", null);
        }
        TaskResult<CreativeReviewLaunchObject> r = new TaskResult<CreativeReviewLaunchObject>();
        r.setResultObject(launchObj);

        log.trace("Creative Review  Launch URL: "
                + launchObj.getReviewURL());

        log.trace("<<<ExecuteTask. CreateVersionComparisonTask");

        return r;
    }

    /**
     * The extension comes from FilenameUtils.getExtension (the text after the last dot), and both
     * it and the setting are uppercased, so "proof.Pdf" matches a setting of "pdf"; all
     * unsupported assets are gathered and thrown in one exception with the same ";  " joining as
     * executeTask.
     */
    private void validateFileFormat(AssetObject[] assets)
            throws BaseTeamsException
    {
        List<String> failedAssets = new ArrayList<String>();
        List<String> fileExtensionsSupportedByVproof = Arrays
                .asList(SystemSettingTaskHelper.getSystemSetting(
                        "CREATIVEREVIEW",
                        "VIKI",
                        "FILE_EXTENSIONS_SUPPORTED_BY_VPROOF",
                        "").toUpperCase().split(","));

        for (AssetObject asset : assets)
        {
            String ext = FilenameUtils.getExtension(asset.getContentPath());
            if (!fileExtensionsSupportedByVproof.contains(ext.toUpperCase()))
            {
                failedAssets.add(asset.getName() + "(v." + asset.getVersion()
                        + ")");
            }
        }
        if (failedAssets.size() > 0)
        {
            StringBuilder failedFiles = new StringBuilder();
            int i = 0;
            for (String failedAsset : failedAssets)
            {
                failedFiles.append(failedAsset);
                i++;
                if (i < failedAssets.size())
                {
                    failedFiles.append(";  ");
                }
            }
            throw new BaseTeamsException(
                    "message.error.reviewjob.file-not-supported : ",
                    "The following files have renditions which are not supported : "
                            + failedFiles.toString());
        }
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // Only null is rejected here; an empty list passes this check and then fails the
        // minimum-count check in executeTask.
        super.assertParameterNotNull("assetIds", _assetIds);
    }

}
