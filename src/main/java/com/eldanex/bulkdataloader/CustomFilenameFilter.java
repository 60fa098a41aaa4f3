package com.eldanex.bulkdataloader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CustomFilenameFilter.java
 *
 * The FilenameFilter implementation to support input source directory filtering
 *
 */
public class CustomFilenameFilter implements FilenameFilter{

    /* 
     * Class level logger. Used to log information, 
     * warning, debug, error etc... levels of information to the logger
     */
    private static final Log log = LogFactory.getLog(CustomFilenameFilter.class);
    
    /**
     * Define filter conditions
     */
    private String[] filterCondtions;
    
    /**
     * Define REGEX
     */
    private StringBuilder regex;	
    
    /**
     * With no conditions the pattern is "()", which matches only the empty name, so every file is
     * rejected.
     */
    public CustomFilenameFilter(){

        setFilterCondition(null);    
        
    }
    
    /**
     * Constructor with parameter
     * @param conditions
     */
    public CustomFilenameFilter(String[] conditions){
        
        setFilterCondition(conditions);
    }

    /**
     * {@inheritDoc}
     * @param dir 
     * @param name
     * 
     */
    @Override
    public boolean accept(File dir, String name) {

    	File thisFile = new File(dir, name);
        
    	if(log.isDebugEnabled()){
    		log.debug("Sarted accept thisFile : "+thisFile);
    	}
        
    	if(thisFile.isDirectory()){
    		return false;
    	}
    	
    	// The pattern is compiled again on each call, from the regex built at construction.
    	Pattern pattern = Pattern.compile(regex.toString());
    	Matcher matcher = pattern.matcher(name);
    	
    	if(log.isDebugEnabled()){
    		log.debug("End accept matcher.matches() "+ matcher.matches() + " for name "+name);
    	}
    	
		return matcher.matches();
		
    }
    
    /**
     * Returns the filter conditions
     * @return string array
     */
    public String[] getFilterCondition(){
    	
        return filterCondtions;
    }
    
    /**
     * Builds the regex from the given filters
     * @param filters
     * 
     */
    private void setFilterCondition(String[] filters){
    	
    	if(log.isDebugEnabled()){
    		log.debug("Started setFilterCondition...");
    	}
    	
    	regex = new StringBuilder("(");
        // sample *.pdf, abc*.xls, *.doc, a*.bmp
        if(filters != null &&  filters.length >= 0){
        	filterCondtions = filters;
        	for(String filter : filters){
        		regex.append(processFilter(filter));
        		// Every filter gets a trailing "|", so the final group also holds an empty
        		// alternative that matches only the empty name.
        		regex.append("|");
        	}
			
        }else{
            filterCondtions = null;
        }
       regex.append(")");
        
        
        if(log.isDebugEnabled()){
    		log.debug("End setFilterCondition REGEX is : "+ regex);
    	}    
    }
    
	private StringBuilder processFilter(String filterToProcess) {

		// sample *.pdf, abc*.xls, *.doc, a*.doc, *.*
		String[] nameTokens = filterToProcess.split(DECIMAL_POINT);

		if (log.isDebugEnabled()) {
			log.debug(">> processFilter nameTokens[] size is : " + nameTokens.length);
		}

		// a*.*, *.*, abc.pdf
		StringBuilder patternString = new StringBuilder();
		// A filter with no dot gives a single token and is matched on the name alone;
		// any text after a second dot is ignored.
		if (nameTokens.length >= 2) {

			patternString.append("(");
			patternString.append(buildPrefix(nameTokens[0]));
			patternString.append("\\.");
			patternString.append(buildSuffix(nameTokens[1]));
			patternString.append(")");
		} else {

			patternString.append("(");
			patternString.append(buildPrefix(nameTokens[0]));
			patternString.append("))");
		}

		if (log.isDebugEnabled()) {
			log.debug("patternString is : " + patternString);
		}

		return patternString;
	}

	private StringBuffer buildPrefix(String name) {

		StringBuffer prefix = new StringBuffer("(");

		int astericIndex = name.indexOf(ASTERIC_POINT); // 0, -1, 3
		switch (astericIndex) {
		case -1:
			// No asteric found
			prefix.append(name);
			break;
		case 0:
			// Start with asteric
			prefix.append("." + name);
			break;
		default:
			// somewhere else
			prefix.append(name.substring(0, astericIndex));
			prefix.append(".*");
		}

		return prefix;
	}

	private StringBuffer buildSuffix(String name) {

		// Each branch appends the ")" that closes the group buildPrefix opened, so both halves
		// must change together.
		StringBuffer suffix = new StringBuffer("");
		int astericIndex = name.indexOf(ASTERIC_POINT); // 0, -1, 3

		switch (astericIndex) {
		case -1:
			// No asteric found
			suffix.append(name + ")");
			break;
		case 0:
			// Start with asteric
			suffix.append("." + name + ")");
			break;
		default:
			// somewhere else
			suffix.append(name.substring(0, astericIndex));
			suffix.append(".*");
			suffix.append(name.substring(astericIndex + 1));
			suffix.append(")");
		}

		return suffix;
	}
    
    private final String DECIMAL_POINT = "\\.";
    private final String ASTERIC_POINT = "*";
}
