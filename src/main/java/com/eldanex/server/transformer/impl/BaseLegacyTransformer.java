/*
 * Stores the executable path from the transformer info and builds command arguments for
 * subclasses. initialize must run before getExecutable returns anything but null.
 * addCommandArguments appends a marker token, then each argument's option and non-empty default
 * value, in list order.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.server.transformer.BaseTransformer;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The base abstract <code>BaseLegacyTransformer</code> 
 * which all Instances of this executable transformer <b>MUST</b> subclass.  
 * </p>
 * 
 */
public abstract class BaseLegacyTransformer extends BaseTransformer
{
	private String _executable;
	

	
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap)
	{
		_executable = info.getExecutable();
	}


    protected void addCommandArguments(List<String> commandList, List<TransformerArgument> argList)
    {
    	// The marker goes first even when argList is null or empty, so the command always holds at
    	// least this token.
    	commandList.add("-TEAMS_ARGS");
    	
    	// Place client args.
    	if (argList != null && !argList.isEmpty())
    	{
    		Iterator<TransformerArgument> iter = argList.iterator();
    		
    		while (iter.hasNext())
    		{
    			TransformerArgument arg = iter.next();
    			
    			if (arg.getArgumentOption() != null)
    			{
    				commandList.add(arg.getArgumentOption());
    			}
    			
    			String defaultValue = arg.getDefaultValue();
    			if (defaultValue != null && defaultValue.length() > 0 )
    			{
    				commandList.add(defaultValue);
    			}
    		}
    	}
    }
	
	
	public String getExecutable()
	{
		return _executable;
	}
}
