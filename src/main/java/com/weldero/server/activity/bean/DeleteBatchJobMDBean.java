/*
 * Listens on a JMS topic for delete-batch-job requests sent as a MapMessage and removes job
 * definitions from disk. Each request first strips matching import lines from the shared
 * modeler.xml under data/jobs. It then deletes either the whole activity directory or selected
 * versioned XML files, and finally asks BeanFactory to reload the application context. Failures
 * are caught and logged rather than propagated, and the optional cache eviction runs in a finally
 * block.
 */
package com.weldero.server.activity.bean;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.prefs.TPrefJApi;
import com.weldero.server.job.factory.BeanFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@MessageDriven(activationConfig = { @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/DeleteBatchJob"),
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic") })
public class DeleteBatchJobMDBean implements MessageListener {

	
	private static final Log log = LogFactory.getLog(DeleteBatchJobMDBean.class);	
	
	@Override
	public void onMessage(final Message message) {
		log.trace(">>onMessage");
		// The flag starts false so the finally block skips cache eviction when processing fails
		// before the flag is read; only the delete-all branch sets it.
		Boolean clearCache = false;
		try{
			log.debug("Started processing message to delete batch job.");
			MapMessage mapMessage = (MapMessage) message;
			// The cast unboxes the "deleteAll" entry, so a missing entry raises a
			// NullPointerException, which the catch below logs.
			boolean deleteAllDefinitions = (boolean)mapMessage.getObject("deleteAll");
			if(deleteAllDefinitions){
				String activityName = (String) mapMessage.getObject("activityName");
				clearCache = (Boolean)mapMessage.getBoolean("clearCache");
				// Matches an import line whose resource path starts with the activity folder, so
				// activity "Ingest" matches both <import resource="Ingest/IngestV1.xml" and every
				// other version under that folder.
				String regex = "<import\\s*resource\\s*=\\s*\"\\s*"+ activityName + "\\s*/\\s*";
				updateBaseJobXml(regex);
				String activityDirPath = TeamsConstants.TEAMS_HOME_DIR + File.separator + "data" + File.separator + "jobs" + File.separator + activityName;
				File dir = new File(activityDirPath);
				// Deletion continues only when CreateBatchJobMDBean.isInsideDirectory accepts the
				// directory against the data/jobs root; otherwise the exception goes to the catch
				// and the reload is skipped.
				if(!CreateBatchJobMDBean.isInsideDirectory(new File(TeamsConstants.TEAMS_HOME_DIR + File.separator + "data" + File.separator + "jobs"), dir)){
					throw new IllegalArgumentException("Invalid activity name: " + activityName);
				}
				log.debug("Deleting the batch job with name :" + activityName);
				FileUtils.deleteDirectory(dir);	
			}else{
				// "version" is a comma-separated list, so "1,3" removes ActV1.xml and ActV3.xml;
				// spaces are kept, so "1, 3" produces the name "ActV 3.xml".
				List<String> versionList =  Arrays.asList( ((String)mapMessage.getObject("version")).split(","));
				for (String version : versionList) {
					// From here activityName holds the versioned file name, not the folder name
					// read from the message.
					String activityName = (String) mapMessage.getObject("activityName") +"V"+ version +".xml"; 
					String regex = "<import\\s*resource\\s*=\\s*\"\\s*"+ ((String) mapMessage.getObject("activityName")) + "\\s*/\\s*" +  activityName;
					updateBaseJobXml(regex);
					String activityDirPath = TeamsConstants.TEAMS_HOME_DIR + File.separator + "data" + File.separator + "jobs" + File.separator + ((String) mapMessage.getObject("activityName")) + File.separator + activityName;
					File f = new File(activityDirPath);
					if(!CreateBatchJobMDBean.isInsideDirectory(new File(TeamsConstants.TEAMS_HOME_DIR + File.separator + "data" + File.separator + "jobs"), f)){
						throw new IllegalArgumentException("Invalid activity name or version: " + activityName);
					}
					// File.delete reports failure by returning false instead of throwing, so a
					// missing version file does not stop the loop.
					f.delete();
				}
			}
			// The reload runs once, after all deletions, and only if nothing above threw.
			BeanFactory.getInstance().reloadApplicationContext();
		}
		catch(Throwable e){
			log.error("An error occurred while deleting the batch Job",e);
			log.error(e);
		}
		finally {
			if(clearCache){
				TPrefJApi tPrefJApi = new TPrefJApi();
				tPrefJApi.deleteCache("JOB", "CONFIG", "DEFAULT_IMPORT");
				tPrefJApi.deleteCache("JOB", "CONFIG", "DEFAULT_EXPORT");
			}
		}
		log.trace("<<onMessage");
	}
	
	
	// Rewrites modeler.xml in place, keeping each line on which the regex finds no match. Because
	// find() matches anywhere in a line, the pattern only needs to cover the start of the import
	// tag. Errors are logged, not rethrown, so onMessage still goes on to delete files.
	private static void updateBaseJobXml(final String regex){
		log.trace(">>updateBaseJobXml");
		try{
			File f = new File(TeamsConstants.TEAMS_HOME_DIR + File.separator + "data" + File.separator + "jobs" + File.separator+"modeler.xml");
			Path path = Paths.get(f.getPath());
			Stream<String> lines = Files.lines(path);
			// The whole file is collected into a list before Files.write truncates and rewrites
			// it, so the read finishes before the write begins.
			List<String> replaced = lines.filter(line -> !Pattern.compile(regex).matcher(line).find()).collect(Collectors.toList());
			Files.write(path, replaced);
			lines.close();
		} catch(Throwable e){
			log.error("An error occurred while deleting the batch Job",e);
			log.error(e);
		}
		log.trace("<<updateBaseJobXml");
	}
	
	
}
