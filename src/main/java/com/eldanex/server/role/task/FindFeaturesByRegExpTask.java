/*
 * Filters all stored features with four optional regular expressions, one each for action, action
 * details, target and target details. Each non-null expression is compiled once, then every
 * feature is tested field by field and kept only if all four checks pass. A null field passes any
 * check. A non-null field passes only when an expression was given and the field either equals its
 * text or fully matches it.
 */
package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.role.Feature;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.role.entity.FETEntity;
import com.eldanex.server.role.entity.FETStorageManager;
import com.eldanex.server.role.entity.FETUtils;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Task to find features by regular expression.
 * 
 */
public class FindFeaturesByRegExpTask extends TeamsTask<List<Feature>> {
	private String actionRegExp;
	private String actionDetailsRegExp;
	private String targetRegExp;
	private String targetDetailsRegExp;

	public FindFeaturesByRegExpTask(String actionRegExp, String actionDetailsRegExp, String targetRegExp, String targetDetailsRegExp){
		this.actionRegExp = actionRegExp;
		this.actionDetailsRegExp = actionDetailsRegExp;
		this.targetRegExp = targetRegExp;
		this.targetDetailsRegExp = targetDetailsRegExp;
	}

	@Override
	protected TaskResult<List<Feature>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		
		List<Feature> result = new ArrayList<Feature>();
		StorageContext context = request.getStorageContext();
		FETStorageManager smFET = FETStorageManager.getInstance();
		
		
		
		// All features are loaded and filtered in memory.
		Map<TeamsIdentifier, FETEntity> exisitingFETs = FETUtils.getExisitingFETs(smFET, context);
		
		// An invalid expression throws Pattern's unchecked PatternSyntaxException here, because
		// validation accepts any value.
		Pattern actionPattern = actionRegExp != null ? Pattern.compile(actionRegExp) : null;
		Pattern actionDetailsPattern = actionDetailsRegExp != null ? Pattern.compile(actionDetailsRegExp) : null;
		Pattern targetPattern = targetRegExp != null ? Pattern.compile(targetRegExp) : null;
		Pattern targetDetailsPattern = targetDetailsRegExp != null ? Pattern.compile(targetDetailsRegExp) : null;
		
		for(FETEntity entity : exisitingFETs.values()){
			Feature test = entity.getFeature();
			boolean match = true;
			// The nested ifs stop testing a feature at its first failing field.
			match = match(actionPattern, actionRegExp, test.getAction());
			if(match){
				match = match(actionDetailsPattern, actionDetailsRegExp, test.getActionDetails());
				if(match){
					match = match(targetPattern, targetRegExp, test.getTarget());
					if(match){
						match = match(targetDetailsPattern, targetDetailsRegExp, test.getTargetDetails());
						if(match){
							result.add(test);
						}
					}
				}
			}
		}

		return ContainerUtils.createTaskResult(result);
	}
	
	/**
	 * Cases: with src null the result is true whatever the pattern; with a pattern of null and src
	 * "read" it is false, so leaving an expression null keeps only features whose field is also
	 * null.
	 */
	private boolean match(Pattern pattern, String test, String src){
		boolean match = false;
		if(pattern != null && src != null){
			// The exact text check runs before the regex, so a literal with metacharacters still
			// matches itself. For example, the text "a+b" equals the field "a+b", although as a
			// regex it matches "aab" and not "a+b".
			if(test.equals(src)){
				match = true;
			}else{
				Matcher matcher = pattern.matcher(src);
				// matches() needs the whole field to match, not just a substring.
				match = matcher.matches();
			}
		}else{
			match = src == null ? true : false;
		}
		return match;
	}

	/**
	 * Nothing is checked, so all four expressions may be null; the task then returns only features
	 * whose four fields are all null.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

}
