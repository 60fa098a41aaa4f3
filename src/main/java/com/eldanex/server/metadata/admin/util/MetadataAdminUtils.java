/*
 * Collects shared helpers for metadata administration. They build localized validation messages,
 * compare cascading groups and elements field by field, wrap a value in a TaskResult, and convert
 * cascading groups and their elements into entity sets. The instance methods keep no state and are
 * reached through a single eagerly created instance. createTaskResult is static and needs no
 * instance.
 */
package com.eldanex.server.metadata.admin.util;

import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.entity.CascadingGroupEntity;
import com.eldanex.server.metadata.entity.CascadingTableElementEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetadataAdminUtils {
	private static final Log log = LogFactory.getLog(MetadataAdminUtils.class);
	private static final MetadataAdminUtils _instance = new MetadataAdminUtils();


	private MetadataAdminUtils() {
	}


	public static final MetadataAdminUtils getInstance() {
		return _instance;
	}

	public void addValidationMessage(int messageId, MetadataValidationMessage.Severity severity, Object[] args,
	        List<MetadataValidationMessage> messages) {
		log.debug(">>>addValidationMessage.");
		// The message text is looked up with the numeric id turned into a string key, so id 1005
		// looks up "1005". When args is null, no parameters are set on the message.
		MetadataValidationMessage message = new MetadataValidationMessage(messageId,
		        MetadataValidationMessage.getString(messageId + ""), severity);
		if (args != null) {
			message.setMessageParams(args);
		}
		// The message is appended to the caller's list, so that list must be non-null and mutable.
		messages.add(message);
		log.debug("<<<addValidationMessage.");
		return;
	}

	public String getValidationMessageText(int messageId, MetadataValidationMessage.Severity severity, Object[] args) {
		log.debug(">>>getValidationMessageText.");
		// Builds the same message as addValidationMessage but returns its formatted text instead
		// of storing it in a list.
		MetadataValidationMessage message = new MetadataValidationMessage(messageId,
		        MetadataValidationMessage.getString(messageId + ""), severity);
		if (args != null) {
			message.setMessageParams(args);
		}
		log.debug("<<<getValidationMessageText.");
		return message.getFormattedDescription();
	}

	public boolean cascadingGroupsDiffer(CascadingGroup cascadingGroup1,
	        CascadingGroup cascadingGroup2) {
		boolean cascadingGroupsDiffer = false;
		// Each String field is compared only when the first group's value is non-null, so a null
		// prompt on the first group never counts as a difference even if the second has one. The
		// element count is compared with != whenever no earlier check already matched. The first
		// group must be non-null.
		if (cascadingGroup1.getPrompt() != null && !cascadingGroup1.getPrompt().equals(cascadingGroup2.getPrompt())
		        || cascadingGroup1.getDomainTableName() != null
		        && !cascadingGroup1.getDomainTableName().equals(cascadingGroup2.getDomainTableName())
		        || cascadingGroup1.getImplementationClass() != null
		        && !cascadingGroup1.getImplementationClass().equals(cascadingGroup2.getImplementationClass())
		        || cascadingGroup1.getNoOfElements() != cascadingGroup2.getNoOfElements()) {
			cascadingGroupsDiffer = true;
		}
		return cascadingGroupsDiffer;
	}

	public boolean cascadingElementsDiffer(CascadingElement cascadingElement1,
	        CascadingElement cascadingElement2) {
		boolean cascadingElementsDiffer = false;
		// Uses the same one-sided rule as for groups: column name, table name, domain id and
		// prompt count only when set on the first element, and seq is compared with !=. getId() on
		// both elements must be non-null when it is reached.
		if (cascadingElement1.getId().getColumnName() != null
		        && !cascadingElement1.getId().getColumnName().equals(cascadingElement2.getId().getColumnName())
		        || cascadingElement1.getId().getTableName() != null
		        && !cascadingElement1.getId().getTableName().equals(cascadingElement2.getId().getTableName())
		        || cascadingElement1.getDomainId() != null
		        && !cascadingElement1.getDomainId().equals(cascadingElement2.getDomainId())
		        || cascadingElement1.getPrompt() != null
		        && !cascadingElement1.getPrompt().equals(cascadingElement2.getPrompt())
		        || cascadingElement1.getSeq() != cascadingElement2.getSeq()) {
			cascadingElementsDiffer = true;
		}
		return cascadingElementsDiffer;
	}

	/**
	 * creates a task result object with the provided result as the return value.
	 */
	public static <A> TaskResult<A> createTaskResult(A result) {
		TaskResult<A> r = new TaskResult<A>();
		r.setResultObject(result);
		return r;
	}

	public Set<CascadingGroupEntity> createGroupEntities(
	        Set<CascadingGroup> cascadingGroups) {
		Set<CascadingGroupEntity> elementEntities =
		        new HashSet<CascadingGroupEntity>();

		// Each group yields one new entity, but entities equal under their equals and hashCode
		// collapse into a single set entry.
		for (CascadingGroup group : cascadingGroups) {
			elementEntities.add(new CascadingGroupEntity(group));
		}
		return elementEntities;
	}
	/**
	 * create element entities for the elements of the given cascading group
	 * 
	 * @param cascadingGroup
	 */
	public Set<CascadingTableElementEntity> createGroupElementEntity(
	        CascadingGroup cascadingGroup) {
		Set<CascadingTableElementEntity> elementEntities =
		        new HashSet<CascadingTableElementEntity>();
		// Only the values of the group's element map are converted, and its keys are ignored.
		for (CascadingElement element : cascadingGroup.getElementMap()
		        .values()) {
			elementEntities.add(new CascadingTableElementEntity(element));
		}
		return elementEntities;
	}
}
