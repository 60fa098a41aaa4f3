/*
 * Picks a job outcome from a configured evaluation. initializeProperties declares a type combo and
 * a value field, and executeDecider reads them back through getBeanProperties. The CLASS type
 * instantiates an EvaluationService by class name. The CONTEXT type reads a job-context variable.
 * The EXPRESSION type rewrites {var} placeholders into contextValue calls and evaluates the text
 * as a SpEL boolean against the JobContext. The result is lowercased and wrapped in a
 * DeciderStatus as the outcome name.
 */
package com.weldero.server.activity.decision;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.server.job.decider.AbstractJobDecider;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * Evaluate context property and generate outcome based on the evaluation result.
 */
public class EvaluationDecider extends AbstractJobDecider {

	private static final Log log = LogFactory.getLog(EvaluationDecider.class);
	/**
	 * Property keys shared by initializeProperties and executeDecider; both methods must use the
	 * same strings.
	 */
	private static final String VALUE = "evaluationValue";
	private static final String TYPE = "evaluationType";
	@Override
	protected void initializeProperties(final Set<ActionProperty> actionProperties) {
		
		// The combo offers three choices, and each map entry uses the same text as key and label.
		ActionProperty typeProperty = new ActionProperty(TYPE, "Choose the evaluation type." , "Evaluation type",Boolean.TRUE, PropertyDataType.STRING, null, PropertyType.INPUT);
		Map<Object, String> typeInputProperty = new HashMap<>();
		typeInputProperty.put("EXPRESSION", "EXPRESSION");
		typeInputProperty.put("CLASS", "CLASS");
		typeInputProperty.put("CONTEXT", "CONTEXT");
		typeProperty.setInputValues(typeInputProperty);
		typeProperty.setDisplayType(DisplayType.COMBO);
		actionProperties.add(typeProperty);
		
		ActionProperty escapeJavascriptAction = new ActionProperty(VALUE, "Specify the expression to be evaluated. *OR, AND, NOT, and the relational operators ==, !=, <, <=, >, and >= are accepted. If the evaluation type is CLASS, enter the fully qualified class name.", "Evaluation value", Boolean.TRUE,  DisplayType.MULTI_TEXT, null, PropertyType.INPUT);
		actionProperties.add(escapeJavascriptAction);
		
	}

	/**
	 * Evaluate property in the context and provide a corresponding outcome.
	 */
	@Override
	public DeciderStatus executeDecider(final JobData jobData, final JobContext jobContext, final SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeDecider()");
		String result = null;

		String type = getBeanProperties().get(TYPE);
		// The type comparison ignores case, so "expression" selects the EXPRESSION branch; null or
		// any other value reaches the final else and throws.
		if("CLASS".equalsIgnoreCase(type)){
			String evaluationValue = getBeanProperties().get(VALUE);
			log.debug("Custom implementatation class to perform evaluation. Name - " + evaluationValue);
			try{
				
				// The named class needs an accessible no-arg constructor. A class that does not
				// implement EvaluationService causes a ClassCastException, which this catch does
				// not handle, so it propagates.
				EvaluationService service = (EvaluationService) Class.forName(evaluationValue).newInstance();
				result = service.evaluate(jobData, jobContext, session);
					
			}catch(InstantiationException | IllegalAccessException | ClassNotFoundException e){
				throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Error while instantiating custom implementation for evaluation. Name - " + evaluationValue, e);
			}
		}else if("CONTEXT".equalsIgnoreCase(type)){
			String evaluationValue = getBeanProperties().get(VALUE);
			log.debug("Activity context variable - " + evaluationValue);
			Object value = getDataFromContext(evaluationValue, jobContext);
			// A null context value leaves result null, so the DeciderStatus carries a null
			// outcome.
			if (value != null) {
				result = value.toString();
			}
		}else if("EXPRESSION".equalsIgnoreCase(type)){
			SpelExpressionParser parser = new SpelExpressionParser();
			String expression = getBeanProperties().get(VALUE);
			if(expression != null){
				// Turns stored HTML entities such as &lt; and &amp; back into < and & before
				// parsing.
				expression = StringEscapeUtils.unescapeHtml(expression);
			}
			
			log.debug("Evaluating the expression - " + expression);
			// Matches a brace pair with no whitespace or nested braces inside, so "{count} > 5"
			// finds "{count}".
			Pattern p = Pattern.compile("(\\{[^\\s{}]+\\})");
			Matcher m = p.matcher(expression);
			Map<String, String> valuesMap = new HashMap<>();
			// Replace each {variable} with a contextValue('variable') call on the job context
			while (m.find()) 
			{
			    System.out.println(m.group());
			    String value = m.group();
			    String parsedValue = value.substring(value.indexOf("{") + 1, value.indexOf("}"));
			    String newValue = "contextValue('" + parsedValue + "')"; 
			    // Every placeholder must resolve to a non-null context value before any evaluation
			    // happens.
			    if(getDataFromContext("{" + parsedValue + "}", jobContext) == null){
			    	throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "The activity context variable  "  + "{" + parsedValue + "} specified in the expression doesn't exists");
			    }
			    // The key escapes the braces for replaceAll, and repeated placeholders collapse to
			    // one entry. For example, "{count} > 5" becomes "contextValue('count') > 5".
			    valuesMap.put("\\{" + parsedValue + "\\}", newValue);
			}
			for(String key : valuesMap.keySet()){
				expression = expression.replaceAll(key, valuesMap.get(key));
			}
			// Read-only data binding with instance methods lets the expression call public methods
			// of the JobContext root, such as contextValue. It does not allow assignments, type
			// references or constructors.
			SimpleEvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding()
					.withInstanceMethods()
					.withRootObject(jobContext)
					.build();
			// The expression must produce a boolean, so this branch always yields "true" or
			// "false".
			boolean value = parser.parseExpression(expression).getValue(context, Boolean.class);
			result = String.valueOf(value);
		}else{
			throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Invalid evaluation type was specified. Type - " + type);
		}
		log.debug("Evaluation Result - " + result);
		if (result != null) {
			// Lowercasing normalises outcomes, so a CLASS result "YES" becomes the outcome "yes".
			result = result.toLowerCase();
		}
		log.trace("<<executeDecider()");
		return new DeciderStatus(result);
	}
}
