/*
 * Builds the map an event is sent as and reads a JMS MapMessage back into an Event, and writes
 * data items to XML and reads them back. The two directions share the key constants and element
 * names, so a change on one side must be made on the other. Null fields are simply left out of the
 * map. Primitive items are read back only after itemExists confirms them, since a JMS getInt or
 * getLong on an absent key throws, while getString returns null.
 */
package com.eldanex.event.utils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.user.UserIdentifier;

/**
 * Converts events to and from their message form (a map of "_...Key" names to values, sent on
 * the event topic) and their data items to and from the XML kept in the event log
 * ({@code <EventData><Attribute name=".." value=".."/>...</EventData>}).
 */
public class EventUtils
{
	/**
	 * Used only to report XML content that cannot be parsed.
	 */
	private static final Log log = LogFactory.getLog(EventUtils.class);

	/**
	 * These key names are read back by buildEvent; renaming one breaks messages already sent or
	 * sent by other senders.
	 */
	public static final String EVENT_ID_KEY = "_eventIdKey";
	public static final String EVENT_CONTEXT_ID_KEY = "_eventContextIdKey";
	public static final String COMPONENT_ID_KEY = "_componentIdKey";
	public static final String USER_ID_KEY = "_userIdKey";
	public static final String OBJECT_ID_KEY = "_objectIdKey";
	public static final String OBJECT_NAME_KEY = "_objectNameKey";
	public static final String OBJECT_TYPE_KEY = "_objectTypeKey";
	public static final String MESSAGE_KEY = "_messageKey";
	public static final String DESCRIPTION_KEY = "_descriptionKey";
	public static final String TIME_KEY = "_timeKey";
	public static final String HOSTNAME_KEY = "_hostnameKey";
	/** The data items, as the bytes (UTF-8) of their XML. */
	public static final String APP_MSG_KEY = "_appMsgKey";

	/**
	 * Written by createXmlContent and searched for by extractAttributesFromEventXmlContent.
	 */
	private static final String ROOT_ELEMENT = "EventData";
	private static final String ATTRIBUTE_ELEMENT = "Attribute";

	private EventUtils()
	{
	}

	/**
	 * The message map of an event, sent for the given user (null: the event's own user).
	 */
	public static Map<String, Object> createEventMap(Event event, String userId)
	{
		// Keys whose value is null are never added (see put), so a missing key stands for null.
		Map<String, Object> map = new HashMap<String, Object>();
		put(map, EVENT_ID_KEY, event.getEventId() == null ? null : event.getEventId().asString());
		if (event.getContext() != null)
		{
			// The context travels as its position in the enum, e.g. the third constant goes out as
			// 2 and buildEvent reads values()[2], so reordering the constants changes what earlier
			// messages mean.
			map.put(EVENT_CONTEXT_ID_KEY, Integer.valueOf(event.getContext().ordinal()));
		}
		map.put(COMPONENT_ID_KEY, Integer.valueOf(event.getComponentId()));
		// The userId argument wins over the event's own user: passing "u7" sends "u7" whatever the
		// event holds; null falls back to the event's user, or to no key at all.
		put(map, USER_ID_KEY, userId != null ? userId : event.getUserId() == null ? null : event.getUserId().asString());
		put(map, OBJECT_ID_KEY, event.getObjectId());
		put(map, OBJECT_NAME_KEY, event.getObjectName());
		put(map, OBJECT_TYPE_KEY, event.getObjectType());
		put(map, MESSAGE_KEY, event.getMessage());
		put(map, DESCRIPTION_KEY, event.getDescription());
		put(map, HOSTNAME_KEY, event.getHostname());
		// A missing time is filled in with the moment the map is built, so a reader always finds a
		// time.
		map.put(TIME_KEY, Long.valueOf((event.getTime() == null ? new Date() : event.getTime()).getTime()));
		String xml = event.getXmlContent();
		if (xml != null)
		{
			// Sent as UTF-8 bytes; buildEvent decodes with the same charset, so non-ASCII text
			// survives the round trip.
			map.put(APP_MSG_KEY, xml.getBytes(StandardCharsets.UTF_8));
		}
		return map;
	}

	/**
	 * The event carried by a message built from {@link #createEventMap(Event, String)}.
	 */
	public static Event buildEvent(MapMessage message) throws BaseTeamsException
	{
		try
		{
			Event event = new Event();
			// JMS getString gives null for an absent key, so no itemExists check is needed for the
			// string fields.
			String eventId = message.getString(EVENT_ID_KEY);
			event.setEventId(eventId == null ? null : new TeamsIdentifier(eventId));
			if (message.itemExists(EVENT_CONTEXT_ID_KEY))
			{
				// Maps the ordinal written by createEventMap back to the constant by position.
				event.setContext(EventConstants.EventContextType.values()[message.getInt(EVENT_CONTEXT_ID_KEY)]);
			}
			if (message.itemExists(COMPONENT_ID_KEY))
			{
				// When the key is absent the component id is left as the new Event has it.
				event.setComponentId(message.getInt(COMPONENT_ID_KEY));
			}
			String userId = message.getString(USER_ID_KEY);
			event.setUserId(userId == null ? null : new UserIdentifier(userId));
			event.setObjectId(message.getString(OBJECT_ID_KEY));
			event.setObjectName(message.getString(OBJECT_NAME_KEY));
			event.setObjectType(message.getString(OBJECT_TYPE_KEY));
			event.setMessage(message.getString(MESSAGE_KEY));
			event.setDescription(message.getString(DESCRIPTION_KEY));
			event.setHostname(message.getString(HOSTNAME_KEY));
			if (message.itemExists(TIME_KEY))
			{
				// Milliseconds since the epoch, as createEventMap wrote them.
				event.setTime(new Date(message.getLong(TIME_KEY)));
			}
			if (message.itemExists(APP_MSG_KEY))
			{
				event.setXmlContent(new String(message.getBytes(APP_MSG_KEY), StandardCharsets.UTF_8));
			}
			return event;
		}
		catch (JMSException e)
		{
			// JMS read errors are wrapped with a message key for the caller.
			throw new BaseTeamsException("message.error.event.invalid-message", "Unable to read event from message: " + e, e);
		}
	}

	/**
	 * The XML form of data items; null for null.
	 */
	public static String createXmlContent(NameValue[] data)
	{
		// An empty array is not null and gives an EventData element with no children.
		if (data == null)
		{
			return null;
		}
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(ROOT_ELEMENT);
			doc.appendChild(root);
			for (NameValue nv : data)
			{
				// Null entries are skipped, so the XML can hold fewer Attribute elements than the
				// array has entries.
				if (nv == null)
				{
					continue;
				}
				Element a = doc.createElement(ATTRIBUTE_ELEMENT);
				// A null name is written as "", so it reads back as "" rather than null.
				a.setAttribute("name", nv.getName() == null ? "" : nv.getName());
				// The value attribute is left out when null, which lets the reader tell a null
				// value (no attribute) from an empty one.
				if (nv.getValue() != null)
				{
					a.setAttribute("value", nv.getValue());
				}
				if (nv.getOldValue() != null)
				{
					a.setAttribute("oldValue", nv.getOldValue());
				}
				root.appendChild(a);
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Without the declaration the result is just the EventData element.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString();
		}
		catch (Exception e)
		{
			// Any parser or transformer failure becomes an unchecked exception.
			throw new IllegalStateException("Unable to write event data as XML: " + e, e);
		}
	}

	/**
	 * The data items of an event's XML content; null when there is no content or it cannot be read.
	 */
	public static NameValue[] extractAttributesFromEventXmlContent(String xmlContent)
	{
		// Blank content gives null, the same as content that cannot be parsed.
		if (xmlContent == null || xmlContent.trim().length() == 0)
		{
			return null;
		}
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			// Content with a DOCTYPE declaration fails to parse and ends in the catch below,
			// returning null.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Encoded as UTF-8 to match the XML default encoding, since createXmlContent writes no
			// declaration.
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xmlContent.getBytes(StandardCharsets.UTF_8)));
			// Matches Attribute elements at any depth, in document order, which keeps the items in
			// the order they were written.
			NodeList nodes = doc.getElementsByTagName(ATTRIBUTE_ELEMENT);
			List<NameValue> list = new ArrayList<NameValue>(nodes.getLength());
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element a = (Element) nodes.item(i);
				// A missing value attribute gives a null value, mirroring how createXmlContent
				// writes null values.
				NameValue nv = new NameValue(a.getAttribute("name"), a.hasAttribute("value") ? a.getAttribute("value") : null);
				if (a.hasAttribute("oldValue"))
				{
					nv.setOldValue(a.getAttribute("oldValue"));
				}
				list.add(nv);
			}
			return list.toArray(new NameValue[list.size()]);
		}
		catch (Exception e)
		{
			// Only the exception text is logged; the caller sees null.
			log.warn("Unable to read event XML content: " + e);
			return null;
		}
	}

	/**
	 * Skips null values so they leave no key in the map.
	 */
	private static void put(Map<String, Object> map, String key, Object value)
	{
		if (value != null)
		{
			map.put(key, value);
		}
	}
}
