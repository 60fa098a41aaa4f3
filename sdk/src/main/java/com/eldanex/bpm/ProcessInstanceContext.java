package com.eldanex.bpm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The data a business process instance works on: named process data and a status text.
 */
public class ProcessInstanceContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Map<String, Object> processData = new HashMap<String, Object>();
	private String status;

	public Map<String, Object> getProcessData()
	{
		return processData;
	}

	public void setProcessData(Map<String, Object> processData)
	{
		this.processData = processData;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}
}
