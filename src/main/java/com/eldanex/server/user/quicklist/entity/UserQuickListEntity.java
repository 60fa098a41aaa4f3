package com.eldanex.server.user.quicklist.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.quicklist.UserQuickList;

import java.io.Serializable;

/**
 *  Quick list persistent entity 
 */
public class UserQuickListEntity implements TeamsEntity, Serializable
{
	/**
	 * The list's own id is kept in step with this entity's id by both setters, whichever is called
	 * first.
	 */
	private UserQuickList _userQuickList;
	private String _id;
	
	/**
	 * Get the TeamsIdentifier for this entity.
	 * @return
	 *  	Entity identifier
	 */
	@Override
	public TeamsIdentifier getEntityId()
	{
		// A new identifier object is built on every call, wrapping the current string id,
		// including when that id is null.
		return new TeamsIdentifier(_id);
	}
	
	/** 
	 * Get User Quick List
	 * @return	User Quick List
	 */
	public UserQuickList getUserQuickList() {
		return _userQuickList;
	}
	
	/** 
	 * Set User Quick List
	 * @param userQuickList 
	 */
	public void setUserQuickList(UserQuickList userQuickList) {
		_userQuickList = userQuickList;
		// Pushes the already-known id into the newly attached list so both agree.
		if (_id != null)
			getUserQuickList().setListId(new TeamsIdentifier(_id));
	}

	/** 
	 * Get Quick List Id
	 * @return Quick List Id
	 */
	public String getId() {
		return _id;
	}
	
	/** 
	 * Set Quick List Id
	 * @param id
	 */
	public void setId(String id) {
		_id = id;		
		// Mirrors setUserQuickList so the order in which the two setters run does not matter.
		if (_userQuickList != null)
			_userQuickList.setListId(new TeamsIdentifier(_id));
	}

}
