/*
 * Holds a review job and a string id, and copies the id onto the job whenever either one is set,
 * so they match whichever setter runs first. getEntityId wraps the id in a new TeamsIdentifier on
 * each call.
 */
package com.eldanex.server.creativereview.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a Creative Review job and keeps its id in sync with this entity's id.
 */
public class CreativeReviewEntity implements TeamsEntity {
    private static final Log log = LogFactory.getLog(CreativeReviewEntity.class);
    private CreativeReviewJobEntity _creativeReview;
    private String _id;

    @Override
    public TeamsIdentifier getEntityId() {
        return new TeamsIdentifier(_id);
    }

    public CreativeReviewJobEntity getCreativeReview() {
        return _creativeReview;
    }

    public void setCreativeReview(CreativeReviewJobEntity creativeReview) {
        _creativeReview = creativeReview;
        // A job set before any id keeps its own id until setId runs.
        if (_id != null) {
            getCreativeReview().setId(new TeamsIdentifier(_id));
        }
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
        // Setting the id before any job only stores it; setCreativeReview copies it later.
        if (_creativeReview != null) {
            _creativeReview.setId(new TeamsIdentifier(_id));
        }
    }
}
