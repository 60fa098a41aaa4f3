package com.weldero.server.job.step.task;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;
import com.weldero.job.JobContext;
import com.weldero.job.task.FormAction;
import com.weldero.job.task.FormField;
import com.weldero.job.task.TaskForm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Builds TaskForm from XML file. Use this only when the TaskForm creation
 * from XML is accepted. Otherwise implement your own task form creation
 * using UserFormService interface and then you can use CLASS form type
 * attribute in xml.
 */
public class XMLUserFormImpl implements UserFormService {

	/**
	 * Builds TaskForm objects from XML files under the form directory of the teams home, validates
	 * them against form.xsd, and caches each by file name.
	 */
	private static final Log log = LogFactory.getLog(XMLUserFormImpl.class);

	/** Name of the task form file */
	private String formFileName = null;

	/**
	 * Constructor to create object with task form file name as parameter
	 * 
	 * @param formFileName
	 */
	public XMLUserFormImpl(String formFileName) {
		this.formFileName = formFileName;
	}

	/**
	 * @return the TaskForm objects from the XML
	 */
	@SuppressWarnings("unchecked")
	@Override
	public TaskForm buildForm(JobContext jobContext) throws BaseTeamsException {

		log.trace(">>buildForm()");
		TaskForm form;
		// The cache map is shared across all callers and is a plain HashMap filled without
		// locking. Once a form is cached, later edits to its file are not picked up.
		Map<String, TaskForm> taskFormMap = (Map<String, TaskForm>) CacheManager.getInstance().getCachedObject("TASK_INFO", "TASK_FORMS");

		if (taskFormMap == null) {
			taskFormMap = new HashMap<String, TaskForm>();
			CacheManager.getInstance().setCachedObject("TASK_INFO", "TASK_FORMS", taskFormMap);
		}

		log.debug("Form file name - " + formFileName);

		// The cache key is the configured file name, not the resolved path.
		form = taskFormMap.get(formFileName);
		if (form == null) {

			String formFilePath = SystemProperty.getTeamsHome() + "/data/jobs/form/" + formFileName;
			File formFile = new File(formFilePath);

			if (!formFile.exists()) {
				throw new BaseTeamsException(ErrorCode.JOBS.INVALID_FORM, "The form configured in the step is not exists. Form file path: " + formFilePath);
			}

			String xsdPath = SystemProperty.getTeamsHome() + "/data/jobs/form/form.xsd";

			// Validation runs before deserialization, so a file that breaks the schema fails with
			// INVALID_FORM and is never cached.
			XMLUserFormImpl.validateXML(xsdPath, formFile.getAbsolutePath());

			InputStreamReader inputStreamReader = null;
			try {
				inputStreamReader = new InputStreamReader(new FileInputStream(formFile));
				/*
				 * Deserialize the Task Form from the XML using JAXB
				 */
				form = JaxbSerializationUtil.deserializeObjectFromReader(inputStreamReader, TaskForm.class);

				/*
				 * Sort the Form Fields by index field
				 */
				if (form.getFormFields() != null) {
					// Fields are sorted by their index so the form presents them in that order. A
					// null index on any field throws NullPointerException here.
					Collections.sort(form.getFormFields(), new Comparator<FormField>() {
						@Override
						public int compare(FormField o1, FormField o2) {
							return o1.getIndex().compareTo(o2.getIndex());
						}
					});
				}

				/*
				 * Sort the form actions(Button) by index field
				 */
				if (form.getformActions() != null) {
					// Actions are ordered by index in the same way, with the same null
					// restriction.
					Collections.sort(form.getformActions(), new Comparator<FormAction>() {
						@Override
						public int compare(FormAction o1, FormAction o2) {
							return o1.getIndex().compareTo(o2.getIndex());
						}
					});
				}

			} catch (FileNotFoundException e) {
				// The existence check above makes this mostly a race case, where the file is
				// removed between the check and the open.
				throw new BaseTeamsException(ErrorCode.JOBS.INVALID_FORM, "An error occurred while deserializing the form.", e);
			} finally {
				if (inputStreamReader != null) {
					try {
						inputStreamReader.close();
					} catch (IOException e) {
						// A failure to close is only logged, so a form that was already read
						// successfully is still returned.
						log.error(e);
					}
				}
			}

			/*
			 * Put it back to map as soon as it gets Task Forms from the xml
			 */
			taskFormMap.put(formFileName, form);

		} else {
			log.debug("Retrieved TaskForm from cache");
		}

		log.trace("<<buildForm()");
		return form;
	}

	/**
	 * Checks whether the given input XML file is valid as per the given input
	 * XSD file.
	 * 
	 * @param xsdPath
	 *            - XSD file path
	 * @param xmlPath
	 *            - XML file path
	 * @throws BaseTeamsException
	 */
	public static void validateXML(String xsdPath, String xmlPath) throws BaseTeamsException {

		log.trace(">>validateXML()");
		try {
			// A new SchemaFactory and Schema are built on every call. Because this only happens on
			// a cache miss, it runs once per form file.
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Schema schema = factory.newSchema(new File(xsdPath));
			Validator validator = schema.newValidator();
			validator.validate(new StreamSource(new File(xmlPath)));

		} catch (IOException e) {
			throw new BaseTeamsException(ErrorCode.JOBS.INVALID_FORM, "An error occurred while validating form file.", e);
		} catch (SAXException e) {
			throw new BaseTeamsException(ErrorCode.JOBS.INVALID_FORM, "An error occurred while validating form file. ", e);
		}
		log.trace("<<validateXML()");
	}

}
