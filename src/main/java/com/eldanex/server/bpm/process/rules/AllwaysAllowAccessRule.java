/*
 * Implements a business process rule that grants access unconditionally. initialize ignores its
 * attributes, and each call to filterProcessInstanceContext returns a new result marked ACCESSABLE
 * without reading the context, request or session.
 */
package com.eldanex.server.bpm.process.rules;

import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;

import javax.xml.bind.annotation.XmlRootElement;

import org.xml.sax.Attributes;

/**
 * Simple filter that will always allow access to the workflow.
 */
@XmlRootElement( name="AllwaysAllowAccessRule")
public class AllwaysAllowAccessRule implements BusinessProcessRule
{
	public AllwaysAllowAccessRule(){}
	public void initialize(Attributes attributes){}

	public BusinessProcessValidationResult filterProcessInstanceContext(
			ProcessInstanceContext context, TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		BusinessProcessValidationResult result = new BusinessProcessValidationResult();
		// Only the result type is set; no message is attached.
		result.setResult(BusinessProcessFilterResultType.ACCESSABLE);
		return result;
	}
}
