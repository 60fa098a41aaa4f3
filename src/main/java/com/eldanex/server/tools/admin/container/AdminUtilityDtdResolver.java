/*
 * Resolves every external entity, whatever its public or system id, to the AdminUtility.dtd file
 * under the directory given by SystemProperty.getTeamsHome().
 */
package com.eldanex.server.tools.admin.container;

import com.eldanex.common.SystemProperty;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class AdminUtilityDtdResolver implements EntityResolver
{

    private final static Log    log      = LogFactory.getLog(AdminUtilityDtdResolver.class);
    /**
     * Computed once, when the class loads, so later changes to the home directory are not seen.
     */
    private final static String DTD_PATH = SystemProperty.getTeamsHome() + "/data/AdminUtility.dtd";

    @Override
    public InputSource resolveEntity(String publicId, String systemId)
    {
            log.debug("Started resolveEntity() DTD_PATH is :"+DTD_PATH);
            return new InputSource(DTD_PATH);
    }
}
