/*
 * Implements a business process rule that refuses access unconditionally. initialize ignores its
 * attributes, and each call to filterProcessInstanceContext returns a new result marked NO_ACCESS
 * without inspecting the context, request or session.
 */
package com.eldanex.server.bpm.process.rules;

import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;

import javax.xml.bind.annotation.XmlRootElement;

import org.xml.sax.Attributes;

/**
 * It will always deny access to the workflow.
 */
@XmlRootElement( name = "AllwaysDenyAccessFilter" )
public class AllwaysDenyAccessRule implements BusinessProcessRule
{
	public AllwaysDenyAccessRule(){}

	public void initialize(Attributes attributes){ /**does nothing*/ }
	
	public BusinessProcessValidationResult filterProcessInstanceContext(
			ProcessInstanceContext context, TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		BusinessProcessValidationResult result = new BusinessProcessValidationResult();
		// No message explains the denial; only the result type is set, on a result created fresh
		// for each call.
		result.setResult(BusinessProcessFilterResultType.NO_ACCESS);
		return result;	
	}
}
