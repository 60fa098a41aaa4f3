package com.eldanex.server.common.validation;

import com.eldanex.common.exception.BaseTeamsException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every failure throws BaseTeamsException with the same message key and attaches identifying data
 * through setData.
 */
public class ParameterValidation
{
	//==========================================================================
	//                           PUBLIC METHODS
	//==========================================================================


	//======================== UTILITY METHODS =================================
	/**
	 * <p>Will throw a BaseTeamsException if the specified condition is not met.</p>
	 * 
	 * @param parameterName			Name of the parameter that failed validation.  Cannot 
	 * 								be null nor empty - not checked.
	 * @param condition				Boolean value of the condition that will be met
	 * 								if the parameter is valid. Pass true if the
	 * 								parameter is valid.
	 * @param debugMessage			A message to be used for logging, and possibly displayed
	 * 								to an administrator. Will be set as the debug message
	 * 								in the attached exception.
	 * 
	 * @throws BaseTeamsException	With a message indicating
	 * 								that the specified parameter is invalid.
	 */
	public static void assertParameter(String parameterName, boolean condition, String debugMessage)
	throws BaseTeamsException
	{
		if (!condition)
		{
			// The data map records only the parameter name; the condition's detail goes into the
			// debug message.
			BaseTeamsException bte = new BaseTeamsException("ComponentMsg65546","Parameter is invalid.");
			bte.setDebugMessage(debugMessage);
			Map map = new HashMap();
			map.put("ParameterName",parameterName);
			bte.setData(map);
			throw bte;
		}
	}
	
	
	/**
	 * <p>Checks a method parameter to make sure it is not null and throws
	 * a BaseTeamsException if it is.</p>
	 * 
	 * @param parameterName			Name of the parameter that failed validation.  
	 * 								Must not be null nor empty - not checked.
	 * @param obj					The object to be checked.  If it's null, a
	 * 								BaseTeamsException will be thrown.
	 * 
	 * @throws BaseTeamsException	With a message indicating
	 * 								that the specified parameter cannot be null.
	 * 								This exception includes debugging information in the 
	 * 								"data" property that can be easily translated for debugging and logging.
	 * 								It has the following format:
	 * 									<key="ParameterName", value=parameterName> 
	 * 								There is no other computer-translatable message sent back to the client.
	 */
	public static void assertParameterNotNull(String parameterName, Object obj)
	throws BaseTeamsException
	{
		assertParameter(parameterName, obj != null, "Parameter " + parameterName + " cannot be null.");
	}	


	/**
	 * <p>Checks a method parameter to make sure the length does not exceed the maximum
	 * allowed and throws a BaseTeamsException if it does.</p>
	 * 
	 * @param parameterName			Name of the parameter that failed validation.  
	 * 								Must not be null nor empty - not checked.
	 * @param parameter				The object to be checked.  If it's null, no
	 * 								check is performed.
	 * @param length				The maximum length allowed for this parameter.
	 * 
	 * @throws BaseTeamsException	With a message indicating
	 * 								that the specified parameter exceeds the allowed length.
	 * 								This exception includes debugging information in the 
	 * 								"data" property that can be easily translated for debugging and logging.
	 * 								It has the following format:
	 * 									<key="ParameterName", value=parameterName> 
	 * 								There is no other computer-translatable message sent back to the client.
	 */
	public static void assertParameterLength(String parameterName, String parameter, int length) 
	throws BaseTeamsException
	{
		if (parameter != null)
		{
			// Length is checked in UTF-16 chars, so a length of 0 accepts only the empty string.
			assertParameter(parameterName, parameter.length() <= length, "Parameter cannot exceed length:" + length);
		}
		
	}
	

	/**
	 * <p>Checks a list parameter to make sure it is not null and has at least 
	 * one element (is not empty), throwing a BaseTeamsException if it is.</p>
	 * 
	 * @param parameterName			Name of the parameter that failed validation.  
	 * 								Must not be null nor empty - not checked.
	 * @param list					The list to be checked.  If it's null or empty, a
	 * 								BaseTeamsException will be thrown.
	 * 
	 * @throws BaseTeamsException	With a message indicating
	 * 								that the specified parameter must have at least one item in it.
	 * 								This exception includes debugging information in the 
	 * 								"data" property that can be easily translated for debugging and logging.
	 * 								It has the following format:
	 * 									<key="ParameterName", value=parameterName> 
	 * 								There is no other computer translatable message sent back to the client.
	 */
	public static void assertListNotEmpty(String parameterName, List list) 
	throws BaseTeamsException
	{
		assertParameterNotNull(parameterName, list);
		// Reached only if the list is non-null, since the previous line throws for null.
		assertParameter(parameterName, list.size()>0, "Paramter list (" + parameterName + ") must not be empty.");
	}	


	/**
	 * <p>Checks all items in a list parameter to to make sure they are all the specified
	 * type, throwing a BaseTeamsException if one of the items is not.</p>
	 * 
	 * @param list					The list to be checked.  Cannot be null.
	 * @param debugMessage			The message to be displayed when logging or translating
	 * 								the exception into computer-translatable format.
	 * @param className				The name of the class for each item must be an instance of.
	 * 								Must be a fully qualified name that can be loaded with
	 * 								Class.forName().
	 * 
	 * @throws BaseTeamsException	With a message indicating
	 * 								that the specified parameter must only contain items of a certain type.
	 * 								This exception includes debugging information in the 
	 * 								"data" property that can be easily translated for debugging and logging.
	 * 								It has the following format:
	 * 									<key="Bad Object", value=object> 
	 * 								There is no other computer-translatable message sent back to the client.
	 */
	public static void assertListContainsType(List list, String debugMessage, String className) 
	throws BaseTeamsException
	{
		// A null list throws NullPointerException rather than BaseTeamsException; an empty list
		// passes.
		for (int i=0; i<list.size(); i++)
		{
			Object obj = list.get(i);
			try
			{
				// The class is loaded for each element; null elements fail because
				// isInstance(null) is false.
				if (! Class.forName(className).isInstance(obj))
				{
					BaseTeamsException bte = new BaseTeamsException("ComponentMsg65546",
																	"List is required to contain objects of type " + className);
					bte.setDebugMessage(debugMessage);
					Map map = new HashMap();
					map.put("Bad Object",obj);
					bte.setData(map);
					throw bte;
				}
			}
			catch( ClassNotFoundException e )
			{
				// A class name that cannot be loaded is reported as a bad element, so the first
				// element is blamed even if it is not at fault.
				BaseTeamsException bte = new BaseTeamsException("ComponentMsg65546",
																"List is required to contain objects of type " + className);
				bte.setDebugMessage(debugMessage);
				Map map = new HashMap();
				map.put("Bad Object",obj);
				bte.setData(map);
				throw bte;
			}
		}
	}


	/**
	 * Checks that the text can be read as a value of the given class (through its static
	 * valueOf(String), e.g. java.lang.Integer).
	 */
	public static void assertValueType(String value, String expectedClass)
	throws BaseTeamsException
	{
		try
		{
			Class.forName(expectedClass).getMethod("valueOf", String.class).invoke(null, value);
		}
		catch (Exception e)
		{
			throw new BaseTeamsException("ComponentMsg65546",
										 "Value " + value + " is not of type " + expectedClass, e);
		}
	}

}
