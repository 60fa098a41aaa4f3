/*
 * Turns a list of ImageMagick-style option strings into one argument string plus an output file
 * extension. constructCommand splits each entry with tokenizeArgs and sorts the tokens into an
 * insertion-ordered map from option to value, using isCommand and updateCommandMap. It then walks
 * that map to render "option value" pairs. The no-value and repeatable option lists, and the
 * default extension (falling back to jpg), come from system settings read on every call.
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageCommandsHelper {
	
	private static final Log log = LogFactory.getLog(ImageCommandsHelper.class);
	private static final String _commandDelimiter = "#";
	private static final String _outputFormatCommand = "format#";
	/**
	 * Any token containing this marker becomes its own map key and is emitted even though it never
	 * holds a value.
	 */
	public static final String _fileId = "input-file#";
	
	/**
	 * Returns the extension first and the argument string second; only the single-entry path can
	 * return the extension alone. Options appear in the order they were first seen.
	 */
	public static String[] constructCommand(List<String> commandList){
		
		log.info(">>constructCommand");
		Set<String> noArgCommands = new HashSet<String>();
		//-- these are the image magick commands with no arguments
		Collections.addAll(noArgCommands, new String[]{"-adjoin", "-antialias", "-append", "-auto-gamma",
			"-auto-level", "-auto-orient", "-black-point-compensation", "-clamp", "-clip", "-clip-mask",
			"-clut", "-coalesce" , "-combine", "-composite", "-contrast", "-deconstruct", "-descend",
			"-despeckle", "-enhance" , "-equalize", "-fft", "-flatten", "-flip", "-flop", "-frame",
			"-hald-clut", "-help", "-iconic", "-identify", "-ift", "-immutable", "-linewidth", "-maximum",
			"-minimum", "-monitor", "-monochrome", "-morphology", "-mosaic", "-name", "-negate", "-normalize",
			"-ping", "-quiet", "-regard-warnings", "-remote", "-render", "-respect-parentheses", "-reverse",
			"-screen" , "-seed", "-separate", "-shared-memory", "-silent", "-strip", "-subimage-search",
			"-synchronize", "-taint", "-tile", "-transform", "-transpose", "-transverse", "-trim",
			"-unique-colors", "-verbose", "-version", "-window-group", "-matte"
		});
		
		//---read the system setting to get the commands with no parameters if any and add them to the original list
		String _no_arg_commands = SystemSettingTaskHelper
				.getSystemSetting("IMAGE", "CONFIG", "IMAGEMAGICK_NOARG_COMMANDS");
		// The setting is split on commas without trimming, so a space next to a comma becomes part
		// of the option name and then never matches a map key.
		if(_no_arg_commands != null && !"".equals(_no_arg_commands.trim())){
			String[] noArgTres = _no_arg_commands.split(",");
			for(String noArgCommand : noArgTres){
				noArgCommands.add(noArgCommand);
			}
		}
		
		//--- Get the list of repetitive commands
                String repetitiveCommands = SystemSettingTaskHelper.getSystemSetting("IMAGE", "CONFIG", "IMAGEMAGICK_REPETITIVE_COMMANDS");
		List<String> repCommands = null;
		// Left null when the setting is absent; every later use checks for null before consulting
		// it.
		if (repetitiveCommands != null){
                    repCommands  = Arrays.asList(repetitiveCommands.split(","));
		}
		
		String command = "";
		String commandArg = "";
		Map<String, StringBuilder> commandMap = new LinkedHashMap<String, StringBuilder>();
		StringBuilder returnArgString = new StringBuilder();
		String outputExtension = null;
		String _default_export_op_format = SystemSettingTaskHelper
			.getSystemSetting("IMAGE", "CONFIG", "DEFAULT_EXPORT_IMAGE_FORMAT", "jpg");
		
		//-- When the command list is supplied is only a single value
		if(commandList.size()==1){
			// A single entry is not tokenized. For "format#png -strip" the extension is png, every
			// format# match is removed, and " -strip" is returned with its spacing intact. With no
			// match, the default extension is used.
			Pattern p = Pattern.compile("format#(\\w*)");
			Matcher matcher = p.matcher(commandList.get(0));
			boolean matchFound = matcher.find();
			if (matchFound) {
			   outputExtension = matcher.group(1);
			} else {
				outputExtension = _default_export_op_format;
			}
			String command1 = matcher.replaceAll("");
			if(command1 == null || StringUtils.isEmpty(command1)){
				return new String[]{outputExtension};
			}
			return new String[]{outputExtension, command1};
		}
		
		for (String cmd : commandList) {
			List<String> argList = tokenizeArgs(cmd);			
			//-- Strip the trailing delimiter from commands and sort tokens into the map
			for(String str : argList){
				// Only option tokens lose a trailing delimiter, so "-resize#" becomes "-resize"
				// while "100#" stays as it is.
				String str1 = (str.startsWith("-") && str.endsWith(_commandDelimiter) ? str
						.substring(0, str.length() - 1) : str);
				if(str.startsWith(_outputFormatCommand)){
					outputExtension = str.substring(_outputFormatCommand.length());
				}else if(isCommand(str1) && !commandMap.containsKey(str1)) {
					commandMap.put(str1, new StringBuilder(""));
					command = str1;
				}else if (str.contains(_fileId)){
					commandMap.put(str, new StringBuilder(""));
				}else if(isCommand(str1)) {
					command = str1;
				}else {
					// In "-resize#100", the text before the first # names the option and 100 is
					// its value. Without a #, indexOf gives -1, so the whole token becomes the
					// value of the current option.
					commandArg = str.substring(str.indexOf(_commandDelimiter)+1);
					if(str.indexOf(_commandDelimiter) != -1)
						updateCommandMap(commandMap
							, str.substring(0, str.indexOf(_commandDelimiter))
							, commandArg, repCommands);
						else
							updateCommandMap(commandMap, command, commandArg, repCommands);
				}
			}
		}
		
		Iterator<Map.Entry<String, StringBuilder>> iter = commandMap.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, StringBuilder> entry = iter.next();
			String value = entry.getValue().toString().trim();
			if(value != null && !"".equals(value)){
				// A value ending in x, X, +, . or - loses that last character, so "-resize"
				// holding "100x" renders as "-resize 100 ". A repetitive option holding "a,b"
				// renders as two option-value pairs.
				if(value.matches(".*[xX\\+\\.-]")){
					returnArgString.append(entry.getKey()+" "+value.substring(0, value.length()-1)+ " ");
                                }else if(repCommands != null && repCommands.size()>0 
                                                && repCommands.contains(entry.getKey()) 
                                                && entry.getValue().toString().contains(",")){
                                        //get the values from the comma separated values
                                        String[] repCommandVal = entry.getValue().toString().split(",");
                                        if(repCommandVal != null){
                                            for(String repValue : repCommandVal){
						returnArgString.append(entry.getKey()+ " "+repValue+" ");
                                            }
                                        }
                                }else{
					returnArgString.append(entry.getKey()+ " "+entry.getValue()+" ");
				}
			}else if(noArgCommands.contains(entry.getKey()) || entry.getKey().contains(_fileId)){
				returnArgString.append(entry.getKey()+" ");
			}
		}
		log.info("<<constructCommand");
		log.debug("parsed command for ImageMagick : "+returnArgString.toString());
		outputExtension = (outputExtension == null ? _default_export_op_format : outputExtension);
		return new String[]{outputExtension, returnArgString.toString()};
	}
	
	/**
	 * An absent or empty entry is replaced by the value. A trailing x, X, +, . or - followed by
	 * another such single character is swapped, so "100x" then "+" gives "100+". Repetitive
	 * options join values with commas. Otherwise the value is appended, so "100", "x", "50" build
	 * "100x50".
	 */
	private static void updateCommandMap(Map<String, StringBuilder> commandMap
                                , String command, String commandArg, List<String> repCommands){
            //-- check if the command exists in the map already with the command argument
            StringBuilder existingCommandArgs = commandMap.get(command);
            //--- if argument does not exist
            if(existingCommandArgs == null || "".equals(existingCommandArgs.toString())){
                    commandMap.put(command, new StringBuilder(commandArg));
            //-- if the argument exist get the argument and see the string ends with [xX\+\.-]
            }else if(existingCommandArgs.toString().matches(".*[xX\\+\\.-]$") && commandArg.matches("[xX\\+\\.-]")){
            //-- if the new commandArg also is one of [xX\+\.-] remove last character add with new command Argument
                    commandMap.put(command, existingCommandArgs.deleteCharAt(existingCommandArgs.length()-1).append(commandArg));
            }else if(repCommands != null && repCommands.size()>0 && repCommands.contains(command)){
                //--- If the command is one among the repetitive commands.. merge all the commands
                //--- With comma
                commandMap.put(command, existingCommandArgs.append(","+commandArg));
            }else{
                commandMap.put(command, existingCommandArgs.append(commandArg));
            }
	}
	
	
	/**
	 * Recognizes option tokens: a dash followed by name characters, or a name followed by ":-"
	 * with optional trailing whitespace.
	 */
	private static boolean isCommand(String str){
		return str.matches("-[a-zA-Z-_]*$") || str.matches("[a-zA-Z-]*:-\\s*$");
	}
	
	
	/**
	 * Retrieve an array of command tokens from a string command
	 * @param args
	 * @return
	 */
	public static List<String> tokenizeArgs(String args) {
		log.debug(">>tokenizeArgs");
	    ArrayList<String> argArrayList = new ArrayList<String>();
	    if (args.indexOf(" ") == -1)
	    {
	        argArrayList.add(args);
	        return argArrayList;
	    }

	    int next = 0;
	    int offset = 0;
	    // Splits on single spaces and skips the empty pieces that repeated spaces produce. A piece
	    // containing a quote is stretched to the closing quote, so -annotate "a b" x yields
	    // -annotate, "a b" and x. With no closing quote, the split stays at the space.
	    while ((next = args.indexOf(" ", offset)) != -1)
	    {
	       String subStr = args.substring(offset, next).trim();
	       if (subStr.contains("\""))
	       {
	           int close = args.indexOf("\"", args.indexOf("\"", offset) + 1);
	           if (close >= next)
	               next = close;
	           subStr = args.substring(offset, next+1).trim();
	       }

	       offset = next + 1;

	       if (!"".equals(subStr))
	       {
	           argArrayList.add(subStr);
	       }
	    }

	    // The text after the last space becomes the final token, unless the string ends in a
	    // space.
	    if (!"".equals(args.substring(offset, args.length())))
	    {
	        argArrayList.add(args.substring(offset, args.length()));
	    }
	    log.debug("<<tokenizeArgs");
	    return argArrayList;
	}
}
