package com.eldanex.set;

import java.io.Serializable;

/**
 * The set constants of com.eldanex.set (the members its callers use).
 */
public class SetConstants implements Serializable
{
	private static final long serialVersionUID = 1L;


	/** SetType values. */
	public static enum SetType { PDL, SET }

}
