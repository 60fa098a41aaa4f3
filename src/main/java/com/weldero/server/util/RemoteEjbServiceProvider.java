package com.weldero.server.util;

import com.eldanex.asset.bulk.interfaces.AssetImporterJobsService;
import com.eldanex.asset.content.interfaces.AssetContentService;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.asset.metadata.interfaces.AssetMetadataService;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.container.interfaces.ContainerService;
import com.eldanex.content.interfaces.ContentService;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.metadata.interfaces.MetadataService;
import com.eldanex.security.interfaces.SecurityPolicyService;
import com.eldanex.security.session.interfaces.AuthenticationService;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.interfaces.UserService;
import com.weldero.job.interfaces.JobService;
import com.weldero.mediaanalysis.interfaces.MediaAnalysisService;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Factory service class to provide the remote reference to the ejb services
 * requested.
 */
public class RemoteEjbServiceProvider {

    /**
     * This is a lazily created shared JNDI context that is reused by every lookup. It has no
     * synchronization, so concurrent first calls may each build a context, and the last one
     * assigned is kept.
     */
    private static Context context = null;

    /**
     * Gets the authentication remote service.
     *
     * @return the authentication remote service
     * @throws Exception
     *         the exception
     */
    public static AuthenticationService getAuthenticationRemoteService() throws Exception {
        // Every lookup name follows the form prefix + "/<Bean>!<fully qualified remote
        // interface>". The interface part must exactly match the cast type, or the lookup or cast
        // fails.
        Context currentcontext = RemoteEjbServiceProvider.getContext();
        return (AuthenticationService) currentcontext
                .lookup(JNDIConstants.EJB_JNDI_REMOTE_PREFIX + "/AuthenticationBean!com.eldanex.security.session.interfaces.AuthenticationService");
    }

    /**
     * Gets the container remote service.
     * 
     * @return the container remote service
     * @throws Exception
     *         the exception
     */
    public static ContainerService getContainerRemoteService() throws Exception {
        Context currentcontext = RemoteEjbServiceProvider.getContext();
        return (ContainerService) currentcontext
                .lookup(JNDIConstants.EJB_JNDI_REMOTE_PREFIX + "/ContainerBean!com.eldanex.container.interfaces.ContainerService");
    }

    /**
     * Gets the metadata remote service.
     * 
     * @return the metadata remote service
     * @throws Exception
     *         the exception
     */
    public static MetadataService getMetadataRemoteService() throws Exception {
        Context currentcontext = RemoteEjbServiceProvider.getContext();
        return (MetadataService) currentcontext
                .lookup(JNDIConstants.EJB_JNDI_REMOTE_PREFIX + "/MetadataBean!com.eldanex.metadata.interfaces.MetadataService");
    }

    /**
     * Gets the security policy remote service.
     * 
     * @return the security policy remote service
     * @throws Exception
     *         the exception
     */
    public static SecurityPolicyService getSecurityPolicyRemoteService() throws Exception {
        Context currentcontext = RemoteEjbServiceProvider.getContext();
        return (SecurityPolicyService) currentcontext
                .lookup(JNDIConstants.EJB_JNDI_REMOTE_PREFIX + "/SecurityPolicyBean!com.eldanex.security.interfaces.SecurityPolicyService");
    }

    /**
     * Gets the job remote service.
     * 
     * @return the job remote service
     * @throws Exception
     *         the exception
     */
    public static JobService getJobRemoteService() throws Exception {
        Context currentcontext = RemoteEjbServiceProvider.getContext();
        return (JobService) currentcontext.lookup(JNDIConstants.EJB_JNDI_REMOTE_PREFIX
                + "/JobBean!com.weldero.job.interfaces.JobService");
    }

    /**
     * Gets the bulk asset load jobs remote service.
     * 
     * @return the bulk asset load jobs remote service
     * @throws Exception
     *         the exception
     */
    public static AssetImporterJobsService getBulkAssetLoadJobsRemoteService() throws Exception {
        Context currentcontext = RemoteEjbServiceProvider.getContext();
        return (AssetImporterJobsService) currentcontext.lookup(JNDIConstants.EJB_JNDI_REMOTE_PREFIX
                + "/AssetImporterJobsBean!com.eldanex.asset.bulk.interfaces.AssetImporterJobsService");
    }

    /**
     * Gets the asset import remote service.
     * 
     * @return the asset import remote service
     * @throws Exception
     *         the exception
     */
    public static AssetImportService getAssetImportRemoteService() throws Exception {
        Context currentcontext = RemoteEjbServiceProvider.getContext();
        return (AssetImportService) currentcontext.lookup(JNDIConstants.EJB_JNDI_REMOTE_PREFIX
                + "/AssetImportBean!com.eldanex.asset.imprt.interfaces.AssetImportService");
    }

    /**
     * Gets the managed directory remote service.
     * 
     * @return the managed directory remote service
     * @throws Exception
     *         the exception
     */
    public static ManagedDirectoryService getManagedDirectoryRemoteService() throws Exception {
        Context currentcontext = RemoteEjbServiceProvider.getContext();
        return (ManagedDirectoryService) currentcontext.lookup(JNDIConstants.EJB_JNDI_REMOTE_PREFIX
                + "/ManagedDirectoryBean!com.eldanex.manageddirectory.interfaces.ManagedDirectoryService");
    }

    /**
     * Gets the asset content remote service.
     * 
     * @return the asset content remote service
     * @throws Exception
     *         the exception
     */
    public static AssetContentService getAssetContentRemoteService() throws Exception {
        Context currentcontext = RemoteEjbServiceProvider.getContext();
        return (AssetContentService) currentcontext.lookup(JNDIConstants.EJB_JNDI_REMOTE_PREFIX
                + "/AssetContentBean!com.eldanex.asset.content.interfaces.AssetContentService");
    }

    /**
     * Gets the media analysis remote service.
     * 
     * @return the media analysis remote service
     * @throws Exception
     *         the exception
     */
    public static MediaAnalysisService getMediaAnalysisRemoteService() throws Exception {
        Context currentcontext = RemoteEjbServiceProvider.getContext();
        return (MediaAnalysisService) currentcontext.lookup(JNDIConstants.EJB_JNDI_REMOTE_PREFIX
                + "/MediaAnalysisBean!com.weldero.mediaanalysis.interfaces.MediaAnalysisService");
    }

    /**
     * Gets the user remote service.
     * 
     * @return the user remote service
     * @throws Exception
     *         the exception
     */
    public static UserService getUserRemoteService() throws Exception {
        Context currentcontext = RemoteEjbServiceProvider.getContext();
        return (UserService) currentcontext.lookup(JNDIConstants.EJB_JNDI_REMOTE_PREFIX
                + "/UserBean!com.eldanex.user.interfaces.UserService");
    }

    /**
     * Gets the asset metadata remote service.
     * 
     * @return the asset metadata remote service
     * @throws Exception
     *         the exception
     */
    public static AssetMetadataService getAssetMetadataRemoteService() throws Exception {
        Context currentcontext = RemoteEjbServiceProvider.getContext();
        return (AssetMetadataService) currentcontext.lookup(JNDIConstants.EJB_JNDI_REMOTE_PREFIX
                + "/AssetMetadataBean!com.eldanex.asset.metadata.interfaces.AssetMetadataService");
    }

    /**
     * Gets the content remote service.
     * 
     * @return the content remote service
     * @throws Exception
     *         the exception
     */
    public static ContentService getContentRemoteService() throws Exception {
        Context currentcontext = RemoteEjbServiceProvider.getContext();
        return (ContentService) currentcontext.lookup(JNDIConstants.EJB_JNDI_REMOTE_PREFIX
                + "/ContentBean!com.eldanex.content.interfaces.ContentService");
    }

    /**
     * Gets the context.
     *
     * @return the context
     * @throws NamingException
     *         the naming exception
     */
    private static Context getContext() throws NamingException {
        // Once created, the context is never closed or refreshed. Changes to the JNDI settings
        // only take effect after restart, and a broken connection is not rebuilt here.
        if (context == null) {
            Hashtable<String, Object> props = new Hashtable<String, Object>();
            // The initial context factory and provider URL come from JNDI/CONFIG system settings.
            // If either is absent, construction or the first lookup fails with a NamingException.
            props.put(Context.INITIAL_CONTEXT_FACTORY, SystemSettingTaskHelper.getSystemSetting("JNDI", "CONFIG",
                    "INITIAL_CONTEXT_FACTORY"));
            props.put(Context.PROVIDER_URL, SystemSettingTaskHelper.getSystemSetting("JNDI", "CONFIG",
                    "PROVIDER_HOST"));
            // This property asks the JBoss naming client to set up an EJB client context so that
            // remote EJB proxies can be obtained through this InitialContext.
            props.put("jboss.naming.client.ejb.context", true);
            // If construction throws, context stays null and the next call tries again.
            context = new InitialContext(props);
        }
        return context;
    }
}
