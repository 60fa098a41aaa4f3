package com.eldanex.json.jackson.util;

import java.io.IOException;

import com.eldanex.common.exception.BaseTeamsException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON (Jackson) serialization of objects: to a string, from a string into an object, and conversion to a given type.
 */
public final class JacksonSerializationUtil
{
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private JacksonSerializationUtil()
	{
	}

	/**
	 * @return the shared object mapper (unknown properties are ignored when reading)
	 */
	public static ObjectMapper getMapperObject()
	{
		return MAPPER;
	}

	/**
	 * @return the JSON of the object
	 */
	public static String serializeObject(Object object) throws BaseTeamsException
	{
		try
		{
			return MAPPER.writeValueAsString(object);
		}
		catch (IOException e)
		{
			throw new BaseTeamsException("message.error.common.json-serialization", "Unable to write JSON of " + (object == null ? null : object.getClass().getName()) + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads the JSON into the given object (its class tells the type) and returns it; null JSON gives null.
	 */
	public static <T> T deserializeString(String json, T object) throws BaseTeamsException
	{
		if (json == null)
		{
			return null;
		}
		try
		{
			return MAPPER.readerForUpdating(object).readValue(json);
		}
		catch (IOException e)
		{
			throw new BaseTeamsException("message.error.common.json-deserialization", "Unable to read JSON into " + object.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The value as the given type: a string is read as JSON, any other object (maps, lists, beans) is converted.
	 */
	public static <T> T deserializeObjectByType(Object value, TypeReference<T> type) throws BaseTeamsException
	{
		if (value == null)
		{
			return null;
		}
		try
		{
			if (value instanceof String)
			{
				return MAPPER.readValue((String) value, type);
			}
			return MAPPER.convertValue(value, type);
		}
		catch (IOException | IllegalArgumentException e)
		{
			throw new BaseTeamsException("message.error.common.json-deserialization", "Unable to read JSON as " + type.getType() + ": " + e.getMessage(), e);
		}
	}
}
