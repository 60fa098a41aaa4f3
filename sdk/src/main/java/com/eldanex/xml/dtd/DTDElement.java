package com.eldanex.xml.dtd;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a {@link DTD}: its child elements (each written with its own cardinality operator,
 * joined by the order operator), or else a fixed content type such as " (#PCDATA)", or else EMPTY;
 * and its attributes.
 */
public class DTDElement
{
	private final String name;
	private final List<DTDElement> content = new ArrayList<DTDElement>();
	private final List<DTDAttribute> attributes = new ArrayList<DTDAttribute>();
	/** "", "?", "*" or "+" */
	private String cardinalityOperator = "";
	/** ", " (sequence) or " | " (choice) */
	private String orderOperator = ", ";
	private String dataType;

	public DTDElement(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void addContent(DTDElement child)
	{
		content.add(child);
	}

	public void addAttribute(DTDAttribute attribute)
	{
		attributes.add(attribute);
	}

	/**
	 * Sets how often the element may occur: after its name where it is a child, after its
	 * content group where it is declared.
	 */
	public void setCardinalityOperator(String cardinalityOperator)
	{
		this.cardinalityOperator = cardinalityOperator == null ? "" : cardinalityOperator;
	}

	public String getCardinalityOperator()
	{
		return cardinalityOperator;
	}

	public void setOrderOperator(String orderOperator)
	{
		this.orderOperator = orderOperator;
	}

	/**
	 * Sets the content written when the element has no child elements, e.g. " (#PCDATA)".
	 */
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	/**
	 * @return the ELEMENT declaration and, when the element has attributes, its ATTLIST
	 */
	String toDeclaration()
	{
		StringBuilder sb = new StringBuilder("<!ELEMENT ").append(name);
		if (!content.isEmpty())
		{
			sb.append(" (");
			for (int i = 0; i < content.size(); i++)
			{
				if (i > 0)
				{
					sb.append(orderOperator);
				}
				DTDElement child = content.get(i);
				sb.append(child.getName()).append(child.getCardinalityOperator());
			}
			sb.append(')').append(cardinalityOperator);
		}
		else if (dataType != null)
		{
			sb.append(dataType);
		}
		else
		{
			sb.append(" EMPTY");
		}
		sb.append(">\n");
		if (!attributes.isEmpty())
		{
			sb.append("<!ATTLIST ").append(name);
			for (DTDAttribute attribute : attributes)
			{
				sb.append("\n\t").append(attribute.toString());
			}
			sb.append(">\n");
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return toDeclaration();
	}
}
