package evsara.admin.eventlog.workflow;

import com.eldanex.common.util.CommonToStringStyle;

import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Simple object for containing data
 *
 */
public class DueDateInfo {
	
	/**
	 * Plain holder for one task's due date; all fields are set once in the constructor and never
	 * changed afterwards.
	 */
	private String 	_projectId = null;
	private Date 	_dueDate = null;
	private String 	_taskName = null;
	private int		_stateId = 0;

	/**
	 * Arguments are stored as given, with no null checks. The Date is kept by reference, not
	 * copied.
	 */
	public DueDateInfo(String projectId, Date dueDate, String taskName, int stateId) {
		_projectId = projectId;
		_dueDate = dueDate;
		_taskName = taskName;
		_stateId = stateId;
	}
	
	/**
	 * Retrieve the project Id.
	 * @return the project id
	 */
	public String getProjectId() { return _projectId; }
	
	/**
	 * Retrieve the due date.
	 * @return the due date
	 */
	public Date getDueDate() { return _dueDate; }
	
	/**
	 * Retrieve the name of the task.
	 * @return the task name
	 */
	public String getTaskName() { return _taskName; }
	
	/**
	 * Retrieve the state identifier.
	 * @return the state id
	 */
	public int getStateId() { return _stateId; }

	@Override
	public String toString() {
		// Every field is listed by reflection, so a new field shows up in the output without any
		// edit here.
		return ToStringBuilder.reflectionToString(this, CommonToStringStyle.getStyle());
	}
}
