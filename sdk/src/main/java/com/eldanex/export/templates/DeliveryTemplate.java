package com.eldanex.export.templates;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.transformer.TransformerInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * A delivery template: a transformer instance that delivers an export, with its default file handling template and the user groups it is withheld from.
 */
public class DeliveryTemplate extends TransformerInstance
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier defaultFileHandlingTemplate;
	private List<DeliveryTemplateException> deliveryTemplateException = new ArrayList<DeliveryTemplateException>();

	public DeliveryTemplate()
	{
	}

	public TeamsIdentifier getDefaultFileHandlingTemplate()
	{
		return defaultFileHandlingTemplate;
	}

	public void setDefaultFileHandlingTemplate(TeamsIdentifier defaultFileHandlingTemplate)
	{
		this.defaultFileHandlingTemplate = defaultFileHandlingTemplate;
	}

	/**
	 * @return the user groups that may not use the template
	 */
	public List<DeliveryTemplateException> getDeliveryTemplateException()
	{
		return deliveryTemplateException;
	}

	public void setDeliveryTemplateException(List<DeliveryTemplateException> deliveryTemplateException)
	{
		this.deliveryTemplateException = deliveryTemplateException;
	}
}
