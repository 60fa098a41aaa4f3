/*
 * Persists the link between a review job and an asset, keyed by the review job id and the asset's
 * original id. It also carries the date added, a version number, a per-job description and a
 * new-asset flag. populateEntityFromObject copies a ReviewJobAsset in, and
 * populateObjectFromEntity copies the same six values back out field for field. equals and
 * hashCode use only the two identifiers.
 */
package com.eldanex.server.reviewjob.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobAsset;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * persistent object for ReviewJobAsset
 *
 */
public class ReviewJobAssetEntity
  implements Serializable
{
  private TeamsIdentifier _reviewJobId;
  private TeamsIdentifier _originalId;
 
  /**
   * Defaults to the moment of construction; populateEntityFromObject overwrites it with the
   * source's date, even when that date is null.
   */
  private Date _dateAdded = Calendar.getInstance().getTime();
  /**
   * Starts at 1 until a version is set.
   */
  private int _version = 1;
  private String _assetJobDescription = null;
  private boolean _isNew = false;


  public void setReviewJobId(TeamsIdentifier reviewJobId)
  {
    _reviewJobId = reviewJobId;
  }

  public void setOriginalId(TeamsIdentifier logicalUoiId)
  {
    _originalId = logicalUoiId;
  }

  public void setDateAdded(Date dateAdded)
  {
      _dateAdded = dateAdded;
  }

  public void setVersion(int version)
  {
    _version = version;
  }

  public void setAssetJobDescription(String assetJobDescription)
  {
    _assetJobDescription = assetJobDescription;
  }

  public void setNewAsset(boolean isNew)
  {
    _isNew = isNew;
  }


  public TeamsIdentifier getReviewJobId()
  {
    return(_reviewJobId);
  }

  public TeamsIdentifier getOriginalId()
  {
    return(_originalId);
  }

  public Date getDateAdded()
  {
    return(_dateAdded);
  }

  public int getVersion()
  {
    return(_version);
  }

  public String getAssetJobDescription()
  {
    return(_assetJobDescription);
  }

  public boolean isNewAsset()
  {
    return(_isNew);
  }


  /**
	 * equals - compares assets by review/original_id
	 */
	public boolean equals(Object object) 
	{
	   boolean result = false;

	   if((object == null) || (object.getClass() != this.getClass())) 
	   {
		   result = false;
	   }
	   else 
	   {
		   ReviewJobAssetEntity rvAsset = (ReviewJobAssetEntity ) object;
		   // Both ids must be set on this entity; with either one null it equals no object.
		   if  (_reviewJobId != null && _reviewJobId.equals(rvAsset.getReviewJobId()) && 
				_originalId != null && _originalId.equals(rvAsset.getOriginalId()))
		   {
			   result = true;
		   }
	   }
	   return result;
	}
	
	
	/**
	 * Combines the two equality fields with the multiplier 31, and a null field contributes 0. For
	 * example, both ids null gives 31 * (31 * 1 + 0) + 0 = 961.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_reviewJobId == null) ? 0 : _reviewJobId.hashCode());
		result = prime * result
				+ ((_originalId == null) ? 0 : _originalId.hashCode());
		return result;
	}	
	
  public void populateEntityFromObject(TeamsIdentifier reviewJobId, ReviewJobAsset rvAsset)                                      
  {
	// An explicit reviewJobId takes precedence over the one carried by rvAsset. rvAsset must be
	// non-null in both branches, because its other fields are read unconditionally.
	if (reviewJobId != null)
	{
	    setReviewJobId(reviewJobId);
	}
	else
	{
	    setReviewJobId(rvAsset.getReviewJobId());		
	}
    setOriginalId(rvAsset.getOriginalId());
    setDateAdded(rvAsset.getDateAdded());
    setVersion(rvAsset.getVersion());
    setAssetJobDescription(rvAsset.getAssetJobDescription());
    setNewAsset(rvAsset.isNewAsset());
  }

  /**
   * populate object from entity
   */
  public ReviewJobAsset populateObjectFromEntity()
  {
    ReviewJobAsset object = new ReviewJobAsset();
    object.setReviewJobId(getReviewJobId());
    object.setDateAdded(getDateAdded());
    object.setAssetJobDescription(getAssetJobDescription());
    object.setVersion(getVersion());
    object.setNewAsset(isNewAsset());
    object.setOriginalId(getOriginalId());
    return(object);
  }

}
