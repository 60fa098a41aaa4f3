package com.eldanex.asset.notifier;

import java.io.Serializable;

/**
 * The notifier event mapping of com.eldanex.asset.notifier (the members its callers use).
 */
public class NotifierEventMapping implements Serializable
{
	private static final long serialVersionUID = 1L;


}
