package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The uoi tabular meta value of evsara.uoi.engine (the members its callers use).
 */
public class UoiTabularMetaValue implements Serializable
{
	private static final long serialVersionUID = 1L;


}
