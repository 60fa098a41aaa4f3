package com.eldanex.common.serialization;

/**
 * Writes a bean as an XML string and reads it back.
 */
public interface BeanXMLSerializer
{
	/**
	 * @return the XML form of the bean
	 */
	String serializeBean(Object bean);

	/**
	 * @return the bean of the given class read from the XML
	 */
	<T> T deserializeBean(String xml, Class<T> beanClass);
}
