package com.eldanex.export.util;

import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerArguments;

import java.util.Iterator;
import java.util.List;

/**
 * Helpers for export transformer arguments: storing the values of an export element's transformer as one string, and putting caller values onto a transformer's argument list.
 */
public class ExportUtil
{
	private ExportUtil()
	{
	}

	/**
	 * Joins argument values with single spaces (a null value is left empty), the form export list elements store and split again on spaces.
	 */
	public static String buildTransformerArgsString(List<String> arguments)
	{
		StringBuilder sb = new StringBuilder();
		if (arguments == null)
		{
			return sb.toString();
		}
		for (Iterator<String> it = arguments.iterator(); it.hasNext();)
		{
			String value = it.next();
			if (value != null)
			{
				sb.append(value);
			}
			if (it.hasNext())
			{
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	/**
	 * Puts the caller's values onto the transformer's arguments by position, as their default values (which is how a transformer receives them); a null value keeps the transformer's default, extra values are ignored.
	 */
	public static void buildTransformerArguments(TransformerArguments transformerArguments, List<TransformerArgument> arguments)
	{
		if (transformerArguments == null || transformerArguments.getArguments() == null || arguments == null)
		{
			return;
		}
		Iterator<String> values = transformerArguments.getArguments().iterator();
		for (TransformerArgument argument : arguments)
		{
			if (!values.hasNext())
			{
				break;
			}
			String value = values.next();
			if (value != null)
			{
				argument.setDefaultValue(value);
			}
		}
	}
}
