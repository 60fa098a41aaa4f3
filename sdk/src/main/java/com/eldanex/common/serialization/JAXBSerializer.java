package com.eldanex.common.serialization;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * JAXB serializer of beans to XML and back (one JAXB context per class, kept). A bean whose class is
 * no XML root element is written in an element named after its class. Failures come as
 * {@link DataBindingException}.
 */
public class JAXBSerializer implements BeanXMLSerializer
{
	private static final ConcurrentHashMap<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<Class<?>, JAXBContext>();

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

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object root(Object bean)
	{
		Class<?> type = bean.getClass();
		if (type.isAnnotationPresent(XmlRootElement.class) || bean instanceof JAXBElement)
		{
			return bean;
		}
		String name = type.getSimpleName();
		name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
		return new JAXBElement(new QName(name), type, bean);
	}

	private static Marshaller marshaller(Object bean) throws JAXBException
	{
		Marshaller marshaller = context(bean.getClass()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		return marshaller;
	}

	/**
	 * @return the XML of the object, or null for null
	 */
	public String serialize(Object object)
	{
		if (object == null)
		{
			return null;
		}
		try
		{
			StringWriter writer = new StringWriter();
			marshaller(object).marshal(root(object), writer);
			return writer.toString();
		}
		catch (JAXBException e)
		{
			throw new DataBindingException("Unable to serialize " + object.getClass().getName(), e);
		}
	}

	/**
	 * Writes the XML of the object to the stream (which stays open).
	 */
	public void serialize(OutputStream out, Object object)
	{
		try
		{
			marshaller(object).marshal(root(object), out);
		}
		catch (JAXBException e)
		{
			throw new DataBindingException("Unable to serialize " + object.getClass().getName(), e);
		}
	}

	/**
	 * @return the object of the given class read from the XML, or null for null
	 */
	public <T> T deserialize(String xml, Class<T> type)
	{
		if (xml == null)
		{
			return null;
		}
		try
		{
			return context(type).createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), type).getValue();
		}
		catch (JAXBException e)
		{
			throw new DataBindingException("Unable to deserialize " + type.getName(), e);
		}
	}

	/**
	 * @return the object of the given class read from the stream
	 */
	public <T> T deserialize(InputStream in, Class<T> type)
	{
		try
		{
			return context(type).createUnmarshaller().unmarshal(new StreamSource(in), type).getValue();
		}
		catch (JAXBException e)
		{
			throw new DataBindingException("Unable to deserialize " + type.getName(), e);
		}
	}

	@Override
	public String serializeBean(Object bean)
	{
		return serialize(bean);
	}

	@Override
	public <T> T deserializeBean(String xml, Class<T> beanClass)
	{
		return deserialize(xml, beanClass);
	}
}
