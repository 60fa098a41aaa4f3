/*
 * Flat, mutable copy of a transformer instance, built by the static converter from a
 * TransformerInstance. The converter first checks whether the source is a DeliveryTemplate. Only
 * then does it set the type label to DeliveryTemplateEntity and copy the default file handling
 * template and the exceptions; otherwise those stay null. The common fields are copied next, with
 * list values turned into hash sets, which keep no order and collapse elements that are equal.
 */
package com.eldanex.server.transformer.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.export.templates.DeliveryTemplateException;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExtendedTransformerInstanceEntity
{

	private String	id;
	private String	name;
	private String	description;
	private TeamsIdentifier transformerId;
	private Set<TransformerInstanceValue>	attributeValues;
	private String	restriction;
				
	/**
	 * Defaults to TransformerInstanceEntity; the converter replaces it only for delivery
	 * templates.
	 */
	String transformerInstanceType = "TransformerInstanceEntity";
	
	private TeamsIdentifier defaultFileHandlingTemplate;	
	/**
	 * Stays null unless the converter was given a delivery template or the setter is called.
	 */
	private Set<DeliveryTemplateException> deliveryTemplateException = null;
	
	private boolean isDownloadable;
	
	
	
	public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public TeamsIdentifier getTransformerId()
	{
		return transformerId;
	}
	public void setTransformerId(TeamsIdentifier transformerId)
	{
		this.transformerId = transformerId;
	}
	public Set<TransformerInstanceValue> getAttributeValues()
	{
		return attributeValues;
	}
	public void setAttributeValues(Set<TransformerInstanceValue> attributeValues)
	{
		this.attributeValues = attributeValues;
	}
	public String getRestriction()
	{
		return restriction;
	}
	public void setRestriction(String restriction)
	{
		this.restriction = restriction;
	}
	
	
	public TeamsIdentifier getDefaultFileHandlingTemplate()
	{
		return defaultFileHandlingTemplate;
	}
	public void setDefaultFileHandlingTemplate(
			TeamsIdentifier defaultFileHandlingTemplate)
	{
		this.defaultFileHandlingTemplate = defaultFileHandlingTemplate;
	}

	public String getTransformerInstanceType()
	{
		return transformerInstanceType;
	}
	public void setTransformerInstanceType(String transformerInstanceType)
	{
		this.transformerInstanceType = transformerInstanceType;
	}
	public boolean isDownloadable() {
		return isDownloadable;
	}
	public void setDownloadable(boolean isDownloadable) {
		this.isDownloadable = isDownloadable;
	}
	
	/**
	 * Allocates a new entity and fills it field by field. The source must not be null and its
	 * getId() must return non-null, or a NullPointerException is thrown.
	 */
	public static ExtendedTransformerInstanceEntity convertToExtendedTransformerInstanceEntity(TransformerInstance transformerInstance)
    {
		ExtendedTransformerInstanceEntity transformerInstanceEntity = new ExtendedTransformerInstanceEntity();
		//----To copy the transformer instance type( like delivery template, transformer instance etc)
		if(transformerInstance instanceof DeliveryTemplate ){
			transformerInstanceEntity.setTransformerInstanceType("DeliveryTemplateEntity");
			transformerInstanceEntity.setDefaultFileHandlingTemplate(( (DeliveryTemplate)transformerInstance).getDefaultFileHandlingTemplate());
			
			// Copying into a new HashSet detaches the entity from the template's own collection; a
			// null collection from the template makes the HashSet constructor throw
			// NullPointerException.
			Set<DeliveryTemplateException> setDTE =  new HashSet<DeliveryTemplateException>(( (DeliveryTemplate)transformerInstance).getDeliveryTemplateException());			
			
			transformerInstanceEntity.setDeliveryTemplateException(setDTE);
		}

		transformerInstanceEntity.setId(transformerInstance.getId().asString());
		transformerInstanceEntity.setDescription(transformerInstance.getDescription());
		transformerInstanceEntity.setName(transformerInstance.getName());

		transformerInstanceEntity.setRestriction(transformerInstance.getRestriction());
		transformerInstanceEntity.setDownloadable(transformerInstance.isDownloadable());
		List<TransformerInstanceValue> values = transformerInstance.getAttributeValues();
		// A null or empty list leaves attributeValues null, not an empty set, so readers of
		// getAttributeValues must handle null.
		if(values != null && values.size() > 0)
		{
			Set<TransformerInstanceValue> setValues = new HashSet<TransformerInstanceValue>(values);
			transformerInstanceEntity.setAttributeValues(setValues);
		}
		// The identifier object is stored as the source returns it, not copied.
		transformerInstanceEntity.setTransformerId(transformerInstance.getTransformerId());
		return transformerInstanceEntity;
    }
	
	public Set<DeliveryTemplateException> getDeliveryTemplateException() {
		return deliveryTemplateException;
	}
	public void setDeliveryTemplateException(
			Set<DeliveryTemplateException> deliveryTemplateException) {
		this.deliveryTemplateException = deliveryTemplateException;
	}
}
