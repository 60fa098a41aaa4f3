package com.weldero.collection;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of an operation on collections or on the assets of a collection: the collections and assets it handled
 * and, for each one that failed, the reasons. The overall status follows from the two.
 */
public class CollectionOperationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Overall outcome: all passed, some failed, or all failed. */
	public enum STATUS {
		ERROR, PARTIAL, PASSED
	}

	private List<TeamsIdentifier> validCollectionList = new ArrayList<TeamsIdentifier>();
	private List<AssetIdentifier> validAssetList = new ArrayList<AssetIdentifier>();
	private List<TeamsIdentifier> errorCollectionIdList = new ArrayList<TeamsIdentifier>();
	private List<CollectionError> errorList = new ArrayList<CollectionError>();

	public List<TeamsIdentifier> getValidCollectionList() {
		return validCollectionList;
	}

	public void setValidCollectionList(List<TeamsIdentifier> validCollectionList) {
		this.validCollectionList = validCollectionList;
	}

	public List<AssetIdentifier> getValidAssetList() {
		return validAssetList;
	}

	public void setValidAssetList(List<AssetIdentifier> validAssetList) {
		this.validAssetList = validAssetList;
	}

	public List<TeamsIdentifier> getErrorCollectionIdList() {
		return errorCollectionIdList;
	}

	public void setErrorCollectionIdList(List<TeamsIdentifier> errorCollectionIdList) {
		this.errorCollectionIdList = errorCollectionIdList;
	}

	/**
	 * @return one entry per failed asset or collection, with its reasons
	 */
	public List<CollectionError> getErrorList() {
		return errorList;
	}

	public void setErrorList(List<CollectionError> errorList) {
		this.errorList = errorList;
	}

	/**
	 * Records a collection the operation handled.
	 */
	public void addValidCollectionId(TeamsIdentifier collectionId) {
		validCollectionList.add(collectionId);
	}

	/**
	 * Records an asset the operation handled.
	 */
	public void addValidAssetId(AssetIdentifier assetId) {
		validAssetList.add(assetId);
	}

	/**
	 * Records why an asset failed; the reasons of one asset are gathered in one entry.
	 */
	public void appendError(AssetIdentifier assetId, CollectionConstants.ERROR reason) {
		for (CollectionError error : errorList) {
			if (error.getCollectionId() == null && sameId(error.getAssetId(), assetId)) {
				error.getReasons().add(reason);
				return;
			}
		}
		CollectionError error = new CollectionError();
		error.setAssetId(assetId);
		error.getReasons().add(reason);
		errorList.add(error);
	}

	/**
	 * Records why a collection failed; the reasons of one collection are gathered in one entry.
	 */
	public void appendCollectionError(TeamsIdentifier collectionId, CollectionConstants.ERROR reason) {
		if (!errorCollectionIdList.contains(collectionId)) {
			errorCollectionIdList.add(collectionId);
		}
		for (CollectionError error : errorList) {
			if (error.getAssetId() == null && sameId(error.getCollectionId(), collectionId)) {
				error.getReasons().add(reason);
				return;
			}
		}
		CollectionError error = new CollectionError();
		error.setCollectionId(collectionId);
		error.getReasons().add(reason);
		errorList.add(error);
	}

	/**
	 * @return PASSED when nothing failed, PARTIAL when some items failed and some were handled, ERROR when all failed
	 */
	public STATUS getResult() {
		if (errorList.isEmpty()) {
			return STATUS.PASSED;
		}
		if (!validCollectionList.isEmpty() || !validAssetList.isEmpty()) {
			return STATUS.PARTIAL;
		}
		return STATUS.ERROR;
	}

	private static boolean sameId(TeamsIdentifier a, TeamsIdentifier b) {
		return a == null ? b == null : a.equals(b);
	}
}
