package com.weldero.collection;

import java.io.Serializable;
import java.util.List;

/**
 * CollectionOperationResult value type of the collection area, carried between the server and its clients.
 */
public class CollectionOperationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum STATUS {
		ERROR, PARTIAL, PASSED
	}

	private List<Object> validCollectionList;
	private List<Object> errorCollectionIdList;
	private List<CollectionError> errorList;
	private Object result;

	public List<Object> getValidCollectionList() {
		return validCollectionList;
	}

	public void setValidCollectionList(List<Object> validCollectionList) {
		this.validCollectionList = validCollectionList;
	}

	public List<Object> getErrorCollectionIdList() {
		return errorCollectionIdList;
	}

	public void setErrorCollectionIdList(List<Object> errorCollectionIdList) {
		this.errorCollectionIdList = errorCollectionIdList;
	}

	public List<CollectionError> getErrorList() {
		return errorList;
	}

	public void setErrorList(List<CollectionError> errorList) {
		this.errorList = errorList;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}


}
