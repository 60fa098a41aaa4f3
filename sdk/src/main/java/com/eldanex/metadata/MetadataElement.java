package com.eldanex.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;

import java.io.Serializable;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Base of every piece of a metadata structure: scalar fields, table fields, tables, categories and models.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ MetadataField.class, MetadataTableField.class, MetadataCollection.class, MetadataTable.class,
		MetadataCategory.class, MetadataModel.class })
public abstract class MetadataElement implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier _id;
	private String _name;
	private transient boolean _immutable;

	protected MetadataElement() {
	}

	protected MetadataElement(TeamsIdentifier id) {
		_id = id;
	}

	protected MetadataElement(TeamsIdentifier id, String name) {
		_id = id;
		_name = name;
	}

	public TeamsIdentifier getId() {
		return _id;
	}

	public void setId(TeamsIdentifier id) {
		checkMutable();
		_id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		checkMutable();
		_name = name;
	}

	/** True for metadata fields (scalar or tabular). */
	public boolean isField() {
		return false;
	}

	/** True for table fields and tables. */
	public boolean isTabular() {
		return false;
	}

	/** True for elements holding other elements (tables, categories, models). */
	public boolean isContainer() {
		return false;
	}

	/** True once the element has been frozen (shared, cached configuration objects). */
	public boolean isImmutable() {
		return _immutable;
	}

	/** Freezes this element; a frozen element refuses changes to its structure. */
	public void makeImmutable() {
		_immutable = true;
	}

	/** Lets a frozen element be changed again. */
	protected void unfreeze() {
		_immutable = false;
	}

	/** Throws when the element has been frozen. */
	protected void checkMutable() {
		if (_immutable) {
			throw new UnsupportedOperationException("Metadata element " + _id + " is immutable; change a clone of it");
		}
	}

	/** A shallow copy of the element that is not frozen. */
	@Override
	public Object clone() {
		try {
			MetadataElement copy = (MetadataElement) super.clone();
			copy._immutable = false;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Two elements of the same class are equal when their ids are equal. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass() || _id == null) {
			return false;
		}
		return _id.equals(((MetadataElement) obj)._id);
	}

	@Override
	public int hashCode() {
		return _id == null ? System.identityHashCode(this) : _id.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + _id + (_name == null ? "" : ", " + _name) + "]";
	}
}
