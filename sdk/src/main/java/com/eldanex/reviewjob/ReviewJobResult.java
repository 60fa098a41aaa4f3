/*
 * Collects the outcome of one review job operation: the ids that went through, one ReviewJobError
 * per failed id holding all its reasons, and participant ids with their errors. appendError looks
 * an element's error up through getError before creating one, so there is one error per id while
 * its reasons accumulate. The add methods recreate a list that a setter left null.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of a review job operation over several elements: the ids that went through and the errors of the others.
 */
public class ReviewJobResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ReviewJob reviewJob;
	private TeamsIdentifier reviewJobTaskId;
	private List<TeamsIdentifier> validIdList = new ArrayList<TeamsIdentifier>();
	private List<ReviewJobError> errorList = new ArrayList<ReviewJobError>();
	private List<ReviewJobParticipantSourceIdentifier> participantSourceIdList = new ArrayList<ReviewJobParticipantSourceIdentifier>();
	/**
	 * Keyed by ReviewJobParticipantSourceIdentifier, whose equals and hashCode use the user id and
	 * source id, so a key must not be changed after it is put in the map.
	 */
	private Map<ReviewJobParticipantSourceIdentifier, List<ReviewJobConstants.ERROR>> participantErrorMap = new HashMap<ReviewJobParticipantSourceIdentifier, List<ReviewJobConstants.ERROR>>();

	/**
	 * Records an element that went through.
	 */
	public void addValidId(TeamsIdentifier id)
	{
		if (validIdList == null)
		{
			validIdList = new ArrayList<TeamsIdentifier>();
		}
		// Appends without a duplicate check.
		validIdList.add(id);
	}

	/**
	 * Adds a reason to the error of this element, creating the error the first time.
	 */
	public void appendError(TeamsIdentifier id, ReviewJobConstants.ERROR reason)
	{
		// Looks the id up first, so a second failure of the same element lands on the same error;
		// appendError(x, A) then appendError(x, B) gives one error for x with reasons [A, B].
		ReviewJobError error = getError(id);
		if (error == null)
		{
			error = new ReviewJobError(id);
			if (errorList == null)
			{
				errorList = new ArrayList<ReviewJobError>();
			}
			errorList.add(error);
		}
		// Reasons keep call order and may repeat.
		error.getReasons().add(reason);
	}

	/**
	 * @return the error of this element, or null when it has none
	 */
	public ReviewJobError getError(TeamsIdentifier id)
	{
		// A null id never matches, so each appendError call with a null id adds a new error.
		if (errorList != null && id != null)
		{
			for (ReviewJobError error : errorList)
			{
				// Compared with equalsId in a linear scan over all errors.
				if (id.equalsId(error.getId()))
				{
					return error;
				}
			}
		}
		return null;
	}

	/**
	 * @return the ids of the elements that have errors
	 */
	public List<TeamsIdentifier> getErrorIdList()
	{
		// Builds a new list on each call, in error order; it is empty when there are no errors.
		List<TeamsIdentifier> ids = new ArrayList<TeamsIdentifier>();
		if (errorList != null)
		{
			for (ReviewJobError error : errorList)
			{
				ids.add(error.getId());
			}
		}
		return ids;
	}

	public ReviewJob getReviewJob()
	{
		return reviewJob;
	}

	public void setReviewJob(ReviewJob reviewJob)
	{
		this.reviewJob = reviewJob;
	}

	public TeamsIdentifier getReviewJobTaskId()
	{
		return reviewJobTaskId;
	}

	public void setReviewJobTaskId(TeamsIdentifier reviewJobTaskId)
	{
		this.reviewJobTaskId = reviewJobTaskId;
	}

	public List<TeamsIdentifier> getValidIdList()
	{
		return validIdList;
	}

	public void setValidIdList(List<TeamsIdentifier> validIdList)
	{
		this.validIdList = validIdList;
	}

	public List<ReviewJobError> getErrorList()
	{
		return errorList;
	}

	public void setErrorList(List<ReviewJobError> errorList)
	{
		this.errorList = errorList;
	}

	public List<ReviewJobParticipantSourceIdentifier> getParticipantSourceIdList()
	{
		return participantSourceIdList;
	}

	public void setParticipantSourceIdList(List<ReviewJobParticipantSourceIdentifier> participantSourceIdList)
	{
		this.participantSourceIdList = participantSourceIdList;
	}

	public Map<ReviewJobParticipantSourceIdentifier, List<ReviewJobConstants.ERROR>> getParticipantErrorMap()
	{
		return participantErrorMap;
	}

	public void setParticipantErrorMap(Map<ReviewJobParticipantSourceIdentifier, List<ReviewJobConstants.ERROR>> participantErrorMap)
	{
		this.participantErrorMap = participantErrorMap;
	}
}
