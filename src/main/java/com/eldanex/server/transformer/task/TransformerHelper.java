/*
 * Looks up a transformer argument string from system settings, trying an extension-specific
 * attribute first and the plain attribute second. For ext "png" and name "ARGS" it reads PNG_ARGS,
 * falls back to ARGS when that is blank, and throws only when the fallback returns null; a blank
 * fallback is returned as is.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import org.apache.commons.lang.StringUtils;

public class TransformerHelper
{
    public String getExtensionBasedArgs(String component, String key, String name, String ext) throws BaseTeamsException
    {
        String argString = null;
        if( ext != null )
        {
            argString = SystemSettingTaskHelper.getSystemSetting(component, key,
                    ext.toUpperCase() + "_" + name /* Setting Attribute Name */);
        }
        if(StringUtils.isBlank(argString))
            argString = SystemSettingTaskHelper.getSystemSetting(component, key, name);

        if( argString == null )
        {
            throw new BaseTeamsException("message.error.import.image.transformation-failed", name + " not set in Tresource!");
        }

        return argString;
    }
}
