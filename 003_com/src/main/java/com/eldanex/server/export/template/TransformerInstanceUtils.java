package com.eldanex.server.export.template;

import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.transformer.TransformerInstanceValue;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransformerInstanceUtils {


    private static final Log log = LogFactory.getLog(TransformerInstanceUtils.class);

 

    
    /**
     * Resolves tokens in place on each argument; a null list is a no-op, and values that are not
     * tokens stay as they are.
     */
    public static void replaceTokensInDefaultValues(TaskRequest request, SecuritySession session, List<TransformerInstanceValue> args) throws BaseTeamsException {
    	// replace any {} values that were saved as part of the transformer definition.

    	if (args!=null) {
	    	Iterator transformerArgumentsIterator = args.iterator();
	   	 	while (transformerArgumentsIterator.hasNext()) {
	   	 		TransformerInstanceValue transformerArgument = (TransformerInstanceValue)transformerArgumentsIterator.next();	    	 		
	   	 		String value = transformerArgument.getValue();	    	 		
	   	 		replaceToken(request, session, transformerArgument, value);
	   	 	}
    	}

    }

    
    
    /**
     * Replaces the value of the given transformer argument with its resolved
     * value when the value is a template token.
     * 
     * @param request
     * @param session
     * @param transformerArgument
     * @param value
     * @throws BaseTeamsException
     */
    public static void replaceToken(TaskRequest request, SecuritySession session,TransformerInstanceValue transformerArgument,
    		String value) throws BaseTeamsException {
		// Only token values are overwritten, and a token that resolves to null sets the argument's
		// value to null.
		if (checkIsTemplateValue(value)){
			transformerArgument.setValue(getTemplateValue(request, session, value));
		}
	}
    

    /**
     * Checks whether the value is a "Dynamic" token: either
     * <br>{user.email}<br>
     * or any other value enclosed in curly brackets.
     *
     * @param value
     * @return
     */
    public static boolean checkIsTemplateValue(String value){
    	boolean isTemplateValue = false;
    	if (value!=null){
    		// The "{user.email}" check is already covered by the bracket test; any value wrapped
    		// in braces counts as a token, including "{}".
    		if (value.equals("{user.email}") || (value.startsWith("{") && value.endsWith("}"))){
    			isTemplateValue = true;
    		}
    	}
		return isTemplateValue;
	}

    
    
    /**
     * Converts the value we are given, to the actual tag to be returned.<br>
     * @param request
     * @param session
     * @param value
     * @return
     * @throws BaseTeamsException
     */
    public static String getTemplateValue(TaskRequest request, SecuritySession session, String value) throws BaseTeamsException {
    	String templateValue = null;
    	if (value!=null){
			// The exact "{user.email}" token must be tested before the generic brace case, since
			// it also starts and ends with braces.
			if (value.equals("{user.email}")){
	    		//resolve the e-mail address of the session user
	    		
	    		RetrieveTeamsUsersTask userTask = new RetrieveTeamsUsersTask(new UserIdentifier[]{session.getUserId()});
	        	
	    		TaskResult<TeamsUser[]> result = userTask.execute(request, session);
	    		// If the session user is not found the result stays null, so the argument ends up
	    		// with no value.
	    		if (result.getResultObject()!=null && result.getResultObject().length>0){
	    			templateValue = result.getResultObject()[0].getEmailAddress();
	    		}
	    		
	    	}else if (value.startsWith("{") && value.endsWith("}")){
	    		//generic tresource binding.
	    		String tresourceValue = getTresourceValue(value);		
				// Config variables are expanded after the preference lookup, so a preference value
				// may itself contain them.
				tresourceValue = ConfigurationUtil.expandConfigVariables(tresourceValue);
				templateValue = tresourceValue;
	    	
	    	}
    	
    	}
    	return templateValue;

	}
    


    /**
     * takes a properly formatted string {component.key.name} and returns the matching preference value;
     * if the string cannot be parsed the raw value is returned
     * @param defaultValue
     * @return
     */
    protected static String getTresourceValue(String defaultValue){
    	// Starting from the raw value means a parse failure hands back the token text unchanged,
    	// braces included.
    	String result = defaultValue;
    	
    	try {
    	
	    	if (defaultValue!=null){
	    		if (defaultValue.startsWith("{") && defaultValue.endsWith("}")){
		    		String stripBrackets = defaultValue.substring(1, defaultValue.length()-1);
		    		// Empty segments are skipped by the tokenizer, so "{a..b.c}" reads as a, b, c;
		    		// tokens after the third are ignored.
		    		StringTokenizer stringTokenizer = new StringTokenizer(stripBrackets, ".", false);
		    		// Fewer than three dot-separated parts throw NoSuchElementException, which the
		    		// catch below turns into the raw value.
		    		String component = stringTokenizer.nextToken();
		    		String key = stringTokenizer.nextToken();
		    		String name = stringTokenizer.nextToken();
		    		
		    		result = Preferences.getPreference(component, key, name);
		    		
		    	}
	    	}
    	
    	} catch (RuntimeException e) {
			log.error("Unable to parse replacement token: " + defaultValue +
					" the raw value will be used.", e);
    	}
    	
    	return result;
    }

}
