package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The uoi meta value hash of evsara.uoi.engine (the members its callers use).
 */
public class UoiMetaValueHash implements Serializable
{
	private static final long serialVersionUID = 1L;


}
