package com.eldanex.asset.selection;

/**
 * Constants of asset selection contexts.
 */
public class SelectionConstants
{
	/** Which descendants of the selected folders take part in the selection. */
	public static enum Descendants { NONE, IMMEDIATE, ALL }
}
