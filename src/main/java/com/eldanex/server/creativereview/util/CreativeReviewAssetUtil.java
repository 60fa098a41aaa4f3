/*
 * Helpers that move creative review data between storage entities and the objects handed to
 * callers. getAssetId resolves one version of an asset through AssetEntityStorageManager.
 * getReviewAssetApprovalInfoMap picks asset versions according to a system setting and turns each
 * stored approval into a ReviewAssetApprovalInfo through the private createAssetApprovalInfo
 * overloads. reviewObjectToJobEntity and jobEntityToReviewObject convert between CreativeReview
 * and CreativeReviewJobEntity; the second resolves lookup ids against lists read from
 * CreativeReviewStorageManager and runs RetrieveReviewThumbnailTask. Every method is static and
 * the class holds no state besides its logger.
 */
package com.eldanex.server.creativereview.util;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.creativereview.CreativeReview;
import com.eldanex.creativereview.CreativeReviewConstants;
import com.eldanex.creativereview.CreativeReviewNotification;
import com.eldanex.creativereview.ReviewApprovalState;
import com.eldanex.creativereview.ReviewAssetApprovalInfo;
import com.eldanex.creativereview.ReviewMode;
import com.eldanex.creativereview.ReviewPriority;
import com.eldanex.creativereview.ReviewStatus;
import com.eldanex.creativereview.ReviewType;
import com.eldanex.creativereview.ReviewUserStatus;
import com.eldanex.creativereview.Reviewer;
import com.eldanex.creativereview.ReviewerRole;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.creativereview.entity.CreativeReviewJobEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserAssetApprovalEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewUserAssetVotingApprovalEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewUserEntity;
import com.eldanex.server.creativereview.task.RetrieveReviewThumbnailTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreativeReviewAssetUtil {
    /**
     * Find the asset id of the given version of an asset
     * 
     * @param originalAssetId
     * @param version
     * @return assetId with given version otherwise null
     * @throws BaseTeamsException
     */
    public static AssetIdentifier getAssetId(String originalAssetId, int version, TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        // The storage call takes an array, so the single original id is wrapped in a one-element
        // array.
        AssetIdentifier[] assetIdentifiers = new AssetIdentifier[1];
        assetIdentifiers[0] = new AssetIdentifier(originalAssetId);

        AssetEntity[] assetEntities = AssetEntityStorageManager.getInstance().getAllVersionsByOriginalIdForAssets(
                assetIdentifiers, request.getStorageContext(), session);

        // Returns the id of the first entity whose version number equals the requested one; when
        // no version matches, or the array is empty, the method returns null rather than throwing.
        for (AssetEntity asset : assetEntities) {
            Asset currentAsset = asset.getAsset();
            if (currentAsset.getVersion() == version) {
                return currentAsset.getAssetId();
            }
        }
        return null;
    }

    private static final Log log = LogFactory.getLog(CreativeReviewAssetUtil.class);

    /**
     * Construct Map for ReviewAssetApprovalInfo
     * 
     * @param versionList
     * @param reviewAsset
     * @param creativeReviewId
     * @param context
     * @param session
     * @return Map<Integer,ReviewAssetApprovalInfo>
     * @throws BaseTeamsException
     */
    public static Map<Integer, ReviewAssetApprovalInfo> getReviewAssetApprovalInfoMap(List<AssetEntity> versionList,
            Asset reviewAsset, TeamsIdentifier creativeReviewId, StorageContext context, SecuritySession session )
            throws BaseTeamsException {
        Map<Integer, ReviewAssetApprovalInfo> approvalInfoMap = new HashMap<Integer, ReviewAssetApprovalInfo>();
        // The integer read here selects one of three branches below: exactly 1, exactly 0, or any
        // other number.
        int numberOfPreviousVersionForReview = SystemSettingTaskHelper.getIntSystemSetting("CREATIVEREVIEW", "VIKI",
                "NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW", 0);

        // With the setting at 1 only versionList.get(0) is examined, with no comparison against
        // reviewAsset's version; the list must be non-empty, since get(0) on an empty list throws
        // IndexOutOfBoundsException.
        if (numberOfPreviousVersionForReview == 1) {
            Asset latestVersion = versionList.get(0).getAsset();

            int latestVersionNumber = latestVersion.getVersion();

            CreativeReviewUserAssetApprovalEntity userAssetApprovalEntity = CreativeReviewStorageManager.getInstance()
                    .getUserAssetApprovalState(creativeReviewId, latestVersion.getAssetId(), latestVersionNumber,
                            context);

            // A version without a stored approval entity gets no map entry, so a missing key means
            // no approval entity was found for that version.
            if (userAssetApprovalEntity != null) {
                approvalInfoMap.put(new Integer(latestVersionNumber), createAssetApprovalInfo(userAssetApprovalEntity,
                        session, context));
            }
        } else if (numberOfPreviousVersionForReview == 0) {
            // With 0, every entry in versionList whose version is at or above the reviewed asset's
            // version is looked up, with no limit on how many.
            for (AssetEntity version : versionList) {
                if (version.getAsset().getVersion() >= reviewAsset.getVersion()) {
                    CreativeReviewUserAssetApprovalEntity userAssetApprovalEntity = CreativeReviewStorageManager
                            .getInstance().getUserAssetApprovalState(creativeReviewId,
                                    version.getAsset().getAssetId(), version.getAsset().getVersion(), context);

                    if (userAssetApprovalEntity != null) {
                        // Keys are version numbers, so two list entries with the same version
                        // leave only the later one's info in the map.
                        approvalInfoMap.put(new Integer(version.getAsset().getVersion()),
                                createAssetApprovalInfo(userAssetApprovalEntity, session, context));
                    }
                }

            }
        } else {
            // Any other value caps the scan at the first N entries and still skips versions below
            // reviewAsset's version. For example, N = 3 with versions [5, 4, 3, 2] and a reviewed
            // version of 4 looks at 5, 4 and 3 but queries approvals only for 5 and 4. A negative
            // N makes the loop run zero times and returns an empty map.
            for (int j = 0; j < numberOfPreviousVersionForReview && j < versionList.size(); j++) {
                AssetEntity version = versionList.get(j);

                if (version.getAsset().getVersion() >= reviewAsset.getVersion()) {
                    CreativeReviewUserAssetApprovalEntity userAssetApprovalEntity = CreativeReviewStorageManager
                            .getInstance().getUserAssetApprovalState(creativeReviewId,
                                    version.getAsset().getAssetId(), version.getAsset().getVersion(), context);

                    if (userAssetApprovalEntity != null) {
                        approvalInfoMap.put(new Integer(version.getAsset().getVersion()),
                                createAssetApprovalInfo(userAssetApprovalEntity, session, context));
                    }
                }

            }
        }

        return approvalInfoMap;
    }

    /**
     * Builds the caller-facing approval record: id and name come from looking up the stored
     * approval state id, while approver name and timestamp are copied from the entity.
     */
    private static ReviewAssetApprovalInfo createAssetApprovalInfo(
            CreativeReviewUserAssetApprovalEntity userAssetApprovalEntity, SecuritySession session,
            StorageContext storageContext ) throws BaseTeamsException {
        ReviewApprovalState approvalState = LookupDomainUtil.getApprovalStateById(userAssetApprovalEntity
                .getApprovalStateId(), session, storageContext);

        ReviewAssetApprovalInfo approvalInfo = new ReviewAssetApprovalInfo();

        approvalInfo.setId(approvalState.getId());
        approvalInfo.setName(approvalState.getName());
        approvalInfo.setApprovalUser(userAssetApprovalEntity.getApproverFullName());
        approvalInfo.setApprovalDate(userAssetApprovalEntity.getApprovalTimestamp());

        return approvalInfo;
    }

    /**
     * Same mapping as the overload above, but it reads from a voting approval entity; Java picks
     * the overload by the static type of the first argument.
     */
    private static ReviewAssetApprovalInfo createAssetApprovalInfo(
            CreativeReviewUserAssetVotingApprovalEntity userAssetVotingApprovalEntity, SecuritySession session,
            StorageContext storageContext ) throws BaseTeamsException {
        ReviewApprovalState approvalState = LookupDomainUtil.getApprovalStateById(userAssetVotingApprovalEntity
                .getApprovalStateId(), session, storageContext);

        ReviewAssetApprovalInfo approvalInfo = new ReviewAssetApprovalInfo();

        approvalInfo.setId(approvalState.getId());
        approvalInfo.setName(approvalState.getName());
        approvalInfo.setApprovalUser(userAssetVotingApprovalEntity.getApproverFullName());
        approvalInfo.setApprovalDate(userAssetVotingApprovalEntity.getApprovalTimestamp());

        return approvalInfo;
    }

    /**
     * Convert a review object into a job entity, using default ids for a
     * missing mode, priority, status or type.
     * 
     * @param review
     * @return the job entity
     * @throws BaseTeamsException
     */
    public static CreativeReviewJobEntity reviewObjectToJobEntity(CreativeReview review) throws BaseTeamsException {

        // Fields are copied one to one; only mode, priority, status and type are translated, from
        // lookup objects to their ids.
        CreativeReviewJobEntity job = new CreativeReviewJobEntity();

        job.setCloseUserId(review.getCloseUserId());
        job.setClosingComments(review.getClosingComments());
        job.setCompleted(review.getCompleted());
        job.setCreated(review.getCreated());
        job.setDeleted(review.getDeleted());
        job.setDeleteRejectedAssets(review.getDeleteRejectedAssets());
        job.setDeleteUserId(review.getDeleteUserId());
        job.setDescription(review.getDescription());
        job.setDueDate(review.getDueDate());
        job.setId(review.getId());
        job.setIsDeleted(review.getIsDeleted());

        // Set the mode.
        if (review.getMode() != null) {
            // The lookup object's id is stored; when the review has no mode, id 1 is written
            // instead, and priority, status and type below fall back to 2, 1 and 1 in the same
            // way.
            job.setMode(review.getMode().getId());
        } else {
            job.setMode(1);
        }

        job.setName(review.getName());
        job.setOwnerUserId(review.getOwnerUserId());

        // Set the priority.
        if (review.getPriority() != null) {
            job.setPriority(review.getPriority().getId());
        } else {
            job.setPriority(2);
        }

        job.setReviewItemId(review.getReviewItemId());
        job.setStarted(review.getStarted());
        job.setStartUserId(review.getStartUserId());

        // Set the status.
        if (review.getStatus() != null) {
            job.setStatus(review.getStatus().getId());
        } else {
            job.setStatus(1);
        }

        job.setThumbnailAssetId(review.getThumbnailAssetId());

        // Set the type.
        if (review.getType() != null) {
            job.setType(review.getType().getId());
        } else {
            job.setType(1);
        }

        job.setUpdateApprovedAssetsWithStatus(review.getUpdateApprovedAssetsWithStatus());

        return job;
    }

    /**
     * Convert a job entity into a review object. We can convert the reviewer
     * of the current session or none of the users.
     * 
     * @param job
     * @param reviewerFlag
     * @param request
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public static CreativeReview jobEntityToReviewObject(CreativeReviewJobEntity job,
            CreativeReviewConstants.REVIEWER_RETRIEVAL reviewerFlag, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        // Get all the review look-up types.
        List<ReviewPriority> priorityList = CreativeReviewStorageManager.getInstance().getPriorityList(
                request.getStorageContext());
        // These lookup lists, together with priorityList above, are read fresh on each call; the
        // role and user-status lists are used only when reviewerFlag is CURRENT.
        List<ReviewStatus> statusList = CreativeReviewStorageManager.getInstance().getStatusList(
                request.getStorageContext());
        List<ReviewUserStatus> userStatusList = CreativeReviewStorageManager.getInstance().getReviewerStatusList(
                request.getStorageContext());
        List<ReviewType> typeList = CreativeReviewStorageManager.getInstance().getReviewTypeList(
                request.getStorageContext());
        List<ReviewerRole> roleList = CreativeReviewStorageManager.getInstance().getReviewerRoleList(
                request.getStorageContext());
        List<ReviewMode> modeList = CreativeReviewStorageManager.getInstance().getReviewModeList(
                request.getStorageContext());

        CreativeReview review = new CreativeReview();

        // Plain fields are copied as they are; lookup-backed fields are resolved in the loops
        // below.
        review.setId(job.getId());
        review.setCreated(job.getCreated());
        review.setOwnerUserId(job.getOwnerUserId());
        review.setInitiatorName(job.getInitiatorName());
        review.setCloseUserId(job.getCloseUserId());
        review.setClosingComments(job.getClosingComments());
        review.setCompleted(job.getCompleted());
        review.setDeleted(job.getDeleted());
        review.setDeleteUserId(job.getDeleteUserId());
        review.setDescription(job.getDescription());
        review.setName(job.getName());
        review.setDueDate(job.getDueDate());
        review.setFolderName(job.getFolderName());
        review.setIsDeleted(job.getIsDeleted());
        review.setReviewItemId(job.getReviewItemId());
        review.setStarted(job.getStarted());
        review.setStartedUser(job.getStartedUser());
        review.setStartUserId(job.getStartUserId());
        review.setThumbnailAssetId(job.getThumbnailAssetId());
        review.setDeleteRejectedAssets(job.getDeleteRejectedAssets());
        review.setUpdateApprovedAssetsWithStatus(job.getUpdateApprovedAssetsWithStatus());

        // Set the status.
        for (ReviewStatus status : statusList) {
            // Each lookup loop keeps the first list entry whose id equals the job's stored id; if
            // none matches, setStatus (or setPriority, setType or setMode below) is never called
            // and the field keeps whatever value it had after construction.
            if (status.getId().equals(job.getStatus())) {
                review.setStatus(status);
                break;
            }
        }

        // Set the priority.
        for (ReviewPriority priority : priorityList) {
            if (priority.getId().equals(job.getPriority())) {
                review.setPriority(priority);
                break;
            }
        }

        // Set the type.
        for (ReviewType type : typeList) {
            if (type.getId().equals(job.getType())) {
                review.setType(type);
                break;
            }
        }

        // Set the mode.
        for (ReviewMode mode : modeList) {
            if (mode.getId().equals(job.getMode())) {
                review.setMode(mode);
                break;
            }
        }

        // Get the users.
        List<Reviewer> reviewers = new ArrayList<Reviewer>();

        // Pull in the user for the current session.
        if (reviewerFlag == CreativeReviewConstants.REVIEWER_RETRIEVAL.CURRENT) {
            // Only the CURRENT flag loads a reviewer, and only the session user's own record; with
            // any other flag, or when the session user is not a reviewer on this job, the review
            // gets an empty reviewers list.
            Reviewer reviewer = new Reviewer();

            CreativeReviewUserEntity user = CreativeReviewStorageManager.getInstance().getReviewer(job.getId(),
                    session.getUserId(), request.getStorageContext());

            if (user != null) {
                reviewer.setDueDate(user.getDueDate());
                reviewer.setFullName(user.getFullName());
                reviewer.setIsAdministrator(user.getIsAdmin());
                reviewer.setUserId(user.getUserId());
                reviewer.setFirstName(user.getFirstName());
                reviewer.setLastName(user.getLastName());

                // Get the role type.
                for (ReviewerRole role : roleList) {
                    // The role is matched through getRoleIdAsInteger and the status through getId
                    // against the ids stored on the reviewer record; an unmatched id leaves that
                    // field unset on the Reviewer.
                    if (role.getRoleIdAsInteger().equals(user.getRoleId())) {
                        reviewer.setRoleType(role);
                        break;
                    }
                }

                // Get the user status.
                for (ReviewUserStatus status : userStatusList) {
                    if (status.getId().equals(user.getStatusId())) {
                        reviewer.setStatusType(status);
                        break;
                    }
                }

                reviewers.add(reviewer);
            }

        }

        review.setReviewers(reviewers);

        // The thumbnail comes from running RetrieveReviewThumbnailTask with the same request and
        // session, so any exception it throws propagates out of this method, and its result object
        // is stored as returned.
        RetrieveReviewThumbnailTask retrieveThumbnailTask = new RetrieveReviewThumbnailTask(job.getId());
        TaskResult<ContentInfo> thumbnailResult = retrieveThumbnailTask.execute(request, session);

		review.setThumbnailInfo(thumbnailResult.getResultObject());

        // Setup the review notification settings.
        CreativeReviewNotification notificationSettings = CreativeReviewStorageManager.getInstance()
                .getReviewNotification(job.getId(), request.getStorageContext());

        // Without stored notification settings, the two notify flags on the review are left
        // untouched.
        if (notificationSettings != null) {
            review.setNotifyWhenNewAsset(notificationSettings.getNotifyWhenNewAsset());
            review.setNotifyWhenNewVersion(notificationSettings.getNotifyWhenNewVersion());
        }

        return review;
    }

}
