package evsara.uoi.engine.link;

import java.io.Serializable;

/**
 * The link endpt of evsara.uoi.engine.link (the members its callers use).
 */
public class LinkEndpt implements Serializable
{
	private static final long serialVersionUID = 1L;


}
