/*
 * Converts MetadataValue objects to and from strings with JAXB serialization, logging failures
 * rather than throwing them. A failed encode yields an empty string. Decoding null or empty input,
 * or input that neither decoding attempt can read, yields a MetadataValue that wraps null.
 */
package com.eldanex.server.metadata.inherited.task;

import com.eldanex.common.encryption.base64.BASE64Decoder;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InheritedMDUtils
{
    private static final Log log = LogFactory.getLog(InheritedMDUtils.class);

    public static String toString(MetadataValue value)
    {
        // Returned unchanged when serialization throws.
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

    public static MetadataValue fromString(String value)
    {
        // Default result: a MetadataValue holding null, returned for null, empty or unreadable
        // input.
        MetadataValue result = new MetadataValue((Object) null);

        try
        {
            if (value != null && value.length() > 0)
            {
                try
                {
                    // JAXB is tried first; any exception switches to the fallback decoding below,
                    // and a failure there is caught by the outer handler.
                    result =
                            (MetadataValue) JaxbSerializationUtil.deserializeObjectFromString(value,
                                    MetadataValue.class);
                }
                catch (Exception propEx)
                {
                    ByteArrayInputStream is =
                            new ByteArrayInputStream(new BASE64Decoder().decodeBuffer(value));
                    ObjectInputStream obs = new ObjectInputStream(is);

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
