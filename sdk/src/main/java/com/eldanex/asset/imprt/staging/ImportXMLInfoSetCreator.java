package com.eldanex.asset.imprt.staging;

import java.io.Serializable;

/**
 * The import xmlinfo set creator of com.eldanex.asset.imprt.staging (the members its callers use).
 */
public class ImportXMLInfoSetCreator implements Serializable
{
	private static final long serialVersionUID = 1L;


	// TODO callers also use: method updateContent(ContentBean)
}
