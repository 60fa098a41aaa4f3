package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The code name of evsara.uoi.engine (the members its callers use).
 */
public class CodeName implements Serializable
{
	private static final long serialVersionUID = 1L;


}
