/*
 * Pairs a review job task with the original id of an asset. It defines no equality or conversion
 * logic, and getEntityId returns null, so no single identifier is exposed.
 */
package com.eldanex.server.reviewjob.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

public class ReviewJobTaskAssetEntity
  implements TeamsEntity, Serializable
{
  private TeamsIdentifier _taskId;
  private TeamsIdentifier _originalId;
  
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
	 */
	public TeamsIdentifier getEntityId()
	{
		return null;
	}

	public TeamsIdentifier getTaskId()
  {
    return _taskId;
  }
  
  public void setTaskId(TeamsIdentifier taskId)
  {
    _taskId = taskId;
  }
  
  public void setOriginalId(TeamsIdentifier originalId)
  {
    _originalId = originalId;
  }
  
  public TeamsIdentifier getOriginalId()
  {
    return _originalId;
  }

}
