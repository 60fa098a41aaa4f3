/*
 * Storage wrapper for a review job file record that also keeps the record's review job id and
 * original asset id as separate fields, copied when it is built from a record.
 */
package com.eldanex.server.reviewjob.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobHightailFile;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

public class ReviewJobHightailFileEntity implements TeamsEntity,Serializable{
	private ReviewJobHightailFile reviewJobHightailFile;
	private TeamsIdentifier reviewJobId;
	private TeamsIdentifier originalAssetId;

    /**
     * Leaves all three fields null; unlike the sibling wrappers, it does not create an empty
     * payload object.
     */
    public ReviewJobHightailFileEntity() {}

    /**
     * Both ids are read only here; setReviewJobHightailFile does not update them, so callers that
     * swap the record must set the ids themselves.
     */
    public ReviewJobHightailFileEntity(ReviewJobHightailFile reviewJobHightailFile)
    {
        this.reviewJobHightailFile = reviewJobHightailFile;
        if (reviewJobHightailFile != null) {
            this.reviewJobId = reviewJobHightailFile.getReviewJobId();
            this.originalAssetId = reviewJobHightailFile.getOriginalAssetId();
        }
    }

    public ReviewJobHightailFile getReviewJobHightailFile() {
        return reviewJobHightailFile;
    }

    public void setReviewJobHightailFile(ReviewJobHightailFile reviewJobHightailFile) {
        this.reviewJobHightailFile = reviewJobHightailFile;
    }

    public TeamsIdentifier getReviewJobId() {
        return reviewJobId;
    }

    public void setReviewJobId(TeamsIdentifier reviewJobId) {
        this.reviewJobId = reviewJobId;
    }

    public TeamsIdentifier getOriginalAssetId() {
        return originalAssetId;
    }

    public void setOriginalAssetId(TeamsIdentifier originalAssetId) {
        this.originalAssetId = originalAssetId;
    }

    /**
     * Always returns null; the ids are reachable only through their own getters.
     */
    @Override
    public TeamsIdentifier getEntityId() {
        return null;
    }
}
