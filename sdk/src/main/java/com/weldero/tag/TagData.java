package com.weldero.tag;

import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * TagData value type of the tag area, carried between the server and its clients.
 */
public class TagData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String description;
	private String value;
	private TagType tagType;
	private UserIdentifier createdBy;
	private Date createdDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public TagType getTagType() {
		return tagType;
	}

	public void setTagType(TagType tagType) {
		this.tagType = tagType;
	}

	public UserIdentifier getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UserIdentifier createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}


}
