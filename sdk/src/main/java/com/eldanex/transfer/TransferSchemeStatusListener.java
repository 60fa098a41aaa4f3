package com.eldanex.transfer;

import java.io.Serializable;

/**
 * The transfer scheme status listener of com.eldanex.transfer (the members its callers use).
 */
public class TransferSchemeStatusListener implements Serializable
{
	private static final long serialVersionUID = 1L;


}
