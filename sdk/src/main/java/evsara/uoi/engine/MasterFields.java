package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The master fields of evsara.uoi.engine (the members its callers use).
 */
public class MasterFields implements Serializable
{
	private static final long serialVersionUID = 1L;


}
