/*
 * Pairs a CascadingElement with a CascadingTableElementId. The one-argument constructor copies the
 * element's id, and setElement hands the stored id to an element that has none.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.CascadingTableElementId;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * The Class CascadingTableElementEntity.
 */
public class CascadingTableElementEntity implements TeamsEntity
{
	
	

	    private CascadingTableElementId id;
		private CascadingElement element;
		
		
		public CascadingTableElementEntity()
		{
		    
		}
		public CascadingTableElementEntity(CascadingElement element)
		{
		    // The element must be non-null, because its id is read at once.
		    this.element = element;
		    this.id = element.getId();
		}
		
		
		/**
		 * @return the element
		 */
		public CascadingElement getElement()
		{
			return element;
		}
		
		/**
		 * @param element the element to set
		 */
		public void setElement(CascadingElement element)
		{
			this.element = element;
			// An element that already carries an id keeps it, even if it differs from this
			// entity's id. When no id is stored, nothing is copied.
			if(id != null && this.element.getId() == null){this.element.setId(id);}
		}
		
		
		
		
		
		/**
		 * @return the id
		 */
		public CascadingTableElementId getId()
		{
			return id;
		}
		/**
		 * @param id the id to set
		 */
		public void setId(CascadingTableElementId id)
		{
			// Changing the id leaves the current element untouched, so the two can differ until
			// setElement runs again.
			this.id = id;
			
		}
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
		 */
		public TeamsIdentifier getEntityId()
		{
			return null;
		}

}
