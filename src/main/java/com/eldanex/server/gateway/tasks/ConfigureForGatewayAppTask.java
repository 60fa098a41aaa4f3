/*
 * Configures the server for a gateway-deployed app in a fixed sequence. First, a task built from
 * the URL and credentials returns an OtagConfigInfo holding a trusted key and a resource name, and
 * a second task then takes that resource name. Three system settings are written after that. The
 * constructor captures the URL and credentials, and validation checks them and requires a system
 * administrator. Each setting writer looks up the existing setting by component, key and name,
 * creates one with shared defaults if none exists, overwrites its value and saves it through the
 * add-or-update task.
 */
package com.eldanex.server.gateway.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.common.prefs.PrefDataType;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.gateway.OtagConfigInfo;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.server.system.task.AddOrUpdateSystemSettingTask;
import com.eldanex.system.SystemConfigurationData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigureForGatewayAppTask extends TeamsTask<Boolean> {


    private static final Log log = LogFactory.getLog( ConfigureForGatewayAppTask.class );

    private String _otagBaseUrl = null;
    private String _username = null;
    private String _password = null;

    private static final String OTAG_COMPONENT_NAME = "OTAG";
    private static final String GENERAL_KEY_NAME = "GENERAL";

    private static final String TRUSTED_SERVER_KEY_NAME = "TRUSTED_SERVER_KEY";
    private static final String TRUSTED_SERVER_KEY_DESC =
        "The Trusted Server Key configured in the OpenText Application Gateway Administration Interface for use by " +
        "Media Management. This entry is required if you have deployed an App in the Gateway " +
        "that will be sent Notifications from the Media Management.";

    private static final String OTAG_ADMIN_URL_NAME = "OTAG_ADMIN_URL";
    private static final String OTAG_ADMIN_URL_DESC =
        "The base URL for OpenText Application Gateway Administration Interface. This entry is required if you have " +
        "deployed an App in the Gateway " +
        "that will be sent Notifications from the Media Management. It should be in the form " +
        "\"protocol://hostname:tomcat_portnumber\"";

    private static final String TASK_MOBILE_APP_NAME = "TASK_MOBILE_APP_NAME";
    private static final String TASK_MOBILE_APP_DESC =
        "The name of the Task App deployed in the OpenText Application Gateway Administration Interface. This " +
        "entry is required if you have deployed the Task App in the Gateway.";

    private static final String DEF_APP_NAME = "OTMM-Mobile-App";

    public ConfigureForGatewayAppTask( String otagBaseUrl, String username, String password ) {
        _otagBaseUrl = otagBaseUrl;
        _username = username;
        _password = password;
    }

    @Override
    protected void validateRequestAndParameters( TaskRequest request, SecuritySession session )
                    throws BaseTeamsException {

        // The URL is mandatory, but the credentials are optional as a pair: a null username skips
        // the password check, while a non-null username with a null password is rejected.
        super.assertParameterNotNull( "otagBaseUrl", _otagBaseUrl );
        if ( _username != null ) {
            super.assertParameterNotNull( "password", _password );
        }

        // Even when the parameters are valid, only a system administrator session may run this
        // task.
        if ( !session.isSystemAdministrator() ) {
            throw new BaseTeamsException( "message.error.common.not.system.admin",
                "this method restricted to system administrators" );
        }
    }

    @Override
    protected TaskResult<Boolean> executeTask( TaskRequest request, SecuritySession session ) throws BaseTeamsException {

        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        // success is never set to false, so a normal return always yields TRUE; any failure in the
        // steps below surfaces as a thrown exception instead.
        boolean success = true;

        ConfigureOtagForGatewayAppTask otagTask = new ConfigureOtagForGatewayAppTask(
                                                         _otagBaseUrl, _username, _password );

        // this will return us the trusted key and otds resource name if any
        TaskResult<OtagConfigInfo> result = otagTask.execute( request, session );
        OtagConfigInfo configInfo = result.getResultObject();

        // The resource name from the first task's result feeds this second task, so the two tasks
        // must run in this order.
        ConfigureOtdsForGatewayAppTask otdsTask = new ConfigureOtdsForGatewayAppTask( configInfo.getResourceName() );
        otdsTask.execute( request, session );

        // create the trusted key Eldanex system setting
        setTrustedKeyConfigSetting( configInfo.getTrustedKey(), request, session );
        // The admin URL setting stores the base URL exactly as it was passed to the constructor.
        setOtagAdminUrlConfigSetting( request, session );
        // The task app name setting depends on no input; it is always set to the default app name.
        setTaskMobilAppNameConfigSetting( request, session );

        taskResult.setResultObject( new Boolean( success ) );
        return taskResult;
    }


    private void setTrustedKeyConfigSetting( String otmmTrustedKey, TaskRequest request, SecuritySession session )
                                             throws BaseTeamsException {

        // The three-part id (component, general key, setting name) identifies the setting in
        // storage, and the same id is used for both the lookup and the later save.
        PrefDataId prefId = new PrefDataId( OTAG_COMPONENT_NAME, GENERAL_KEY_NAME, TRUSTED_SERVER_KEY_NAME );

        SystemStorageManager systemManager = SystemStorageManager.getInstance();
        SystemConfigurationData data = systemManager.retrieveSystemConfigurationDataByPrefDataIdTask(prefId,
                                                       request.getStorageContext());

        // On a first run no setting exists, so one is built with defaults, a description and a
        // name. On later runs only the value is replaced, and the stored description and name are
        // kept.
        if ( data == null ) {
            data = createOtagSystemConfigurationData();
            data.setDescription( TRUSTED_SERVER_KEY_DESC );
            data.setName( TRUSTED_SERVER_KEY_NAME );
            data.setValue( otmmTrustedKey );
        }
        else {
            data.setValue( otmmTrustedKey );
        }

        // The add-or-update task persists either the newly built record or the modified existing
        // one.
        AddOrUpdateSystemSettingTask task = new AddOrUpdateSystemSettingTask( data );
        task.execute( request, session);

    }

    /**
     * Uses the same lookup, create-or-overwrite and save steps as the trusted key setting, with
     * the constructor's base URL as the value.
     */
    private void setOtagAdminUrlConfigSetting( TaskRequest request, SecuritySession session )
                                               throws BaseTeamsException {

        PrefDataId prefId = new PrefDataId( OTAG_COMPONENT_NAME, GENERAL_KEY_NAME, OTAG_ADMIN_URL_NAME );

        SystemStorageManager systemManager = SystemStorageManager.getInstance();
        SystemConfigurationData data = systemManager.retrieveSystemConfigurationDataByPrefDataIdTask(prefId,
                                                       request.getStorageContext());

        if ( data == null ) {
            data = createOtagSystemConfigurationData();
            data.setDescription( OTAG_ADMIN_URL_DESC );
            data.setName( OTAG_ADMIN_URL_NAME );
            data.setValue( _otagBaseUrl );
        }
        else {
            data.setValue( _otagBaseUrl );
        }
        AddOrUpdateSystemSettingTask task = new AddOrUpdateSystemSettingTask ( data );
        task.execute( request, session);

    }

    /**
     * Uses the same steps again. For example, a stored value naming a different app is overwritten
     * with the default app name on every run.
     */
    private void setTaskMobilAppNameConfigSetting( TaskRequest request, SecuritySession session )
            throws BaseTeamsException {

       PrefDataId prefId = new PrefDataId( OTAG_COMPONENT_NAME, GENERAL_KEY_NAME, TASK_MOBILE_APP_NAME );

       SystemStorageManager systemManager = SystemStorageManager.getInstance();
       SystemConfigurationData data = systemManager.retrieveSystemConfigurationDataByPrefDataIdTask(prefId,
                                                       request.getStorageContext());

       if ( data == null ) {
           data = createOtagSystemConfigurationData();
           data.setDescription( TASK_MOBILE_APP_DESC );
           data.setName( TASK_MOBILE_APP_NAME );
           data.setValue( DEF_APP_NAME );
       }
       else {
           data.setValue( DEF_APP_NAME );
       }
       AddOrUpdateSystemSettingTask task = new AddOrUpdateSystemSettingTask ( data );
       task.execute( request, session);

    }

    /**
     * These are shared defaults for new settings only: a cacheable, enabled, non-public, read-only
     * string setting under a fixed component id. Existing records found by lookup keep their own
     * flags.
     */
    private SystemConfigurationData createOtagSystemConfigurationData() {

        SystemConfigurationData data = new SystemConfigurationData();

        data.setCacheable( true );
        data.setComponentId( new TeamsNumberIdentifier( Long.valueOf( 16L ) ) );
        data.setDataType( PrefDataType.STRING );
        data.setEnabled( true );
        data.setPublicSystemConfiguration( false );
        data.setReadOnly( true );

        return data;
    }

}
