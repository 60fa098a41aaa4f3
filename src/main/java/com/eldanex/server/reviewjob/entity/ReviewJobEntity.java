/*
 * Wraps a ReviewJob together with a string id and keeps the two in step: whichever of setId and
 * setReviewJob is called second pushes the id into the ReviewJob as a TeamsIdentifier. getEntityId
 * reads the id back from the wrapped ReviewJob, so a ReviewJob must be set before it is called.
 */
package com.eldanex.server.reviewjob.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.server.common.entity.TeamsEntity;

public class ReviewJobEntity
    implements TeamsEntity, Cloneable
{
	private String _id = null;

	private ReviewJob _reviewJob = null;

	/**
   * @see java.lang.Object#clone()
   */
  public Object clone()
  {
    try
    {
      // Object.clone is shallow, so the clone shares the same ReviewJob instance as the original.
      return(super.clone());
    }
    catch(CloneNotSupportedException clnex)
    {
      clnex.printStackTrace();
      return(null);
    }
  }

  /*
	 * (non-Javadoc)
	 * 
	 * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
	 */
	public TeamsIdentifier getEntityId()
	{
		return (_reviewJob.getId());
	}

	/**
	 * The unique review job id.
	 */
	private String getId()
	{
		return (_id);
	}

	public void setId(String id)
	{
		_id = id;
		if (_reviewJob != null)
		{
			_reviewJob.setId(new TeamsIdentifier(id));
		}
	}

	public ReviewJob getReviewJob()
	{
		return _reviewJob;
	}
	
	public void setReviewJob(ReviewJob reviewJob)
	{
		_reviewJob = reviewJob;
		if (_reviewJob != null && _id != null)
		{
			_reviewJob.setId(new TeamsIdentifier(_id));
		}
	}
}
