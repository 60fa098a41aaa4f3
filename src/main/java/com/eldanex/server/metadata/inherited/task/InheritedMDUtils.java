/*
 * Converts metadata values to and from strings: JAXB XML on the way out, and on the way in JAXB
 * first with a fallback to base64-encoded Java serialization.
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

public class InheritedMDUtils {
	
	private static final Log log = LogFactory.getLog(InheritedMDUtils.class);
	
	    
    public static String toString(MetadataValue value){
    	// Null input or a serialization failure yields the empty string.
    	String result = "";
    	try{	    
    		if(value != null){
	    		result = JaxbSerializationUtil.serializeObjectToString(value);
    		}
    	}
    	catch(Exception propEx){
    		log.warn("Error encoding MD value", propEx);
        }
    	
    	return result;
    }
    
    public static MetadataValue fromString(String value){
    	// Returned as is, holding null, for null or empty input or when both decodings fail.
    	MetadataValue result = new MetadataValue((Object)null);
    	try{	    
    		if(value != null && value.length() > 0){
    			try{
    				//JAXB serialized form
    				result = (MetadataValue) JaxbSerializationUtil.deserializeObjectFromString(value, MetadataValue.class);
    			}
    			catch(Exception propEx)
    			{
    				//Fallback: base64 encoded Java serialized value
    				ByteArrayInputStream is = new ByteArrayInputStream(new BASE64Decoder().decodeBuffer(value));
					ObjectInputStream obs = new ObjectInputStream(is) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							String name = desc.getName();
							// Only classes whose names start with java. or com.eldanex., and array
							// descriptors starting with [, may be resolved; any other name aborts
							// the read.
							if (!name.startsWith("java.") && !name.startsWith("com.eldanex.") && !name.startsWith("[")) {
								throw new InvalidClassException(name, "Unsupported metadata value type");
							}
							return super.resolveClass(desc);
						}
					};
    				// The decoded object becomes the value of the placeholder created above.
    				result.setValue(obs.readObject());
    				
    			}
    		}
    	}
    	catch(Exception propEx){
    		log.warn("Error decoding MD value", propEx);
        }
    	
    	return result;
    }

}
