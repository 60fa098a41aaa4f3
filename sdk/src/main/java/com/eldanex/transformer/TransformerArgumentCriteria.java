/*
 * Selects transformer arguments for a lookup: retrievalCriteria says whether id names a
 * transformer or a single argument, and sortOptions gives the order, each element a column and a
 * direction. These fields have no defaults, so the no-argument constructor leaves
 * retrievalCriteria, id and sortOptions null until they are set.
 */
package com.eldanex.transformer;

import com.eldanex.entity.TeamsIdentifier;

import java.util.List;

/**
 * Which transformer arguments to retrieve: those of transformers (by transformer id) or one by argument id.
 */
public class TransformerArgumentCriteria
{
	private static final long serialVersionUID = 1L;

	private RetrivalCriteria retrievalCriteria;
	/**
	 * Read as a transformer id or as an argument id, according to retrievalCriteria.
	 */
	private TeamsIdentifier id;
	private List<TransformerArgumentSortOptions> sortOptions;

	public TransformerArgumentCriteria()
	{
	}

	public TransformerArgumentCriteria(RetrivalCriteria retrievalCriteria, TeamsIdentifier id, List<TransformerArgumentSortOptions> sortOptions)
	{
		this.retrievalCriteria = retrievalCriteria;
		this.id = id;
		this.sortOptions = sortOptions;
	}

	public RetrivalCriteria getRetrievalCriteria()
	{
		return retrievalCriteria;
	}

	public void setRetrievalCriteria(RetrivalCriteria retrievalCriteria)
	{
		this.retrievalCriteria = retrievalCriteria;
	}

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
	}

	public List<TransformerArgumentSortOptions> getSortOptions()
	{
		return sortOptions;
	}

	public void setSortOptions(List<TransformerArgumentSortOptions> sortOptions)
	{
		this.sortOptions = sortOptions;
	}

	/** What the id of the criteria names. */
	public enum RetrivalCriteria
	{
		TRANSFORMER_ID, TRANSFORMER_ARGUMENT_ID
	}
}
