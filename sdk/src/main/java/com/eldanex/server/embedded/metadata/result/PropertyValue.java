package com.eldanex.server.embedded.metadata.result;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * One embedded metadata property value of a transformation response: a scalar, a list of values or
 * a list of records. Read from JSON by the shape of the value (or of its "value" member).
 */
@JsonDeserialize(using = PropertyValue.Deserializer.class)
public abstract class PropertyValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The value as one object (a scalar, a list, or a list of records).
	 */
	public abstract Object getValue();

	/**
	 * Builds the property value for a JSON node: an array of objects gives a
	 * {@link RecordListPropertyValue}, another array a {@link ListPropertyValue}, anything else a
	 * {@link ScalarPropertyValue}. An object holding a "value" member stands for that member.
	 */
	public static PropertyValue fromJson(JsonNode node)
	{
		if (node != null && node.isObject() && node.has("value"))
		{
			node = node.get("value");
		}
		if (node != null && node.isArray())
		{
			boolean records = node.size() > 0;
			for (JsonNode element : node)
			{
				records &= element.isObject();
			}
			if (records)
			{
				RecordListPropertyValue recordList = new RecordListPropertyValue();
				for (JsonNode element : node)
				{
					PropertyRecord record = new PropertyRecord();
					for (Iterator<Map.Entry<String, JsonNode>> fields = element.fields(); fields.hasNext();)
					{
						Map.Entry<String, JsonNode> field = fields.next();
						record.addField(field.getKey(), toJava(field.getValue()));
					}
					recordList.addRecord(record);
				}
				return recordList;
			}
			ListPropertyValue list = new ListPropertyValue();
			for (JsonNode element : node)
			{
				list.addValue(toJava(element));
			}
			return list;
		}
		ScalarPropertyValue scalar = new ScalarPropertyValue();
		scalar.setValue(toJava(node));
		return scalar;
	}

	private static Object toJava(JsonNode node)
	{
		if (node == null || node.isNull() || node.isMissingNode())
		{
			return null;
		}
		if (node.isValueNode())
		{
			return node.isNumber() ? node.numberValue() : node.isBoolean() ? Boolean.valueOf(node.booleanValue()) : node.asText();
		}
		return node.toString();
	}

	/** Jackson deserializer that picks the subclass by the shape of the value. */
	public static class Deserializer extends JsonDeserializer<PropertyValue>
	{
		@Override
		public PropertyValue deserialize(JsonParser parser, DeserializationContext context) throws IOException
		{
			JsonNode node = parser.getCodec().readTree(parser);
			return fromJson(node);
		}
	}
}
