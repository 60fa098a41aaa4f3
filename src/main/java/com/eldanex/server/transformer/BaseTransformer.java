package com.eldanex.server.transformer;

import com.eldanex.common.SystemProperty;
import com.eldanex.transformer.TransformerArgument;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shared helpers for transformers that launch an external command: picking the executable and
 * turning configured arguments into command-line tokens.
 */
public abstract class BaseTransformer implements Transformer {
	private static final Log log = LogFactory.getLog(BaseTransformer.class);

	/**
	 * If on windows, the function will check if we should use a .exe instead of the script
	 * @param configurationAttributesMap - map of attributes the transformer was configured with
	 */
	protected String getPortableExecutable(String defaultExecutable, Map<String, String> configurationAttributesMap) {
		String portableExe = defaultExecutable;

		// If we dont find an exe, we will just return the passed in value
		if (SystemProperty.isWindowsEnv() && !portableExe.endsWith(".exe") && configurationAttributesMap != null && !configurationAttributesMap.isEmpty()) {
			String exe = configurationAttributesMap.get("WINDOWS_EXE");
			if (exe != null) {
				portableExe = exe;
				log.info("Overriding executable to use Windows specific exe");
			}
		}
		return portableExe;
	}

	protected void addCommandArguments(List<String> commandList, List<TransformerArgument> argList) {
		// A null or empty argument list adds nothing, so commandList is left exactly as passed in.
		if (argList == null || argList.isEmpty()) {
			return; // Nothing to do.
		}
		Iterator<TransformerArgument> iter = argList.iterator();
		boolean debug = log.isDebugEnabled();
		if (debug) log.debug("Adding command line arguments...");
		while (iter.hasNext()) {
			TransformerArgument arg = iter.next();
			// Option and value are added as separate tokens, option first; either may be absent,
			// e.g. option "-q" with value "80" adds "-q", "80".
			if (arg.getArgumentOption() != null) {
				commandList.add(arg.getArgumentOption());
				if (debug) log.debug("Added argument option " + arg.getArgumentOption());
			}
			String defaultValue = arg.getDefaultValue();
			// An empty default value is skipped rather than passed as an empty argument.
			if (defaultValue != null && defaultValue.length() > 0) {
				commandList.add(defaultValue);
				if (debug) log.debug("Added argument value " + defaultValue);
			}
		}
	}
}
