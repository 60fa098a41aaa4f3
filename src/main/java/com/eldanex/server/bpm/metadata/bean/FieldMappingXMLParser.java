/*
 * Loads a field-mapping XML file from a directory and file name taken from system settings under
 * the Teams home. It groups each FIELD entry by process name into ProcessToFields objects, each
 * holding a set of FieldAndModel pairs. The paths are resolved once in a static initializer, and a
 * missing directory or file only logs a warning. getDocument parses with external entities and
 * external DTDs turned off and returns null on any error; parseFieldMappingsXML then returns an
 * empty collection.
 */
package com.eldanex.server.bpm.metadata.bean;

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

/**
 * <pre>
 * This helper class is responsible for loading the delivered 
 * &lt;ROOT&gt;/data/trigger/fieldmappings.xml document, which contains delivered field name mappings
 *         
 *    &lt;FIELDMAPPING&gt;
 *     &lt;FIELDS&gt;
 *         &lt;FIELD&gt;
 *             &lt;ID&gt;type_id&lt;/ID&gt;
 *             &lt;PROCESSNAME&gt;AutoStart&lt;/PROCESSNAME&gt;
 *         &lt;/FIELD&gt;
 *     &lt;/FIELDS&gt;
 *   &lt;/FIELDMAPPING&gt;
 * </pre>
 * 
 */
class FieldMappingXMLParser {

    private static final Log log = LogFactory.getLog(FieldMappingXMLParser.class);

    /**
     * Fixed when the class loads; changing the settings later does not move these paths.
     */
    public static final File FIELD_MAPPING_DIR;
    public static final File FIELD_MAPPING_XML_FILE;
    public static final File TEAMS_HOME_DIR = new File(SystemProperty.getTeamsHome());
    private static final String TAG_FIELDS = "FIELDS";
    private static final String TAG_FIELD = "FIELD";
    private static final String TAG_FIELD_ID = "ID";
    private static final String TAG_MODEL_ID = "MODELID";
    private static final String TAG_PROCESSNAME = "PROCESSNAME";
    static {
        String fieldMappingPath =
            SystemSettingTaskHelper.getSystemSetting("BPM", "SERVER", "FIELD_MAPPING_DIR", "data/trigger");
        // The setting value, by default data/trigger, is taken relative to TEAMS_HOME_DIR.
        FIELD_MAPPING_DIR = new File(TEAMS_HOME_DIR, fieldMappingPath);
        // Missing paths only produce a warning, so the class still loads, and the later parse
        // yields a null document.
        if (!FIELD_MAPPING_DIR.exists()) {
            log.warn("Unable to find trigger field mapping directory: " + FIELD_MAPPING_DIR.getAbsolutePath());
        }
        String xmlName =
            SystemSettingTaskHelper.getSystemSetting("BPM", "SERVER", "FIELD_MAPPING_DIR_FILE", "fieldmappings.xml");
        FIELD_MAPPING_XML_FILE = new File(FIELD_MAPPING_DIR, xmlName);
        if(!FIELD_MAPPING_XML_FILE.exists())
        {
        	log.warn("Unable to find field mappings XML file: " + FIELD_MAPPING_XML_FILE.getAbsolutePath());
        }
    }


    /**
     * Each call rereads the file, so edits on disk are picked up without caching.
     */
    public Collection<ProcessToFields> parseFieldMappingsXML() throws BaseTeamsException {

        // Build a map of process name to its fields
        final Map<String, ProcessToFields> fieldMappingMap = new HashMap<String, ProcessToFields>();
        
        final Document fieldMappingDoc = getDocument();
        
         if (fieldMappingDoc != null) {

            Element temp = null;
            final Element root = fieldMappingDoc.getRootElement();            
            // The root must have a FIELDS child, and each FIELD needs ID and PROCESSNAME children;
            // JDOM's getChild returns null when a child is absent, and the chained calls then
            // throw NullPointerException.
            final List<Element> fieldElements = root.getChild(TAG_FIELDS).getChildren(TAG_FIELD);
            final Iterator<Element> fieldIterator = fieldElements.iterator();
            ProcessToFields processToFields = null;
            while (fieldIterator.hasNext()) {
                temp = fieldIterator.next();
                final String fieldId = temp.getChild(TAG_FIELD_ID).getValue();
                final String processName = temp.getChild(TAG_PROCESSNAME).getValue();
                log.debug("Mapping process :" + processName + " to " + fieldId);
                // The first FIELD for a process creates its entry with an empty set, and later
                // ones reuse it. For example, two FIELDs with PROCESSNAME AutoStart and IDs a and
                // b give one ProcessToFields holding two pairs.
                if (!fieldMappingMap.containsKey(processName)) {
                    final ProcessToFields processToField = new ProcessToFields();
                    processToField.setProcessName(processName);
                    processToField.setFieldAndModels(new HashSet<FieldAndModel>());
                    fieldMappingMap.put(processName, processToField);
                }

                processToFields = fieldMappingMap.get(processName);

                final TeamsIdentifier fieldIdentitifer = new TeamsIdentifier(fieldId);
                TeamsIdentifier modelIdentitifer = null;
                // MODELID is optional, so the pair may carry a null model identifier.
                modelIdentitifer = getModelId(temp);

                final FieldAndModel fieldAndModel = new FieldAndModel(modelIdentitifer, fieldIdentitifer);
                // The pairs go into a HashSet, so their order is unspecified.
                processToFields.getFieldAndModels().add(fieldAndModel);

            }
        }

        // This is the HashMap's values view, in no particular order; it is empty when the document
        // could not be read.
        return fieldMappingMap.values();
    }

    /**
     * Returns the model identifier of the field element.
     * 
     * @param fieldElement the FIELD element
     * @return the model identifier, or null if the element has no MODELID child
     */
    private TeamsIdentifier getModelId(Element fieldElement) {
        Element modelElement;
        TeamsIdentifier modelId = null;
        modelElement = fieldElement.getChild(TAG_MODEL_ID);
        if (modelElement != null) {
            modelId = new TeamsIdentifier(modelElement.getValue());
        }
        return modelId;
    }

    protected Document getDocument() throws BaseTeamsException {
        Document fieldMappingDoc = null;
        try {
            // Passing false makes the builder non-validating, so no DTD is needed for parsing.
            final SAXBuilder builder = new SAXBuilder(false);
            // do not resolve external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            log.debug("Loading TriggerFieldMessageBean file : " + FIELD_MAPPING_XML_FILE);
            // Built straight from the File resolved at class load, with no caching between calls.
            fieldMappingDoc = builder.build(FIELD_MAPPING_XML_FILE);
        } catch (final Exception e) {
            log.error("Unable to read :" + FIELD_MAPPING_XML_FILE, e);
        }
        return fieldMappingDoc;
    }
}
