package com.eldanex.common.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Java serialization of objects to and from byte arrays (e.g. objects carried in JMS map messages).
 */
public final class ObjectSerializationUtils
{
	private ObjectSerializationUtils()
	{
	}

	/**
	 * The serialized bytes of the given object (null gives the bytes of a serialized null).
	 */
	public static byte[] serializeObject(Object object) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/**
	 * The object read back from bytes written by {@link #serializeObject(Object)}; null for null bytes.
	 */
	public static Object deserializeObject(byte[] data) throws IOException, ClassNotFoundException
	{
		if (data == null)
		{
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				if (loader != null)
				{
					try
					{
						return Class.forName(desc.getName(), false, loader);
					}
					catch (ClassNotFoundException e)
					{
						// fall back to the default resolution below
					}
				}
				return super.resolveClass(desc);
			}
		})
		{
			return in.readObject();
		}
	}
}
