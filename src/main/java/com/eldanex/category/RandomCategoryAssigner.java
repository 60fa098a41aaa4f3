package com.eldanex.category;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.asset.vocabulary.services.AssetVocabularyServices;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.services.AssetSearchServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.services.AuthenticationServices;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermDataRequest;
import com.eldanex.vocabulary.services.VocabularyServices;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Main program to create the RandomCategoryAssigner class,
 * which allows to Assign the available pre-created terms to the assets as per the given inputs. 
 *
 */
public class RandomCategoryAssigner
{
	private static final Log log = LogFactory.getLog(RandomCategoryAssigner.class);
	/**
	 * This is set by process() and used by every service call below, so the helper methods are
	 * only valid while process() is running.
	 */
	SecuritySession session = null;

	
	/**
	 * This method reads the input values from the XML file and 
	 * assigns the terms to the assets from the available terms/under given root terms
	 * @param user - Username
	 * @param password - Password
	 * @param inputFilePath - filePath of the xml where the user specified inputs are given
	 * @throws BaseTeamsException
	 */
    public void process(String user, String password, String inputFilePath) throws BaseTeamsException
	{
    	List<TeamsIdentifier> assignedTermIdList = null;
    	List <String> rootTermNames = null;
		try
		{
			log.debug("Logging in...");
			session = AuthenticationServices.getInstance().login(user, password);
			
			CategoryAssignerXml categoryXml = new CategoryAssignerXml();
			// Reading the XML file   
			categoryXml.parseXml(inputFilePath);
			
			// Check for Root terms specified, its a optional input
			rootTermNames = categoryXml.getRootCategoryNames();
			if (rootTermNames != null)
			{	
				List<Term> availableRootTerms = getRootTerms();
				if (availableRootTerms == null || availableRootTerms.isEmpty())
				{
					throw new BaseTeamsException("Root Name Error","There are no root terms exists in system");
				}
				//Checking root terms exists in the system
				rootTermNames = validateRootTerms(availableRootTerms,rootTermNames);
				log.debug("Matching root terms: "+ rootTermNames);				
				if (rootTermNames == null || rootTermNames.isEmpty())
				{
					throw new BaseTeamsException("Root Name Error", "Specified root terms not exists in system");
				}
			}
			
			// Get Complete Category list available in the system
			List<Term> termList = getTermList(rootTermNames);	
			// Get all assets
			AssetIdentifier[] assetIds = getAllAssetIdentifiers();
			log.debug(" Asset Count: "+ assetIds.length);
			if (assetIds == null)
			{
				throw new BaseTeamsException("Asset Error", "Assets are not available in the system");
			}
		
			for (AssetIdentifier assetId : assetIds)
			{
				
				int random = generateRandomNumber(categoryXml.getMinCategory(), categoryXml.getMaxCategory());
				// Checking the maximum category assign limit to an asset
				if (random > termList.size())
				{
					// The count is redrawn with the term count as the upper bound, so no more
					// picks are made than there are terms; a minimum above the term count is
					// lowered to it, because nextInt rejects a bound that is not positive.
					random = generateRandomNumber(Math.min(categoryXml.getMinCategory(), termList.size()), termList.size());
				}
				assignedTermIdList = new ArrayList<TeamsIdentifier>();
				for (int i = 0; i < random; i++)
				{
					// Each index is drawn independently from 0..size-1, so one asset can receive
					// the same term more than once in its list.
					int randonTernLoc = generateRandomNumber(0, termList.size()-1);
					// Assign the new list of terms to the asset in the list order 
					assignedTermIdList.add(termList.get(randonTernLoc).getTermId());
				}
					
				// Acquires a lock on the asset
				AssetServices.getInstance().lockAsset(assetId, session);
				
				try
				{
				// Assign selected terms to the asset
				AssetVocabularyServices.getInstance().assignVocabularyTermsToAssets(new AssetIdentifier[] {assetId},
						assignedTermIdList.toArray(new TeamsIdentifier[0]), session);
				}
				finally
				{
				// Unlocks the asset
				AssetServices.getInstance().unlockAsset(assetId, session);
				}
			}
		}
		catch (JDOMException e)
		{
			throw new BaseTeamsException("I/O Error","Error while Parsing Input XML file", e);
		}
		catch (IOException e)
		{
			throw new BaseTeamsException("I/O Error","Error while Processing Input XML file", e);
		}
		finally
		{
			// Logout runs whether processing succeeded or threw, but only when login returned a
			// session.
			if (session != null)
			{	// Logs out of the Eldanex® system
				AuthenticationServices.getInstance().logout(session);
			}
		}
	}
	
    /**
     * Getting termlist including the terms whose path contains one of the given root term names
     * @param rootCategoryNames
     * @return
     * @throws BaseTeamsException
     */
	private List<Term> getTermList(List<String> rootCategoryNames) throws BaseTeamsException
	{
		List<Term> termList = null;
		// "*" is passed as the name pattern so that retrieveTermsByName returns every term. With
		// no terms at all the run stops before any asset is touched.
		List<Term> totalTermList = getAllTerms("*");
		if (totalTermList == null || totalTermList.isEmpty())
		{
			throw new BaseTeamsException("Category Error","There are no terms in system");
		}
		log.debug(" Total Found "+ totalTermList.size() +" categories in system ");
		if (rootCategoryNames != null)
		{
			termList = new ArrayList<Term>();
			for(String rootname : rootCategoryNames)
			{ 
				for (Term term : totalTermList )
				{
					// this term ( or sub term) lies under the given root name, keep it
					int index = term.getPath().indexOf(rootname); 
					if (index != -1)
					{
						termList.add(term);
					}
				}
			}
		}
		else
		{
			termList = totalTermList ;
		}
		log.debug("Found "+ termList.size() +" associated categories for the given root categories in system ");
		return termList;
	}
	
	/**
	 * Getting all the terms with given name
	 * @param termName
	 * @return
	 * @throws BaseTeamsException
	 */
	private List<Term> getAllTerms(String termName) throws BaseTeamsException
	{
		boolean loadChildren = false;
		boolean loadAssetCount = false;
		boolean loadSynonyms = false;
		boolean loadRelatedTerms = false;
		TermDataRequest termRequest = new TermDataRequest(loadChildren, loadAssetCount, loadSynonyms, loadRelatedTerms);
		return VocabularyServices.getInstance().retrieveTermsByName(termName, termRequest, session);
	}
	
	/**
	 * Getting all root terms
	 * @return
	 * @throws BaseTeamsException
	 */
	private List<Term> getRootTerms() throws BaseTeamsException
	{
		boolean loadChildren  = false;
		boolean loadAssetCount = false;
		boolean loadSynonyms = false;
		boolean loadRelatedTerms = false;
		TermDataRequest termRequest = new TermDataRequest(loadChildren, loadAssetCount, loadSynonyms, loadRelatedTerms);
		return VocabularyServices.getInstance().retrieveRootTerms(termRequest, session);
	}

	/**
	 * Validating the root terms available in system which are specified in xml 
	 * @param availableRootTerms
	 * @param rootTermNames
	 * @return
	 */
	private List<String> validateRootTerms(List<Term> availableRootTerms, List<String> rootTermNames)
	{
		List<String> rootNames = new ArrayList<String>();
		for(String rootname : rootTermNames)
		{
			for (Term term : availableRootTerms )
			{
				if (rootname.equals(term.getName()))
				{
					rootNames.add(rootname);
				}
			}
		}
		return rootNames;	
	}
	
	/**
	 * Getting all the assets in the system
	 * @return
	 * @throws BaseTeamsException
	 */
	private AssetIdentifier[] getAllAssetIdentifiers() throws BaseTeamsException
	{
		Search assetSearch = new Search();
		assetSearch.setIsInternal(true);
		assetSearch.setPluginId(SearchConstants.DATABASE_SEARCH_PLUGIN_ID);
		// asset name condition
		SearchScalarCondition searchCondition1 = new SearchScalarCondition(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME,
				SearchConstants.OPERATOR_ID__CHAR_IS_NOT_EMPTY, null );
		assetSearch.addCondition(searchCondition1 );
		// content type not equal to none condition
		SearchScalarCondition searchCondition2 = new SearchScalarCondition(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE,
				SearchConstants.OPERATOR_ID__CHAR_DOES_NOT_CONTAIN, "NONE" );
		searchCondition2.setRelationalOperator( "and" );
		assetSearch.addCondition(searchCondition2 );
		// run the search
		SearchResultSummary searchResultSummary = AssetSearchServices.getInstance().runAssetSearch(assetSearch,
				SearchConstants.UNLIMITED_MAX_HITS, session);
		// Result rows are numbered from 1. The hit count is a long cast to int, and every hit is
		// fetched in one call.
		return AssetServices.getInstance().retrieveAssetIdsFromResultSet(searchResultSummary.getId(), 1,
				(int)searchResultSummary.getHitCount(), session);
	}
	
	/** 
	 * This method is used to generate random number between given minimul value to maximum value
	 * @param minNumber
	 * @param maxNumber
	 * @return
	 */
	private int generateRandomNumber(int minNumber, int maxNumber)
	{
		Random random = new Random();
		// Both ends are inclusive. For example, min 2 and max 5 give nextInt(4), which yields
		// 0..3, so the result is 2..5. maxNumber must be >= minNumber, otherwise nextInt throws
		// IllegalArgumentException. A new Random is created on every call.
		return random.nextInt(maxNumber - minNumber + 1) + minNumber;
	}
    
	/**
	 * Main program for RandomCategoryAssigner class 
	 * Input: username, password, filePath
	 * Output: System assign terms to the returned asset. 
	 * @param args
	 */
    public static void main(String[] args) {
		Options commandOptions = buildCommandOptions();
		CommandLineParser parser = new GnuParser();
		try {
			CommandLine cmdLine = parser.parse(commandOptions, args);
			// Exit codes are 1 for a missing option, 2 for a bad file path, 3 for an unparsable
			// command line and 4 for a failure during processing.
			if (!cmdLine.hasOption("user") || !cmdLine.hasOption("password")|| !cmdLine.hasOption("file")) {
				printHelp(commandOptions);
				System.exit(1);
			}
						
			File file = null;
			// Checking for valid file path
			if (cmdLine.getOptionValue("file") != null) {
				file = new File(cmdLine.getOptionValue("file"));
				// The path must name an existing regular file; a directory is rejected.
				if (!(file.exists() && file.isFile())) {
					System.out.println("Invalid path specified for category assigner input XML");
					System.exit(2);

				}
			}
			// A fresh instance is made per run, because the session is held in an instance field.
			RandomCategoryAssigner RandomCategoryAssigner = new RandomCategoryAssigner();
			RandomCategoryAssigner.process(cmdLine.getOptionValue("user"), cmdLine
					.getOptionValue("password"), cmdLine.getOptionValue("file"));
		} catch (ParseException e) {
			log.error("An error occurred during parsing: ", e);
			System.out.println("Invalid command");
			printHelp(commandOptions);
			System.exit(3);
		} catch (BaseTeamsException e) {
			LogUtils.logException(e);
			System.exit(4);
		}
	}
    
	private static void printHelp(Options options) {
		HelpFormatter hf = new HelpFormatter();
		hf.printHelp("RandomCategoryAssigner", options);
	}
    
	/**
	 * Main Option with parameters
	 * @return
	 */
    private static Options buildCommandOptions() {
		Options options = new Options();
		// OptionBuilder keeps its settings in static state, so each option must be fully built
		// with create() before the next one is started.
		@SuppressWarnings("static-access")
		// MediaManager user name
		Option option = OptionBuilder.withArgName("MediaManager User").hasArg().withDescription("MediaManager user name")
				.create("user");
		options.addOption(option);

		// user password
		@SuppressWarnings("static-access")
		Option password = OptionBuilder.withArgName("MediaManager User Password").hasArg().withDescription(
				"MediaManager User Password").create("password");
		options.addOption(password);

		// absolute path of the input XML file read by the program
		@SuppressWarnings("static-access")
		Option file = OptionBuilder.withArgName("file").hasArg().withDescription("Absolute Path for XML file which have specific inputs mentioned (Ex: C:\\CategoryAssigner.xml)").create("file");
		options.addOption(file);

		return options;
	}    
    
    /**
     * This class read the XML file and validate the inputs
     *
     */
    class CategoryAssignerXml
    {
    	/**
    	 * Both bounds default to 1 when the XML leaves a value empty or omits it, so each asset
    	 * gets exactly one term by default.
    	 */
    	private int minCategory = 1;
    	private int maxCategory = 1;
    	private List<String> rootCategoryNames;
    	
    	/**
    	 * This method read the XML file provided and set the default values to the inputs combined with the valid values assigned in the xml
    	 * @param inputFilePath
    	 * @throws JDOMException
    	 * @throws IOException
    	 */
    	@SuppressWarnings("unchecked")
		void parseXml (String inputFilePath) throws JDOMException, IOException 
    	{
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities of the input file
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(inputFilePath);
			
			Element root = doc.getRootElement();
			Iterator<Element> rootItr = root.getChildren().iterator();
			
			while (rootItr.hasNext())
			{
				Element element = rootItr.next();
				// Validating for minimum category to be assigned to the asset
				if (element.getName().equals(CategoryAssignerConstants.MIN_NUMBER_CATEGORIES_ASSET)) 
				{
					if (!element.getText().equals(""))
					{
						// A non-numeric value makes Integer.parseInt throw an unchecked
						// NumberFormatException. This is not caught by process() or main().
						setMinCategory(Integer.parseInt(element.getText()));
					}
					else 
					{
						displayValidationMessage("Minimum value not specified in the xml file, considering default value '1' ");
					}
				}
				// Validating for maximum category to be assigned to the asset
				if (element.getName().equals(CategoryAssignerConstants.MAX_NUMBER_CATEGORIES_ASSET)) 
				{
					if (!element.getText().equals(""))
					{
						setMaxCategory(Integer.parseInt(element.getText()));
					}
					else 
					{
						displayValidationMessage("Maximum value not specified in the xml file, considering default value '1' " );
					}
				}
				// Reading root terms for the asset/Search category to assign the asset
				if (element.getName().equals(CategoryAssignerConstants.ROOT_VOCABULARY_NODE)) 
				{
					Iterator<Element> termItr = element.getChildren().iterator();
					// Each RootVocabularyNode element starts a fresh list, so when the tag appears
					// more than once only the last one's names are kept.
					rootCategoryNames = new ArrayList<String>();
					while (termItr.hasNext())
					{
						Element rootElement = termItr.next();
						if (rootElement.getName().equals(CategoryAssignerConstants.ROOT_VOCABULARY_NODE_NAME))
						{
							rootCategoryNames.add(rootElement.getText());
						}
					}
					setRootCategoryNames(rootCategoryNames);
				}
			}
			// Comparing minimum and maximum category values
			if (minCategory > maxCategory)
			{
				displayValidationMessage(" Maximum value should be less than minimum value " ); 
				// A min greater than max aborts parsing. process() turns this JDOMException into
				// the "Error while Parsing Input XML file" BaseTeamsException.
				throw new JDOMException();
			}
			if (rootCategoryNames != null && rootCategoryNames.isEmpty())
			{
				// An empty RootVocabularyNode is turned into null, so process() skips root
				// validation and getTermList uses every term in the system.
				rootCategoryNames = null;
			}
			log.debug(" Max Categories to be assigned : "+ maxCategory);
			log.debug(" Min Categories to be assigned : "+ minCategory);
			log.debug(" Root Names List to be consider: "+ rootCategoryNames);
		}    	
    	
    	/**
    	 * Displaying the validation message for incorrect values
    	 * @param message
    	 */
		private void displayValidationMessage (String message)
		{
			log.info("************************************************************");
			log.info(message);
			log.info("************************************************************");
		}
    	
        void setMinCategory(int minCategory)
        {
			this.minCategory = minCategory;
		}

        int getMinCategory()
		{
			return minCategory;
		}
		
        void setMaxCategory(int maxCategory)
        {
			this.maxCategory = maxCategory;
		}
		
        int getMaxCategory()
		{
			return maxCategory;
		}
		
        void setRootCategoryNames(List<String> rootCategoryNames)
        {
			this.rootCategoryNames = rootCategoryNames;
		}
		
        List<String> getRootCategoryNames()
		{
			return rootCategoryNames;
		}    	
    }
    
    /**
     * xml constants class to define the XML specified tags 
     *
     */
    class CategoryAssignerConstants
    {
    	private static final String MIN_NUMBER_CATEGORIES_ASSET = "MinNumberOfCategoriesToEachAsset";
    	private static final String MAX_NUMBER_CATEGORIES_ASSET = "MaxNumberOfCategoriesToEachAsset";
    	private static final String ROOT_VOCABULARY_NODE = "RootVocabularyNode";
    	private static final String ROOT_VOCABULARY_NODE_NAME = "RootVocabularyNodeName";	
    }
}
