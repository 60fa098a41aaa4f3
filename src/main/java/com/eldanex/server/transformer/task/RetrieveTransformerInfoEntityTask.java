/*
 * Loads the TransformerInfoEntity for an identifier that may name either a transformer or a
 * transformer instance, prepares its argument defaults and optionally checks that it supports the
 * requested mode. executeTask asks TransformerInstanceStorageManager for the underlying
 * transformer id, loads the entity by that id, overlays the instance's stored values when the two
 * ids differ, then runs replaceTokensInDefaultValues before the mode check. The setters let
 * callers use the no-argument constructor; the identifier must be set before execution, and
 * setIgnoreModeCheck(true) skips mode validation.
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
import com.eldanex.server.system.task.SystemSettingTaskHelper;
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveTransformerInfoEntityTask extends TeamsTask<TransformerInfoEntity> {

	private static final Log log = LogFactory.getLog(RetrieveTransformerInfoEntityTask.class);

	/**
	 * When null, none of the four mode checks match, so no mode error can be raised.
	 */
	private TransformerConstants.TRANSFORMER_MODE _transformerMode;
	private TeamsIdentifier _transformerId;
	private boolean _ignoreModeCheck=false;

	public RetrieveTransformerInfoEntityTask()
	{

	}

	/**
	 *
	 * @param mode To indicate which kind of transformer is required.
	 */
	public RetrieveTransformerInfoEntityTask(TeamsIdentifier transformerId,TransformerConstants.TRANSFORMER_MODE mode)
	{
		setTransformerId(transformerId);
		setTransformerMode(mode);

	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Only the id is required; a null mode passes validation and just skips the mode checks.
		super.assertParameterNotNull("transformerId", _transformerId);
	}

	@Override
	protected TaskResult<TransformerInfoEntity> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		TransformerInstanceStorageManager<TransformerInstance, TransformerInstanceEntity> instanceStorageManager =  TransformerInstanceStorageManager.getInstance();
		// The returned id is compared with _transformerId below: when they differ, _transformerId
		// is handled as an instance id.
		TeamsIdentifier transformId = instanceStorageManager.getTransformerId(_transformerId, request.getStorageContext());
		// tEntity is dereferenced on the next line, so a null entity for transformId ends in a
		// NullPointerException.
		TransformerInfoEntity tEntity = TransformerStorageManager.getInstance().retrieveTransformerById(transformId, request.getStorageContext());
		List<TransformerArgument> args=tEntity.getTransformerInfo().getArguments();
		
		/* The id refers to a transformer instance: apply the instance's values to the argument defaults */
		if(transformId != null && !transformId.equals(_transformerId)){
			RetreiveTransformerInstanceTask retreiveTransformerInstanceTask = new RetreiveTransformerInstanceTask(_transformerId);
			// Runs a nested task with the same request and session; a null instance leaves the
			// defaults untouched.
			TransformerInstance transformerInstance = retreiveTransformerInstanceTask.execute(request, session).getResultObject();
			if (transformerInstance != null){
				List<TransformerInstanceValue> values = transformerInstance.getAttributeValues();
				if (values != null){
					List<TransformerArgument> arguments = tEntity.getTransformerInfo().getArguments();
					if (arguments != null){
						for(TransformerInstanceValue transformerInstanceValue : values){
							int argumentNumber = transformerInstanceValue.getArgumentNumber();
							for(TransformerArgument transformerArgument : arguments){
								// EqualsBuilder compares the values null-safely, so a default is
								// replaced only when it differs; e.g. instance value "5" for
								// argument number 2 overwrites the default of every argument
								// numbered 2 whose default is not "5".
								EqualsBuilder eb = new EqualsBuilder()
									      .append(transformerArgument.getDefaultValue(),transformerInstanceValue.getValue());
								boolean valuesAreEqual = eb.isEquals();
								// Arguments whose number is null are never overwritten.
								if (transformerArgument.getArgumentNumber() != null && transformerArgument.getArgumentNumber().equals(argumentNumber) && !valuesAreEqual){
									transformerArgument.setDefaultValue(transformerInstanceValue.getValue());
								}
							}
						}
					}
				}
			}
		}

		// Runs after the overlay, so tokens that arrive through instance values are resolved too.
		replaceTokensInDefaultValues(request, session, args);


		log.debug("Transformer retrieved");

		if (!_ignoreModeCheck)
		{

			// Each mode is paired with one capability flag of the info; MANAGED_DIRECTORY is
			// checked against isNamedLocationTransformer, and a mismatch throws a config-error
			// exception after the defaults have already been changed.
			if(_transformerMode==TransformerConstants.TRANSFORMER_MODE.IMPORT &&
					!tEntity.getTransformerInfo().isImportTransformer())
			{
				throw new BaseTeamsException("message.error.transformer.config-error","An import transformation was requested for a non-import transformer with id "+_transformerId);
			}
			else if(_transformerMode==TransformerConstants.TRANSFORMER_MODE.EXPORT && !tEntity.getTransformerInfo().isExportTransformer()){
				throw new BaseTeamsException("message.error.transformer.config-error","An export transformation was requested for a non-export transformer with id "+_transformerId);
			}
			else if(_transformerMode==TransformerConstants.TRANSFORMER_MODE.EXPORT_JOB && !tEntity.getTransformerInfo().isExportJobTransformer()){
				throw new BaseTeamsException("message.error.transformer.config-error","An export job transformation was requested for a non-export job transformer with id "+_transformerId);
			}
			else if(_transformerMode==TransformerConstants.TRANSFORMER_MODE.MANAGED_DIRECTORY && !tEntity.getTransformerInfo().isNamedLocationTransformer()){
				throw new BaseTeamsException("message.error.transformer.config-error","A named location transformation was requested for a non-named location transformer with id "+_transformerId);
			}
		}

		TaskResult<TransformerInfoEntity> result = new TaskResult<TransformerInfoEntity>();
		result.setResultObject(tEntity);

		log.trace("<<executeTask()");

		return result;
	}

	/**
	 * Rewrites argument defaults in place: "{user.email}" becomes the current user's email, any
	 * other brace-wrapped default is looked up as a system setting and then has config variables
	 * expanded, and every other default, including null, is left as it is.
	 */
	private void replaceTokensInDefaultValues(TaskRequest request, SecuritySession session, List<TransformerArgument> args) throws BaseTeamsException {
		if(args!=null)
		{
			for (TransformerArgument transformerArgument : args)
			{
				/* Replace tokens */
			    if(transformerArgument.getDefaultValue()!=null)
			    {
					// Exact match, tested before the general brace case so this token is never
					// looked up as a system setting.
					if (transformerArgument.getDefaultValue().equals("{user.email}"))
					{
						  String userEmailAddress = null;
						  /* Use the current user's email address*/
						  RetrieveTeamsUsersTask userTask = new RetrieveTeamsUsersTask(new UserIdentifier[] {session.getUserId()});

						  // Looks up the session's own user; only the first returned user is used.
						  TaskResult<TeamsUser[]> result = userTask.execute(request, session);
						  if (result.getResultObject() != null && result.getResultObject().length > 0)
							  userEmailAddress = result.getResultObject()[0].getEmailAddress();

						  // Blank covers null, empty and whitespace-only addresses; the server's
						  // admin address preference is then set as the default instead.
						  if (StringUtils.isBlank(userEmailAddress))
						  {
							   /* If the user has no email, fall back to the server's ADMIN_EMAIL_ADDRESS setting */
							   userEmailAddress = Preferences.getPreference("COMMON",
									                                        "SERVER",
									   										"ADMIN_EMAIL_ADDRESS" );
						  }

						  transformerArgument.setDefaultValue(userEmailAddress);
					} else if (transformerArgument.getDefaultValue().startsWith("{") && transformerArgument.getDefaultValue().endsWith("}"))
					{
						// e.g. "{A.B.C}" is split into component A, key B and name C and replaced
						// by that setting; if parsing fails, the raw token comes back and still
						// goes through expandConfigVariables.
						String tresourceValue = getTresourceValue(transformerArgument.getDefaultValue());
						tresourceValue = ConfigurationUtil.expandConfigVariables(tresourceValue);
						transformerArgument.setDefaultValue(tresourceValue);
					}
			    }
			}
		}
	}

	/**
	 * Given a token of the form {component.key.name},
	 * return the matching system setting value, or the raw value if it cannot be parsed.
	 */
	protected static String getTresourceValue(String defaultValue) {
		// Starts as the input so the raw token is returned when it is not brace-wrapped or cannot
		// be parsed.
		String result = defaultValue;
		try {
			if (defaultValue != null && defaultValue.startsWith("{") && defaultValue.endsWith("}")) {
				String stripBrackets = defaultValue.substring(1, defaultValue.length() - 1);
				// Only the first three dot-separated parts are used, so "{a.b.c.d}" reads name c;
				// with fewer parts, as in "{a.b}", nextToken throws NoSuchElementException, which
				// the RuntimeException catch handles.
				StringTokenizer stringTokenizer = new StringTokenizer( stripBrackets, ".", false);
				String component = stringTokenizer.nextToken();
				String key = stringTokenizer.nextToken();
				String name = stringTokenizer.nextToken();
				result = SystemSettingTaskHelper.getSystemSetting(component, key, name);
			}
		} catch (RuntimeException e) {
			// Logs the token and the exception; the caller still receives the unchanged input.
			log.error("Unable to parse replacement token: " + defaultValue + " the raw value will be used.", e);
		}
		return result;
	}

	public void setTransformerId(TeamsIdentifier transformerId)
	{
		_transformerId = transformerId;
	}

	public void setTransformerMode(TransformerConstants.TRANSFORMER_MODE transformerMode)
	{
		_transformerMode = transformerMode;
	}

	/**
	 * Lets a caller fetch a transformer for a non-matching mode without the config-error
	 * exception.
	 */
	public void setIgnoreModeCheck(boolean ignoreModeCheck)
	{
		_ignoreModeCheck=ignoreModeCheck;
	}

}
