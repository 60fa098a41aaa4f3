package com.eldanex.common.util;

import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The one ToStringStyle that value objects use with ToStringBuilder: short class name, one line.
 */
public class CommonToStringStyle
{
	private CommonToStringStyle()
	{
	}

	/**
	 * @return the shared style
	 */
	public static ToStringStyle getStyle()
	{
		return ToStringStyle.SHORT_PREFIX_STYLE;
	}
}
