package evsara.imprt.data;

import java.io.Serializable;

/**
 * The result of an import run by the legacy importer; named by import tasks as the type of their result.
 */
public class ImportResult implements Serializable
{
	private static final long serialVersionUID = 1L;
}
