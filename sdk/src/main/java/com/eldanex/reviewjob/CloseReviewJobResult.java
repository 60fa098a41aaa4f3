/*
 * Reports what happened to a closed review job's assets in two steps, assigning a lifecycle status
 * and deleting rejected assets, each split into a success list of ids and a failed list of
 * FailedAsset pairs. resultForAssets carries the overall outcome and is set apart from the lists;
 * nothing here computes it from them.
 */
package com.eldanex.reviewjob;

import com.eldanex.asset.AssetIdentifier;
import java.io.Serializable;
import java.util.List;

/**
 * The outcome for the assets when a review job is completed: lifecycle statuses assigned and rejected assets deleted, or why not.
 */
public class CloseReviewJobResult implements Serializable
{
	/**
	 * Starts as RESULT_SUCCESS, so a result that is never updated reads as full success even if a
	 * failed list is filled.
	 */
	private resultType resultForAssets = resultType.RESULT_SUCCESS;
	/**
	 * The four lists have no initializer and stay null until their setters run, so readers check
	 * for null before iterating.
	 */
	private List<AssetIdentifier> assignLifecycleStatusSuccessList;
	private List<FailedAsset> assignLifecycleStatusFailedList;
	private List<AssetIdentifier> deleteRejectedStatusSuccessList;
	private List<FailedAsset> deleteRejectedFailedList;

	/** The overall outcome for the assets. */
	public enum resultType
	{
		RESULT_SUCCESS, RESULT_PARTIAL_SUCCESS, RESULT_FAILURE
	}

	/** An asset that could not be handled, and why. */
	public static class FailedAsset implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/** Why an asset could not be handled. */
		public enum FailureType
		{
			/**
			 * Several reasons come in plain and _APPROVED pairs, such as UNABLE_TO_LOCK and
			 * UNABLE_TO_LOCK_APPROVED, so a switch over lock or permission failures has both forms
			 * to cover.
			 */
			UNABLE_TO_LOCK, UNABLE_TO_LOCK_APPROVED, NO_METAEDIT_PERM, NO_METAEDIT_PERM_APPROVED, NO_DELETE_PERM,
			CHECKED_OUT, IS_SEL_DEL, DB_ERROR, UNKNOWN
		}

		/**
		 * Set only by the constructor and never changed afterwards, since FailedAsset has no
		 * setters.
		 */
		private AssetIdentifier assetId;
		private FailureType failureType;

		public FailedAsset(AssetIdentifier assetId, FailureType failureType)
		{
			this.assetId = assetId;
			this.failureType = failureType;
		}

		public AssetIdentifier getAssetId()
		{
			return assetId;
		}

		public FailureType getFailureType()
		{
			return failureType;
		}
	}

	public resultType getResultForAssets()
	{
		return resultForAssets;
	}

	public void setResultForAssets(resultType resultForAssets)
	{
		this.resultForAssets = resultForAssets;
	}

	public List<AssetIdentifier> getAssignLifecycleStatusSuccessList()
	{
		return assignLifecycleStatusSuccessList;
	}

	public void setAssignLifecycleStatusSuccessList(List<AssetIdentifier> assignLifecycleStatusSuccessList)
	{
		this.assignLifecycleStatusSuccessList = assignLifecycleStatusSuccessList;
	}

	public List<FailedAsset> getAssignLifecycleStatusFailedList()
	{
		return assignLifecycleStatusFailedList;
	}

	public void setAssignLifecycleStatusFailedList(List<FailedAsset> assignLifecycleStatusFailedList)
	{
		this.assignLifecycleStatusFailedList = assignLifecycleStatusFailedList;
	}

	public List<AssetIdentifier> getDeleteRejectedStatusSuccessList()
	{
		return deleteRejectedStatusSuccessList;
	}

	public void setDeleteRejectedStatusSuccessList(List<AssetIdentifier> deleteRejectedStatusSuccessList)
	{
		this.deleteRejectedStatusSuccessList = deleteRejectedStatusSuccessList;
	}

	public List<FailedAsset> getDeleteRejectedFailedList()
	{
		return deleteRejectedFailedList;
	}

	public void setDeleteRejectedFailedList(List<FailedAsset> deleteRejectedFailedList)
	{
		this.deleteRejectedFailedList = deleteRejectedFailedList;
	}
}
