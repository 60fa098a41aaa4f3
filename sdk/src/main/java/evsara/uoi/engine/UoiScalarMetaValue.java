package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The uoi scalar meta value of evsara.uoi.engine (the members its callers use).
 */
public class UoiScalarMetaValue implements Serializable
{
	private static final long serialVersionUID = 1L;


}
