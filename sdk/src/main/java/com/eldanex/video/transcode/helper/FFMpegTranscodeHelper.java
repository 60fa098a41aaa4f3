package com.eldanex.video.transcode.helper;

import java.io.StringReader;
import java.io.StringWriter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * Writes the transcode job objects exchanged with the FFmpeg transcode server (a job and its request) as XML and reads them back, with JAXB; the root element is named after the class.
 */
public class FFMpegTranscodeHelper
{
	private FFMpegTranscodeHelper()
	{
	}

	/**
	 * @return the object as an XML document whose root element is the class's simple name
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String marshall(Object object, Class<?> type) throws JAXBException
	{
		JAXBContext context = JAXBContext.newInstance(type);
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
		StringWriter writer = new StringWriter();
		marshaller.marshal(new JAXBElement(new QName(type.getSimpleName()), type, object), writer);
		return writer.toString();
	}

	/**
	 * @return the object read from an XML document written by {@link #marshall}, or null for a null document
	 */
	public static Object unmarshall(String xml, Class<?> type) throws JAXBException
	{
		if (xml == null)
		{
			return null;
		}
		JAXBContext context = JAXBContext.newInstance(type);
		return context.createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), type).getValue();
	}
}
