/*
 * Storage wrapper around a review job space object that keeps a copy of the space's id when it is
 * built from a non-null space.
 */
package com.eldanex.server.reviewjob.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobHightailSpace;
import com.eldanex.server.common.entity.TeamsEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReviewJobHightailSpaceEntity implements TeamsEntity
{
	private final static Log log = LogFactory.getLog(ReviewJobHightailSpaceEntity.class);

	private ReviewJobHightailSpace _hightailSpace = null;

	public ReviewJobHightailSpace getHightailSpace()
	{
		return _hightailSpace;
	}

	public void setHightailSpace( ReviewJobHightailSpace hightailSpace )
	{
		_hightailSpace = hightailSpace;
	}

	/**
	 * Set only by the one-argument constructor. setHightailSpace leaves it as it was, and the
	 * no-argument constructor leaves it null even though it creates an empty space.
	 */
	private String _id;

	/**
	 * Protected, so only this package and subclasses can read the copied id.
	 */
	protected String getId()
	{
		return _id;
	}

	/**
	 * Always returns null; the copied id is exposed only through getId.
	 */
	@Override
	public TeamsIdentifier getEntityId()
	{
		return null;
	}

	public ReviewJobHightailSpaceEntity(ReviewJobHightailSpace hightailSpace)
	{
		log.debug("ReviewJobHightailSpaceEntity");
		_hightailSpace = hightailSpace;
		if ( _hightailSpace != null )
		{
			_id = _hightailSpace.getId();
		}
	}

	public ReviewJobHightailSpaceEntity()
	{
		_hightailSpace = new ReviewJobHightailSpace();
	}
}
