package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The preview files of evsara.uoi.engine (the members its callers use).
 */
public class PreviewFiles implements Serializable
{
	private static final long serialVersionUID = 1L;


}
