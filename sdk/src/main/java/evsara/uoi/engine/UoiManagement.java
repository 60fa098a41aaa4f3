/*
 * Serializable carrier that pairs an array of DeletedUoiInfo entries with a user id, an integer
 * error code and a flag allowing operations on assets locked by other users.
 */
package evsara.uoi.engine;

import java.io.Serializable;
import java.util.List;

/**
 * The uoi management of evsara.uoi.engine (the members its callers use).
 */
public class UoiManagement implements Serializable
{
	private static final long serialVersionUID = 1L;

	private DeletedUoiInfo[] uoiList;
	private String userId;
	private int errorCode;
	/**
	 * Starts false, and errorCode starts 0, until a setter runs.
	 */
	private boolean allowOperationsOnAssetsLockedByOtherUsers;

	/**
	 * Returns the stored array itself, not a copy, so a caller's changes to elements show through.
	 */
	public DeletedUoiInfo[] getUoiList()
	{
		return uoiList;
	}

	public void setUoiList(DeletedUoiInfo[] uoiList)
	{
		this.uoiList = uoiList;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public boolean isAllowOperationsOnAssetsLockedByOtherUsers()
	{
		return allowOperationsOnAssetsLockedByOtherUsers;
	}

	public void setAllowOperationsOnAssetsLockedByOtherUsers(boolean allowOperationsOnAssetsLockedByOtherUsers)
	{
		this.allowOperationsOnAssetsLockedByOtherUsers = allowOperationsOnAssetsLockedByOtherUsers;
	}

}
