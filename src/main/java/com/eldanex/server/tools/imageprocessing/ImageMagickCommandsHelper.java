package com.eldanex.server.tools.imageprocessing;

import com.eldanex.common.prefs.Preferences;
import com.eldanex.server.transformer.impl.ImageMagickTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ImageMagickCommandsHelper
{
	/**
	 * Logs under the transformer's logger name, not this class's.
	 */
	private static final Logger log = Logger.getLogger(ImageMagickTransformer.class);
	private static final String _commandDelimiter = "#";
	private static final String _outputFormatCommand = "format#";
	// default export op format
	private static final String _default_export_op_format = Preferences.getPreference("IMAGE", "CONFIG", "DEFAULT_EXPORT_IMAGE_FORMAT", "jpg");
	private static final String _no_arg_commands = Preferences.getPreference("IMAGE", "CONFIG", "IMAGEMAGICK_NOARG_COMMANDS", true);

	
	
	/**
	 * Construct the Image Magic compatible command string from simple, order insensitive arguments,
	 * where '#' is the delimiter between a command and its argument (e.g. '-crop#56x45+3+4').
	 * An argument of 'format#ext' sets the output format. A single element list is treated
	 * as a whole command string from which only the 'format#ext' part is extracted.
	 * 
	 * @param commandList
	 * @return the output extension and the ImageMagick argument string
	 */
	public static String[] constructCommand(List<String> commandList) {
		log.info(">>constructCommand");
		
		// build the no arg ops support
		Set<String> noArgCommands = new HashSet<String>(); {
			Collections.addAll(noArgCommands, new String[] { "-adjoin", "-antialias", "-append", "-auto-gamma", "-auto-level",
				"-auto-orient", "-black-point-compensation", "-clamp", "-clip", "-clip-mask", "-clut", "-coalesce", "-combine",
				"-composite", "-contrast", "-deconstruct", "-descend", "-despeckle", "-enhance", "-equalize",
				"-fft", "-flatten", "-flip", "-flop", "-frame", "-hald-clut", "-help", "-iconic", "-identify",
				"-ift", "-immutable", "-linewidth", "-maximum", "-minimum", "-monitor", "-monochrome", "-morphology",
				"-mosaic", "-name", "-negate", "-normalize", "-ping", "-quiet", "-regard-warnings", "-remote", "-render",
				"-respect-parentheses", "-reverse", "-screen", "-seed", "-separate", "-shared-memory", "-silent", "-strip",
				"-subimage-search", "-synchronize", "-taint", "-tile", "-transform", "-transpose", "-transverse", "-trim",
				"-unique-colors", "-verbose", "-version", "-window-group", "-matte" });
			// Configured entries are comma separated and added as-is without trimming, so " -foo"
			// would not match "-foo".
			if (_no_arg_commands != null && !"".equals(_no_arg_commands.trim())) {
				String[] noArgTokens = _no_arg_commands.split(",");
				for (String noArgCommand : noArgTokens) {
					noArgCommands.add(noArgCommand);
				}
			}
		}
		

		String currentCommand = ""; // initial command is blank
		String commandArg = "";
		Map<String, StringBuilder> commandMap = new LinkedHashMap<String, StringBuilder>();
		StringBuilder returnArgString = new StringBuilder();
		String outputExtension = null;

		// Edge case for single element string, such as export operation
		if (commandList.size() == 1) {
			Pattern pattern = Pattern.compile("format#(\\w*)");
			Matcher matcher = pattern.matcher(commandList.get(0));
			boolean matchFound = matcher.find();
			if (matchFound) {
				outputExtension = matcher.group(1);
			} else {
				outputExtension = _default_export_op_format;
			}
			return new String[] { outputExtension, matcher.replaceAll("") };
		}

		for (String command : commandList) {
			List<String> argList = tokenizeArgs(command);
			for (String token : argList) {
				String commandToken = token; 
				// A trailing '#' such as "-resize#" marks a command with its argument following as
				// separate tokens.
				if (token.startsWith("-") && token.endsWith("#")) {
					commandToken = token.substring(0, token.length() - 1);
				}

				if (token.startsWith(_outputFormatCommand)) {
					outputExtension = token.substring(_outputFormatCommand.length());
					continue;
				} else if (isCommand(commandToken) && !commandMap.containsKey(commandToken)) {
					commandMap.put(commandToken, new StringBuilder(""));
					currentCommand = commandToken;
					continue;
				} else {
					// Without '#', indexOf returns -1 and the whole token becomes the argument of
					// the current command.
					commandArg = token.substring(token.indexOf("#") + 1);

					if (token.indexOf("#") != -1) {
						// command-token combination
						updateCommandMap(commandMap, token.substring(0, token.indexOf("#")), commandArg);
						continue;
					} else {
						// only token update current token
						updateCommandMap(commandMap, currentCommand, commandArg);
					}
				}
			}
		}

		Iterator<Map.Entry<String, StringBuilder>> iter = commandMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, StringBuilder> entry = iter.next();
			String value = entry.getValue().toString().trim();
			// Commands without arguments are kept only if known as no-arg commands; others are
			// dropped silently.
			if (value == null || "".equals(value)) {
				if (noArgCommands.contains(entry.getKey())) {
					returnArgString.append(entry.getKey() + " ");
				}

			} else if (value.matches(".*[xX\\+\\.-]")) {
				returnArgString.append(entry.getKey() + " " + value.substring(0, value.length() - 1) + " ");
			} else {
				returnArgString.append(entry.getKey() + " " + entry.getValue() + " ");
			}
		}

		log.info("<<constructCommand");
        log.debug("parsed command for ImageMagick : " + returnArgString.toString()); 
		outputExtension = outputExtension == null ? _default_export_op_format : outputExtension;
		return new String[] { outputExtension, returnArgString.toString() };
	}

	private static void updateCommandMap(Map<String, StringBuilder> commandMap, String command, String commandArg)
	{
		StringBuilder existingCommandArgs = commandMap.get(command);
		if (existingCommandArgs != null && !"".equals(existingCommandArgs.toString())) {
			// A single separator replaces a trailing one rather than doubling it, e.g. "56x" plus
			// "+" gives "56+".
			if (existingCommandArgs.toString().matches(".*[xX\\+\\.-]$") && commandArg.matches("[xX\\+\\.-]")) {
				commandMap.put(command, existingCommandArgs.deleteCharAt(existingCommandArgs.length() - 1).append(commandArg));
			} else {
				commandMap.put(command, existingCommandArgs.append(commandArg));
			}
		} else {
			commandMap.put(command, new StringBuilder(commandArg));
		}
	}

	private static boolean isCommand(String str)
	{
		// matching -term (-auto-orient) or term:- (watermark:-)
		// trying to accommodate IM, reference http://www.imagemagick.org/Usage/option/
		return (str.matches("-[a-zA-Z-_]*$") || str.matches("[a-zA-Z-]*:-\\s*$")) ? true : false;
	}

	public static List<String> tokenizeArgs(String args) {
		log.debug(">>tokenizeArgs");
		ArrayList<String> argArrayList = new ArrayList<String>();
		// special case
		if (args.indexOf(" ") == -1) {
			argArrayList.add(args);
			return argArrayList;
		}

		// Normal case - has spaces 
		String subStr = null;
		int next = 0; 
		int offset = 0;
		while ((next = args.indexOf(" ", offset)) != -1) {
			subStr = args.substring(offset, next).trim();
			// A token opening a quote is extended to the next quote after the space, keeping a
			// quoted value with one inner space together; more than one inner space is not
			// handled. Without a closing quote the token ends at the space.
			if (subStr.contains("\"") && subStr.indexOf("\"") == subStr.lastIndexOf("\"")) {
				int closing = args.indexOf("\"", next);
				if (closing != -1) {
					next = closing;
					subStr = args.substring(offset, next + 1).trim();
				}
			}
			offset = next + 1;
			if (!"".equals(subStr)) {
				argArrayList.add(subStr);
			}
		}
		if (!"".equals(args.substring(offset, args.length()))) {
			argArrayList.add(args.substring(offset, args.length()));
		}
		log.debug("<<tokenizeArgs");
		return argArrayList;
	}
	
}
