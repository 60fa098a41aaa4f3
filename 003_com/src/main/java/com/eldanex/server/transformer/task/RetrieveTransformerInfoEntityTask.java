/*
 * Loads a transformer entity by id for a requested mode; when the id names a transformer instance,
 * it loads the underlying transformer and reports the instance's stored values as argument
 * defaults. executeTask maps the given id to a transformer id, loads the entity, and overlays
 * instance values when the two ids differ. It then rewrites token defaults such as {user.email} or
 * {component.key.name} through replaceTokensInDefaultValues and getTresourceValue. Finally, unless
 * the mode check is switched off, it rejects a transformer whose type does not match the requested
 * mode.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.template.RetreiveTransformerInstanceTask;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.entity.TransformerInstanceEntity;
import com.eldanex.server.transformer.entity.TransformerInstanceStorageManager;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task used to retrieve <code>Transformer</code> based on it's identifier.
 * <table border="1">
 * <caption>Input</caption>
 * <thead>
 *  <tr bgcolor='#eeeeff'>
 *    <th align='left'>Parameter</th>
 *    <th align='left'>Description</th>
 *   </tr>
 * </thead>
 * <tbody>
 *   <tr valign="top"><td>teamsIdentifier</td><td>Transformer Id</td></tr>
 *   <tr valign="top"><td>mode</td><td>A valid transformer mode</td></tr>
 * </tbody>
 * </table>
 *
 * <table border="1">
 * <caption>Output</caption>
 * <thead>
 *  <tr bgcolor='#eeeeff'>
 *    <th align='left'>Item</th>
 *    <th align='left'>Description</th>
 *   </tr>
 * </thead>
 * <tbody>
 *   <tr valign="top"><td>transformerInfoEntity</td><td>The transformer entity</td></tr>
 * </tbody>
 * </table>
 * 
 * @see TeamsTask
 * @exclude
 */

public class RetrieveTransformerInfoEntityTask extends TeamsTask<TransformerInfoEntity>{
    private static final Log log = LogFactory.getLog(RetrieveTransformerInfoEntityTask.class);
    /**
     * Mode the transformer must support; when it is null, none of the mode checks in executeTask
     * matches, so any transformer passes.
     */
    private TransformerConstants.TRANSFORMER_MODE _transformerMode;
    private TeamsIdentifier _transformerId;
    /**
     * When true, executeTask skips all the mode checks; it is false unless setIgnoreModeCheck
     * changes it.
     */
    private boolean _ignoreModeCheck = false;
    
    /**
     * Default Constructor
     */
    public RetrieveTransformerInfoEntityTask(){
    	
    }
    
    /**
     * Constructor 
     * @param transformerId The transformer id
     * @param mode The transformer mode
     */
    public RetrieveTransformerInfoEntityTask(TeamsIdentifier transformerId, TransformerConstants.TRANSFORMER_MODE mode){
    	setTransformerId(transformerId);
    	setTransformerMode(mode);
    }
  
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
       super.assertParameterNotNull("transformerId", _transformerId);
    }
    
    @Override
    protected TaskResult<TransformerInfoEntity> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    	log.trace(">>executeTask()");
    	TransformerInstanceStorageManager<TransformerInstance, TransformerInstanceEntity> instanceStorageManager = new TransformerInstanceStorageManager<TransformerInstance, TransformerInstanceEntity>();
    	// The given id may name a transformer instance; the instance storage manager yields the id
    	// of the transformer to load.
    	TeamsIdentifier transformId  = instanceStorageManager.getTransformerId(_transformerId, request.getStorageContext());
    	TransformerInfoEntity tEntity = TransformerStorageManager.retrieveTransformerById(transformId, request.getStorageContext());
    	List<TransformerArgument> args =tEntity.getTransformerInfo().getArguments();
    	// A differing id means _transformerId named an instance, so that instance's stored
    	// attribute values are laid over the transformer's argument defaults.
    	if(transformId!=null && !transformId.equals(_transformerId)){
    		RetreiveTransformerInstanceTask retreiveTransformerInstanceTask = new
    		RetreiveTransformerInstanceTask(_transformerId);
    		TransformerInstance transformerInstance = (TransformerInstance) retreiveTransformerInstanceTask.execute(request, session).getResultObject();
    		if(transformerInstance!=null){
    			List<TransformerInstanceValue> values = transformerInstance.getAttributeValues();
    			
    			if(values !=null){
    				List<TransformerArgument> arguments = tEntity.getTransformerInfo().getArguments();
    				if(arguments !=null){
    					for (TransformerInstanceValue transformerInstanceValue : values) {
    						int argumentNumber = transformerInstanceValue.getArgumentNumber();
    						for (TransformerArgument transformerArgument : arguments) {
    							EqualsBuilder eb = new EqualsBuilder().append(transformerArgument.getDefaultValue(),transformerInstanceValue.getValue());
    							boolean valuesAreEqual = eb.isEquals();
    							// A value replaces the default of each argument with the same
    							// argument number, and only when the two differ; EqualsBuilder
    							// compares them null-safely. For example, a default of null and a
    							// value of "x" for argument 2 set argument 2's default to "x".
    							// Arguments with a null number never match.
    							if(transformerArgument.getArgumentNumber()!=null && transformerArgument.getArgumentNumber().equals(argumentNumber) && !valuesAreEqual){
    								transformerArgument.setDefaultValue(transformerInstanceValue.getValue());
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    	
    	// Token replacement runs after the instance overlay, on the argument list fetched right
    	// after loading the entity.
    	replaceTokensInDefaultValues(request, session, args);
    	
    	log.debug("Transformer retrieved");

		// Each mode is checked only against its own capability, so a mode outside these four, or a
		// null mode, throws nothing; a mismatch raises BaseTeamsException with the config-error
		// message key and the requested id.
		if(!_ignoreModeCheck){
	    	
	    	if(_transformerMode == TransformerConstants.TRANSFORMER_MODE.IMPORT && ! tEntity.getTransformerInfo().isImportTransformer()){
	    		throw new BaseTeamsException("message.error.transformer.config-error", "An import transformation was requested for a non-import transformer with id " + _transformerId);
	    	}
	    	if(_transformerMode == TransformerConstants.TRANSFORMER_MODE.EXPORT && ! tEntity.getTransformerInfo().isExportTransformer()){
	    		throw new BaseTeamsException("message.error.transformer.config-error", "An export transformation was requested for a non-export transformer with id " + _transformerId);
	    	}
	    	if(_transformerMode == TransformerConstants.TRANSFORMER_MODE.EXPORT_JOB && ! tEntity.getTransformerInfo().isExportJobTransformer()){
	    		throw new BaseTeamsException("message.error.transformer.config-error", "An export job transformation was requested for a non-export job transformer with id " + _transformerId);
	    	}
	    	if(_transformerMode == TransformerConstants.TRANSFORMER_MODE.MANAGED_DIRECTORY && ! tEntity.getTransformerInfo().isNamedLocationTransformer()){
	    		throw new BaseTeamsException("message.error.transformer.config-error", "A named location transformation was requested for a non-named location transformer with id " + _transformerId);
	    	}
		}
		
        TaskResult<TransformerInfoEntity> result = new TaskResult<TransformerInfoEntity>();
        result.setResultObject(tEntity);
    	log.trace("<<executeTask()");
    	return result;
    }

    
    /**
     * Replaces a token ( e.g. {user.email} ) with the appropriate value.
     * The replacements are:
     * <ul>
     * <li>
     * {user.email} - email address of the logged in user
     * </li>
     * <li>
     * {component.key.name} - the matching preference value, with config variables expanded
     * </li>
     * </ul>
     * @param request
     * @param session
     * @param args
     * @throws BaseTeamsException
     */
    @SuppressWarnings("unchecked")
	private void replaceTokensInDefaultValues(TaskRequest request, SecuritySession session, List<TransformerArgument>args ) throws BaseTeamsException{
    	// The user lookup is repeated for each {user.email} argument, and only the last email
    	// fetched is held here.
    	String userEmailAddress=null;
    	if(args!=null)
    	for (TransformerArgument transformerArgument : args) {
    		// Arguments with a null default are left as they are.
    		if(transformerArgument.getDefaultValue()!=null){
    			if(transformerArgument.getDefaultValue().equals("{user.email}")){
    			//we need to get the email address of the user
    				RetrieveTeamsUsersTask userTask = new RetrieveTeamsUsersTask(
        					new UserIdentifier[] {session.getUserId()});
    				TaskResult<TeamsUser[]> result = userTask.execute(request, session);
    				// If the user lookup gives null or an empty array, the {user.email} token
    				// stays as the default value.
    				if(result.getResultObject()!=null && result.getResultObject().length>0){
    					userEmailAddress = result.getResultObject()[0].getEmailAddress();
    					transformerArgument.setDefaultValue(userEmailAddress);
    				}
   			}
    			else if(transformerArgument.getDefaultValue().startsWith("{") && transformerArgument.getDefaultValue().endsWith("}")){
    				String tresourceValue = getTresourceValue(transformerArgument.getDefaultValue());
    				
    				// Expand configuration variables in the resolved value
    				tresourceValue = ConfigurationUtil.expandConfigVariables(tresourceValue);
    				
    				transformerArgument.setDefaultValue(tresourceValue);
    			}
    		}
		}
    	
    }
    

    /**
     * Resolves a {component.key.name} token to its preference value.
     * If the token cannot be parsed, the raw value is returned.
     * @param defaultValue the token
     * @return the resolved value
     */
    protected static String getTresourceValue(String defaultValue){
    	// Starts as the input, so an unbracketed or unparsable value comes back unchanged.
    	String result = defaultValue;
    	try{
    		if(defaultValue!=null && defaultValue.startsWith("{") && defaultValue.endsWith("}")){
    			String stripBrackets = defaultValue.substring(1, defaultValue.length()-1);
    			// Example: {export.mail.sender} splits into component export, key mail and name
    			// sender; any parts after the third are ignored.
    			StringTokenizer stringTokenizer = new StringTokenizer(stripBrackets,".", false);
	    		// With fewer than three dot-separated parts, nextToken throws
	    		// NoSuchElementException, a RuntimeException caught below, and the raw token is
	    		// returned.
	    		String component = stringTokenizer.nextToken();
	    		String key = stringTokenizer.nextToken();
	    		String name = stringTokenizer.nextToken();
	    		result = com.eldanex.common.prefs.Preferences.getPreference(component, key, name);
    		}
    	}catch (RuntimeException e) {
    		// Catches parse failures and any RuntimeException from the preference lookup; in both
    		// cases result was never reassigned and still holds the raw token.
    		log.error("Unable to parse replacement token: "+defaultValue+" the raw value will be used.",e);
    	}
    	return result;
    }

	/**
	 * @param transformerId the _transformerId to set
	 */
	public void setTransformerId(TeamsIdentifier transformerId) {
		this._transformerId = transformerId;
	}

	/**
	 * @param transformerMode the _transformerMode to set
	 */
	public void setTransformerMode(TransformerConstants.TRANSFORMER_MODE transformerMode) {
		this._transformerMode = transformerMode;
	}
	
	public void setIgnoreModeCheck(boolean ignoreModeCheck){
		_ignoreModeCheck = ignoreModeCheck;
	}
}
