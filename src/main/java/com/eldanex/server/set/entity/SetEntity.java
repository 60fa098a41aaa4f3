package com.eldanex.server.set.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.set.Set;
import com.eldanex.set.SetElement;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Entity bean for the set table.
 */
public class SetEntity implements TeamsEntity
{
	/**
	 * The id of the set.
	 */
	private Long _id;

	/**
	 * The set object containing all information about this set.
	 */
	private Set _set;

	/**
	 * The elements of the set.
	 */
	private List<SetElement> _elements;

	/**
	 * Provides standard entity optimistic locking.
	 */
	private int _entityVersion;
	
	/**
	 * Constructs the entity bean object.
	 */
	public SetEntity()
	{		
		// Create a new list.
		_elements = new ArrayList<SetElement> ();
	}

	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
	 */
	public TeamsIdentifier getEntityId() {
		// A null _id, as on an entity not yet saved, is passed straight to the identifier
		// constructor.
		return new TeamsNumberIdentifier(_id);
	}
    
	/**
	 * @return Returns the elements.
	 */
	public List<SetElement> getElements() {
		return _elements;
	}
	/**
	 * @param elements The _elements to set.
	 */
	public void setElements(List<SetElement> elements) {
		this._elements = elements;
	}

	/**
	 * @return Returns the set.
	 */
	public Set getSet() {
		return _set;
	}
	/**
	 * @param set The _set to set.
	 */
	public void setSet(Set set) {
		this._set = set;
	}
	
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.entity.TeamsEntity#copyExtendedDataToTransferObject()
	 */
	public void copyExtendedDataToTransferObject () {
	    // The transfer object's list is reused when present and cleared first, so elements from an
	    // earlier copy never accumulate.
	    if ( _set.getElements() == null ) {
	       int size = _elements == null ? 0 : _elements.size();
	       
	        // Create a new list.
	        _set.setElements(new ArrayList<SetElement> (size));
		} else {
			_set.getElements().clear();
		}

		// Null entries are removed from _elements itself, not just from the copy, so the entity's
		// own list is changed too.
		if ( _elements != null) {
		    // Remove null entries from the list of set elements.
		    ListIterator<SetElement> iter = _elements.listIterator();
		    while ( iter.hasNext() ) {
		       SetElement se = iter.next();
		       if ( se == null ) {
		           iter.remove();
		       }
		    }
            _set.getElements().addAll(_elements);
            // The count is taken after nulls are removed, so it matches the copied list; a null
            // _elements gives a count of zero.
            _set.setNumberOfElements(_elements.size());
        }	
        else{
            _set.setNumberOfElements(0L);
        }
	}
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.entity.TeamsEntity#copyExtendedDataFromTransferObject()
	 */
	public void copyExtendedDataFromTransferObject () {
		// A Set with no id, as before creation, leaves _id unchanged instead of clearing it.
		if ( _set.getId() != null ) {
			this.setId(_set.getId().asLong());
		}

		// A fresh list is built each time, so later changes to the Set's list do not reach the
		// entity's list.
		_elements = new ArrayList<SetElement> ();
		
		if ( _set.getElements() != null) {
			_elements.addAll(_set.getElements());
		}
	}


	/**
	 * @return Returns the id.
	 */
	protected Long getId() {
		return _id;
	}
	
	/**
	 * @param id The _id to set.
	 */
	protected void setId(Long id) {
		this._id = id;
	}

}
