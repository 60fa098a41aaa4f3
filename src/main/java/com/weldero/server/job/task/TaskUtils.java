/*
 * Static helpers for task forms. They fill the option maps of choice fields from a metadata
 * domain, a SQL query or the job context, and substitute {key} placeholders in labels and text
 * values with job context data. They also copy a form with its own lists of cloned fields and
 * actions, and publish a task event carrying the task's details. loadFormFieldInputValues picks a
 * source per field and calls getInputValuesByDomainId or getInputValuesBySQL, or reads the job
 * context. loadValuesFromJobContext sends every label and text value through
 * getValueFromJobContext. No state is shared apart from the logger.
 */
package com.weldero.server.job.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventPublisher;
import com.eldanex.metadata.DomainValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.UserIdentifier;
import com.weldero.job.JobContext;
import com.weldero.job.context.MapContextWrapper;
import com.weldero.job.task.CheckBoxFormField;
import com.weldero.job.task.ComboFormField;
import com.weldero.job.task.DataSource;
import com.weldero.job.task.FormAction;
import com.weldero.job.task.FormField;
import com.weldero.job.task.ListFormField;
import com.weldero.job.task.RadioButtonFormField;
import com.weldero.job.task.TaskForm;
import com.weldero.job.task.TextFormField;
import com.weldero.server.job.entity.TaskEntity;
import com.weldero.server.job.factory.JobFactory;
import com.weldero.server.job.util.JobUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskUtils {
	
	private final static Log log = LogFactory.getLog(TaskUtils.class);
	
	/**
	 * For each combo, list, check box or radio button field that has both a data source and a
	 * source value, builds a map of stored value to display text and sets it as the field's input
	 * values. Other field types, and fields missing either setting, are left untouched. A null
	 * list does nothing.
	 */
	public static void loadFormFieldInputValues(List<FormField> formFields, Long jobInstanceId, TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>loadFormFieldInputValues");
		if(formFields != null) {
			// The job context is fetched at most once per call, on the first field with a
			// JOB_CONTEXT source, and reused for later fields.
			JobContext jobContext = null;
			for(FormField formField : formFields) {
				DataSource dataSource = null;
				String dataSourceValue = null;
				if(formField instanceof ComboFormField) {
					dataSource = ((ComboFormField)formField).getDataSource();
					if(dataSource != null) {
						log.debug("Data source configured in Combo form field is - " + dataSource.name());
						dataSourceValue = ((ComboFormField)formField).getDataSourceValue();
						log.debug("Combo Form Field data source value is - " + dataSourceValue);
					}
				} else if(formField instanceof ListFormField) {
					dataSource = ((ListFormField)formField).getDataSource();
					if(dataSource != null) {
						log.debug("Data source configured in List form field is - " + dataSource.name());
						dataSourceValue = ((ListFormField)formField).getDataSourceValue();
						log.debug("List Form Field data source value is - " + dataSourceValue);
					}
				}  else if(formField instanceof CheckBoxFormField) {
					dataSource = ((CheckBoxFormField)formField).getDataSource();
					if(dataSource != null) {
						log.debug("Data source configured in Check box form field is - " + dataSource.name());
						dataSourceValue = ((CheckBoxFormField)formField).getDataSourceValue();
						log.debug("Check box Field data source value is - " + dataSourceValue);
					}
				}  else if(formField instanceof RadioButtonFormField) {
					dataSource = ((RadioButtonFormField)formField).getDataSource();
					if(dataSource != null) {
						log.debug("Data source configured in Radio button form field is - " + dataSource.name());
						dataSourceValue = ((RadioButtonFormField)formField).getDataSourceValue();
						log.debug("Radio button Form Field data source value is - " + dataSourceValue);
					}
				} 
				
				// Stays null when no source applies, so the field keeps the input values it
				// already had rather than being cleared.
				Map<Object, String> inputValues = null;
				if(dataSource != null) {
					if(dataSource == DataSource.DOMAIN_ID) {
						if(dataSourceValue != null) {
							inputValues = getInputValuesByDomainId(dataSourceValue, taskRequest, securitySession);
						}
					} else if(dataSource == DataSource.SQL) {
						if(dataSourceValue != null) {
							inputValues = getInputValuesBySQL(dataSourceValue, taskRequest);
						}
					} else if(dataSource == DataSource.JOB_CONTEXT) {
						if(dataSourceValue != null) {
							if(jobContext == null) {
								jobContext = JobFactory.getInstance().getJobService().retrieveJobContext(jobInstanceId);
							}
							if(jobContext != null) {
								Object data = JobUtils.getDataFromContext(dataSourceValue, jobContext);
								// Only a MapContextWrapper result is used; any other object, or
								// nothing, under that key leaves the field's input values as they
								// were.
								if(data instanceof MapContextWrapper) {
									inputValues = ((MapContextWrapper) data).getMapData();
								}
							}
						}
					}
				}
				// Dispatches on the concrete field type again to hand the map to the matching
				// setter.
				if(inputValues != null) {
					if(formField instanceof ComboFormField) {
						((ComboFormField)formField).setInputValues(inputValues);
					} else if(formField instanceof ListFormField) {
						((ListFormField)formField).setInputValues(inputValues);
					} else if(formField instanceof CheckBoxFormField) {
						((CheckBoxFormField)formField).setInputValues(inputValues);
					} else if(formField instanceof RadioButtonFormField) {
						((RadioButtonFormField)formField).setInputValues(inputValues);
					}
				}
			}
		}
		log.trace("<<loadFormFieldInputValues");
	}

	/**
	 * Looks up the domain by id, then walks the values of its field-value-to-domain-value map,
	 * keying each entry by field value with the display value as text. The LinkedHashMap keeps the
	 * order in which those values are iterated. If the same field value occurs twice, the later
	 * display value wins.
	 */
	private static Map<Object, String> getInputValuesByDomainId(String domainId, TaskRequest taskRequest , SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>getInputValuesByDomainId");
		Map<Object, String> inputValues = new LinkedHashMap<Object, String>();
		MetadataFieldDomainEntity domainEntity = MetadataFieldDomainEntityStorageManager.getInstance().retrieveDomainById(new TeamsIdentifier(domainId), taskRequest.getStorageContext(), securitySession);
		Collection<DomainValue> valueCol = MetadataFieldDomainEntityStorageManager.getInstance().retrieveFieldValueToDomainValueMap(domainEntity, taskRequest.getStorageContext(), securitySession).values();
		if(valueCol != null) {
			for(DomainValue domainValue : valueCol) {
				inputValues.put(domainValue.getFieldValue(), domainValue.getDisplayValue());
			}
		}
		log.trace("<<getInputValuesByDomainId");
		return inputValues;
	}

	/**
	 * Runs the given SQL text on the request's JDBC connection. Column 1 of each row becomes the
	 * key and column 2 the display text, so the query must return at least two columns. For
	 * example, rows (1,"A") and (2,"B") give {1→"A", 2→"B"}. A repeated key keeps its first
	 * position but the last row's text. Only the statement is closed here, not the connection.
	 */
	private static Map<Object, String> getInputValuesBySQL(String sql, TaskRequest taskRequest) throws BaseTeamsException  {
		log.trace(">>getInputValuesBySQL");
		Map<Object, String> inputValues = new LinkedHashMap<Object, String>();
		Connection connection = taskRequest.getStorageContext().getJDBCConnection();
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if(rs !=  null) {
				while(rs.next()) {
					Object id = rs.getObject(1);
					String value = rs.getString(2);
					inputValues.put(id,value);
				}
			}
		} catch (SQLException e) {
			// Any SQL failure, including a query with fewer than two columns, surfaces as a
			// database error.
			throw new BaseTeamsException(ErrorCode.COMMON.DATABASE_ERROR, "An error occured while getting input values for form field", e);
		} finally {
			JDBCUtil.closeStatementWithoutSQLException(stmt);
		}
		log.trace("<<getInputValuesBySQL");
		return inputValues;
	}
	
	/**
	 * Replaces {key} placeholders in every field label, every text field value and every action
	 * label, changing the form in place. A null form or null lists are skipped.
	 */
	public static void loadValuesFromJobContext(TaskForm taskForm, JobContext jobContext) {
		log.trace(">>loadValuesFromJobContext");
		if(taskForm != null) {
			List<FormField> formFields = taskForm.getFormFields();
			if(formFields != null) {
				for(FormField formField : formFields) {
					String label = formField.getLabel();
					String updatedLabel = getValueFromJobContext(label, jobContext);
					formField.setLabel(updatedLabel);
					
					if(formField instanceof TextFormField) {
						String value = ((TextFormField)formField).getValue();
						String updatedValue = getValueFromJobContext(value, jobContext);
						((TextFormField)formField).setValue(updatedValue);
					}
				}
			}
			List<FormAction> formActions = taskForm.getformActions();
			if(formActions != null) {
				for(FormAction formAction : formActions) {
					String label = formAction.getLabel();
					String updatedLabel = getValueFromJobContext(label, jobContext);
					formAction.setLabel(updatedLabel);
				}
			}
		}
		log.trace("<<loadValuesFromJobContext");
	}
	
	/**
	 * Finds each {key} in the original text and replaces every occurrence of that token with the
	 * context value's toString. Keys that are absent or map to null stay as literal text. For
	 * example, "Approve {amount} for {user}" with amount=500 and no user gives "Approve 500 for
	 * {user}". Matches come from the original text, so braces inside substituted values are not
	 * expanded again. Text lacking either brace is returned unchanged.
	 */
	private static String getValueFromJobContext(String text, JobContext jobContext) {
		log.trace(">>getValueFromJobContext");
		String updatedText = text;
		if(text != null && text.indexOf("{") != -1 && text.indexOf("}") != -1 ) {
			// The key is everything up to the first closing brace, so "{a{b}" yields the key
			// "a{b".
			Pattern p = Pattern.compile("\\{([^}]*)\\}");
			Matcher m = p.matcher(text);
			while(m.find()){
				String key = m.group(1);
				log.debug("Getting value for the key - " + key);
				Object contextValue = jobContext.getData().get(key);
				if(contextValue != null) {
					updatedText = updatedText.replace("{"+key+"}", contextValue.toString());
				}
			}
		}
		log.trace("<<getValueFromJobContext");
		return updatedText;
	}
	
	/**
	 * Clones the form, then gives the copy new lists holding individually cloned fields and
	 * actions, so the two forms do not share list objects. Clones that come back null are dropped.
	 * When a source list is null, the copy keeps whatever the form's own clone produced.
	 */
	public static TaskForm cloneTaskFrom(TaskForm form) {
		log.trace(">>cloneTaskFrom");
		TaskForm taskForm = (TaskForm)form.clone();
		List<FormField> formFields = form.getFormFields();
		if(formFields != null ) {
			log.debug("Cloning form fields.");
			List<FormField> clonedFormFields = new ArrayList<FormField>();
			for(FormField formField  : formFields) {
				FormField clonedFormField = (FormField)formField.clone();
				if(clonedFormField != null) {
					clonedFormFields.add(clonedFormField);
				}
			}
			taskForm.setFormFields(clonedFormFields);
		}
		List<FormAction> formActions = form.getformActions();
		if(formActions != null) {
			log.debug("Cloning form actions.");
			List<FormAction> clonedFormActions = new ArrayList<FormAction>();
			for(FormAction formAction  : formActions) {
				FormAction clonedFormAction = (FormAction) formAction.clone();
				if(clonedFormAction != null) {
					clonedFormActions.add(clonedFormAction);
				}
			}
			taskForm.setformActions(clonedFormActions);
		}
		log.trace("<<cloneTaskFrom");
		return taskForm;
	}

	/**
	 * Sends a task event (e.g. completed) with the task's details; completedBy, when given, is named as the user who
	 * completed it.
	 */
	public static void sendTaskEvent(Event teamsEvent, TaskEntity taskEntity, UserIdentifier completedBy, TaskRequest taskRequest,
			SecuritySession securitySession) throws BaseTeamsException {
		// A capacity of seven matches the most entries this can add: three fixed and four
		// optional.
		List<NameValue> dataList = new ArrayList<NameValue>(7);
		dataList.add(new NameValue("JOB_INSTANCE_ID", taskEntity.getJobInstanceId().toString()));
		dataList.add(new NameValue("Task Id", taskEntity.getId().longValue()));
		dataList.add(new NameValue("Task Name", taskEntity.getName()));
		if (taskEntity.getPriority() != null) {
			dataList.add(new NameValue("Task Priority", taskEntity.getPriority().name()));
		}
		if (taskEntity.getInitiatorUserId() != null) {
			dataList.add(new NameValue("Task Initiated By", taskEntity.getInitiatorUserId().asString()));
		}
		if (completedBy != null) {
			dataList.add(new NameValue("Task Completed By", completedBy.asString()));
		}
		if (taskEntity.getDueDate() != null) {
			// The due date uses the system display-date setting, falling back to MM/dd/yyyy when
			// the setting is absent.
			String systemFormat = SystemSettingTaskHelper.getStringSystemSetting("COMMON", "SERVER", "JDK_DISPLAY_DATE_FMT", "MM/dd/yyyy");
			dataList.add(new NameValue("Task Due Date", new SimpleDateFormat(systemFormat).format(taskEntity.getDueDate())));
		}
		// The job instance id serves as both object identifiers, with the object type TASK.
		teamsEvent.setObjectData(taskEntity.getJobInstanceId().toString(), taskEntity.getJobInstanceId().toString(), "TASK");
		teamsEvent.setData(dataList);
		EventPublisher.sendTeamsEvent(teamsEvent, true, securitySession);
	}
}
