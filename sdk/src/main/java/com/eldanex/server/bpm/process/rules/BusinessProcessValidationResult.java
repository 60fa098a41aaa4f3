package com.eldanex.server.bpm.process.rules;

import java.io.Serializable;
import java.util.List;

/**
 * The outcome of checking a process context against business process rules: access, warnings
 * or no access, and the message keys the rules gave.
 */
public class BusinessProcessValidationResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private BusinessProcessFilterResultType result;
	private List<String> messages;

	public BusinessProcessFilterResultType getResult()
	{
		return result;
	}

	public void setResult(BusinessProcessFilterResultType result)
	{
		this.result = result;
	}

	public List<String> getMessages()
	{
		return messages;
	}

	public void setMessages(List<String> messages)
	{
		this.messages = messages;
	}
}
