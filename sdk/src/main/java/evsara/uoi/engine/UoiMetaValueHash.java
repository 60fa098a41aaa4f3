package evsara.uoi.engine;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Metadata values of one legacy UOI keyed by the field's legacy (FMC) id. Values are
 * {@link UoiScalarMetaValue} or {@link UoiTabularMetaValue}.
 */
public class UoiMetaValueHash extends HashMap<Integer, Serializable>
{
	private static final long serialVersionUID = 1L;
}
