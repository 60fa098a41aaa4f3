package com.eldanex.server.bpm.process.rules;

import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;

import org.xml.sax.Attributes;

/**
 * A rule that decides whether a business process may run on a process context; rules are
 * configured per process (BusinessProcessRuleManager) with the attributes of their element.
 */
public interface BusinessProcessRule
{
	/**
	 * Sets the rule up from the attributes of its configuration element.
	 */
	void initialize(Attributes attributes);

	/**
	 * Checks the context (null when only the process as such is checked).
	 */
	BusinessProcessValidationResult filterProcessInstanceContext(ProcessInstanceContext context, TaskRequest request,
		SecuritySession session) throws BaseTeamsException;
}
