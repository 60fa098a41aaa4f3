/*
 * Turns a JSON activity diagram of cells and links into Spring Batch job XML and keeps that XML
 * registered. parseActivityDefinition builds an ActivityBatchDefinition whose action and link maps
 * are keyed by cell id. arrangeActivityActions walks those links to order the actions and record
 * looped steps, which validateActivityDefinition and prepareBatchJobXMLContent later read from the
 * same definition. prepareBatchJobXMLContent emits version-suffixed bean, step and decision
 * elements and splices in the steps of an inherited import or export job through
 * mergetJobDefinition. createBatchJobXML writes the result, and updateBatchJobXML adds or drops
 * its import in modeler.xml. The remaining static helpers resolve context tokens, extract
 * assignees, check locks and SQL data sources, and tidy bulk results.
 */
package com.weldero.server.activity.util;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.ActionType;
import com.weldero.activity.ActivityAction;
import com.weldero.job.JobAssigneeData;
import com.weldero.job.JobClass;
import com.weldero.job.JobConstants;
import com.weldero.job.JobContext;
import com.weldero.job.task.CheckBoxFormField;
import com.weldero.job.task.ComboFormField;
import com.weldero.job.task.DataSource;
import com.weldero.job.task.FormField;
import com.weldero.job.task.ListFormField;
import com.weldero.job.task.RadioButtonFormField;
import com.weldero.job.task.TextFormField;
import com.weldero.server.activity.ActivityBatchDefinition;
import com.weldero.server.activity.FlowLink;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.job.util.JobXMLParser;
import com.weldero.validation.ValidationMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds only static helpers, and the only shared state is the logger and the job directory path.
 * Calls may therefore come in any order, except where one method reads what another has stored on
 * the same ActivityBatchDefinition.
 */
public class ActivityUtils {

	private static final Log  log 				=  LogFactory.getLog(ActivityUtils.class);
	/**
	 * Root of the job XML tree; mergetJobDefinition searches it for the base.xml files that hold
	 * the inherited Import and Export jobs.
	 */
	private static final String JOB_DIR			= TeamsConstants.TEAMS_HOME_DIR + "/data/jobs";
	/**
	 * Parses the value of key value pair .
	 * discovers the property value tokens and replaces it with actual values from the passed context
	 * @param value
	 * @param jobContext
	 * @return
	 */

	public static Object parseExpression(Object value,JobContext jobContext){
		// Non-String values, and null, come back unchanged. A String wrapped entirely in braces is
		// a direct lookup that returns the context object itself, which may be of any type, or
		// null when the key is absent. Any other String has each embedded brace token replaced by
		// the string form of its context value.
		log.trace(">>parseExpression()");

		Object obj=value;
		if(value!=null && value instanceof String)	{ 
			String valueStr=value.toString();
			log.debug("Evaluating value - "+valueStr);

			// For example "{orderId}" returns whatever object the context holds under orderId, not
			// its text.
			if (valueStr.startsWith("{") && valueStr.endsWith("}")) {
				//Job context Property
				String key = valueStr.substring(1, valueStr.length() -1);
				obj =  jobContext.getData().get(key);
			}else{
				//text may be holding tokens

				Pattern  p = Pattern.compile("(\\{[^\\s{}]+\\})");
				// A token is a brace pair around one or more characters that are neither
				// whitespace nor braces, so "{a b}" and "{}" never match. With data user=u7, "Hi
				// {user}, see {ref}" becomes "Hi u7, see {ref}" when ref is absent, because tokens
				// without a value stay in place.
				Matcher m = p.matcher (valueStr.toString());
				while(m.find()) {
					String token = m.group();
					String key=token.substring(token.indexOf("{")+1, token.indexOf("}"));
					Object contextValue=jobContext.getData().get(key);
					// String.replace swaps every occurrence of the token at once, so a repeated
					// token is resolved on its first match and later finds of it change nothing.
					if(contextValue!=null)
						valueStr=valueStr.replace(token,contextValue.toString());
				}
				obj=valueStr;
				log.debug("Evaluated value - "+valueStr);
			}
		}

		log.trace("<<parseExpression()");
		return obj;
	}

	/**
	 * @param activityBatchDefinition
	 * @return
	 * @throws BaseTeamsException
	 */
	public static String prepareBatchJobXMLContent(int version,ActivityBatchDefinition activityBatchDefinition)throws BaseTeamsException{
		// Builds the whole Spring beans document as text for one published version. Every
		// generated id carries the suffix V<version>, so action Review at version 3 yields bean
		// ReviewBeanV3, step ReviewV3 and, for a decision, executor ReviewExecutorBeanV3. This
		// lets several versions of one activity share one registry. Bean definitions come first,
		// then one batch:job element in action-map order, then an alias bean.
		log.trace(">>prepareBatchJobXMLContent()");
		log.debug("Creating batch job definition.");

		StringBuffer xmlContent = new StringBuffer(1024);
		xmlContent.append("<beans xmlns=\"http://www.springframework.org/schema/beans\"\n");
		xmlContent.append("	xmlns:batch=\"http://www.springframework.org/schema/batch\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
		xmlContent.append("	xsi:schemaLocation=\"http://www.springframework.org/schema/batch\n");
		xmlContent.append("		http://www.springframework.org/schema/batch/spring-batch-3.0.xsd\n");
		xmlContent.append("		http://www.springframework.org/schema/beans\n");
		xmlContent.append("		http://www.springframework.org/schema/beans/spring-beans.xsd\">\n\n");

		// With no parsed actions, only the opening beans header is returned.
		if(activityBatchDefinition.getActivityActionMap() == null){
			log.trace("<<prepareBatchJobXMLContent()");
			return xmlContent.toString();
		}

		for(ActivityAction activityAction : activityBatchDefinition.getActivityActionMap().values()){
			// An evaluation becomes two prototype beans: the decider built from the implementation
			// class, and an Executor wrapper that the batch:decision element below refers to by
			// its ExecutorBean id.
			if (activityAction.getActionType() == ActionType.EVALUATION) {
				xmlContent.append("	<bean id=\"" + activityAction.getActionId() + "BeanV" + version + "\" class=\"" + activityAction.getImplementationClass() + "\" scope=\"prototype\">\n");
				if (activityAction.getActionProperties() != null && activityAction.getActionProperties().size() > 0) {
					xmlContent.append("		<property name=\"beanProperties\">\n");
					xmlContent.append("			<map>\n");
					for (ActionProperty actionProperty : activityAction.getActionProperties()) {
						// A property with an XML value is written raw inside CDATA; otherwise its
						// string value becomes an escaped attribute.
						String xmlStringValue = actionProperty.getXmlStringValue();
						if(xmlStringValue != null){
							xmlContent.append("				<entry key=\"" + actionProperty.getId() + "\">\n");
							xmlContent.append("					<value><![CDATA[" + xmlStringValue + "]]></value>\n");
							xmlContent.append("				</entry>\n");
						} else {
							String value = "";
							if(actionProperty.getValue() != null){
								value = actionProperty.getValue().toString();
								// The regex escapes only ampersands that do not already begin an
								// entity, then less-than and double quote; for example a&b &amp;
								// <c becomes a&amp;b &amp; &lt;c.
								value = value.replaceAll("&(?!#?\\w+;)", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
							}
							xmlContent.append("				<entry key=\"" + actionProperty.getId() + "\" value=\"" + value + "\"/>\n");
						}
					}
					// The decider's own versioned name travels in the same map, but it is written
					// only when the action has at least one property.
					xmlContent.append("				<entry key=\"deciderName\" value=\"" + activityAction.getActionId() + "V" + version + "\"/>\n");
					xmlContent.append("			</map>\n");
					xmlContent.append("		</property>\n");
				}
				xmlContent.append("	</bean>\n\n");

				xmlContent.append("	<bean id=\"" + activityAction.getActionId() + "ExecutorBeanV" + version + "\" class=\"com.weldero.server.job.common.Executor\" scope=\"prototype\">\n");
				xmlContent.append("		<property name=\"decider\" ref=\"" + activityAction.getActionId() + "BeanV" + version + "\"/>\n");
				xmlContent.append("	</bean>\n\n");
			} else if (activityAction.getActionType() == ActionType.STEP) {
				
				TeamsIdentifier actionId = activityAction.getActionId();

				// Filter the ImportAssetsStep & ExportAssetsStep steps, will be read from default configuration jobs (Import, Export)
				if(actionId!= null && (actionId.asString().startsWith("ImportAssetsStep") || actionId.asString().startsWith("ExportAssetsStep" ) ))
				{
					// Because the test is startsWith, ids such as ImportAssetsStep2 are skipped as
					// well.
					continue;
				}
				
				xmlContent.append("	<bean id=\"" + activityAction.getActionId() + "BeanV" + version + "\" class=\"" + activityAction.getImplementationClass() + "\" scope=\"prototype\">\n");
				if (activityAction.getActionProperties() != null && activityAction.getActionProperties().size() > 0) {
					xmlContent.append("		<property name=\"beanProperties\">\n");
					xmlContent.append("			<map>\n");
					for (ActionProperty actionProperty : activityAction.getActionProperties()) {
						String xmlStringValue = actionProperty.getXmlStringValue();
						if(xmlStringValue != null){
							xmlContent.append("				<entry key=\"" + actionProperty.getId() + "\">\n");
							xmlContent.append("					<value><![CDATA[" + xmlStringValue + "]]></value>\n");
							xmlContent.append("				</entry>\n");
						} else {
							String value = "";
							Object valueObject=actionProperty.getValue();
							if(valueObject!=null){
								value = valueObject.toString();
								value = value.replaceAll("&(?!#?\\w+;)", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
							}
							xmlContent.append("				<entry key=\"" + actionProperty.getId() + "\" value=\"" + value + "\"/>\n");
						}
					}
					xmlContent.append("			</map>\n");
					xmlContent.append("		</property>\n");
				}
				xmlContent.append("	</bean>\n\n");
			}
		}

		Map<String,ActivityAction> activityActionMap = activityBatchDefinition.getActivityActionMap();
		// The parent BaseJob must be defined in another loaded context; the job id is the activity
		// name plus the version suffix.
		xmlContent.append("	<batch:job id=\"" + activityBatchDefinition.getName() + "V" + version + "\" parent=\"BaseJob\">\n");
		for (String id : activityActionMap.keySet()) {
			ActivityAction activityAction = activityActionMap.get(id);
			Map <String,List<FlowLink>> flowLinksMap=activityBatchDefinition.getLinks();

			// Get FlowLinks for current Action
			List <FlowLink> flowLinks=null;

			// Links are keyed by the source cell id, the same key as the action map, so id finds
			// this action's outgoing links.
			if(flowLinksMap!=null && flowLinksMap.size()>0){
				flowLinks=activityBatchDefinition.getLinks().get(id);
			}

			if (activityAction.getActionType() == ActionType.STEP) {


				// A step follows only its first link; extra links on a step are ignored here and
				// reported by validateActivityDefinition with code 108. A target missing from
				// idToActionNameMap, such as a cell that is not an action, leaves the step without
				// a next attribute, so the flow ends there.
				String nextStepName = null;
				if (flowLinks != null) {
					// get target Action
					FlowLink flowLink = flowLinks.get(0);
					// get target Action Name
					nextStepName = activityBatchDefinition.getIdToActionNameMap().get(flowLink.getTargetId());

				}

				// Remove ImportAssetsStep & ExportAssetsStep step and merge content from configuration jobs (Import, Export)
				if (activityAction.getActionId().asString().startsWith("ImportAssetsStep")) {

					// The merge rewrites the whole document built so far, so the buffer is
					// replaced rather than appended to. Later actions keep appending after the
					// spliced import steps.
					String xmlString = xmlContent.toString();
					if(nextStepName!= null)
					{
						// The inherited job's exits must point at the versioned id, so the suffix
						// is added here; the normal-step branch adds it while writing instead.
						nextStepName = nextStepName + "V" + version;
					}
					// The id of the job to inherit comes from a system setting and defaults to
					// Import; mergetJobDefinition looks for a batch:job with that id, ignoring
					// case.
					String jobType = SystemSettingTaskHelper.getStringSystemSetting("JOB", "CONFIG", "INHERITED_IMPORT_DEFINITION_ID", "Import");
					String importXMLString = mergetJobDefinition(xmlString,  activityAction.getActionId() + "V" + version, nextStepName, jobType);
					xmlContent = new StringBuffer(importXMLString);
					// Marks the definition so callers can tell that it embeds the inherited import
					// job.
					activityBatchDefinition.setImport(true);				

				}
				else if (activityAction.getActionId().asString().startsWith("ExportAssetsStep")) {

					String xmlString = xmlContent.toString();
					if(nextStepName!= null)
					{
						nextStepName = nextStepName + "V" + version;
					}
					String jobType = SystemSettingTaskHelper.getStringSystemSetting("JOB", "CONFIG", "INHERITED_EXPORT_DEFINITION_ID", "Export");
					String exportXMLString = mergetJobDefinition(xmlString,  activityAction.getActionId() + "V" + version, nextStepName, jobType);
					xmlContent = new StringBuffer(exportXMLString);
					activityBatchDefinition.setExport(true);
				}
				else {

					boolean autoRoute = true;
					// The step id is the bean id without the Bean infix, so step ReviewV3 runs
					// bean ReviewBeanV3 through the tasklet below.
					xmlContent.append("		<batch:step id=\"" + activityAction.getActionId() + "V" + version + "\"");
					if (nextStepName != null && autoRoute) {
						xmlContent.append(" next=\"" + nextStepName + "V" + version + "\">\n");
					} else {
						xmlContent.append(">\n");
					}
					// add a description to the step
					if (activityAction.getLabel() != null) {
						// Labels are escaped like property values, except that double quotes are
						// left as is, which is enough inside element text.
						xmlContent.append("			<batch:description>" + activityAction.getLabel().replaceAll("&(?!#?\\w+;)", "&amp;").replace("<", "&lt;") + "</batch:description>\n");
					}


					//add a new attribute allow-start-if-complete="true" to the steps which come in a loop
					if (activityBatchDefinition.getAllowStartIfCompleteActions() != null &&
							activityBatchDefinition.getAllowStartIfCompleteActions().contains(activityAction.getActionId().asString())) {
						// Steps that arrangeActivityActions recorded as lying on a loop get
						// allow-start-if-complete, so Spring Batch will start them again after
						// they have completed.
						xmlContent.append("			<batch:tasklet allow-start-if-complete=\"true\">\n");
					}
					else {
						xmlContent.append("			<batch:tasklet>\n");
					}
					//END add new attribute


					xmlContent.append("				<bean class=\"com.weldero.server.job.common.Executor\" scope=\"step\">\n");
					// The step-scoped Executor refers to the prototype action bean, so each step
					// execution gets its own action instance.
					xmlContent.append("					<property name=\"step\" ref=\"" + activityAction.getActionId() + "BeanV" + version + "\"/>\n");
					xmlContent.append("				</bean>\n");
					xmlContent.append("			</batch:tasklet>\n");

					// For AutoRoute false create a stop and set restart attribute and exit-code attribute


					if (!autoRoute) {
						xmlContent.append("			<batch:stop on=\"COMPLETED\"");
						if (nextStepName != null) {
							xmlContent.append(" restart=\"" + nextStepName + "\" exit-code=\"\"/>\n");

						} else {
							xmlContent.append(" restart=\"\" exit-code=\"\"/>\n");

						}

					}

					xmlContent.append("		</batch:step>\n");
				}

			} else if (activityAction.getActionType() == ActionType.EVALUATION) {
				
				
				// A decision names its executor bean as its decider and maps each outgoing link's
				// lowercased path value to the target step. A link whose target is not an action
				// becomes batch:end for that value, which ends the job.
				xmlContent.append("		<batch:decision id=\"" + activityAction.getActionId() + "V" + version + "\" decider=\"" + activityAction.getActionId() + "ExecutorBeanV" + version + "\">\n");


				if(flowLinks!=null){

					for(FlowLink flowLink:flowLinks){
						String nextStepName = activityBatchDefinition.getIdToActionNameMap().get(flowLink.getTargetId());

						if (nextStepName != null) {
							// A link with path value yes to a cell named Approve, at version 2,
							// gives next on yes to ApproveV2.
							xmlContent.append("			<batch:next on=\"" + flowLink.getNextOnValue() + "\" to=\"" + nextStepName + "V" + version + "\"/>\n");
						} else {
							xmlContent.append("			<batch:end on=\"" + flowLink.getNextOnValue() + "\"/>\n");
						}

					}
				}

				xmlContent.append("		</batch:decision>\n");
			}
		}
		xmlContent.append("	</batch:job>\n");
		// the activity's name (JOBS_ALLOWED_TO_USERS, DEFAULT_IMPORT/EXPORT) names its latest published version: a job of
		// that name (the job registry, which restarts take jobs from, knows no aliases)
		xmlContent.append("	<bean id=\"" + activityBatchDefinition.getName() + "\" parent=\"" + activityBatchDefinition.getName() + "V" + version
			+ "\"><constructor-arg index=\"0\" value=\"" + activityBatchDefinition.getName() + "\"/></bean>\n");
		xmlContent.append("</beans>");

		log.trace("<<prepareBatchJobXMLContent()");
		return xmlContent.toString();
	}

	/**
	 * @param definition
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings({"rawtypes","unchecked", "unused"})
	public static  ActivityBatchDefinition parseActivityDefinition(String definition) throws BaseTeamsException{
		// Reads the diagram JSON: a top-level activity_name and a cells array. Each cell is a
		// FlowLink, a DeciderLink, the fsa.StartActivity, or an action that carries
		// attrs.action_data. Results are keyed by cell id, not by action name. LinkedHashMaps keep
		// the order in which cells appear, and that order later fixes the order of beans and job
		// elements. If cells is absent, the action map, name map and links stay unset.
		log.trace(">>parseActivityDefinition()");
		ActivityBatchDefinition activityBatchDefinition=new ActivityBatchDefinition();
		//parse JSON
		log.debug("Parsing JSON representation of activity definition");

		JSONParser jsonParser=new JSONParser();
		try{
			JSONObject jsonObject=(JSONObject)jsonParser.parse(definition);
			String activityName = jsonObject.get("activity_name").toString();
			activityBatchDefinition.setName(activityName);
			JSONArray jsonArray=(JSONArray)jsonObject.get("cells");		
			if(jsonArray!=null){
				Iterator iterator = jsonArray.iterator();
				Map<String,ActivityAction> activityActionMap=new LinkedHashMap<String,ActivityAction>();
				Map<String,String> idToActionNameMap=new LinkedHashMap<String,String>();
				Map<String,List<FlowLink>> links=new LinkedHashMap <String,List<FlowLink>>();
				while(iterator.hasNext()){
					JSONObject jsonObject2=(JSONObject)iterator.next();
					String type = (String) jsonObject2.get("type");
					List<FlowLink> flowLinks = null;

					if ("FlowLink".equalsIgnoreCase(type)){
						//send the FlowLink source id to get
						String sourceId=((JSONObject)jsonObject2.get("source")).get("id").toString();
						// Links from one source collect in one list in cell order; the first of
						// them is the one a step later follows.
						flowLinks=links.get(sourceId);
						if(flowLinks == null){
							flowLinks = new ArrayList <FlowLink>();
						}
						FlowLink flowLink = new FlowLink();
						flowLink.setSourceId(sourceId);
						flowLink.setTargetId(((JSONObject)jsonObject2.get("target")).get("id").toString());
						flowLinks.add(flowLink);
						links.put(sourceId,flowLinks);
						// links is the same map object every time, so repeated setLinks calls only
						// register it. When no link cell exists, the definition keeps whatever
						// links it had by default.
						activityBatchDefinition.setLinks(links);

					}else if ("DeciderLink".equalsIgnoreCase(type)){
						String sourceId=((JSONObject)jsonObject2.get("source")).get("id").toString();
						List<FlowLink> deciderLinks = links.get(sourceId);
						if(deciderLinks == null){
							deciderLinks = new ArrayList <FlowLink>();
						}
						FlowLink flowLink = new FlowLink();
						flowLink.setSourceId(sourceId);
						flowLink.setTargetId(((JSONObject)jsonObject2.get("target")).get("id").toString());
						// The branch value comes from the path_selector_value property and is
						// lowercased, so Yes and yes match the same decider result. A link without
						// that property keeps the FlowLink default.
						JSONObject attrsObject = (JSONObject)jsonObject2.get("attrs");
						if(attrsObject!=null){

							JSONObject activityActionObject=(JSONObject)attrsObject.get("action_data");
							if(activityActionObject!=null) {
								JSONArray activityPropertiesArray = (JSONArray)activityActionObject.get("action_properties");
								if (activityPropertiesArray != null) {
									Object actionPropertiesObjects[] = activityPropertiesArray.toArray();
									for (Object actionPropertyObject : actionPropertiesObjects) {
										JSONObject actionPropertyJSONObject = (JSONObject) actionPropertyObject;
										if (actionPropertyJSONObject.get("id") != null) {
											if (actionPropertyJSONObject.get("id").toString().equalsIgnoreCase("path_selector_value")) {
												if(actionPropertyJSONObject.get("value")!= null){
													flowLink.setNextOnValue(actionPropertyJSONObject.get("value").toString().toLowerCase());
													break;
												}

											}
										}
									}
								}
							}
						}

						deciderLinks.add(flowLink);
						links.put(sourceId, deciderLinks);
						activityBatchDefinition.setLinks(links);
					}

					else if("fsa.StartActivity".equalsIgnoreCase(type)){
						// The start cell records only its id and form id; continue keeps it out of
						// the action maps, so a walk can begin at this id without the start being
						// an action.
						String id = jsonObject2.get("id").toString();
						activityBatchDefinition.setStartActivityId(id);
						JSONObject attrsObject = (JSONObject)jsonObject2.get("attrs");
						if(attrsObject!=null) {
							JSONObject activityActionObject = (JSONObject)attrsObject.get("action_data");
							if(activityActionObject!=null) {
								JSONArray activityPropertiesArray = (JSONArray)activityActionObject.get("action_properties");
								if (activityPropertiesArray != null) {
									Object actionPropertiesObjects[] = activityPropertiesArray.toArray();
									for (Object actionPropertyObject : actionPropertiesObjects) {
										JSONObject actionPropertyJSONObject = (JSONObject) actionPropertyObject;
										if (actionPropertyJSONObject.get("id") != null) {
											if (actionPropertyJSONObject.get("id").toString().equalsIgnoreCase("form_id")) {
												if(actionPropertyJSONObject.get("value") != null){

													activityBatchDefinition.setActivityFormId(actionPropertyJSONObject.get("value").toString());
													break;
												}
											}
										}
									}

								}
							}
						}
						continue;

					}else {
						// Any other cell becomes an action only when it has attrs.action_data. In
						// that case name, implementation_class and action_type are all read from
						// it and are expected to be present.
						JSONObject attrsObject = (JSONObject)jsonObject2.get("attrs");
						if (attrsObject != null) {
							JSONObject activityActionObject = (JSONObject) attrsObject.get("action_data");
							
							if(activityActionObject!=null) {

								ActivityAction activityAction = new ActivityAction();
								String id = jsonObject2.get("id").toString();
								String actionId = activityActionObject.get("name").toString();
								String implementationClass = activityActionObject.get("implementation_class").toString();
								String actionType = activityActionObject.get("action_type").toString();

								activityAction.setActionId(new TeamsIdentifier(actionId));
								activityAction.setImplementationClass(implementationClass);

								// Only the text evaluation, in any case, yields EVALUATION; every
								// other value is treated as a STEP.
								if (ActionType.EVALUATION.name().equalsIgnoreCase(actionType)) {
									activityAction.setActionType(ActionType.EVALUATION);
								} else {
									activityAction.setActionType(ActionType.STEP);
								}

								// Properties go into a HashSet, so their iteration order depends
								// on ActionProperty hashing, not on JSON order. The same holds for
								// the order of map entries that prepareBatchJobXMLContent writes.
								Set<ActionProperty> actionProperties = new HashSet<ActionProperty>();

								JSONArray activityPropertiesArray = (JSONArray)activityActionObject.get("action_properties");
								if (activityPropertiesArray != null) {

									Object actionPropertiesObjects[] = activityPropertiesArray.toArray();
									for (Object actionPropertyObject : actionPropertiesObjects) {
										JSONObject actionPropertyJSONObject = (JSONObject) actionPropertyObject;
										ActionProperty actionProperty = new ActionProperty();
										actionProperty.setId(actionPropertyJSONObject.get("id").toString());
										Object valueObject = actionPropertyJSONObject.get("value");
										if(valueObject!=null){
											// A value given as an object, such as {"value": 5}, is
											// unwrapped to its inner value field; plain values are
											// kept as parsed.
											if(valueObject instanceof JSONObject){
												actionProperty.setValue(((JSONObject)valueObject).get("value"));
											}else{
												actionProperty.setValue(actionPropertyJSONObject.get("value"));
											}
										}
										if (actionPropertyJSONObject.get("xml_value") != null) {
											actionProperty.setXmlStringValue(actionPropertyJSONObject.get("xml_value").toString());
										}
										actionProperties.add(actionProperty);
									}
								}
								JSONObject textDataObject = (JSONObject)attrsObject.get("text");
								if (textDataObject != null) {//text:{textWrap:{text:xxxx}}
									JSONObject textWrapObject = (JSONObject)textDataObject.get("textWrap");
									if (textWrapObject != null) {
										if (textWrapObject.get("text") != null) {
											activityAction.setLabel(textWrapObject.get("text").toString());
										}
									}
								}
								activityAction.setActionProperties(actionProperties);
								// The action map key is the cell id, and the name map links that
								// id to the action name used in step ids, so a link target is
								// resolved through both maps.
								activityActionMap.put(id,activityAction);
								idToActionNameMap.put(id, actionId);
							}
						}
					}
				}
				activityBatchDefinition.setActivityActionMap(activityActionMap);
				activityBatchDefinition.setIdToActionNameMap(idToActionNameMap);
			}
		}catch (ParseException e) {
			// Only JSON syntax errors become INVALID_ACTIVITY_DEFINITION, and the parse exception
			// is kept as the cause.
			throw  new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_ACTIVITY_DEFINITION,"Invalid Activity Defintion", e);
		}
		log.trace("<<parseActivityDefinition()");
		return activityBatchDefinition;
	}
	/**
	 * @param sourceId
	 * @param activityActionsMap
	 * @param allowStartIfCompleteActions
	 * @param activityBatchDefinition
	 */
	@SuppressWarnings({"unchecked"})

	public static void arrangeActivityActions(String sourceId,LinkedHashMap<String, ActivityAction> activityActionsMap,
			List<String> allowStartIfCompleteActions, ActivityBatchDefinition activityBatchDefinition) {
		// Walks depth first along the links from sourceId and puts each reached action into
		// activityActionsMap under its cell id. allowStartIfCompleteActions carries the path of
		// action ids walked so far. Putting a key that is already present keeps its first position
		// in a LinkedHashMap, so the map ends up in first-visit order. The walk stops where a link
		// target is not an action, or where a step reappears on the current path.
		log.trace(">>arrangeActivityActions()");

		boolean proceed = true;

		List <FlowLink> flowLinks=activityBatchDefinition.getLinks().get(sourceId);

		if(flowLinks!=null){
			// One link means a plain hand-over, and the path list is passed on as is. More than
			// one link means a decision whose branches must not see each other's paths.
			if(flowLinks.size() == 1){// ACTION or STEP

				ActivityAction activityAction=activityBatchDefinition.getActivityActionMap().get(flowLinks.get(0).getTargetId());
				// for final ACTION or STEP in the route
				if(activityAction!=null&&flowLinks.get(0).getTargetId()!=null){
					activityActionsMap.put(flowLinks.get(0).getTargetId(), activityAction);

					//collect Allow-start-if-complete actions, loop in definition
					proceed = collectAllowStartIfCompleteActions(activityAction,allowStartIfCompleteActions,activityBatchDefinition);

					if (proceed) {
						// Recursion continues from the target's cell id, so the recursion depth
						// grows with the length of the longest path.
						arrangeActivityActions(flowLinks.get(0).getTargetId(),activityActionsMap,allowStartIfCompleteActions,activityBatchDefinition);
					}
				}

			}else{//DECISION/EVALUATION action

				for(FlowLink flowLink: flowLinks){
					/* Each branch works on its own copy of "allowStartIfCompleteActions" (newAllowStartIfCompleteActions),
						which is passed on to arrangeActivityActions instead of the shared list.*/

					List<String> newAllowStartIfCompleteActions = new ArrayList<String>(allowStartIfCompleteActions);
					// With branches from decision D to A and to B and the path [X, D], the walks
					// for A and for B each start from their own copy of [X, D], so neither sees
					// the other's additions.
					ActivityAction activityAction=activityBatchDefinition.getActivityActionMap().get(flowLink.getTargetId());
					if(activityAction!=null&&flowLink.getTargetId()!=null){
						activityActionsMap.put(flowLink.getTargetId(), activityAction);

						//collect Allow-start-if-complete actions, loop in definition
						proceed = collectAllowStartIfCompleteActions(activityAction,newAllowStartIfCompleteActions,activityBatchDefinition);

						if (proceed) {
							arrangeActivityActions(flowLink.getTargetId(),activityActionsMap,newAllowStartIfCompleteActions,activityBatchDefinition);
						}
					}

				}

			}
		}
		log.trace("<<arrangeActivityActions()");
	}

	/**
	 * @param activityAction
	 * @param allowStartIfCompleteActions
	 * @param activityBatchDefinition
	 */
	private static boolean collectAllowStartIfCompleteActions(ActivityAction activityAction, List<String> allowStartIfCompleteActions, ActivityBatchDefinition activityBatchDefinition) {
		// Decides whether the walk may go on past activityAction. When a step is already on the
		// path, every id from its first occurrence to the end forms the loop. For path [S1, D1,
		// S2] arriving at S1 again, [S1, D1, S2] goes to the definition and false stops the walk.
		// Otherwise the id is appended and true is returned. Evaluations are never matched, so a
		// loop closes only when one of its steps is reached again.
		log.trace(">>collectAllowStartIfCompleteActions()");
		boolean proceed = true;

		// Collect 'allowStartIfCompleteActions' steps to allow-start-if-complete="true" in the job XML to take care of boomerang steps
		if (activityAction.getActionType() == ActionType.STEP &&
				allowStartIfCompleteActions.contains(activityAction.getActionId().asString())) {

			int index = allowStartIfCompleteActions.indexOf(activityAction.getActionId().asString());

			List<String> subList = allowStartIfCompleteActions.subList(index, allowStartIfCompleteActions.size());

			activityBatchDefinition.addAllowStartIfCompleteActions(subList);

			proceed = false;
		} else {
			// add current actionId to list
			allowStartIfCompleteActions.add(activityAction.getActionId().asString());
		}

		log.trace("<<collectAllowStartIfCompleteActions()");

		return proceed;
	}

	/**
	 * @param activityFilePath
	 * @param xmlContent
	 * @throws BaseTeamsException
	 */
	public static void createBatchJobXML(String activityFilePath,String xmlContent) throws BaseTeamsException{
		// Writes the given XML to the path, creating or truncating the file, with FileWriter's
		// platform default encoding. A write failure becomes BATCH_JOB_CREATION_FAILED, while a
		// failure on close is only logged.
		log.trace(">>createBatchJobXML()");
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(activityFilePath);
			fileWriter.write(xmlContent);
		} catch (IOException e) {
			throw  new BaseTeamsException(ErrorCode.ACTIVITIES.BATCH_JOB_CREATION_FAILED,"Failed to create batch job configuration file");
		}finally{
			try {
				if(fileWriter != null){
					fileWriter.close();
				}
			} catch (IOException e) {
				log.error(e);
			}
		}
		log.debug("Created batch job configuration file successfully");
		log.trace("<<createBatchJobXML()");
	}

	/**
	 * @param activityName
	 * @param version
	 * @param addActivityRef
	 * @throws BaseTeamsException
	 */ 
	public static void updateBatchJobXML(String activityName,int version,boolean addActivityRef)throws BaseTeamsException{

		// Keeps modeler.xml in step with published versions. Each line that names the resource
		// <activity>/<activity>V<version>.xml is removed when addActivityRef is false. When
		// addActivityRef is true and the line is absent, an import is inserted. For activity
		// Review at version 3 the resource is Review/ReviewV3.xml.
		log.trace(">>updateBatchJobXML()");
		log.debug("Importing new batch job configuation file into modeler configuration file");

		File file = new File(TeamsConstants.TEAMS_HOME_DIR + "/data/jobs/modeler.xml");
		FileWriter fw = null;
		BufferedWriter bw = null;
		FileReader fr = null;
		BufferedReader br = null;
		try{
			fr = new FileReader(file);
			br = new BufferedReader(fr, 8 * 1024);
			StringBuffer content=new StringBuffer(1024);
			String line = null;
			boolean entryExists=false;
			while ((line = br.readLine()) != null) {
				// The match includes the surrounding quotes, so "Review/ReviewV3.xml" does not
				// also match "Review/ReviewV30.xml".
				if(line != null && line.contains("\"" + activityName + "/" + activityName + "V" + version + ".xml\"")){
					entryExists=true;
					if(! addActivityRef)
						continue;
				}
				content.append(line + "\n");
			}

			// FileWriter truncates the file when it opens, so it is opened only after the whole
			// content has been read into memory.
			fw = new FileWriter(file);
			bw = new BufferedWriter(fw);
			String fileContent = content.toString();

			//insert the import before the closing beans tag if it is not present yet
			if(!entryExists && addActivityRef){
				// String.replace puts the import before every occurrence of </beans>, and nothing
				// is inserted if the file has none.
				fileContent=fileContent.replace("</beans>", "	<import resource=\"" + activityName + "/" + activityName + "V" + version + ".xml\"/>\n" + "</beans>");
				log.debug("Included new batch job configuration file into base configuration file.");
			}
			bw.write(fileContent);
		}catch (IOException e) {
			// Any failure while reading or writing surfaces as ACTIVITY_DEFINITION_PUBLISH_FAILED.
			throw  new BaseTeamsException(ErrorCode.ACTIVITIES.ACTIVITY_DEFINITION_PUBLISH_FAILED,"Failed to update base batch job configuration file");
		}finally{
			try {
				if(br!=null){
					br.close();
				}
				if(bw!=null){
					bw.close();
				}
				if(fr!=null){
					fr.close();
				}
				if(fw!=null){
					fw.close();
				}

			} catch (IOException e) {
				log.error(e);
			}
		}
		log.trace("<<updateBatchJobXML()");
	}

	/**
	 * 
	 * method to get Assignees List from the given Activity definition
	 * 
	 * @param definition Activity definition
	 * @return Returns the assignees list.
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public static List<JobAssigneeData> getJobAssigneesList(String definition) throws BaseTeamsException{
		// Scans only the fsa.StartActivity cell for the manager_id and watcher_id properties, each
		// a comma-separated string. Every item becomes one assignee with the MANAGER or WATCHER
		// role. An item starting with # is a user group whose id is the rest of the item; any
		// other item is a user. For manager_id "u1,#g2" the list gets a MANAGER user u1 and a
		// MANAGER group g2. Items are not trimmed, and duplicates are kept.
		log.trace(">>getJobAssigneesList()");	

		List<JobAssigneeData> jobAssigneeList = new ArrayList<JobAssigneeData>();

		log.debug("Parsing JSON representation of activity definition to extract the job assignee information");


		JSONParser jsonParser=new JSONParser();
		try{
			JSONObject jsonObject=(JSONObject)jsonParser.parse(definition);
			jsonObject.get("activity_name").toString();
			JSONArray jsonArray=(JSONArray)jsonObject.get("cells");		
			if(jsonArray!=null){
				Iterator iterator = jsonArray.iterator();		
				while(iterator.hasNext()){

					JSONObject jsonObject2=(JSONObject)iterator.next();
					String type = (String) jsonObject2.get("type");

					if("fsa.StartActivity".equalsIgnoreCase(type)){

						JSONObject attrsObject = (JSONObject)jsonObject2.get("attrs");
						if(attrsObject!=null) {
							JSONObject activityActionObject = (JSONObject)attrsObject.get("action_data");
							if(activityActionObject!=null) {
								JSONArray activityPropertiesArray = (JSONArray)activityActionObject.get("action_properties");
								if (activityPropertiesArray != null) {
									Object actionPropertiesObjects[] = activityPropertiesArray.toArray();
									for (Object actionPropertyObject : actionPropertiesObjects) {
										JSONObject actionPropertyJSONObject = (JSONObject) actionPropertyObject;
										if (actionPropertyJSONObject.get("id") != null) {

											// The property id is matched case-sensitively here,
											// unlike the form_id and path_selector_value lookups
											// in parseActivityDefinition.
											if (actionPropertyJSONObject.get("id").toString().equals("manager_id")) {
												
												if(actionPropertyJSONObject.get("value") != null)
												{

													// The value is cast to String, so the property is
													// expected to hold a JSON string.
													String valueObject = (String)actionPropertyJSONObject.get("value");
													String value[] = valueObject.split(",");
													for(String v : value)
													{
														JobAssigneeData jobAssignee = new JobAssigneeData();

														jobAssignee.setJobAssigneeRole(JobConstants.AssigneeRole.MANAGER);

														if(!v.startsWith("#"))
														{
															jobAssignee.setJobAssigneeType(JobConstants.AssigneeType.USER);
															jobAssignee.setJobAssineeId(v);
														}else
														{
															jobAssignee.setJobAssigneeType(JobConstants.AssigneeType.USERGROUP);
															jobAssignee.setJobAssineeId(v.substring(1));

														}
														jobAssigneeList.add(jobAssignee);
													}
												}
											}
											// This test is not an else of the manager test, but
											// one property id can only equal one of the two.
											if (actionPropertyJSONObject.get("id").toString().equals("watcher_id")) 
											{

												if(actionPropertyJSONObject.get("value") != null)
												{
													String valueObject = (String)actionPropertyJSONObject.get("value");
													String value[] = valueObject.split(",");

													for(String v : value)
													{
														JobAssigneeData jobAssignee = new JobAssigneeData();

														jobAssignee.setJobAssigneeRole(JobConstants.AssigneeRole.WATCHER);

														if(!v.startsWith("#"))
														{
															jobAssignee.setJobAssigneeType(JobConstants.AssigneeType.USER);
															jobAssignee.setJobAssineeId(v);
														}else
														{
															jobAssignee.setJobAssigneeType(JobConstants.AssigneeType.USERGROUP);
															jobAssignee.setJobAssineeId(v.substring(1));

														}
														jobAssigneeList.add(jobAssignee);
													}
												}
											}	
										}
									}
								}
							}
						}
					}
				}		
			}	
		}catch (ParseException e) {
			throw  new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_ACTIVITY_DEFINITION,"Invalid Activity Defintion", e);
		}
		log.trace("<<getJobAssigneesList()");	
		return jobAssigneeList;		
	}

	/**
	 * method to validate the given activity definition
	 *  @param activityBatchDefinition
	 */
	public static List<ValidationMessage> validateActivityDefinition(ActivityBatchDefinition activityBatchDefinition)throws BaseTeamsException{

		// Collects problems instead of failing fast: each check adds a ValidationMessage with a
		// numeric code and ERROR severity. One call therefore reports everything wrong, and an
		// empty list means every check passed. Codes 100 to 102 cover the definition and 103 to
		// 109 each action. Code 110 is shared by the import, export and loop checks.
		log.trace(">>validateActivityDefinition");

		List<ValidationMessage> validationMessageList = new ArrayList<ValidationMessage>();

		/*1. Validate the Job Definition level data
		.a. Name 
		.b. Other Data
		 */

		if(StringUtils.isBlank(activityBatchDefinition.getName())){
			ValidationMessage message = new ValidationMessage(100, "Job definition name cannot be null", ValidationMessage.Severity.ERROR);
			validationMessageList.add(message);
			log.error("Job definition name cannot be null");
		}

		if(activityBatchDefinition.getActivityActionMap() == null || activityBatchDefinition.getActivityActionMap().size() == 0){
			ValidationMessage message = new ValidationMessage(101, "Job actions cannot be null. Job defintion should contain atleast one job action", ValidationMessage.Severity.ERROR);
			validationMessageList.add(message);
			log.error("Job actions cannot be null. Job defintion should contain atleast one job action");
		}
		if(activityBatchDefinition.getLinks() == null || activityBatchDefinition.getLinks().size()== 0){
			ValidationMessage message = new ValidationMessage(102, "Connectors between job actions cannot be null", ValidationMessage.Severity.ERROR);
			validationMessageList.add(message);
			log.error("Connectors between job actions cannot be null");
		}

		Map<String,ActivityAction> activityActionMap = activityBatchDefinition.getActivityActionMap();
		int importStepCount = 0, exportStepCount = 0;
		
		// Actions are checked in map order, which is the order in which their cells appeared.
		if(activityActionMap!= null && activityActionMap.size()!=0){


			// 2. Validate the Definition level Action (Action or Step) data
			for(String key : activityActionMap.keySet()) {


				ActivityAction activityAction=activityActionMap.get(key);// Action or Step

				//a. Action Id
				if(activityAction.getActionId() == null){
					ValidationMessage message = new ValidationMessage(103, "Activity action id cannot be null", ValidationMessage.Severity.ERROR);
					validationMessageList.add(message);
					log.error("Activity action id cannot be null");
				}
				//b. Implementation class 
				if(activityAction.getImplementationClass() == null){
					ValidationMessage message = new ValidationMessage(104, "Activity action [ "+ activityAction.getActionId() + " ] implementation class cannot be null", ValidationMessage.Severity.ERROR);
					validationMessageList.add(message);
					log.error("Activity action [ "+ activityAction.getActionId() +" ] implementation class cannot be null");
				}
				//c. Action Type
				if(activityAction.getActionType() == null){
					ValidationMessage message = new ValidationMessage(106, "Activity action [ "+ activityAction.getActionId() + " ] action_type cannot be null", ValidationMessage.Severity.ERROR);
					validationMessageList.add(message);
					log.error("Activity action [ "+ activityAction.getActionId() +" ] action_type cannot be null");
				}

				if (activityAction.getImplementationClass() != null) {
					// Import and export steps are counted only for actions that have an
					// implementation class. They are matched by the same prefixes that
					// prepareBatchJobXMLContent uses to splice in the inherited jobs.
					if (activityAction.getActionId().toString().startsWith("ImportAssetsStep")) {
						importStepCount++;
					}
					if (activityAction.getActionId().toString().startsWith("ExportAssetsStep")) {
						exportStepCount++;
					}
				}
				
				
				//d. Implementation class - Null check and reflect on the given implementation class
				try{
					// The class must load and be built through a public no-argument constructor.
					// Any failure, including a null class name, adds code 105, so an action
					// without a class gets both 104 and 105. A passing check creates and discards
					// one instance, running its constructor.
					Class.forName(activityAction.getImplementationClass()).newInstance();
				}catch(Exception e){
					ValidationMessage message = new ValidationMessage(105, "Activity action [ "+ activityAction.getActionId() +" ] implementation class is invalid", ValidationMessage.Severity.ERROR);
					validationMessageList.add(message);
					log.error("Activity action [ "+ activityAction.getActionId() +" ] implementation class is invalid");
				}

				// Every action needs outgoing links, even one that ends the flow. With no links
				// map at all, each action gets code 107 on top of 102.
				List <FlowLink> flowLinks=activityBatchDefinition.getLinks() != null ? activityBatchDefinition.getLinks().get(key) : null;
				if(flowLinks== null){
					ValidationMessage message = new ValidationMessage(107, "Activity action [ "+ activityAction.getActionId() + " ] should contain atleast one connector", ValidationMessage.Severity.ERROR);
					validationMessageList.add(message);
					log.error("Activity action [ "+ activityAction.getActionId() +" ] should contain atleast one connector");
				}
				// Only steps are limited to one link, which matches prepareBatchJobXMLContent
				// following only a step's first link.
				if(ActionType.STEP == activityAction.getActionType()){
					if (flowLinks != null && flowLinks.size() > 1) {
						ValidationMessage message = new ValidationMessage(108, "Step should not have multiple connectors", ValidationMessage.Severity.ERROR);
						validationMessageList.add(message);
						log.error("Step should not have multiple connectors");
					}
				}
				Set<ActionProperty> actionProperties = activityAction.getActionProperties();
				if(actionProperties != null && actionProperties.size() > 0){

					for(ActionProperty actionProperty:actionProperties)
					{
						boolean mandatoryField = actionProperty.getMandatory();
						if(mandatoryField)
						{
							// Only a null value fails a mandatory property; any non-null value
							// passes, whatever its content.
							Object value = actionProperty.getValue();

							if(value == null)
							{
								ValidationMessage message = new ValidationMessage(109, "Action Property [ "+ actionProperty.getId() + " ] should not contain null value as it is marked as mandatory", ValidationMessage.Severity.ERROR);
								validationMessageList.add(message);
								log.error("Action Property [ "+ actionProperty.getId() +" ] should not contain null value as it is marked as mandatory");
							}
						}
					}
				}

			}

		}

		if (importStepCount > 1) {
			ValidationMessage message = new ValidationMessage(110, "Activity Definition should not have multiple ImportAssets Step", ValidationMessage.Severity.ERROR);
			validationMessageList.add(message);
			log.error("Activity Definition should not have multiple ImportAssets Step");
		}
		if (exportStepCount > 1) {
			ValidationMessage message = new ValidationMessage(110, "Activity Definition should not have multiple ExportAssets Step", ValidationMessage.Severity.ERROR);
			validationMessageList.add(message);
			log.error("Activity Definition should not have multiple ExportAssets Step");
		}
		// A definition may embed at most one inherited job, since each prefix leads to its own
		// merge in prepareBatchJobXMLContent.
		if (importStepCount != 0 && exportStepCount != 0) {
			ValidationMessage message = new ValidationMessage(110, "Activity Definition should not have both ImportAssets and ExportAssets step", ValidationMessage.Severity.ERROR);
			validationMessageList.add(message);
			log.error("Activity Definition should not have both ImportAssets and ExportAssets step");
		}


		// Only the kind of step that is present is checked for loops; when both kinds are present,
		// the import name is used.
		String stepName = null;
		if (importStepCount != 0) {
			stepName = "ImportAssets";
		} else if (exportStepCount != 0) {
			stepName = "ExportAssets";
		}
		
		// In this file the loop list is filled only through collectAllowStartIfCompleteActions, so
		// arrangeActivityActions must have run on the definition for this check to find anything.
		// One looped id is enough, and break keeps the message from repeating.
		if (stepName != null && activityBatchDefinition.getAllowStartIfCompleteActions() != null) {
			for (String activityName : activityBatchDefinition.getAllowStartIfCompleteActions()) {
				if(activityName.startsWith(stepName + "Step")){
					ValidationMessage message = new ValidationMessage(110, "The " + stepName + " step should not be placed in a loop in the activity definition", ValidationMessage.Severity.ERROR);
					validationMessageList.add(message);
					log.error("The " + stepName + " step should not be placed in a loop in the activity definition");
					break;
				}
			}
		}
		
		
		log.trace(">>validateActivityDefinition");

		return validationMessageList;
	}


	public static void assertProperty(String propertyName,Object obj) throws BaseTeamsException{
		// Throws INVALID_ACTIVITY_DEFINITION, with a debug message naming the property, when obj
		// is null; any non-null value passes.
		boolean condition = obj != null;
		if (!condition) {
			BaseTeamsException bte = new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_ACTIVITY_DEFINITION);
			bte.setDebugMessage(propertyName + " cannot be null ");
			throw bte;
		}

	}

	public static <ResultType> void updateExceptionDetails(BulkProcessingResult<ResultType> result) {
		// Clears stack traces in place on every exception in the result's failure map. This covers
		// the stored trace string of a BaseTeamsException and the Throwable frames of any
		// exception, so results carry messages without traces. A null result or a null map leaves
		// nothing to do.
		log.trace(">>updateExceptionDetails");
		if(result != null){
			HashMap<ResultType, Exception> exceptionMap = result.getFailedObjectToExceptionMap();
			if(exceptionMap!=null){
				Set<ResultType> resultTypeSet = exceptionMap.keySet();
				for(ResultType resultType : resultTypeSet){
					Exception exception = exceptionMap.get(resultType);
					//Clear the stack trace details of the exception
					if(exception instanceof BaseTeamsException){
						((BaseTeamsException)exception).setStackTraceString(null);
					}
					exception.setStackTrace(new StackTraceElement[0]);
				}
			}
		}
		log.trace("<<updateExceptionDetails");
	}

	/**
	 * @param teamsIds
	 * @return
	 */
	public static List<TeamsIdentifier> convertTeamsIdList(List<List<TeamsIdentifier>> teamsIds)
	{
		// Flattens the nested lists into one new list, in order and keeping duplicates; a null
		// outer list gives an empty list.
		List<TeamsIdentifier> teamsIdentifiers = new ArrayList<TeamsIdentifier>();
		if(teamsIds==null)
		{
			return teamsIdentifiers;
		}
		for(List<TeamsIdentifier> listIds : teamsIds)
		{
			for(TeamsIdentifier id : listIds)
			{
				teamsIdentifiers.add(id);
			}
		}
		return teamsIdentifiers;
	}
	
	private static String mergetJobDefinition(String activityDefinition,String currentStepName, String nextStepName, String jobType) throws BaseTeamsException
	{
		// Splices an inherited job into the text built so far. It finds the batch:job whose id
		// equals jobType and serializes its children except the description. When nextStepName is
		// given, it first rewires the job's exits to that step. Every occurrence of
		// currentStepName in activityDefinition is then replaced by the inherited first step id,
		// and the serialized children are appended. For current ImportAssetsStep1V2 and inherited
		// first step readFile, an earlier next=ImportAssetsStep1V2 becomes next=readFile.
		log.trace(">>mergetJobDefinition()");
		log.debug("Merging "+jobType+" job definition");
		List<File> files = JobXMLParser.getFiles(JOB_DIR, "base.xml");
		StringBuffer jobDefinition = new StringBuffer(1024);
		String firstStepName = null;
		boolean jobMerged = false;
		try {
			// The candidate files are those that JobXMLParser.getFiles returns for JOB_DIR and
			// base.xml; if there are none, publishing fails.
			if(files == null || files.size() <= 0)
			{
				throw  new BaseTeamsException(ErrorCode.ACTIVITIES.ACTIVITY_DEFINITION_PUBLISH_FAILED,"No file found to merge the job definition");
			}
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// One transformer serves every child, and leaving out the declaration lets each
			// serialized fragment be appended into the beans document as is.
			Transformer transformer 		 = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

			// parse the base XML files for the different job definitions
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			for(File file : files)
			{
				Document doc = dBuilder.parse(file);
				doc.getDocumentElement().normalize();

				XPath xPath 		= 	XPathFactory.newInstance().newXPath();
				String expression	= 	"//beans";
				NodeList nodeList 	= (NodeList) xPath.evaluate(expression, doc,XPathConstants.NODESET);

				for (int j = 0; j < nodeList.getLength(); j++) 
				{
					Node beansNode 			= nodeList.item(j);
					Element beans  			= (Element) beansNode;
					NodeList batchJob		= beans.getElementsByTagName("batch:job");

					for (int k = 0; k < batchJob.getLength(); k++) 
					{
						Node batchJobNode 	 	= batchJob.item(k);
						Element batchJobElement = (Element) batchJobNode;

						String id 					= batchJobElement.getAttribute("id");
						// Job ids are compared ignoring case, so a setting value of import matches
						// a job with id Import.
						if (jobType.equalsIgnoreCase(id))
						{
							NodeList childNodes = batchJobElement.getChildNodes();

							for (int l = 0; l < childNodes.getLength(); l++) 
							{
								Node childNode = childNodes.item(l);

								// The description is left out, so the inherited text adds no
								// description outside any step.
								if("batch:description".equalsIgnoreCase(childNode.getNodeName()))
								{
									continue;
								}

								// Without nextStepName, only the children up to the first
								// step-like element are inspected, just to record firstStepName;
								// later children are copied unchanged.
								if (nextStepName !=null || firstStepName == null) 
								{

									// check the step nodes
									if (childNode.getNodeName().equalsIgnoreCase("batch:step") 
											|| childNode.getNodeName().equalsIgnoreCase("batch:split")
											|| childNode.getNodeName().equalsIgnoreCase("batch:flow"))
									{
										Element childElement = (Element) childNode;
										String stepId = childElement.getAttribute("id");
										// The first step, split, flow or decision seen becomes the
										// entry point that the replaced import or export step id
										// is redirected to.
										if(firstStepName==null)
										{
											firstStepName = stepId;
										}
										if(nextStepName !=null)
										{
											// get the step name before which this Job definition need to be attached
											String stepName = childElement.getAttribute("next");
											// A step that already names its next step is left
											// alone; only steps that end the inherited flow are
											// rewired.
											if(StringUtils.isBlank(stepName))
											{
												// get child step
												NodeList attributeNodes	= childElement.getElementsByTagName("batch:end");

												// getElementsByTagName searches all descendants, not
												// only direct children.
												if(attributeNodes!=null && attributeNodes.getLength() > 0)
												{
													// The NodeList is live, so removing an element
													// shifts later indexes; walking from the end keeps
													// each remaining index valid. Each batch:end on
													// value X becomes batch:next on X to nextStepName,
													// so an inherited run that used to end now continues
													// into the activity.
													for(int m = attributeNodes.getLength() - 1; m >= 0; m--)
													{
														Node node = attributeNodes.item(m);
														if(node!=null)
														{
															// get key attribute
															String on	= ((Element) node).getAttribute("on");

															//remove node
															childElement.removeChild(node);

															// add new step
															Element newElement = doc.createElement("batch:next");
															newElement.setAttribute("on", on);
															newElement.setAttribute("to", nextStepName);
															childElement.appendChild(newElement);
														}
													}
												}else
												{
													// get child step
													attributeNodes	= childElement.getElementsByTagName("batch:stop");
													// With no batch:end, a step gets a next attribute
													// only if it has neither a stop restart target nor a
													// batch:next transition of its own.
													if(attributeNodes!=null && attributeNodes.getLength() > 0)
													{
														Node node = attributeNodes.item(0);
														if(node!=null)
														{
															stepName = ((Element) node).getAttribute("restart");
														}
													}
													if(StringUtils.isBlank(stepName))
													{
														attributeNodes	= childElement.getElementsByTagName("batch:next");
														if(attributeNodes!=null && attributeNodes.getLength() > 0)
														{
															Node node = attributeNodes.item(0);
															if(node!=null)
															{
																stepName = ((Element) node).getAttribute("to");
															}
														}
													}
													if(StringUtils.isBlank(stepName))
													{
														// For an inherited last step writeFile and
														// nextStepName NotifyV2, writeFile gains
														// next=NotifyV2.
														childElement.setAttribute("next", nextStepName);
													}
												}
											}

										}

									}else // check the Decision nodes
										if (childNode.getNodeName().equalsIgnoreCase("batch:decision")) 
										{
											Element childElement = (Element) childNode;
											String stepId = childElement.getAttribute("id");

											if(firstStepName==null)
											{
												firstStepName = stepId;
											}

											if(nextStepName !=null)
											{
												// get child step
												NodeList stepNodes	= childElement.getElementsByTagName("batch:end");

												// Decisions are rewired the same way: each batch:end
												// becomes a batch:next to nextStepName, and their
												// existing batch:next transitions are kept.
												if(stepNodes!=null && stepNodes.getLength() > 0)
												{
													for(int m = stepNodes.getLength() - 1; m >= 0; m--)
													{
														Node node = stepNodes.item(m);
														if(node!=null)
														{
															// get key attribute
															String on	= ((Element) node).getAttribute("on");

															//remove node
															childElement.removeChild(node);

															// add new step
															Element newElement = doc.createElement("batch:next");
															newElement.setAttribute("on", on);
															newElement.setAttribute("to", nextStepName);
															childElement.appendChild(newElement);
														}
													}
												}
											}

										}
								}
								// Every child node, including whitespace text between elements, is
								// serialized in document order, after any rewiring above.
								StringWriter writer = new StringWriter();

								transformer.transform(new DOMSource(childNode), new StreamResult(writer));
								jobDefinition.append(writer.toString());
							}
							jobMerged = true;
						}
					}
					if(jobMerged)
					{
						// This break leaves only the loop over beans elements of the current file.
						break;
					}

				}
			}

		} catch (ParserConfigurationException | SAXException | IOException 
				| XPathExpressionException | TransformerFactoryConfigurationError | TransformerException e)  {
			// Parsing, XPath and transform failures all surface as
			// ACTIVITY_DEFINITION_PUBLISH_FAILED, with the job type in the message.
			throw  new BaseTeamsException(ErrorCode.ACTIVITIES.ACTIVITY_DEFINITION_PUBLISH_FAILED,"Error occurred while merging job definition. Job type - "+jobType);
		}
		log.debug("Merged "+jobType+" job definition successfully.");

		// String.replace is plain text substitution, so every occurrence of the current step id in
		// the document built so far, in next and to attributes alike, now points to the inherited
		// first step.
		activityDefinition = activityDefinition.replace(currentStepName, firstStepName);
		if(jobDefinition.length() > 0)
		{
			activityDefinition = activityDefinition + "\n" +jobDefinition.toString();
		}
		log.trace("<<mergetJobDefinition()");
		return activityDefinition;
	}

	public static File getJobFile(JobClass jobClass) {
		// For import or export, returns the custom job file when it exists and otherwise the
		// standard file under data/jobs; any other job class gives null.
		File file = null;

		if (JobClass.IMPORT == jobClass) {

			//checks for a custom import job file with the name customimport.xml
			file = new File(TeamsConstants.TEAMS_HOME_DIR + "/data/jobs/custom/customimport.xml");

			if (!file.exists()) {
				file = new File(TeamsConstants.TEAMS_HOME_DIR + "/data/jobs/import.xml");
			}

		} else if (JobClass.EXPORT == jobClass) {

			//checks for a custom export job file with the name customexport.xml
			file = new File(TeamsConstants.TEAMS_HOME_DIR + "/data/jobs/custom/customexport.xml");

			if (!file.exists()) {
				file = new File(TeamsConstants.TEAMS_HOME_DIR + "/data/jobs/export.xml");
			}

		}

		return file;
	}

	/**
	 * Validates if activity definition is locked by current logged in user 
	 * @param activityDefinitionEntity
	 * @param session
	 * @throws BaseTeamsException 
	 */
	public static void validateActivityLockedbyCurrentUser(ActivityDefinitionEntity activityDefinitionEntity, SecuritySession session) throws BaseTeamsException {
		log.trace(">>validateActivityLockedbyCurrentUser()");

		// The check passes only when the definition is locked and the lock holder equals the
		// session user. An unlocked definition fails exactly as one locked by someone else does.
		Boolean locked = activityDefinitionEntity.getActivityDefinition().isLocked();

		if(locked && activityDefinitionEntity.getLockedByUserId().equals(session.getUserId()))
		{
			log.trace("<<validateActivityLockedbyCurrentUser()");
		}
		else
		{
			throw new BaseTeamsException(ErrorCode.ACTIVITIES.ACTIVITY_DEFINITION_LOCK_CRITERIA_NOT_MET,
					"This operation requires activity definition to be locked by the current logged in user");
		}

	}

	public static void validateDatasourceSQL(List<FormField> formFields) throws BaseTeamsException {
		// Checks the SQL of each of the five list or text field types whose data source is SQL;
		// other fields and non-SQL sources are skipped. The first bad query throws INVALID_QUERY,
		// so later fields are not checked.
		log.trace(">>validateDatasourceSQL()");

		/*
		 * Checks for the query should starts with keyword "select" and the query should not contains any of the keywords like UPDATE/DELETE/DROP/TRUNCATE.  
		 */
		if(formFields != null)
		{
			for(FormField formField : formFields)
			{
				String query = null;
				if( formField instanceof ComboFormField
						&& ((ComboFormField) formField).getDataSource() == DataSource.SQL)
				{
					query = ((ComboFormField) formField).getDataSourceValue();
				} else if( formField instanceof CheckBoxFormField
						&& ((CheckBoxFormField) formField).getDataSource() == DataSource.SQL)
				{
					query = ((CheckBoxFormField) formField).getDataSourceValue();
				} else if( formField instanceof ListFormField
						&& ((ListFormField) formField).getDataSource() == DataSource.SQL)
				{
					query = ((ListFormField) formField).getDataSourceValue();
				} else if( formField instanceof RadioButtonFormField
						&& ((RadioButtonFormField) formField).getDataSource() == DataSource.SQL)
				{
					query = ((RadioButtonFormField) formField).getDataSourceValue();
				} else if( formField instanceof TextFormField
						&& ((TextFormField) formField).getDataSource() == DataSource.SQL)
				{
					query = ((TextFormField) formField).getDataSourceValue();
				}

				if(query != null)
				{
					// Lowercasing makes the checks case-insensitive, but the query must begin with
					// select exactly, so leading whitespace or a leading comment is rejected.
					query = query.toLowerCase();
					if (!query.startsWith("select"))
					{
						throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_QUERY,"The query should start with select");
					}
					// split on any non-word character so keywords after newlines, tabs or semicolons are found too
					String strList[] = query.split("\\W+");

					// Keywords must be whole words. select * from t; drop table t fails on drop,
					// while a table named updates passes because updates is not equal to update.
					for( String str : strList)
					{
						if(str.equals("update") || str.equals("drop") || str.equals("delete") || str.equals("truncate")
								|| str.equals("insert") || str.equals("alter") || str.equals("grant"))
						{
							throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_QUERY,"The query should not contain keywords like UPDATE/DELETE/DROP/TRUNCATE");
						}
					}

				}
			}

		}

		log.trace("<<validateDatasourceSQL()");


	}
}
