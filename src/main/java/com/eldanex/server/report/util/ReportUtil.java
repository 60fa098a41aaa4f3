/*
 * Runs BIRT report designs from the configured design folder, serves the images they produce, and
 * lists their parameters. execute consults BirtReportCache when caching is on; on a miss it
 * renders the design to output.html in a fresh folder from generateStoragePath, points every ODA
 * data source at the server's non-transactional JNDI datasource, writes images beside the output
 * and caches the path. The HTML reaches its images through a relative URL whose two segments are
 * the report folder and the render folder, which getImage maps back to a file under the preview
 * folder. getParametersForReport opens a design only to convert its scalar parameter definitions
 * to ReportParameters.
 */
package com.eldanex.server.report.util;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.report.wrapper.ReportFileInputStreamWrapper;
import com.eldanex.report.ReportParameters;
import com.eldanex.report.factory.ReportFactory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.report.task.RetrieveReportTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.HTMLActionHandler;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;

public class ReportUtil {
	
	
	private static final String DATASOURCE_NON_TX = "jdbc/artesiadb-no-tx";
	private static final String SEPARATOR_CHAR = "/";
	private static final Log log = LogFactory.getLog(ReportUtil.class);
	/**
	 * Read once at class load; previewFolder uses the same setting and default as
	 * BirtReportCache's base path, which is what lets getImage find images written by execute.
	 */
	private static final String designFolder = (SystemProperty.getTeamsHome() + SystemSettingTaskHelper.getStringSystemSetting("REPORT", "CONFIG","BIRT_REPORT_DESIGN_FOLDER", "/data/reports/birt_report_definitions"));
	private static String previewFolder = SystemProperty.getTeamsHome() + SystemSettingTaskHelper.getStringSystemSetting("REPORT", "CONFIG","BIRT_WORKING_FOLDER", "/data/cs/working_area/reports");
	/**
	 * A value of 0, the default here, turns off cache lookups and inserts in execute;
	 * BirtReportCache reads the same setting itself with a default of 30 minutes, and this value
	 * is also handed to ReportFileInputStreamWrapper.
	 */
	public static int cacheExpiry = SystemSettingTaskHelper.getIntSystemSetting("REPORT", "CONFIG","BIRT_REPORT_CACHE_EXPIRATION_TIME", 0);
	private static String REPORT_FILE_NAME = "output.html";
	
	private static final String INTEGER = "integer";
	private static final String STRING = "string";
	private static final String DATE_TIME = "date_time";
	private static final String FLOAT = "float";
	private static final String BOOLEAN = "boolean";
	
	/**
	 * Returns a stream over rendered HTML, either a cached file or a new render; if the run does
	 * not end in STATUS_SUCCEEDED the result is null, so callers must handle a null stream.
	 */
	public InputStream execute(String reportId, Map<String, String> paramsMap, SecuritySession session)
			throws BaseTeamsException {

		Object o = null;
		
		SortedMap<String, String> sortedParams = null;
        try {
        	// Rejects ids that normalise outside the design folder, such as "../x.rptdesign", with
        	// the same "does not exist" error as a missing design.
        	if(!isInsideDesignFolder(new File(designFolder + "/" + reportId))){
        		throw new FileNotFoundException();
        	}
        	// Copying into a TreeMap orders parameters by name, which the cache key digest relies
        	// on; a null map keeps sortedParams null and the key is the id alone.
        	if(paramsMap!=null){
        		sortedParams = new TreeMap<String, String>();
                sortedParams.putAll(paramsMap);        		
        	}


			String storagePath = null;
			File folder = null;
			BirtReportCache reportCache = BirtReportCache.INSTANCE;
			String reportFile = null;
			// A failed cache lookup is only logged and treated as a miss.
			if(cacheExpiry != 0) {
				try {
					reportFile = reportCache.getCache(reportId, sortedParams);
				} catch(Exception rf) {
					log.warn(rf.getMessage());
				} 
			}
			if(reportFile == null) {
				try {
					// If generating the path fails, folder stays null and new File(null, name)
					// resolves output.html against the working directory.
					storagePath = reportCache.generateStoragePath(reportId, sortedParams);
				} catch(Exception sp) {
					log.warn(sp.getMessage());
				} 
				if(storagePath!=null){
					folder = new File(storagePath);					
				}
				if(folder!=null && !folder.exists()){
						folder.mkdirs();
				}			
				File file = new File(folder, REPORT_FILE_NAME);
				
				IReportEngine engine = ReportFactory.getEngine();
				if (engine == null)
					throw new BirtException("Engine Config has not been initialized");
				
				IReportRunnable design = null;
				
				//Open the report design
				String report = designFolder + "/" + reportId;
				File reportDesign = new File(report);
				if( !reportDesign.exists() ){
					throw new FileNotFoundException();
				}else{
					design = engine.openReportDesign( report );
				}
				IRunAndRenderTask task = engine.createRunAndRenderTask(design);

				IGetParameterDefinitionTask parameterDefinitionTask  = engine.createGetParameterDefinitionTask( design );
				// Starts from the design's defaults and overlays the caller's values, which
				// replace defaults of the same name; with a null map no values are set on the task
				// at all.
				HashMap<String, String> params = parameterDefinitionTask.getDefaultValues();
				if(paramsMap != null){
					params.putAll(paramsMap);
					task.setParameterValues( params );
				}
				task.getAppContext().put( "PARENT_CLASSLOADER", RetrieveReportTask.class.getClassLoader());


				// Each ODA data source in the opened design gets its JNDI name replaced before the
				// run, so its queries go to DATASOURCE_NON_TX under the local JNDI prefix whatever
				// the design names; a rejected property ends the call as an internal error.
				SlotHandle slotHandle = design.getDesignHandle().getDesignHandle().getDataSources( );
				int handleCount = slotHandle.getCount( );
				for ( int i = 0; i < handleCount; i++ )
				{
					DesignElementHandle elementHandle = slotHandle.get( i );
					if ( elementHandle instanceof OdaDataSourceHandle )
					{
						OdaDataSourceHandle dataSetHandle = (OdaDataSourceHandle) elementHandle;
						try{													
							dataSetHandle.setProperty( "odaJndiName", JNDIConstants.DATASOURCE_JNDI_LOCAL_PREFIX + "/" + DATASOURCE_NON_TX );
						}
						catch ( SemanticException e )
						{
							throw new BirtException("Unable to set the JNDI data source.");
						}
					}
				}
				
				//Render the report in HTML Format.
				HTMLRenderOption options = new HTMLRenderOption();
				
				options.setOutputFileName(file.getAbsolutePath());
				options.setOutputFormat("html");				
				options.setActionHandler(new HTMLActionHandler());
				
				HTMLServerImageHandler imageHandler = new HTMLServerImageHandler();
				options.setImageHandler( imageHandler );
				// For output at base/r1#D/U/output.html the image URL is ../images/r1%23D/U;
				// getImage URL-decodes the first segment back to r1#D and joins it with U under
				// the preview folder.
				options.setBaseImageURL("../images/" + URLEncoder.encode(file.getParentFile().getParentFile().getName(), "UTF-8") + SEPARATOR_CHAR + file.getParentFile().getName());
				// Images land in the same folder as output.html, so expiry cleanup in
				// BirtReportCache removes them together.
				options.setImageDirectory(file.getParent());
				
				options.setSupportedImageFormats("JPG;PNG;BMP;SVG");
				
				task.setRenderOption(options);
				task.run();
				boolean taskSuccess = false;
				// Only a successful run is cached and returned; the task is closed either way
				// before the stream is built.
				if(task.getStatus() == IRunAndRenderTask.STATUS_SUCCEEDED){
					if(cacheExpiry != 0) {
						reportCache.setCache(reportId, sortedParams, file.getAbsolutePath());
					}
					taskSuccess = true;
				}
				
				task.close();
				
				if(taskSuccess){
					// Fresh renders go through ReportFileInputStreamWrapper with the expiry, while
					// cache hits get a plain FileInputStream.
					o = new ReportFileInputStreamWrapper(file, cacheExpiry);
				}
			} else {
				File file = new File(reportFile);
				o = new FileInputStream(file);
			}	
		} catch (FileNotFoundException e) {
			// A FileNotFoundException, from the folder check, a missing design or a missing cached
			// file, becomes the "does not exist" error; BIRT and other I/O failures become
			// internal-processing errors.
			throw new  BaseTeamsException("message.error.report.retrieval-failed","The requested report does not exist");
		} catch (BirtException | IOException ie) {
			throw new  BaseTeamsException("message.error.common.internal-processing-error",ie.getMessage());
		}
		return (InputStream) o; 
	}
	
	public InputStream getImage(String pguid, String guid, String imgSrc, SecuritySession session) throws BaseTeamsException{
		InputStream iStream = null;
		try{
			
			// pguid is decoded because execute URL-encodes the report folder name, which can
			// contain "#"; guid and imgSrc are used as given.
			File file = new File(previewFolder + SEPARATOR_CHAR + URLDecoder.decode(pguid, "UTF-8") + SEPARATOR_CHAR + guid + SEPARATOR_CHAR + imgSrc);
			// only serve files that lie inside the preview folder
			if (!file.toPath().normalize().startsWith(new File(previewFolder).toPath().normalize())) {
				throw new FileNotFoundException(imgSrc);
			}
			return new ReportFileInputStreamWrapper(file, cacheExpiry);
			
		}catch(FileNotFoundException e){
			// A path outside the preview folder is reported as an internal-processing error
			// carrying imgSrc, not as a missing report.
			throw new  BaseTeamsException("message.error.common.internal-processing-error",e.getMessage());
		}catch(UnsupportedEncodingException e){
			throw new  BaseTeamsException("message.error.common.internal-processing-error",e.getMessage());
		}
	}
	
	/**
	 * Returns one ReportParameters for each scalar definition the engine lists, in that order;
	 * missing designs and engine failures are wrapped like in execute.
	 */
	public List<ReportParameters> getParametersForReport(String reportId,
			SecuritySession session) throws BaseTeamsException {

		List<ReportParameters> reportParameterList = new ArrayList<ReportParameters>();
		Collection<IParameterDefnBase> scalarFields = null;
		try {
			
			IReportEngine engine = ReportFactory.getEngine();
			if (engine == null) {
				throw new BirtException("Engine Config has not been initialized");
			}
			IReportRunnable design = null;

			String report = designFolder + SEPARATOR_CHAR + reportId;
			File reportDesign = new File(report);
			// Applies the same containment check as execute together with an existence check, so
			// both cases give the "does not exist" error.
			if (!isInsideDesignFolder(reportDesign) || !reportDesign.exists()) {
				throw new FileNotFoundException();
			} else {
				design = engine.openReportDesign(report);
			}
			engine.createRunAndRenderTask(design);

			IGetParameterDefinitionTask parameterDefinitionTask = engine
					.createGetParameterDefinitionTask(design);
			scalarFields = parameterDefinitionTask.getParameterDefns(true);
			createReportParamList(reportParameterList, scalarFields);
		} catch (FileNotFoundException e) {
			throw new BaseTeamsException("message.error.report.retrieval-failed", "The requested report does not exist");
		} catch (BirtException | IOException ie) {
			throw new BaseTeamsException("message.error.common.internal-processing-error",	ie.getMessage());
		}

		return reportParameterList;
	}

	/**
	 * Compares normalised paths, so ".." segments are resolved before the prefix check; symbolic
	 * links are not resolved by normalize.
	 */
	private static boolean isInsideDesignFolder(File file) {
		return file.toPath().normalize().startsWith(new File(designFolder).toPath().normalize());
	}

	private void createReportParamList(
			List<ReportParameters> reportParameterList,
			Collection<IParameterDefnBase> scalarFields) {

		// Definitions that are not scalar add nothing to the list.
		for (IParameterDefnBase scalarField : scalarFields) {
			if (scalarField instanceof IScalarParameterDefn) {

				IScalarParameterDefn scalar = (IScalarParameterDefn) scalarField;
				ReportParameters reportParameters = new ReportParameters();
				reportParameters.setParameter(scalar.getName());

				// An empty default is left unset rather than stored as an empty string.
				if (scalar.getDefaultValue() != null
						&& scalar.getDefaultValue().length() > 0) {
					reportParameters.setDefaultValue(scalar.getDefaultValue());
				}

				// Data types outside these five leave the type unset.
				switch (scalar.getDataType()) { 
					case IScalarParameterDefn.TYPE_DATE_TIME:
						reportParameters.setType(DATE_TIME);
						break;
					case IScalarParameterDefn.TYPE_STRING:
						reportParameters.setType(STRING);
						break;
					case IScalarParameterDefn.TYPE_INTEGER:
						reportParameters.setType(INTEGER);
						break;
					case IScalarParameterDefn.TYPE_FLOAT:
						reportParameters.setType(FLOAT);
						break;
					case IScalarParameterDefn.TYPE_BOOLEAN:
						reportParameters.setType(BOOLEAN);
						break;
				}
				
				List<IParameterSelectionChoice> selectionList = scalar.getSelectionList();
				// A null or empty selection list leaves the option map unset rather than empty.
				if(selectionList != null && selectionList.size() > 0){
				    Map<String, String> optionMap = new HashMap<String, String>(selectionList.size());
				    for(IParameterSelectionChoice selection : selectionList) {
				    	// Duplicate values keep the last label; each choice value is stored as its
				    	// string form.
				    	optionMap.put(Objects.toString(selection.getValue(), null), selection.getLabel());
				    }
				    
				    reportParameters.setOptionMap(optionMap);
				}
				
				reportParameterList.add(reportParameters);
			}
		}
	}
}
