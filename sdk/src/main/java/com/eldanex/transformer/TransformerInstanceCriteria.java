package com.eldanex.transformer;

import java.io.Serializable;
import java.util.List;

/**
 * Which transformer instances to retrieve: one by id, those of a transformer, or those matching transformer properties.
 */
public class TransformerInstanceCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private RetrivalCriteria retrievalCriteria;
	private Object retrievalDataObject;
	private List<TransformerInstanceSortOptions> sortOptions;

	public TransformerInstanceCriteria()
	{
	}

	public TransformerInstanceCriteria(RetrivalCriteria retrievalCriteria, Object retrievalDataObject, List<TransformerInstanceSortOptions> sortOptions)
	{
		this.retrievalCriteria = retrievalCriteria;
		this.retrievalDataObject = retrievalDataObject;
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

	/**
	 * @return a TeamsIdentifier, or TransformerProperties for PROPERTY
	 */
	public Object getRetrievalDataObject()
	{
		return retrievalDataObject;
	}

	public void setRetrievalDataObject(Object retrievalDataObject)
	{
		this.retrievalDataObject = retrievalDataObject;
	}

	public List<TransformerInstanceSortOptions> getSortOptions()
	{
		return sortOptions;
	}

	public void setSortOptions(List<TransformerInstanceSortOptions> sortOptions)
	{
		this.sortOptions = sortOptions;
	}

	/** What the retrieval data object of the criteria is. */
	public enum RetrivalCriteria
	{
		TRANSFORMER_INSTANCE_ID, TRANSFORMER_ID, PROPERTY
	}
}
