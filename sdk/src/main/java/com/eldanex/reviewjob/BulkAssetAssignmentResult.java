package com.eldanex.reviewjob;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of adding assets to several tasks: errors of assets overall and per task.
 */
public class BulkAssetAssignmentResult implements Serializable
{
	private STATUS result;
	private Map<AssetIdentifier, ReviewJobConstants.ERROR> errorMap = new LinkedHashMap<AssetIdentifier, ReviewJobConstants.ERROR>();
	private List<TaskLevelResult> taskLevelResults = new ArrayList<TaskLevelResult>();

	/** Whether all, some or none of the assignments went through. */
	public enum STATUS
	{
		SUCCESS, PARTIAL, FAILURE
	}

	/** The outcome for one task: the assets added and the errors of the others. */
	public static class TaskLevelResult implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private TeamsIdentifier taskId;
		private String taskName;
		private List<AssetIdentifier> validIdList = new ArrayList<AssetIdentifier>();
		private Map<AssetIdentifier, ReviewJobConstants.ERROR> errorMap = new LinkedHashMap<AssetIdentifier, ReviewJobConstants.ERROR>();

		public TaskLevelResult(TeamsIdentifier taskId, String taskName)
		{
			this.taskId = taskId;
			this.taskName = taskName;
		}

		public TeamsIdentifier getTaskId()
		{
			return taskId;
		}

		public String getTaskName()
		{
			return taskName;
		}

		public void addValidId(AssetIdentifier assetId)
		{
			validIdList.add(assetId);
		}

		public List<AssetIdentifier> getValidIdList()
		{
			return validIdList;
		}

		public void addError(AssetIdentifier assetId, ReviewJobConstants.ERROR error)
		{
			errorMap.put(assetId, error);
		}

		public Map<AssetIdentifier, ReviewJobConstants.ERROR> getErrorMap()
		{
			return errorMap;
		}
	}

	/**
	 * Records an asset that failed for all tasks.
	 */
	public void addError(AssetIdentifier assetId, ReviewJobConstants.ERROR error)
	{
		errorMap.put(assetId, error);
	}

	public void addTaskLevelResult(TaskLevelResult taskLevelResult)
	{
		taskLevelResults.add(taskLevelResult);
	}

	/**
	 * SUCCESS when no asset failed anywhere, FAILURE when no asset was added to any task,
	 * PARTIAL otherwise.
	 */
	public STATUS calculateResult()
	{
		boolean anyValid = false;
		boolean anyError = !errorMap.isEmpty();
		for (TaskLevelResult taskResult : taskLevelResults)
		{
			anyValid |= !taskResult.getValidIdList().isEmpty();
			anyError |= !taskResult.getErrorMap().isEmpty();
		}
		if (!anyError)
		{
			return STATUS.SUCCESS;
		}
		return anyValid ? STATUS.PARTIAL : STATUS.FAILURE;
	}

	public STATUS getResult()
	{
		return result;
	}

	public void setResult(STATUS result)
	{
		this.result = result;
	}

	public Map<AssetIdentifier, ReviewJobConstants.ERROR> getErrorMap()
	{
		return errorMap;
	}

	public void setErrorMap(Map<AssetIdentifier, ReviewJobConstants.ERROR> errorMap)
	{
		this.errorMap = errorMap;
	}

	public List<TaskLevelResult> getTaskLevelResults()
	{
		return taskLevelResults;
	}

	public void setTaskLevelResults(List<TaskLevelResult> taskLevelResults)
	{
		this.taskLevelResults = taskLevelResults;
	}
}
