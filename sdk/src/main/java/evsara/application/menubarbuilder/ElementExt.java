package evsara.application.menubarbuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers of the menu bar builder: the text value held by an element.
 */
public class ElementExt
{
	/** Sets the element's text value: its text children are replaced by one text node. */
	public static void setNodeValue(Document document, Element element, String value)
	{
		NodeList children = element.getChildNodes();
		for (int i = children.getLength() - 1; i >= 0; i--)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				element.removeChild(child);
		}
		if (value != null)
			element.appendChild(document.createTextNode(value));
	}

	/** The element's text value (its text children joined), or null when it has none. */
	public static String getNodeValue(Element element)
	{
		StringBuilder value = null;
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				if (value == null)
					value = new StringBuilder();
				value.append(child.getNodeValue());
			}
		}
		return value == null ? null : value.toString();
	}
}
