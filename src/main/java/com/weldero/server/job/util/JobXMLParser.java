/*
 * Builds an ordered list of steps for each batch job defined in the XML files under the jobs
 * folder and its custom subfolder, and caches the result. getSteps lists the .xml files through
 * getFiles and parses each one with DOM. It finds every batch:job inside beans elements and
 * records that job's batch:step and batch:decision children in a map keyed by id. createSteps then
 * walks that map from the first child, following next links and expanding decision branches, to
 * fill the job's list. The finished job-to-steps map is shared through the CacheManager entry that
 * getSteps reads first.
 */
package com.weldero.server.job.util;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.utils.LogUtils;
import com.weldero.job.Step;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JobXMLParser {
	private static final Log log = LogFactory.getLog(JobXMLParser.class);
	
    /**
     * Returns a map from job id to its steps in walk order, with keys in the order jobs were first
     * met and the standard folder read before custom. A job id seen again, in the same or a later
     * file, replaces its step list but keeps its first position, so a custom file can redefine a
     * standard job.
     */
    public static Map<String, List<Step>> getSteps() throws BaseTeamsException {
        log.trace(">>getSteps");
        
    	// The parsed map is cached under JOB_INFO/JOB_TO_STEPS, so job files are read only on the
    	// first call after the cache is empty; later edits to the files are not seen until that
    	// entry is cleared. A file that cannot be parsed fails the call and nothing is cached.
    	Map<String, List<Step>> stepsMap =  (Map<String, List<Step>>) CacheManager.getInstance().getCachedObject("JOB_INFO", "JOB_TO_STEPS");
    	
    	if (stepsMap == null) {
            stepsMap = new LinkedHashMap<String, List<Step>>();
            
            List<File> files = new ArrayList<File>();
            // Within one folder, files come in File.listFiles order, which has no set order, so
            // job order between files of a folder is not fixed.
            files.addAll(getFiles(TeamsConstants.TEAMS_HOME_DIR + "/data/jobs"));
            files.addAll(getFiles(TeamsConstants.TEAMS_HOME_DIR + "/data/jobs/custom"));
            
            String filename = null;
            try {
            	for (File file : files) {
                    filename = file.getName();
                    
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    // do not resolve external entities
                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(file);

                    doc.getDocumentElement().normalize();
                    
                    XPath xPath =  XPathFactory.newInstance().newXPath();
                    String expression = "//beans";
                    // //beans matches beans elements at any depth in the document.
                    NodeList nodeList = (NodeList) xPath.evaluate(expression, doc, XPathConstants.NODESET);
                    for (int j = 0; j < nodeList.getLength(); j++) {
                        Node beansNode = nodeList.item(j);
                        Element beans = (Element)beansNode;
                        
                        // The factory is left at its default of not namespace-aware, so
                        // "batch:job" is matched as a literal qualified name, and the search
                        // covers all depths below beans.
                        NodeList batchJob = beans.getElementsByTagName("batch:job");
                        for (int k = 0; k < batchJob.getLength(); k++) {
                            // Holds a StepInfo or Decision for each id in this job only;
                            // createSteps resolves step names against it.
                            Map<String, Object> map = new LinkedHashMap<String, Object>();
                            Node batchJobNode = batchJob.item(k);
                            Element batchJobElement = (Element)batchJobNode;
                            
                            List<Step> steps = new ArrayList<Step>();
                            
                            // The empty list is stored before it is filled; createSteps adds to
                            // this same list object.
                            stepsMap.put(batchJobElement.getAttribute("id"), steps);
                            
                            // The first step or decision child in document order is where the walk
                            // starts.
                            String firstStepName = null;
                            NodeList childNodes = batchJobElement.getChildNodes();
                            // Only direct children are examined; text and comment nodes match
                            // neither name and are skipped.
                            for (int l = 0; l < childNodes.getLength(); l++) {
                                Node childNode = childNodes.item(l);
                                if (childNode.getNodeName().equalsIgnoreCase("batch:step")) {
                                    Element  childElement = (Element)childNode;
                                    String id = childElement.getAttribute("id");
                                    if (firstStepName == null) {
                                        firstStepName = id;
                                    }
                                    
                                    String nextStepName = childElement.getAttribute("next");
                                    String description = null;
                                    // With no next attribute, the restart attribute of the first
                                    // batch:stop inside the step is used, e.g. <batch:stop
                                    // restart="s3"/> gives s3. If neither is present the name
                                    // stays "", because getAttribute returns an empty string for a
                                    // missing attribute, and createSteps then finds no entry and
                                    // ends the chain.
                                    if (StringUtils.isBlank(nextStepName)) {
                                        NodeList nextStepNodes = childElement.getElementsByTagName("batch:stop");
                                        if (nextStepNodes != null) {
                                            Node node = nextStepNodes.item(0);
                                            if (node != null) {
                                                nextStepName = ((Element) node).getAttribute("restart");
                                            }
                                        }
                                    }
                                    
                                    // The text of the first batch:description anywhere inside the
                                    // step, or null when there is none.
                                    NodeList descriptionNodes = childElement.getElementsByTagName("batch:description");
                                    if (descriptionNodes != null) {
                                        Node descriptionNode = descriptionNodes.item(0);
                                        if (descriptionNode != null) {
                                            description = descriptionNode.getTextContent();
                                        }
                                    }
                                    
                                    StepInfo stepInfo = new StepInfo();
                                    stepInfo.setDescription(description);
                                    stepInfo.setStepName(id);
                                    stepInfo.setNextStepName(nextStepName);
                                    
                                    // A repeated id within a job replaces the earlier entry.
                                    map.put(id, stepInfo);
                                } else if (childNode.getNodeName().equalsIgnoreCase("batch:decision")) {
                                    Element  childElement= (Element)childNode;
                                    String id = childElement.getAttribute("id");
                                    if (firstStepName == null) {
                                        firstStepName = id;
                                    }
                                    
                                    List<String> stepNameList = new ArrayList<String>();
                                    // Each batch:next under the decision gives one branch target
                                    // in document order; a missing to attribute gives "", which
                                    // becomes an empty branch.
                                    NodeList stepNodes = childElement.getElementsByTagName("batch:next");
                                    if (stepNodes != null) {
                                        for (int m = 0; m < stepNodes.getLength(); m++) {
                                            Node node = stepNodes.item(m);
                                            if (node != null) {
                                                String stepName = ((Element) node).getAttribute("to");
                                                if (stepName != null) {
                                                    stepNameList.add(stepName);
                                                }
                                            }
                                        }
                                    }
                                    
                                    Decision decision = new Decision();
                                    decision.setStepNames(stepNameList);
                                    
                                    map.put(id, decision);
                                }
                            }
                            
                            // The job's list is passed as both steps and allSteps, so each step
                            // added at the top level also joins the set checked for repeats.
                            createSteps(firstStepName, map, steps, steps);
                        }
                    }
            	}
            } catch (Exception e) {
                BaseTeamsException bte = new BaseTeamsException(ErrorCode.COMMON.GEN, "An error occurred while parsing the job configuration file. File Name: " + filename);
                throw LogUtils.logException(bte);
            }
            
            
            CacheManager.getInstance().setCachedObject("JOB_INFO", "JOB_TO_STEPS", stepsMap);
    	}
        
        
        log.trace("<<getSteps");
        return stepsMap;
    }
    
    /**
     * The job definition files (.xml) of a folder, leaving out the one named excludedFileName.
     */
    public static List<File> getFiles(String dirName, String excludedFileName) {
        // Name matching ignores case; a null excludedFileName removes nothing.
        List<File> files = getFiles(dirName);
        for (Iterator<File> it = files.iterator(); it.hasNext();) {
            if (it.next().getName().equalsIgnoreCase(excludedFileName)) {
                it.remove();
            }
        }
        return files;
    }

    /**
     * Lists regular files with an xml extension, in any case, directly inside dirName without
     * descending into subfolders; a missing folder or a failed listing gives an empty list.
     */
    private static List<File> getFiles(String dirName) {
        List<File> files = new ArrayList<File>();
        File folder = new File(dirName);
        
        if (folder.exists()) {
            File[] listOfFiles = folder.listFiles(); 
            
            if (listOfFiles != null && listOfFiles.length > 0) {
                for (File file : listOfFiles) {
                    if (file.isFile()) {
                        String fileExtension = FilenameUtils.getExtension(file.getName());
                        if ("xml".equalsIgnoreCase(fileExtension)) {
                            files.add(file);
                        }
                    }
                }
            }
        }
        
        return files;
    }
    
    /**
     * Appends to steps the chain that starts at firstStepName, looking each name up in map; a name
     * with no entry, including null or "", adds nothing. A StepInfo adds one Step unless allSteps
     * already has an equal one, and that is where a chain that rejoins or loops stops. A Decision
     * builds each branch separately and merges the branches into steps.
     */
    private static void createSteps(String firstStepName, Map<String, Object> map, List<Step> steps, List<Step> allSteps) {
        log.trace(">>createSteps");
        Object object = map.get(firstStepName);
        if (object instanceof StepInfo) {
            StepInfo stepInfo = (StepInfo)object;
            Step step = new Step();
            step.setStepName(stepInfo.getStepName());
            step.setDescription(stepInfo.getDescription());
            
            // contains relies on Step equality: steps are equal when their names are.
            if (!allSteps.contains(step)) {
                steps.add(step);
                
                
                if (stepInfo.getNextStepName() != null) {
                    createSteps(stepInfo.getNextStepName(), map, steps, allSteps);
                }
            }
        } else if (object instanceof Decision) {
            Decision decision = (Decision) object;
            List<List<Step>> stepsList = new ArrayList<List<Step>>();;
            List<String> stepNames = decision.getStepNames();
            if (stepNames != null) {
                // A snapshot taken once: branches add only to their own subSteps, so every branch
                // is checked against this same list, and two branches may both contain the step
                // where they meet; the merge below removes that overlap.
                List<Step> walked = new ArrayList<Step>(allSteps);
                walked.addAll(steps);
                for (String stepName : stepNames) {
                    List<Step> subSteps = new ArrayList<Step>();
                    // Each branch is built in its own list but checked for repeats against the steps
                    // walked before it (allSteps and steps), so a branch stops where it rejoins the
                    // main chain or loops back through an enclosing decision.
                    createSteps(stepName, map, subSteps, walked);
                    stepsList.add(subSteps);
                }
            }
            
            // Merge example: steps [A], branches [B, E] and [C, E]. [B, E] shares nothing with
            // steps, so it is appended, giving [A, B, E]. For [C, E], E sits at index 2 with i =
            // 1, so [C] is inserted before it, giving [A, B, C, E]. A branch whose first step is
            // already present (i = 0) adds nothing, and steps after the first shared one are never
            // added.
            for (List<Step> list : stepsList) {
                boolean addAllSteps = true;
                for (int i=0; i<list.size(); i++) {
                    if (!steps.contains(list.get(i))) {
                        continue;
                    }
                    
                    // insert the branch's own steps before the first step it shares
                    int index = steps.indexOf(list.get(i));
                    if (i != 0) {
                        steps.addAll(index, list.subList(0, i));
                    }
                    addAllSteps = false;
                    break;
                }
                
                if (addAllSteps) {
                    steps.addAll(list);
                }
            }
        }
        
        log.trace("<<createSteps");
    }
}
