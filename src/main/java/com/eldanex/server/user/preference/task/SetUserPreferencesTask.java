/*
 * Stores a map of preference values for a user after two checks. validateRequestAndParameters
 * parses every value against the UserPreferences.xsd schema in the data folder under
 * SystemProperty.getTeamsHome() and turns any failure into a BaseTeamsException. executeTask then
 * runs ValidateUserPreferencesTask and keeps its result in place of the given map, unless
 * setValidatePreferenceData(false) was called first. It then writes the map through the storage
 * manager and drops two cached entries for the session. The schema check runs whichever way the
 * flag is set.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.entity.UserPreferenceStorageManager;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreferenceValue;

import java.io.File;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is responsible to set preferences for the specified userId.
 * @see UserPreferenceStorageManager
 *
 */
public class SetUserPreferencesTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(RetrieveUserPreferencesTask.class);

    private UserIdentifier _userId;

    /**
     * Replaced in executeTask by the validator's result when validatePreferenceData is true, so
     * the map stored may not be the instance passed in.
     */
    private Map<TeamsIdentifier, UserPreferenceValue> _preferences;
    
    /**
     * Defaults to true; it turns only the ValidateUserPreferencesTask step on or off.
     */
    private boolean validatePreferenceData = true;

    /**
     * Constructor.
     *
     * @param userId
     *            the user id.
     * @param preferences
     *              the preferences.
     */
    public SetUserPreferencesTask(UserIdentifier userId, Map<TeamsIdentifier, UserPreferenceValue> preferences) {
        _userId = userId;
        _preferences = preferences;
    }

    
	public void setValidatePreferenceData(boolean validatePreferenceData) {
		this.validatePreferenceData = validatePreferenceData;
	}

	@Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("userId", _userId);
        super.assertParameterNotNull("preferences", _preferences);
        try {
            validatePreferenceValue();
        } catch (Exception e) {
            // validatePreferenceValue already throws BaseTeamsException for a bad value; that
            // exception is caught here too and wrapped in a second one with the same key, so the
            // message naming the value is in the cause.
            throw new BaseTeamsException("message.error.userpreference.invalid.value", "Attempted to set an invalid user preference value", e);
        }
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>executeTask()");
        
        if(validatePreferenceData) {
        	log.trace("Validating user preference values for the user:" + session.getUserId().asString() );
            ValidateUserPreferencesTask userPreferencesTask = new ValidateUserPreferencesTask(
                    _preferences, _userId);
            _preferences = (Map<TeamsIdentifier, UserPreferenceValue>) userPreferencesTask
                    .executeTask(request, session).getResultObject();        	
        }
        

        // Stores whatever map is current at this point, which is the validated one if the step
        // above ran.
        UserPreferenceStorageManager.getInstance().setUserPreferences(_userId, _preferences,
                request.getStorageContext());

        // TODO: Analyze the need to use cached data.
        CacheManager.getInstance().removeCachedObject(String.valueOf(session.getId()), "USER_PREFERENCES");
        // Only entries keyed by this session's id are removed; the "USER_PREFERENCE_DATA" flag
        // read by the retrieval tasks is not touched.
        CacheManager.getInstance().removeCachedObject(String.valueOf(session.getId()), "USER_PREFERENCES_BY_MODEL");

        // The result carries no result object; success shows only as a return without an
        // exception.
        TaskResult result = new TaskResult();

        log.trace("<<executeTask()");
        return result;
    }

    /**
     * Checks each value in _preferences as a separate XML document against the schema, building a
     * new factory, schema and builder for every value. An empty map passes without reading the
     * schema file. The first failing value is logged as an error and stops the loop with a
     * BaseTeamsException naming that value.
     */
    private void validatePreferenceValue() throws BaseTeamsException, TransformerConfigurationException,
            TransformerException {
		String schemaPath = SystemProperty.getTeamsHome() + "/data/" + "UserPreferences.xsd";
        // TODO - this might need to be preloaded/cached if it becomes a performance problem
        for (UserPreferenceValue value: _preferences.values()) {
            String prefValue = value.getValue();
            try {
	        	DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
	    		documentFactory.setNamespaceAware(true);
	    		// Setting a schema together with setValidating(true) also turns on DTD validation,
	    		// so validating stays false and the schema alone checks the value. Any failure
	    		// ends up in the catch block below.
	    		documentFactory.setValidating(false);
	    		documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    		documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    		// Secure processing turns on the JAXP processing limits, alongside the two
	    		// external entity features switched off above.
	    		documentFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
	    		SchemaFactory factory =  SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
	    		File schemaLocation = new File(schemaPath);
	    		Source schemaFile = new StreamSource(schemaLocation);
	    		// The schema file is read again for every value; a missing or invalid file fails
	    		// here and is reported as an invalid preference.
	    		Schema schema = factory.newSchema(schemaFile);
	    		documentFactory.setSchema(schema);
	    		DocumentBuilder builder = documentFactory.newDocumentBuilder();
	    		// Parse errors still throw, because builder.parse fails on malformed input, and
	    		// the error handler throws on non-fatal validation errors.
	    		builder.setErrorHandler(new DefaultHandler() {
	    			@Override
	    			public void error(SAXParseException e) throws SAXException {
	    				throw e;
	    			}
	    		});
	    		builder.parse(new InputSource(new StringReader(prefValue)));
            } catch (Exception e) {
            	String msg = "Invalid preference: " + prefValue;
            	log.error(msg);
            	throw new BaseTeamsException("message.error.userpreference.invalid.value", msg, e);
            }
        }
    }

}
