/*
 * Turns image operations written as tokens with # markers into one editor argument string plus an
 * output format. constructCommand tokenizes each entry with tokenizeArgs. Using isCommand and
 * updateCommandMap, it gathers value fragments under their option in an insertion-ordered map,
 * then renders the map back into option-value pairs. System settings add extra no-argument
 * options, name the options that may repeat, and supply the output format used when no format#
 * token appears.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ImageMagickCommandsHelper {

	private static final Logger log 
    	= Logger.getLogger(ImageMagickCommandsHelper.class);
	
	/**
	 * Separates an option or marker from its value, as in -quality#85 or format#png.
	 */
	private static final String _commandDelimiter = "#";
	private static final String _outputFormatCommand = "format"+_commandDelimiter;
	/**
	 * A token containing this marker becomes its own key and is always emitted, even without a
	 * value.
	 */
	public static final String _fileId = "input-file"+_commandDelimiter;
    
	/**
	 * Returns [extension, arguments]. A single-entry list is not tokenized: every format# token is
	 * removed, the first one's name becomes the extension, and the rest is returned as is, or left
	 * out when nothing remains. With several entries, the list -resize#, 200, x, 100 renders as
	 * -resize 200x100 with the default extension.
	 */
	public static String[] constructCommand(List<String> commandList){
		
		log.info(">>constructCommand");
		
		Set<String> noArgCommands = new HashSet<String>();
		// Options emitted even when they collect no value. Any other option that collects no value
		// is dropped from the output.
		Collections.addAll(noArgCommands, new String[]{"-adjoin", "-antialias", "-append", "-auto-gamma"
	    		, "-auto-level", "-auto-orient", "-black-point-compensation", "-clamp", "-clip", "-clip-mask"
	    		, "-clut", "-coalesce", "-combine", "-composite", "-contrast", "-deconstruct", "-descend"
	    		, "-despeckle", "-enhance", "-equalize", "-fft", "-flatten", "-flip", "-flop"
	    		, "-frame", "-hald-clut", "-help", "-iconic", "-identify", "-ift", "-immutable", "-linewidth"
	    		, "-maximum", "-minimum", "-monitor", "-monochrome", "-morphology", "-mosaic", "-name", "-negate"
	    		, "-normalize", "-ping", "-quiet", "-regard-warnings", "-remote", "-render", "-respect-parentheses"
	    		, "-reverse", "-screen", "-seed", "-separate", "-shared-memory", "-silent", "-strip"
	    		, "-subimage-search", "-synchronize", "-taint", "-tile", "-transform", "-transpose"
	    		, "-transverse", "-trim", "-unique-colors", "-verbose", "-version", "-window-group", "-matte"});
	    
	    String _no_arg_commands = SystemSettingTaskHelper.getSystemSetting("IMAGE", "CONFIG","IMAGEMAGICK_NOARG_COMMANDS");
	    if(_no_arg_commands != null && ! "".equals(_no_arg_commands.trim())){
	    	String[] noArgTres = _no_arg_commands.split(",");
	    	for(String noArgCommand:noArgTres){
	    		noArgCommands.add(noArgCommand);
	    	}
	    }
	    String repetitiveCommands = SystemSettingTaskHelper.getSystemSetting("IMAGE", "CONFIG","IMAGEMAGICK_REPETITIVE_COMMANDS");
	    List<String> repCommands = null;
	    // A comma-separated list. When the setting is null, no option repeats.
	    if(repetitiveCommands != null ){
	    	repCommands = Arrays.asList(repetitiveCommands.split(","));
	    }
	    
		String command1 = "";
		String commandArg = "";
	    Map<String, StringBuilder> commandMap = new LinkedHashMap<String, StringBuilder>();
	    StringBuilder returnArgString = new StringBuilder();
	    String outputExtension=null;
	    
	    String _default_export_op_format = SystemSettingTaskHelper.getSystemSetting("IMAGE", "CONFIG","DEFAULT_EXPORT_IMAGE_FORMAT", "jpg");
	    
	    if(commandList.size()== 1){
	    	Pattern p = Pattern.compile(_outputFormatCommand+"(\\w*)");
	    	Matcher matcher = p.matcher(commandList.get(0));
	    	boolean matchFound = matcher.find();
	    	if(matchFound){
	    		 outputExtension = matcher.group(1);
	    	}else{
	    		//custom export format not found, so use default format which is configured in Tresource
	    		outputExtension = _default_export_op_format;
	    	}
	    	
	    	String command = matcher.replaceAll("");
	    	
	    	if(command !=null && !StringUtils.isEmpty(command)){
	    		return new String[]{outputExtension,command};
	    	}else{
	    		return new String[]{outputExtension};
	    	}
	    }
	    for(String command:commandList){
	    	List<String> argList = tokenizeArgs(command);
	    	for(String str:argList){
	    		String str1 = str;
	    		// A trailing # on an option such as -strip# is dropped before the option test.
	    		if(str.startsWith("-") && str.endsWith(_commandDelimiter)){
	    			str1 = str.substring(0, str.length()-1);
	    		}
	    		
	    		if(str.startsWith(_outputFormatCommand)){
	    			outputExtension = str.substring(_outputFormatCommand.length());
	    			continue;
	    		}
	    		
	    		// A recognised option becomes the target for the bare values that follow. Seeing
	    		// it again reuses its existing entry, so later values join the earlier ones.
	    		if(isCommand(str1) && ! commandMap.containsKey(str1)){
	    			commandMap.put(str1, new StringBuilder(""));
					command1 = str1;
	    		}else if(isCommand(str1)){
	    			command1 = str1;
	    		}else if(str.contains(_fileId)){
	    			commandMap.put(str, new StringBuilder(""));
	    		}else{
	    			// For a token containing #, the text before it names the option, so
	    			// -quality#85 stores 85 under -quality. Without #, indexOf gives -1 and the
	    			// whole token goes to the current option.
	    			commandArg = str.substring(str.indexOf(_commandDelimiter)+1);
	    			if(str.indexOf(_commandDelimiter)!= -1){
	    				 updateCommandMap(commandMap, str.substring(0, str.indexOf(_commandDelimiter)), commandArg, repCommands);
	    			}else{
	    				updateCommandMap(commandMap, command1 , commandArg, repCommands);
	    			}
	    		}
	    	}
	    }

	    Iterator<Map.Entry<String, StringBuilder>> iter = commandMap.entrySet().iterator();
	    while (iter.hasNext()) {
	    	Map.Entry<String, StringBuilder> entry = iter.next();
	    	String value = entry.getValue().toString().trim();
	    	if(value != null && ! "".equals(value)){
	    		// A value ending in x, X, +, . or - is emitted with that last character cut, so
	    		// 200x becomes 200.
	    		if(value.matches(".*[xX\\+\\.-]")){
	        		returnArgString.append(entry.getKey()+" "+ value.substring(0, value.length()-1)+ " " );
	        	}else if(repCommands != null && repCommands.size() > 0 && repCommands.contains(entry.getKey()) && entry.getValue().toString().contains(",")){
	        		String[] repCommandVal = entry.getValue().toString().split(",");
	        		if(repCommandVal != null){
	        			for(String repValue:repCommandVal){
	        				returnArgString.append(entry.getKey()+" "+ repValue + " " );
	        			}
	        		}
	        	}else{
	        		returnArgString.append(entry.getKey()+" "+entry.getValue()+ " " );
	        	}
	    	}else if(noArgCommands.contains(entry.getKey()) || entry.getKey().contains(_fileId)){
	    		returnArgString.append(entry.getKey()+" ");
	    	}
	    }
	    log.info("<<constructCommand");
	    log.debug("parsed command for ImageMagick : "+returnArgString.toString() );
	    // The second element ends with a space whenever any option was emitted.
	    outputExtension = outputExtension==null? _default_export_op_format:outputExtension;
	    return new String[]{outputExtension,returnArgString.toString()};
		
	}

	/**
	 * Merges a fragment into an option's value. An empty entry is replaced. A single character x,
	 * X, +, . or - replaces a trailing one of those, so 200x followed by + gives 200+. A
	 * repeatable option gets a comma before the fragment. Otherwise the fragment is concatenated,
	 * so 200, x, 100 build 200x100.
	 */
	private static void updateCommandMap(Map<String, StringBuilder> commandMap,
			String command, String commandArg ,
			List<String> repCommands) {
		StringBuilder existingCommandArgs = commandMap.get(command);
		if(existingCommandArgs == null || "".equals(existingCommandArgs.toString())){
			commandMap.put(command, new StringBuilder(commandArg));
		}else{
			if(existingCommandArgs.toString().matches(".*[xX\\+\\.-]$")
					&& commandArg.matches("[xX\\+\\.-]"))
			{
				commandMap.put(command, existingCommandArgs.deleteCharAt(existingCommandArgs.length()-1).append(commandArg));								
			}else if(repCommands != null && repCommands.size() > 0 
					&& repCommands.contains(command) ){
				commandMap.put(command, existingCommandArgs.append(","+commandArg));
			}else{
				commandMap.put(command, existingCommandArgs.append(commandArg));
			}
		}
		
	}

	private static boolean isCommand(String str) {
		// True for a dash followed only by letters, hyphens or underscores (a lone - also
		// matches), or for a word ending in :- with optional trailing whitespace.
		return str.matches("-[a-zA-Z-_]*$") || str.matches("[a-zA-Z-]*:-\\s*$");
	}

	/**
	 * Splits on spaces. A token with an unclosed quote runs on to the next quote, so quoted values
	 * with spaces stay together.
	 */
	public static List<String> tokenizeArgs(String args) {

        log.debug(">>tokenizeArgs");

        ArrayList<String> argArrayList = new ArrayList<String>();

        if (args.indexOf(" ") == -1) {
            // There is only one argument. This prevents special characters from being
            // individually extracted from the input.
            argArrayList.add(args);
            return argArrayList;
        }

        // used to track the current offset, and the next occurring space.
        int next = 0;
        int offset = 0;

        // For -annotate "hello world" x the tokens are -annotate, "hello world" and x. The space
        // right after the closing quote yields an empty token, which is skipped.
        while ((next = args.indexOf(" ", offset)) != -1) {


            String subStr = args.substring(offset, next).trim();
            // Searching for the closing quote starts at the space. When there is no closing quote,
            // the token ends at the space as usual.
            if (StringUtils.countMatches(subStr, "\"") % 2 == 1) {
                int close = args.indexOf("\"", next);
                if (close != -1) {
                    next = close;
                    subStr = args.substring(offset, next + 1).trim();
                }
            }

            offset = next + 1;
            if (!"".equals(subStr)) {
                argArrayList.add(subStr);
            }
        }

        // The text after the last space is added untrimmed.
        if (!"".equals(args.substring(offset, args.length()))) {
            argArrayList.add(args.substring(offset, args.length()));
        }
        log.debug("<<tokenizeArgs");
        return argArrayList;
    }
	
}
