package com.weldero.server.job.factory;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.TeamsConstants;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.batch.core.Job;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.DefaultNamespaceHandlerResolver;
import org.springframework.beans.factory.xml.DelegatingEntityResolver;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Responsible for retrieving the spring beans.
 */
public class BeanFactory {

    private static final Log log = LogFactory.getLog(BeanFactory.class);

    private static BeanFactory instance = null;

    private static ApplicationContext applicationContext = null;

    private BeanFactory() {
        this.initialize();
    }

    /**
     * Lazily creates the single instance on first call; there is no synchronization, so two
     * threads calling this at the same time can each construct one.
     */
    public static BeanFactory getInstance() {
        if (instance == null) {
            instance = new BeanFactory();
        }
        return instance;
    }

    private void initialize() {

        // The context is static and loaded once; later instances reuse it rather than re-reading
        // base.xml.
        if (applicationContext == null) {
            StringBuilder jobsConfigPath = new StringBuilder();
            // On Unix the path is given a "file:" prefix so the absolute path is read from the
            // file system, not relative to the working directory.
            if (SystemProperty.isUnixEnv()) {
                jobsConfigPath.append("file:");
            }
            jobsConfigPath.append(TeamsConstants.TEAMS_HOME_DIR + "/data/jobs/base.xml");
            // Any error in base.xml or the beans it defines is thrown here, from the first
            // getInstance() call.
            applicationContext = new FileSystemXmlApplicationContext(new String[] { jobsConfigPath.toString() }, true, null) {
                // Spring's schema and handler mappings (META-INF/spring.schemas, spring.handlers) are seen only by the
                // loader of Spring's own jars; the beans' classes still load through the context's (the deployment's).
                @Override
                protected void initBeanDefinitionReader(XmlBeanDefinitionReader reader) {
                    reader.setEntityResolver(new DelegatingEntityResolver(XmlBeanDefinitionReader.class.getClassLoader()));
                    reader.setNamespaceHandlerResolver(new DefaultNamespaceHandlerResolver(XmlBeanDefinitionReader.class.getClassLoader()));
                }
            };
        }
    }

    /**
     * Retrieves the bean instance mapped to the given beanName
     *
     * @param beanName name of the bean
     * @return instance of the bean
     */
    public synchronized Object getBean(String beanName) {
        log.trace(">>getBean()");
        Object bean = applicationContext.getBean(beanName);
        log.trace("<<getBean()");
        return bean;
    }

    /**
     * Retrieves the definition of the bean for a given beanName
     *
     * @param beanName beanName used for the bean
     * @return bean definition
     */
    public synchronized BeanDefinition getBeanDefintions(String beanName) {
        AutowireCapableBeanFactory beanFactory = applicationContext.getAutowireCapableBeanFactory();
        // The cast assumes the context's bean factory also implements BeanDefinitionRegistry; an
        // unknown name throws instead of returning null.
        BeanDefinition beanDefinition = ((BeanDefinitionRegistry) beanFactory).getBeanDefinition(beanName);
        return beanDefinition;
    }

    /**
     * Re-reads base.xml and the job definitions it imports, so that newly published jobs become known.
     * The readers wait for it, as the context has no bean factory while it is being rebuilt.
     */
    public synchronized void reloadApplicationContext() {
        ((ConfigurableApplicationContext) applicationContext).refresh();
    }

    /**
     * Retrieves all the jobs defined
     *
     * @return map of jobs mapped by their respective job names
     */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Job> getJobs() {
        // Returns every Job bean keyed by bean name; the map is empty when none are defined.
        Map<String, Job> jobs = applicationContext.getBeansOfType(Job.class);
        return jobs;
    }
}
