package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The content type property value hash of evsara.uoi.engine (the members its callers use).
 */
public class ContentTypePropertyValueHash implements Serializable
{
	private static final long serialVersionUID = 1L;


	// TODO callers also use: method setProperty(String,String)
}
