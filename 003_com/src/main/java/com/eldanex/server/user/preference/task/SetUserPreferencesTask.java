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
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sets a user's preference values. Each value has to parse against the UserPreferences schema
 * before it is stored, and the session's cached preferences are dropped once the store call
 * returns.
 */
public class SetUserPreferencesTask
	extends TeamsTask
{
	private static final Log log = LogFactory.getLog( RetrieveUserPreferencesTask.class );
	
	private UserIdentifier _userId;
	private Map<TeamsIdentifier, UserPreferenceValue> _preferences;
	
	/**
	 * The map is kept as given, not copied, so any change the caller makes to it before execution
	 * is what gets validated and stored.
	 */
	public SetUserPreferencesTask( UserIdentifier userId, Map<TeamsIdentifier, UserPreferenceValue> preferences )
	{
		_userId      = userId;
		_preferences = preferences;
	}

	@Override
	protected void validateRequestAndParameters( TaskRequest request,
			SecuritySession session )
		throws BaseTeamsException
	{
		// Null checks come first, so validatePreferenceValue can iterate _preferences without
		// guarding against null.
		super.assertParameterNotNull("userId", this._userId);
		super.assertParameterNotNull("preferences", this._preferences);
		try
		{
			// Any schema or parse failure comes back as a single BaseTeamsException with the
			// invalid-value message key, so callers only need to handle that one type.
			this.validatePreferenceValue();
		}
		catch (Exception e)
		{
			throw new BaseTeamsException("message.error.userpreference.invalid.value", "Attempted to set an invalid user preference value", e);
		}
	}

	@Override
	protected TaskResult executeTask( TaskRequest request,
			SecuritySession session )
		throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		//-- Do we want to verify that the current user has permissions to set user preference data?
		UserPreferenceStorageManager.getInstance().setUserPreferences( _userId, _preferences, request.getStorageContext() );
		//--- preferences updated, remove user preferences from cache
		CacheManager.getInstance().removeCachedObject(String.valueOf(session.getId()), "USER_PREFERENCES");
		// Both cache entries are keyed by session id, so only this session's cached copies are
		// dropped. Other sessions of the same user keep theirs.
		CacheManager.getInstance().removeCachedObject(String.valueOf(session.getId()), "USER_PREFERENCES_BY_MODEL");
		TaskResult result = new TaskResult();
		log.trace("<<executeTask()");
		return result;
	}
	
	// Parses each preference value against the UserPreferences schema
	  private void validatePreferenceValue() throws BaseTeamsException, TransformerConfigurationException, TransformerException {
		 
		    // The schema is read from the Teams home data directory each time. If the file is
		    // missing, newSchema throws inside the loop and the first value is reported as
		    // invalid.
		    String schemaPath = SystemProperty.getTeamsHome()+ "/data/UserPreferences.xsd";
		    
		     // Values are checked in map order and the first failure stops the loop. The exception
		     // names only that value. An empty map passes with no parsing at all.
		     for (UserPreferenceValue value : _preferences.values())
		      {
		        String prefValue = value.getValue();
		        try
		        {
		          
		          DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		          // Turn on validation, and turn on namespaces
		          documentFactory.setNamespaceAware(true);
		          // DTD validation is left off; the schema set below does the validation. The
		          // handler set below makes recoverable validation errors fail the parse too.
		          documentFactory.setValidating(false);
		          // External entities are switched off so that a stored value cannot make the
		          // parser read files or URLs.
		          documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		          documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		          documentFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
		          // Set the primary XML Schema language for the // attribute to be the W3C XML Schema.
		          SchemaFactory factory = SchemaFactory.newInstance( "http://www.w3.org/2001/XMLSchema" );
		          // Now set the schema for the parser to use.
		          // Create a Source object and use it to create the Schema object.
		          File schemaLocation = new File( schemaPath );
		          Source schemaFile = new StreamSource( schemaLocation );
		          Schema schema = factory.newSchema(schemaFile);
		          documentFactory.setSchema(schema);
		          // Now parse the XML
		          DocumentBuilder builder = documentFactory.newDocumentBuilder();
		          // Warnings are ignored; recoverable validation errors and fatal errors throw.
		          builder.setErrorHandler( new DefaultHandler()
		          {
		            @Override
		            public void error( SAXParseException e ) throws SAXParseException
		            {
		              throw e;
		            }
		          } );
		          builder.parse( new InputSource( new StringReader(prefValue) ) );
		        }
		        catch (Exception e)
		        {
		          // The raw value goes into both the log and the exception message, so an
		          // oversized value makes both large.
		          String msg = "Invalid preference: " + prefValue;
		          log.error( msg );
		          throw new BaseTeamsException("message.error.userpreference.invalid.value", msg, e);
		        }
		      }
		    
	  }

}
