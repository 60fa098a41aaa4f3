package com.eldanex.server.bpm.metadata.bean;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;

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
 * Reads the trigger field mapping file and groups mapped fields by process name.
 */
class FieldMappingXMLParser {

	private final static Log log = LogFactory.getLog(FieldMappingXMLParser.class);

	public final static File FIELD_MAPPING_DIR;

	public final static File FIELD_MAPPING_XML_FILE;

	public static final File TEAMS_HOME_DIR = new File(SystemProperty.getTeamsHome());

	private final static String TAG_FIELDS = "FIELDS";

	private final static String TAG_FIELD = "FIELD";

	private final static String TAG_FIELD_ID = "ID";
	
	private final static String TAG_MODEL_ID = "MODELID";
	
	private final static String TAG_PROCESSNAME = "PROCESSNAME";

	static {
		// The directory is relative to the Teams home, default "data/trigger"; resolved once when
		// the class loads.
		String fieldMappingPath = Preferences.getPreference("BPM",
				"SERVER", "FIELD_MAPPING_DIR", "data/trigger");
		FIELD_MAPPING_DIR = new File(TEAMS_HOME_DIR, fieldMappingPath);

		// A missing directory or file only logs a warning here; parsing later yields no mappings.
		if (!FIELD_MAPPING_DIR.exists()) {
			log.warn("Unable to find trigger"
					+ " field mapping directory: "
					+ FIELD_MAPPING_DIR.getAbsolutePath());
		}
		
		String xmlName = Preferences.getPreference("BPM",
				"SERVER", "FIELD_MAPPING_DIR_FILE", "fieldmappings.xml");
		FIELD_MAPPING_XML_FILE = new File(FIELD_MAPPING_DIR, xmlName);
		
		if (!FIELD_MAPPING_XML_FILE.exists()) {
			log.warn("Unable to find field mappings XML file: "
					+ FIELD_MAPPING_XML_FILE.getAbsolutePath());
		}

	}

	
	/**
	 * Gets the collection of process to fields mapping objects.  Each mapping object specifies both
	 * the process definition name and a set of fields that it's associated with.
	 * 
	 * @return the collection of {@link ProcessToFields} objects obtained from the field mappings
	 * XML file.  
	 * @throws BaseTeamsException
	 */
	public Collection<ProcessToFields> parseFieldMappingsXML()
			throws BaseTeamsException {
		
		// A map of field mappings, with the key being the process name, 
		// and the value being the ProcessToFields object
		Map<String, ProcessToFields> fieldMappingMap = new HashMap<String, ProcessToFields>();

		// Get the XML file for parsing the field mappings
		Document fieldMappingDoc = getDocument();

		// A null document means the file could not be read, and an empty collection is returned.
		if (fieldMappingDoc != null) {
			Element root = fieldMappingDoc.getRootElement();
			// Assumes a FIELDS element under the root; without it this throws
			// NullPointerException. Each FIELD must likewise have ID and PROCESSNAME children.
			List<Element> fieldElements = root.getChild(TAG_FIELDS)
					.getChildren(TAG_FIELD);
			Iterator<Element> fieldIterator = fieldElements.iterator();

			ProcessToFields processToFields = null;
			while (fieldIterator.hasNext()) {
				Element fieldElem = (Element) fieldIterator.next();
				// Get the field id and the process name, and optionally the model id

				String fieldId = 		fieldElem.getChild(TAG_FIELD_ID).getValue();
				String processName =      fieldElem.getChild(TAG_PROCESSNAME).getValue();

				log.debug("Mapping process :" + processName +" to " + fieldId);
				
				// See if we've already added this process
				if (!fieldMappingMap.containsKey(processName)) {
					ProcessToFields processToField = new ProcessToFields();
					processToField.setProcessName(processName);
					processToField.setFieldAndModels(new HashSet<FieldAndModel>());
					fieldMappingMap.put(processName, processToField);
				}
				
				// Get the current processToFields object
				processToFields = fieldMappingMap.get(processName);
				
				TeamsIdentifier fieldIdentitifer = new TeamsIdentifier(fieldId);
				
				TeamsIdentifier modelIdentitifer = null;
				
				modelIdentitifer = getModelId(fieldElem);
				
				// The model id may be null when the FIELD has no MODELID child.
				FieldAndModel fieldAndModel = new FieldAndModel(modelIdentitifer, fieldIdentitifer);
									
				// Add this field to it
				processToFields
						.getFieldAndModels().add(fieldAndModel);
			}

		}
		// The returned collection is a view of the map values, in no fixed order.
		return fieldMappingMap.values();
	}
	
	/**
	 * Returns null when the FIELD element has no MODELID child.
	 */
	private TeamsIdentifier getModelId(Element fieldElement) {
		TeamsIdentifier modelId = null;
		final Element modelElement = fieldElement.getChild(TAG_MODEL_ID); 
		 
		if (modelElement != null) {
			modelId = new TeamsIdentifier(modelElement.getValue());	
		}
		return modelId;
	}

	
	protected Document getDocument() throws BaseTeamsException {
		 
		Document fieldMappingDoc = null;

		try {
			// valid = false, no DTD validation
			SAXBuilder builder = new SAXBuilder(false);
			// Do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Parse the XML mapping file
			log.debug("Loading TriggerFieldMessageBean file : "
					+ FIELD_MAPPING_XML_FILE);
			fieldMappingDoc = builder.build(FIELD_MAPPING_XML_FILE);

		} catch (Exception e) {
			log.error("Unable to read :" + FIELD_MAPPING_XML_FILE, e);
		}
		return fieldMappingDoc;
	}

}
