/*
 * Converts metadata values to and from strings. Writing always uses JAXB; reading tries JAXB first
 * and falls back to base64-encoded Java serialization limited to permitted classes.
 */
package com.eldanex.server.metadata.inherited.task;

import com.eldanex.common.encryption.base64.BASE64Decoder;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InheritedMDUtils
{
    private static final Log log = LogFactory.getLog(InheritedMDUtils.class);

    /**
     * Returns the JAXB string for the value, or an empty string after logging if serialization
     * throws.
     */
    public static String toString(MetadataValue value)
    {
        String result = "";

        try
        {
            result = JaxbSerializationUtil.serializeObjectToString(value);
        }
        catch (Exception propEx)
        {
            log.warn("Error encoding MD value", propEx);
        }

        return result;
    }

    /**
     * Never returns null: null or empty input, or any decoding failure on both paths, yields a
     * MetadataValue holding null.
     */
    public static MetadataValue fromString(String value)
    {
        MetadataValue result = new MetadataValue((Object) null);

        try
        {
            if (value != null && value.length() > 0)
            {
                try
                {
                    result =
                            (MetadataValue) JaxbSerializationUtil.deserializeObjectFromString(value,
                                    MetadataValue.class);
                }
                catch (Exception propEx)
                {
                    // Fallback for text that JAXB could not read: the string is decoded as base64
                    // and read as a Java-serialized object.
                    ByteArrayInputStream is =
                            new ByteArrayInputStream(new BASE64Decoder().decodeBuffer(value));
                    ObjectInputStream obs = new ObjectInputStream(is)
                    {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException
                        {
                            // Array classes are reduced to their element type, so String[][] is
                            // checked as String. Primitive elements pass; any other class must
                            // carry one of the two permitted name prefixes. Otherwise
                            // InvalidClassException is thrown, and the outer catch logs it.
                            Class<?> resolved = super.resolveClass(desc);
                            Class<?> type = resolved;
                            while (type.isArray())
                            {
                                type = type.getComponentType();
                            }
                            if (!type.isPrimitive() && !type.getName().startsWith("java.")
                                    && !type.getName().startsWith("com.eldanex."))
                            {
                                throw new InvalidClassException(desc.getName(),
                                        "Class not permitted for metadata values");
                            }
                            return resolved;
                        }
                    };

                    // Stores the decoded object in the null-valued holder created at the start
                    // rather than in a new MetadataValue.
                    result.setValue(obs.readObject());
                }
            }
        }
        catch (Exception propEx)
        {
            log.warn("Error decoding MD value", propEx);
        }

        return result;
    }
}
