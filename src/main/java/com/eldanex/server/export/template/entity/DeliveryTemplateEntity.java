package com.eldanex.server.export.template.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.templates.DeliveryTemplateException;
import com.eldanex.server.transformer.entity.TransformerInstanceEntity;

import java.util.Set;

/**
 * The entity object for Delivery Templates.  
 *  (This extends the TransformerInstance class with some DeliveryTemplate specific attributes.)
 *   
 */
public class DeliveryTemplateEntity extends TransformerInstanceEntity{
	
	/**
	 * This holds only the identifier of the file handling template, not the template itself, and
	 * it may be null.
	 */
	private TeamsIdentifier defaultFileHandlingTemplate;
    /**
     * This stays null until it is set, so callers must handle a null set as well as an empty one.
     */
    private Set<DeliveryTemplateException> deliveryTemplateException = null;
	

	/**
	 * Retrieves the default <code>defaultFileHandlingTemplate</code>
	 * associated with this <code>DeliveryTemplate</code>
	 * 
	 * @return TeamsIdentifier The default <code>FileHandlingTemplate</code>
	 * Id to use for this <code>DeliveryTemplate</code>
	 */
	public TeamsIdentifier getDefaultFileHandlingTemplate() {
		return defaultFileHandlingTemplate;
	}

	/**
	 * Sets the default <code>FileHandlingTemplate</code> to use for
	 * this <code>DeliveryTemplate</code>
	 * 
	 * @param defaultFileHandlingTemplate
	 *            Id of the <code>FileHandlingTemplate</code>
	 */
	public void setDefaultFileHandlingTemplate(
			TeamsIdentifier defaultFileHandlingTemplate) {
		this.defaultFileHandlingTemplate = defaultFileHandlingTemplate;
	}

    /**
     * Returns a collection of <code>DeliveryTemplateException</code>
     * 
     * @return <code>DeliveryTemplateException</code>collection
     */
    public Set<DeliveryTemplateException> getDeliveryTemplateException() {
        return deliveryTemplateException;
    }

    /**
     * Set a collection of <code>DeliveryTemplateException</code>
     * 
     * @param deliveryTemplateException
     *            A collection of
     *            <code>DeliveryTemplateException</code>
     */
    public void setDeliveryTemplateException(
            Set<DeliveryTemplateException> deliveryTemplateException) {
        this.deliveryTemplateException = deliveryTemplateException;
    }

    
}
