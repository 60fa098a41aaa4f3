package com.weldero.tag;

import com.eldanex.metadata.DomainValue;
import com.eldanex.user.UserIdentifier;

import java.util.Date;

/**
 * A tag as a value of the tags domain: its id is the value stored for an asset, its value the text
 * shown for it; it also says who made it, when, and whether it came from analysis (AI).
 */
public class TagData extends DomainValue {

	private static final long serialVersionUID = 1L;

	private TagType tagType;
	private UserIdentifier createdBy;
	private Date createdDate;

	/** The value stored for an asset (the domain value's field value). */
	public String getId() {
		return getFieldValue() == null ? null : getFieldValue().toString();
	}

	public void setId(String id) {
		setFieldValue(id);
	}

	/** The text shown for the tag (the domain value's display value). */
	public String getValue() {
		return getDisplayValue();
	}

	public void setValue(String value) {
		setDisplayValue(value);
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
