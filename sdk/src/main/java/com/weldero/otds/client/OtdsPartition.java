package com.weldero.otds.client;

import java.io.Serializable;

/**
 * SKEL OtdsPartition.
 */
public class OtdsPartition implements Serializable
{
	private static final long serialVersionUID = 1L;
}
