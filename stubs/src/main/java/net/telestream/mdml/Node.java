// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of an MDML document: a tag with attributes, text and child elements, written out as XML; documents read back make each child the class its tag names.
 */
public class Node
{
	private static final Map<String, Class<? extends Node>> TYPES = new LinkedHashMap<String, Class<? extends Node>>();
	static
	{
		TYPES.put("message", Message.class);
		TYPES.put("envelope", Envelope.class);
		TYPES.put("to", To.class);
		TYPES.put("account", Account.class);
		TYPES.put("parcel", Parcel.class);
		TYPES.put("content", Content.class);
		TYPES.put("composite", Composite.class);
		TYPES.put("setup", Setup.class);
		TYPES.put("layer", Layer.class);
		TYPES.put("container", Container.class);
		TYPES.put("edit", Edit.class);
		TYPES.put("file", File.class);
		TYPES.put("parameter", Parameter.class);
		TYPES.put("protocol", Protocol.class);
		TYPES.put("connection", Connection.class);
		TYPES.put("product", Product.class);
		TYPES.put("factory", Factory.class);
		TYPES.put("action", Action.class);
		TYPES.put("failure", Failure.class);
	}

	private String tag;
	private String text;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<Node> children = new ArrayList<Node>();

	public Node()
	{
		this.tag = "node";
	}

	protected Node(String tag)
	{
		this.tag = tag;
	}

	protected String attr(String name)
	{
		return attributes.get(name);
	}

	protected void attr(String name, String value)
	{
		if (value == null)
		{
			attributes.remove(name);
		}
		else
		{
			attributes.put(name, value);
		}
	}

	protected String text()
	{
		return text;
	}

	protected void text(String text)
	{
		this.text = text;
	}

	protected <T extends Node> T add(T child)
	{
		children.add(child);
		return child;
	}

	protected <T extends Node> List<T> children(Class<T> type)
	{
		List<T> result = new ArrayList<T>();
		for (Node child : children)
		{
			if (type.isInstance(child))
			{
				result.add(type.cast(child));
			}
		}
		return result;
	}

	/** The first child of the type, made and added when there is none. */
	protected <T extends Node> T child(Class<T> type)
	{
		List<T> found = children(type);
		return found.isEmpty() ? add(newNode(type, null)) : found.get(0);
	}

	/** The last element of the type anywhere below this one, or null. */
	protected <T extends Node> T last(Class<T> type)
	{
		T result = null;
		for (Node child : children)
		{
			if (type.isInstance(child))
			{
				result = type.cast(child);
			}
			T below = child.last(type);
			if (below != null)
			{
				result = below;
			}
		}
		return result;
	}

	/**
	 * Adds a new child of the type under the tag.
	 */
	public Node createChild(Class<? extends Node> type, String tag)
	{
		return add(newNode(type, tag));
	}

	static <T extends Node> T newNode(Class<T> type, String tag)
	{
		try
		{
			T node = type.getDeclaredConstructor().newInstance();
			if (tag != null)
			{
				((Node) node).tag = tag;
			}
			return node;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot make a " + type.getName(), e);
		}
	}

	/**
	 * Reads an MDML document into this element (the root's attributes, text and children).
	 */
	protected void load(String xml)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			fill(this, doc.getDocumentElement());
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Not an MDML document: " + e.getMessage(), e);
		}
	}

	private static void fill(Node node, Element element)
	{
		node.tag = element.getTagName();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			node.attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			org.w3c.dom.Node item = list.item(i);
			if (item instanceof Element)
			{
				Element e = (Element) item;
				Class<? extends Node> type = TYPES.get(e.getTagName().toLowerCase());
				if (type == null)
				{
					type = Node.class;
				}
				Node child = newNode(type, null);
				fill(child, e);
				node.children.add(child);
			}
			else if (item.getNodeType() == org.w3c.dom.Node.TEXT_NODE || item.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE)
			{
				text.append(item.getNodeValue());
			}
		}
		String t = text.toString().trim();
		node.text = t.isEmpty() ? null : t;
	}

	/**
	 * @return the element as XML
	 */
	public String serialize()
	{
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	private void write(StringBuilder sb)
	{
		sb.append('<').append(tag);
		for (Map.Entry<String, String> a : attributes.entrySet())
		{
			sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		}
		if (children.isEmpty() && text == null)
		{
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (text != null)
		{
			sb.append(escape(text));
		}
		for (Node child : children)
		{
			child.write(sb);
		}
		sb.append("</").append(tag).append('>');
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public String toString()
	{
		return serialize();
	}
}
