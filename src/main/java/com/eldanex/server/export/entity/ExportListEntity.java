/*
 * Maps an export list between the ExportList object and a flat set of fields. setExportList copies
 * an ExportList into the fields, getExportList builds a new ExportList back from them, and plain
 * accessors read or write each field on its own. The two conversions are the only methods that
 * read or write all the fields together.
 */
package com.eldanex.server.export.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.ExportList;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The ExportList entity. 
 */
public class ExportListEntity implements TeamsEntity {

    // ---- PRIVATE CLASS MEMBERS ---------------------------------------------------------------

	private static final Log log = LogFactory.getLog(ExportListEntity.class);
    
	// The base entity data
	private Long _id = null;
	private String _name = null;
	private Date _createDate = null;
	
	// The owner user id
	private String _userId = null;
	
	/**
	 * This field holds the value that ExportList exposes as its state, and the two conversions map
	 * one to the other.
	 */
	private Boolean _isPublic = null;
	private String _status = null;
	private Date _updateDate = null;
	private String _description = null;
	private String _notes = null;

    // ---- PUBLIC METHODS ---------------------------------------------------------------

    /**
     * Converts this entity to an <code>ExportList</code> object.
     *
     * @return the <code>ExportList</code> object
     */
    public ExportList getExportList() {
      // Builds a new ExportList on each call, so calling setters on the returned object does not
      // change this entity's fields.
      log.trace(">>>GetExportList");

      // Name, public flag, description and notes go through the constructor, and the remaining
      // fields are set on the object afterwards.
      ExportList exportList = new ExportList(_name, _isPublic, _description, _notes);

      // The id and the owner are wrapped in identifier objects here even when the stored field is
      // null.
      exportList.setId(new TeamsNumberIdentifier(_id));
      exportList.setCreateDate(_createDate);
      exportList.setOwnerUserId(new UserIdentifier(_userId));
      exportList.setState(_status);
      exportList.setUpdateDate(_updateDate);
      
      log.trace("<<<GetExportList");

      return exportList;
    }

    /**
     * Converts an <code>ExportList</code> to an ExportList entity.
     *
     * @param exportList the <code>ExportList</code> object
     */
    public void setExportList(ExportList exportList) {
        log.trace(">>>SetExportList");

        // A null argument returns at once and leaves every field as it was. Otherwise the id and
        // owner are unwrapped only when they are present, so a list without them gives null
        // fields.
        if (exportList == null) {
            return;
        }

		// The entity data
		_id = (exportList.getId() == null) ? null : exportList.getId().getTeamsNumberId();
		_name = exportList.getName();
		_createDate = exportList.getCreateDate();
		
		// Owner user id
		_userId = (exportList.getOwnerUserId() == null) ? null : exportList.getOwnerUserId().asString();
		_isPublic = exportList.isPublic();
		_status = exportList.getState();
		_updateDate = exportList.getUpdateDate();
		_description = exportList.getDescription();
		_notes = exportList.getNotes();
                
        log.trace("<<<SetExportList");
    }

    // ---- ACCESSORS ---------------------------------------------------------------
    
	public Long getId() {
		return _id;
	}
	public void setId(Long id) {
		_id = id;
	}
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
	public Date getCreateDate() {
		return _createDate;
	}
	public void setCreateDate(Date createDate) {
		_createDate = createDate;
	}
	public String getUserId() {
		return _userId;
	}
	public void setUserId(String userId) {
		_userId = userId;
	}
	public Boolean getIsPublic() {
		return _isPublic;
	}
	public void setIsPublic(Boolean public1) {
		_isPublic = public1;
	}
	public String getStatus() {
		return _status;
	}
	public void setStatus(String status) {
		_status = status;
	}
	public Date getUpdateDate() {
		return _updateDate;
	}
	public void setUpdateDate(Date updateDate) {
		_updateDate = updateDate;
	}
	public String getDescription() {
		return _description;
	}
	public void setDescription(String description) {
		_description = description;
	}
	public String getNotes() {
		return _notes;
	}
	public void setNotes(String notes) {
		_notes = notes;
	}

  /**
  * INTERFACE METHOD
  * @return always null
  * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
  */
  @Override
  public TeamsIdentifier getEntityId()
  {
    // The entity supplies no identifier through the TeamsEntity interface, so its numeric key is
    // available only through getId.
    return null;
  }
}
