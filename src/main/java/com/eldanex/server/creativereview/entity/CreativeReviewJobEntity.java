/*
 * Carries the state of one creative review job as a serializable bean. It holds the job's id, name
 * and folder, its owner, its type, priority, status and mode codes, and the timestamps and users
 * tied to its start, completion, closing and deletion. It also holds two boolean options about
 * rejected and approved assets. Every method is a plain getter or setter over its own field, with
 * no checks and no field derived from another, so callers must keep related fields in step
 * themselves. The class defines no equals or hashCode, so two instances compare by object identity
 * even when their ids match.
 */
package com.eldanex.server.creativereview.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.Date;

public class CreativeReviewJobEntity implements TeamsEntity, Serializable
{
    /**
     * Stays null when the no-argument constructor is used; only the one-argument constructor or
     * setId fills it.
     */
    private TeamsIdentifier        id;
    private String                 name;
    /**
     * The user id and the display string are held separately, and nothing here keeps initiatorName
     * in step with ownerUserId.
     */
    private UserIdentifier         ownerUserId;
    private String                 initiatorName;   
    private TeamsIdentifier        reviewItemId;
    private String                 folderName;
    private String                 description;      
    /**
     * These are boxed Integer codes, so each may be null when unset, where an int would read as 0.
     * Unboxing a null one at the caller throws NullPointerException.
     */
    private Integer                 type;
    private Integer                 priority;
    private Date                   created;
    private Date                   completed;
    private Date                   dueDate;
    private Integer                 status;
    private Integer                 mode;
    /**
     * The flag, the deleted date and deleteUserId are independent fields, and setting one does not
     * set the others.
     */
    private boolean                isDeleted;
    private String                 closingComments;   
    private UserIdentifier         closeUserId;      
    private UserIdentifier         deleteUserId;
    private UserIdentifier         startUserId;
    /**
     * Kept beside startUserId and started; all three are set separately, and nothing checks that
     * they agree.
     */
    private String                 startedUser;   
    private Date                   started;
    private Date                   deleted;
	/**
	 * Typed as a TeamsIdentifier, not the AssetIdentifier that the other entities in this package
	 * use for assets.
	 */
	private TeamsIdentifier        thumbnailAssetId;
	/**
	 * Primitive booleans read as false until set, so a new entity has both options off.
	 */
	private boolean                deleteRejectedAssets;
	private boolean                updateApprovedAssetsWithStatus;

    /**
     * Leaves every field at its default: references are null and the two option flags are false.
     */
    public CreativeReviewJobEntity() {}


    public CreativeReviewJobEntity( TeamsIdentifier id )
    {
        this.id = id;
    }
    
    
    public TeamsIdentifier getId()
    {
        return id;
    }

    
    public void setId( TeamsIdentifier id )
    {
        this.id = id;
    }
    
    
    public String getName()
    {
        return name;
    }

    
    public void setName( String name )
    {
        this.name = name;
    }
    
    
    public UserIdentifier getOwnerUserId()
    {
        return ownerUserId;
    }

    
    public void setOwnerUserId( UserIdentifier ownerUserId )
    {
        this.ownerUserId = ownerUserId;
    }

    
    public TeamsIdentifier getReviewItemId()
    {
        return reviewItemId;
    }

    
    public void setReviewItemId( TeamsIdentifier reviewItemId )
    {
        this.reviewItemId = reviewItemId;
    }

    
    public String getDescription()
    {
        return description;
    }

    
    public void setDescription( String description )
    {
        this.description = description;
    }

    
    public Integer getType()
    {
        return type;
    }

    
    public void setType( Integer type )
    {
        this.type = type;
    }

    
    public Integer getPriority()
    {
        return priority;
    }

    
    public void setPriority( Integer priority )
    {
        this.priority = priority;
    }

    
    public Date getDueDate()
    {
        return dueDate;
    }

    
    public void setCreated( Date created )
    {
        this.created = created;
    }


    public Date getCreated()
    {
        return created;
    }

    
    public void setCompleted( Date completed )
    {
        this.completed = completed;
    }


    public Date getCompleted()
    {
        return completed;
    }
    
    
    public void setDueDate( Date dueDate )
    {
        this.dueDate = dueDate;
    }

    
    public Integer getStatus()
    {
        return status;
    }

    
    public void setStatus( Integer status )
    {
        this.status = status;
    }

    
    public Integer getMode()
    {
        return mode;
    }

    
    public void setMode( Integer mode )
    {
        this.mode = mode;
    }

    
    public boolean getIsDeleted()
    {
        return isDeleted;
    }

    
    public void setIsDeleted( boolean isDeleted )
    {
        this.isDeleted = isDeleted;
    }


    public String getClosingComments()
    {
        return closingComments;
    }

    
    public void setClosingComments( String closingComments )
    {
        this.closingComments = closingComments;
    }


    public UserIdentifier getCloseUserId()
    {
        return closeUserId;
    }

    
    public void setCloseUserId( UserIdentifier closeUserId )
    {
        this.closeUserId = closeUserId;
    }

    
    public UserIdentifier getDeleteUserId()
    {
        return deleteUserId;
    }

    
    public void setDeleteUserId( UserIdentifier deleteUserId )
    {
        this.deleteUserId = deleteUserId;
    }


    public UserIdentifier getStartUserId()
    {
        return startUserId;
    }

    
    public void setStartUserId( UserIdentifier startUserId )
    {
        this.startUserId = startUserId;
    }
    
    
    public void setStarted( Date started )
    {
        this.started = started;
    }


    public Date getStarted()
    {
        return started;
    }


    public void setDeleted( Date deleted )
    {
        this.deleted = deleted;
    }


    public Date getDeleted()
    {
        return deleted;
    }


	public String getStartedUser() {
		return startedUser;
	}


	public void setStartedUser(String fullName) {
		this.startedUser = fullName;
	}


	public String getFolderName() {
		return folderName;
	}


	public void setFolderName(String name) {
		this.folderName = name;
	}


    public String getInitiatorName()
    {
        return initiatorName;
    }

    
    public void setInitiatorName(String fullName) 
    {
        this.initiatorName = fullName;
    }


	public TeamsIdentifier getThumbnailAssetId()
	{
		return this.thumbnailAssetId;
	}


	public void setThumbnailAssetId(TeamsIdentifier assetId) 
	{

		this.thumbnailAssetId = assetId;
	}


	public TeamsIdentifier getEntityId() 
	{
		return null;
	}


	public boolean getDeleteRejectedAssets() {
		return deleteRejectedAssets;
	}


	public void setDeleteRejectedAssets(boolean deleteRejectedAssets) {
		this.deleteRejectedAssets = deleteRejectedAssets;
	}


	public boolean getUpdateApprovedAssetsWithStatus() {
		return updateApprovedAssetsWithStatus;
	}


	public void setUpdateApprovedAssetsWithStatus(boolean updateApprovedAssetsWithStatus) 
	{
		this.updateApprovedAssetsWithStatus = updateApprovedAssetsWithStatus;
	}

}
