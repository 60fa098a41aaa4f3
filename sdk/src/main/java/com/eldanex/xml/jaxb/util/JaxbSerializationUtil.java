package com.eldanex.xml.jaxb.util;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * Writes objects as XML and reads them back with JAXB (one context per class, kept); objects whose
 * class is no XML root element are wrapped in an element named after the class.
 */
public final class JaxbSerializationUtil
{
	private static final ConcurrentHashMap<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<Class<?>, JAXBContext>();

	private JaxbSerializationUtil()
	{
	}

	private static JAXBContext context(Class<?> type) throws JAXBException
	{
		JAXBContext context = CONTEXTS.get(type);
		if (context == null)
		{
			context = JAXBContext.newInstance(type);
			CONTEXTS.put(type, context);
		}
		return context;
	}

	/**
	 * @return the object as XML (formatted)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String serializeObjectToString(Object object) throws BaseTeamsException
	{
		try
		{
			Class<?> type = object.getClass();
			Object root = object;
			if (!type.isAnnotationPresent(XmlRootElement.class))
			{
				root = new JAXBElement(new QName(type.getSimpleName()), type, object);
			}
			Marshaller marshaller = context(type).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			StringWriter writer = new StringWriter();
			marshaller.marshal(root, writer);
			return writer.toString();
		}
		catch (JAXBException e)
		{
			throw new BaseTeamsException("message.error.xml.serialization", "Unable to write " + object.getClass().getName() + " as XML", e);
		}
	}

	/**
	 * @return the objects as XML, each an element of the root element with the given name
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String serializeObjectArrayToString(Object[] objects, String rootName) throws BaseTeamsException
	{
		try
		{
			ArrayHolder holder = new ArrayHolder();
			Class<?> itemType = objects == null ? Object.class : objects.getClass().getComponentType();
			List<Class<?>> types = new ArrayList<Class<?>>();
			types.add(ArrayHolder.class);
			types.add(itemType);
			holder.items = new ArrayList<Object>();
			if (objects != null)
			{
				for (Object item : objects)
				{
					if (item != null && !types.contains(item.getClass()))
					{
						types.add(item.getClass());
					}
					holder.items.add(item == null || item.getClass().isAnnotationPresent(XmlRootElement.class) ? item
							: new JAXBElement(new QName(item.getClass().getSimpleName()), item.getClass(), item));
				}
			}
			JAXBContext context = JAXBContext.newInstance(types.toArray(new Class<?>[types.size()]));
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			StringWriter writer = new StringWriter();
			marshaller.marshal(new JAXBElement<ArrayHolder>(new QName(rootName), ArrayHolder.class, holder), writer);
			return writer.toString();
		}
		catch (JAXBException e)
		{
			throw new BaseTeamsException("message.error.xml.serialization", "Unable to write " + rootName + " as XML", e);
		}
	}

	/**
	 * @return the object read from the XML: an instance of the class, or a JAXBElement holding one
	 *         when the class is no XML root element
	 */
	public static Object deserializeObjectFromString(String xml, Class<?> type) throws BaseTeamsException
	{
		return unmarshal(new StringReader(xml), type);
	}

	/**
	 * @return the object of the class read from the XML
	 */
	public static <T> T deserializeObjectFromReader(Reader reader, Class<T> type) throws BaseTeamsException
	{
		Object read = unmarshal(reader, type);
		return type.cast(read instanceof JAXBElement ? ((JAXBElement<?>) read).getValue() : read);
	}

	private static Object unmarshal(Reader reader, Class<?> type) throws BaseTeamsException
	{
		try
		{
			if (type.isAnnotationPresent(XmlRootElement.class))
			{
				return context(type).createUnmarshaller().unmarshal(reader);
			}
			return context(type).createUnmarshaller().unmarshal(new StreamSource(reader), type);
		}
		catch (JAXBException e)
		{
			throw new BaseTeamsException("message.error.xml.deserialization", "Unable to read " + type.getName() + " from XML", e);
		}
	}

	/** The element holding the items of an array written as XML. */
	static class ArrayHolder
	{
		@XmlAnyElement(lax = true)
		List<Object> items;
	}
}
