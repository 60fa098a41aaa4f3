package com.eldanex.xml.dtd;

import java.util.ArrayList;
import java.util.List;

/**
 * A document type definition being built: element declarations (each with its attribute list) and
 * notations, written out in the order they were added, elements first.
 */
public class DTD
{
	private final List<String> elementDeclarations = new ArrayList<String>();
	private final List<DTDNotation> notations = new ArrayList<DTDNotation>();

	/**
	 * Declares the element as it stands now: later changes to the element (or to the elements in
	 * its content) do not alter this declaration.
	 */
	public void addDTDElement(DTDElement element)
	{
		elementDeclarations.add(element.toDeclaration());
	}

	public void addDTDNotation(DTDNotation notation)
	{
		notations.add(notation);
	}

	/**
	 * @return the DTD text, one declaration per line
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (String declaration : elementDeclarations)
		{
			sb.append(declaration);
		}
		for (DTDNotation notation : notations)
		{
			sb.append(notation.toString()).append('\n');
		}
		return sb.toString();
	}
}
