/*
 * Moves one asset's content on its own daemon thread, which starts as soon as the object is
 * constructed. run() opens a JNDI context built from system settings, looks up the remote
 * AssetContentService, and calls moveAssetContent for the asset. It records the asset as a
 * success, or as a failure with its exception, in a BulkAssetResult shared with the other workers
 * of the same job, locking that object for each update. Callers wait for completion by joining
 * getProcessor().
 */
package com.eldanex.server.asset.content;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.content.interfaces.AssetContentService;
import com.eldanex.asset.content.services.AssetContentMoveRequest;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoveSingleAssetContentProcessor implements Runnable {

    private static final Log log = LogFactory.getLog(MoveSingleAssetContentProcessor.class);

    private AssetContentMoveRequest assetContentMoveRequest = null;

    private AssetIdentifier assetIdentifier = null;


    private SecuritySession session = null;

    private Thread processor = null;

    /**
     * This points to the same BulkAssetResult object for every worker of a job. Updates lock on
     * that object, because several workers add to its lists in parallel.
     */
    private volatile BulkAssetResult result = null;
    
    /**
     * A fresh remote proxy is looked up on each run through a new naming context.
     */
    private AssetContentService assetConentService = null;

    /**
     * A single instance of a AssetContent Processor; starts its own daemon thread.
     * @param assetIdentifier
     * @param request
     * @param assetConentMoveResult
     * @param session
     */
    public MoveSingleAssetContentProcessor(AssetIdentifier assetIdentifier, 
                                           AssetContentMoveRequest request,
                                           BulkAssetResult assetConentMoveResult, 
                                           SecuritySession session) {
        
        this.session = session;
        this.assetContentMoveRequest = request;
        this.result = assetConentMoveResult;
        this.assetIdentifier = assetIdentifier;

        // All fields are assigned before start(), and Thread.start makes those writes visible to
        // the new thread, so run() sees them.
        this.processor = new Thread(this);
        this.processor.setDaemon(true);
        this.processor.start();

    }

    public void run() {

        // If the request or the identifier is null, the asset is recorded as neither a success nor
        // a failure.
        if (this.assetContentMoveRequest != null && assetIdentifier != null) {

        	String assetId = assetIdentifier.asString();

        	Context context = null;
            try {


                log.debug("Moving asset content for the asset:" + assetId);
                // A new naming context is created for each asset and closed in the finally block.
                context = getContext();
                assetConentService = getAssetContentRemoteService(context);
                
                // Any exception from the lookup or the remote call, not only BaseTeamsException,
                // counts this asset as failed.
                assetConentService.moveAssetContent(assetIdentifier,
                                                    assetContentMoveRequest,
                                                    session);

                synchronized (result) {
                    result.getListOfSuccessfulAssetId().add(assetIdentifier);
                }

            } catch (Exception e) {
                BaseTeamsException bte = null;

                synchronized (result) {
                    
                    result.getListOfFailedAssetId().add(assetIdentifier);

                    // A BaseTeamsException is kept as it is. Any other exception is wrapped with
                    // the move-failed message key and kept as the cause, so the exception map
                    // always holds BaseTeamsException values.
                    if (e instanceof BaseTeamsException) {
                        bte = (BaseTeamsException) e;
                    } else {
                        bte = new BaseTeamsException("message.error.asset.content.move-failed", e.getMessage(), e);
                    }

                    result.getAssetIdToExceptionMap().put(assetIdentifier,bte);
                }

                log.error(
                        "An error occurred while moving content for the asset " 
                        + assetId + ":" + ExceptionUtils.getFullStackTrace(bte));

            } finally {

            	// The context is still null if getContext threw, and then there is nothing to
            	// close.
            	if(context != null) {
                	try {
						context.close();
					} catch (NamingException e) {
						log.error("Unable to close the naming context:" + e);
					}
                }
            }
        }
    }


    public Thread getProcessor() {
        return processor;
    }

    /**
     * Replacing the thread does not stop the one already started by the constructor. A later
     * getProcessor().join() waits on the replacement instead.
     */
    public void setProcessor(Thread processor) {
        this.processor = processor;
    }
    
    
    private AssetContentService getAssetContentRemoteService(Context context) throws Exception {

        // The lookup name is the EJB remote prefix plus "/AssetContentBean!" plus the fully
        // qualified AssetContentService interface name.
        AssetContentService service =
            (AssetContentService)context.lookup(JNDIConstants.EJB_JNDI_REMOTE_PREFIX + "/AssetContentBean" + '!' + 
                                                                AssetContentService.class.getName());

        return service;
    }
    
    
    private Context getContext() throws NamingException {
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        // The factory class and provider host come from the JNDI/CONFIG system settings on every
        // call. The JBoss property asks the naming client to set up an EJB client context so that
        // looked-up proxies can be invoked.
        properties.put(Context.INITIAL_CONTEXT_FACTORY, SystemSettingTaskHelper.getSystemSetting("JNDI",
                "CONFIG", "INITIAL_CONTEXT_FACTORY"));
        properties.put(Context.PROVIDER_URL, SystemSettingTaskHelper.getSystemSetting("JNDI", "CONFIG",
                "PROVIDER_HOST"));
        properties.put("jboss.naming.client.ejb.context", true);

        return new InitialContext(properties);
    }
}
