package com.eldanex.asset.imprt.util;

import java.io.Serializable;

/**
 * The content bean factory of com.eldanex.asset.imprt.util (the members its callers use).
 */
public class ContentBeanFactory implements Serializable
{
	private static final long serialVersionUID = 1L;


}
