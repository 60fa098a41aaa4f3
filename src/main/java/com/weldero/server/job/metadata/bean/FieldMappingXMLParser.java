/*
 * Reads an XML file under the home directory and groups its FIELD entries by job type. The static
 * block resolves the directory and file name from system settings, with defaults, and only logs a
 * warning when either is absent, so the class still loads. parseFieldMappingsXML gets the parsed
 * tree from getDocument, then builds one JobToFields per distinct JOBTYPE, each holding a set of
 * FieldAndModel entries. If the file cannot be parsed, the result is an empty collection instead
 * of an error.
 */
package com.weldero.server.job.metadata.bean;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

class FieldMappingXMLParser {

    private static final Log log = LogFactory.getLog(FieldMappingXMLParser.class);

    public static final File FIELD_MAPPING_DIR;
    
    public static final File FIELD_MAPPING_XML_FILE;
    
    public static final File TEAMS_HOME_DIR = new File(SystemProperty.getTeamsHome());
    
    
    private static final String TAG_FIELDS = "FIELDS";
    
    private static final String TAG_FIELD = "FIELD";
    
    private static final String TAG_FIELD_ID = "ID";

    private static final String TAG_MODEL_ID = "MODELID";
    
    private static final String TAG_JOBTYPE = "JOBTYPE";

    static {

        // The setting is a path relative to the home directory; with both defaults the file
        // resolves to the home directory plus data/trigger/fieldmappings.xml.
        String fieldMappingPath = SystemSettingTaskHelper.getSystemSetting("JOB", "CONFIG",
                "FIELD_MAPPING_DIR", "data/trigger");

        FIELD_MAPPING_DIR = new File(TEAMS_HOME_DIR, fieldMappingPath);

        // A missing directory or file is not fatal here; getDocument later fails to build, logs an
        // error and returns null.
        if (!FIELD_MAPPING_DIR.exists()) {

            log.warn("Unable to find trigger field mapping directory: " + FIELD_MAPPING_DIR.getAbsolutePath());

        }

        String xmlName = SystemSettingTaskHelper.getSystemSetting("JOB", "CONFIG", "FIELD_MAPPING_DIR_FILE",
                "fieldmappings.xml");
        FIELD_MAPPING_XML_FILE = new File(FIELD_MAPPING_DIR, xmlName);

        if (!FIELD_MAPPING_XML_FILE.exists()) {

            log.warn("Unable to find field mappings XML file: " + FIELD_MAPPING_XML_FILE.getAbsolutePath());
        }
    }


    public Collection<JobToFields> parseFieldMappingsXML() throws BaseTeamsException{

        Map<String,JobToFields> fieldMappingMap = new HashMap<String,JobToFields>();
        Document fieldMappingDoc = getDocument();
        if(fieldMappingDoc != null){
            Element root = fieldMappingDoc.getRootElement();
            // The root must have a FIELDS child, and each FIELD must have ID and JOBTYPE children,
            // because getChild returns null for an absent child and the next call on it would
            // throw.
            List<Element> fieldElements = root.getChild(TAG_FIELDS).getChildren(TAG_FIELD);
            Iterator<Element> fieldIterator = fieldElements.iterator();
            JobToFields jobToFields =null;
            while(fieldIterator.hasNext()){
                Element fieldElem = fieldIterator.next();
                String fieldId = fieldElem.getChild(TAG_FIELD_ID).getValue();
                String jobType =fieldElem.getChild(TAG_JOBTYPE).getValue();
                log.debug("Mapping job :" + jobType + " to " + fieldId);
                // The first FIELD seen for a job type creates its entry with an empty set; later
                // FIELDs with the same JOBTYPE, for example two entries tagged X, add to that same
                // entry.
                if(!fieldMappingMap.containsKey(jobType)){
                    JobToFields jobToField = new JobToFields();
                    jobToField.setJobType(jobType);
                    jobToField.setFieldAndModels(new HashSet<FieldAndModel>());
                    fieldMappingMap.put(jobType, jobToField);
                }
                jobToFields = fieldMappingMap.get(jobType);
                TeamsIdentifier fieldIdentitifer = new TeamsIdentifier(fieldId);
                TeamsIdentifier modelIdentitifer = null;

                modelIdentitifer = getModelId(fieldElem);
                FieldAndModel fieldAndModel = new FieldAndModel(modelIdentitifer, fieldIdentitifer);
                jobToFields.getFieldAndModels().add(fieldAndModel);
            }
        }
        // The result is the map's values view, so its order is not defined; it is empty when the
        // document was null or had no FIELD elements.
        return fieldMappingMap.values();
    }

    /**
     * MODELID is optional; without it the returned model id is null, which leaves the field
     * unrestricted to any model.
     */
    private TeamsIdentifier getModelId(Element fieldElement){
        TeamsIdentifier modelId = null;
        Element modelElement = fieldElement.getChild(FieldMappingXMLParser.TAG_MODEL_ID);

        if(modelElement != null ){
            modelId = new TeamsIdentifier(modelElement.getValue());
        }
        return modelId;
    }
    
    /**
    * @return the JDOM document for the field mappings XML config file, or null if it can't be read
    */
    protected Document getDocument() throws BaseTeamsException {

        Document fieldMappingDoc = null;

        try {
            // The false argument makes the parser non-validating.
            SAXBuilder builder = new SAXBuilder(false);
            // do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            log.debug("Loading TriggerFieldMessageBean file : " + FIELD_MAPPING_XML_FILE);
            fieldMappingDoc = builder.build(FIELD_MAPPING_XML_FILE);
        } catch (Exception e) {
            // Every exception, including a missing file or malformed XML, is logged and swallowed,
            // so callers see only a null document.
            log.error("Unable to read :" + FIELD_MAPPING_XML_FILE,e);
        }

        return fieldMappingDoc;
    }
}
