package evsara.uoi.engine.link;

import java.io.Serializable;

/**
 * The int int of evsara.uoi.engine.link (the members its callers use).
 */
public class IntInt implements Serializable
{
	private static final long serialVersionUID = 1L;


}
