package com.eldanex.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.eldanex.entity.TeamsIdentifier;

/**
 * An ordered group of metadata elements (fields, table fields, tables, categories); the metadata
 * of an asset, and the base of tables, categories and models.
 */
public class MetadataCollection extends MetadataElement {

	private static final long serialVersionUID = 1L;

	private List<MetadataElement> _elements = new ArrayList<MetadataElement>();
	private int _legacyId;

	public MetadataCollection() {
	}

	public MetadataCollection(TeamsIdentifier id, String name) {
		super(id, name);
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	/** Legacy (numeric) id of the collection. */
	public int getLegacyId() {
		return _legacyId;
	}

	public void setLegacyId(int legacyId) {
		checkMutable();
		_legacyId = legacyId;
	}

	/** Appends an element; null is ignored. */
	public void addMetadataElement(MetadataElement element) {
		checkMutable();
		if (element != null) {
			_elements.add(element);
		}
	}

	/** Appends all elements of another collection. */
	public void addAll(MetadataCollection collection) {
		checkMutable();
		if (collection != null) {
			_elements.addAll(collection._elements);
		}
	}

	/** Removes the element wherever it stands in this collection or the collections inside it. */
	public void removeMetadataElement(MetadataElement element) {
		removeMetadataElement(element, true);
	}

	/**
	 * Removes the element from this collection; with recursive, also from the collections inside it.
	 * @return true when the element was found and removed
	 */
	public boolean removeMetadataElement(MetadataElement element, boolean recursive) {
		checkMutable();
		if (element == null) {
			return false;
		}
		for (Iterator<MetadataElement> it = _elements.iterator(); it.hasNext();) {
			MetadataElement e = it.next();
			if (e == element || (sameId(e, element) && e.getClass() == element.getClass())) {
				it.remove();
				return true;
			}
		}
		if (recursive) {
			for (MetadataElement e : _elements) {
				if (e instanceof MetadataCollection && ((MetadataCollection) e).removeMetadataElement(element, true)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Finds an element by id here or in any collection inside, table columns included; null when absent. */
	public MetadataElement findElementById(TeamsIdentifier id) {
		return findElementById(id, true);
	}

	/**
	 * Finds an element by id here or in the categories inside; the columns of tables are searched
	 * only with includeTableFields.
	 */
	public MetadataElement findElementById(TeamsIdentifier id, boolean includeTableFields) {
		if (id == null) {
			return null;
		}
		for (MetadataElement e : _elements) {
			if (id.equals(e.getId())) {
				return e;
			}
		}
		for (MetadataElement e : _elements) {
			if (e instanceof MetadataCollection && (includeTableFields || !(e instanceof MetadataTable))) {
				MetadataElement found = ((MetadataCollection) e).findElementById(id, includeTableFields);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The rows of the table field with the given id; null when the collection has no such table field. */
	public MetadataValue[] getValuesForTabularField(TeamsIdentifier fieldId) {
		MetadataElement e = findElementById(fieldId);
		return e instanceof MetadataTableField ? ((MetadataTableField) e).getValues() : null;
	}

	/** All fields (scalar fields and table columns) here and in the collections inside, in order. */
	public MetadataField[] getAllMetadataFields() {
		List<MetadataField> fields = new ArrayList<MetadataField>();
		collectFields(fields);
		return fields.toArray(new MetadataField[fields.size()]);
	}

	private void collectFields(List<MetadataField> fields) {
		for (MetadataElement e : _elements) {
			if (e instanceof MetadataField) {
				fields.add((MetadataField) e);
			} else if (e instanceof MetadataCollection) {
				((MetadataCollection) e).collectFields(fields);
			}
		}
	}

	/**
	 * The scalar fields and the tables here and in the categories inside, in order; table columns
	 * standing loose in a collection are not listed.
	 */
	public List<MetadataElement> getScalarFieldsAndMetadataTablesList() {
		List<MetadataElement> list = new ArrayList<MetadataElement>();
		collectScalarFieldsAndTables(list);
		return list;
	}

	private void collectScalarFieldsAndTables(List<MetadataElement> list) {
		for (MetadataElement e : _elements) {
			if (e instanceof MetadataTable) {
				list.add(e);
			} else if (e instanceof MetadataCollection) {
				((MetadataCollection) e).collectScalarFieldsAndTables(list);
			} else if (e.isField() && !e.isTabular()) {
				list.add(e);
			}
		}
	}

	/** True when this collection or one inside it holds at least one field. */
	public boolean containsFields() {
		for (MetadataElement e : _elements) {
			if (e.isField() || (e instanceof MetadataCollection && ((MetadataCollection) e).containsFields())) {
				return true;
			}
		}
		return false;
	}

	/** The direct elements, in order. */
	public MetadataElement[] getMetadataElements() {
		return _elements.toArray(new MetadataElement[_elements.size()]);
	}

	/** Replaces the direct elements. */
	public void setMetadataElements(List<? extends MetadataElement> elements) {
		checkMutable();
		_elements = elements == null ? new ArrayList<MetadataElement>() : new ArrayList<MetadataElement>(elements);
	}

	/** The direct elements as a list (a copy when the collection is immutable). */
	public List<MetadataElement> getMetadataElementList() {
		return isImmutable() ? new ArrayList<MetadataElement>(_elements) : _elements;
	}

	public void setMetadataElementList(List<? extends MetadataElement> elements) {
		setMetadataElements(elements);
	}

	/** Iterates over the direct elements. */
	public Iterator<MetadataElement> getMetadataElementIterator() {
		return getMetadataElementList().iterator();
	}

	/** Number of direct elements. */
	public int size() {
		return _elements.size();
	}

	public boolean isEmpty() {
		return _elements.isEmpty();
	}

	/** A copy holding the same elements in a list of its own. */
	@Override
	public Object clone() {
		MetadataCollection copy = (MetadataCollection) super.clone();
		copy._elements = new ArrayList<MetadataElement>(_elements);
		return copy;
	}

	/** The value of the field with the given id; null when the collection has no such field. */
	public MetadataValue getValueForField(TeamsIdentifier fieldId) {
		MetadataElement e = findElementById(fieldId);
		return e instanceof MetadataField ? ((MetadataField) e).getValue() : null;
	}

	/** Freezes the collection and everything inside it. */
	@Override
	public void makeImmutable() {
		super.makeImmutable();
		for (MetadataElement e : _elements) {
			e.makeImmutable();
		}
	}

	private static boolean sameId(MetadataElement a, MetadataElement b) {
		return a.getId() != null && a.getId().equals(b.getId());
	}
}
