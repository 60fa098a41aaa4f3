/*
 * Pairs a transformer id with the argument values to pass to it, as strings in argument order. The
 * list is held as given, so changes made to it after construction or setArguments show through
 * getArguments.
 */
package com.eldanex.transformer;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.List;

/**
 * A transformer to run and the argument values to give it, in argument order.
 */
public class TransformerArguments implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier transformerId;
	/**
	 * A null list and an empty list are both stored as given; nothing here tells them apart.
	 */
	private List<String> arguments;

	public TransformerArguments()
	{
	}

	public TransformerArguments(TeamsIdentifier transformerId, List<String> arguments)
	{
		this.transformerId = transformerId;
		this.arguments = arguments;
	}

	public TeamsIdentifier getTransformerId()
	{
		return transformerId;
	}

	public void setTransformerId(TeamsIdentifier transformerId)
	{
		this.transformerId = transformerId;
	}

	public List<String> getArguments()
	{
		return arguments;
	}

	public void setArguments(List<String> arguments)
	{
		this.arguments = arguments;
	}
}
