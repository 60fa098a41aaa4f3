/*
 * Base for job actions, holding a lazily created map of bean properties and an ordered set of
 * action properties that subclasses fill through initializeProperties. It also reads and writes
 * job context data, treating a string wrapped in braces as a context key.
 */
package com.weldero.server.activity;

import com.weldero.activity.ActionProperty;
import com.weldero.job.JobContext;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseActivityAction
{
	private final static Log log = LogFactory.getLog(BaseActivityAction.class);
	
	private Map<String, String> beanProperties;
	private Set<ActionProperty> actionProperties;
	
	protected abstract void initializeProperties(Set<ActionProperty> actionProperties);
	
	public Map<String, String> getBeanProperties()
	{
		// Created on first read, so this never returns null, even after a null was set.
		if (beanProperties == null)
		{
			beanProperties = new HashMap<String, String>();
		}
		
		return beanProperties;
	}

	public void setBeanProperties(Map<String, String> beanProperties)
	{
		this.beanProperties = beanProperties;
	}
	
	public Set<ActionProperty> getActionProperties()
	{
		if (actionProperties == null)
		{
			actionProperties = new LinkedHashSet<ActionProperty>();
		}
		// Runs on every read, not only when the set is created. The LinkedHashSet keeps insertion
		// order and drops entries that are equal to ones already present.
		initializeProperties(actionProperties);
		return actionProperties;
	}

	public void setActionProperties(Set<ActionProperty> actionProperties)
	{
		this.actionProperties = actionProperties;
	}
	
	public Object getDataFromContext(Object keyOrValue, JobContext jobContext)
	{
		log.trace(">>getDataFromContext()");
		Object value = keyOrValue;
		if (keyOrValue != null && keyOrValue instanceof String)
		{
			String keyOrValueString = keyOrValue.toString();
			// For example "{jobId}" becomes the key "jobId" and returns its context value. "jobId"
			// without braces, or any non-String, comes back unchanged, and then jobContext is not
			// used.
			if (keyOrValueString.startsWith("{") && keyOrValueString.endsWith("}"))
			{
				String key = keyOrValueString.substring(1,keyOrValueString.length() -1 );
				value = jobContext.getData().get(key);
			}
		}
		log.trace("<<getDataFromContext()");
		return value;
	}
	
	public void setDataToContext(String key, Object value, JobContext jobContext)
	{
		log.trace(">>setDataToContext()");
		// The braces are stripped so that "{x}" written here and read through getDataFromContext
		// use the same key "x". A key without braces, including null, is stored as given.
		if (key != null && key.startsWith("{") && key.startsWith("{") && key.endsWith("}"))
		{
			key = key.substring(1,key.length() -1 );
		}
		jobContext.getData().put(key, value);
		log.trace("<<setDataToContext()");
	}

}
