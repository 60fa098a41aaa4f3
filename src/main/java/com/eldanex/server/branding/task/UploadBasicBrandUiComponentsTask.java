/*
 * Writes one brand's UI customisation files into a subfolder of the branding directory:
 * branding.html, branding.less, theme.js, and any uploaded images. executeTask first checks that
 * the requested location resolves inside the branding directory and creates the folder if needed.
 * It then generates each text file and copies image bytes, checking every image name with
 * fileInside. Text settings come from BasicBrandConfiguration getters and from a map of byte
 * arrays keyed by token names, decoded with new String. The Less and theme generators each work in
 * two passes that share a map: a variables pass records every resolved value in brandColors or
 * themeColors, and a second pass reads that map, so the variables pass must always run first.
 */
package com.eldanex.server.branding.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.branding.BasicBrandConfiguration;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An instance carries one brand's configuration and target folder. The two colour maps are filled
 * while executeTask generates the files, so their contents reflect the most recent run rather than
 * anything set at construction.
 */
public class UploadBasicBrandUiComponentsTask extends TeamsTask {

	/**
	 * Shared logger; executeTask logs the message of any failure during the file writes before
	 * rethrowing it as a BaseTeamsException.
	 */
	private static Log log = LogFactory.getLog(UploadBasicBrandUiComponentsTask.class);
	/**
	 * Maps token names to raw bytes. Text settings such as colours, sizes, titles and file names
	 * are decoded with new String(bytes), which uses the platform default charset. Image entries
	 * hold file contents and come paired with a separate key holding the file name, for example
	 * faviconImageToken with faviconImageNameToken. A missing key means the setting is not
	 * configured, and each generator turns that into an empty string or a fixed default.
	 */
	private Map<String, byte[]> extendedBrandConfigurations;
	private BasicBrandConfiguration basicBrandConfiguration;
	/**
	 * Name of the brand's subfolder. executeTask resolves it against the branding directory and
	 * rejects it if it leaves that directory; getTitleJsString also inserts it into the favicon
	 * URL of the generated script.
	 */
	private String location;
	private String version;

	/**
	 * Filled by getGlobalVariablesString with each resolved Less value, keyed by the Less variable
	 * name without the @ sign; an empty string marks an unset value. getBrandingFunctionsString
	 * then writes a mixin call only for non-empty entries. Because it calls equals on the
	 * looked-up values, running it before this map is filled throws NullPointerException.
	 */
	private Map<String, String> brandColors;

	/**
	 * Counterpart of brandColors for theme.js: getThemePaletteVariablesString fills it and
	 * getThemeObjectString reads it. Unlike the Less map, sizes are kept without a px suffix, and
	 * the header, home, inspector and results backgrounds keep colour, gradient and image as
	 * separate entries instead of one resolved value.
	 */
	private Map<String, String> themeColors;

	/**
	 * With a null configuration, an empty configuration and an empty token map are created, so
	 * every later token lookup returns null and only defaults and empty values are written.
	 * Otherwise the field refers to the map returned by the configuration's getter, so lookups see
	 * exactly that map's entries. Both colour maps start empty and stay empty until executeTask
	 * runs the generators.
	 */
	public UploadBasicBrandUiComponentsTask(BasicBrandConfiguration basicBrandConfiguration, String location) {
		if (basicBrandConfiguration == null) {
			this.basicBrandConfiguration = new BasicBrandConfiguration();
			this.extendedBrandConfigurations = new HashMap<>();
			// The field keeps the same map instance it hands to the new configuration's setter, so
			// token lookups in this class use that map.
			this.basicBrandConfiguration.setExtendedBrandConfigurations(extendedBrandConfigurations);
		} else {
			this.basicBrandConfiguration = basicBrandConfiguration;
			this.extendedBrandConfigurations = basicBrandConfiguration.getExtendedBrandConfigurations();
		}
		this.location = location;
		this.version = "";

		// Fresh maps per instance; nothing is put into them here, only during generation.
		this.brandColors = new HashMap<>();
		this.themeColors = new HashMap<>();
	}

	/**
	 * Same setup as the two-argument constructor, except that the given version is stored instead
	 * of an empty string.
	 */
	public UploadBasicBrandUiComponentsTask(BasicBrandConfiguration basicBrandConfiguration, String location,
			String version) {
		if (basicBrandConfiguration == null) {
			this.basicBrandConfiguration = new BasicBrandConfiguration();
			this.extendedBrandConfigurations = new HashMap<>();
			this.basicBrandConfiguration.setExtendedBrandConfigurations(extendedBrandConfigurations);
		} else {
			this.basicBrandConfiguration = basicBrandConfiguration;
			this.extendedBrandConfigurations = basicBrandConfiguration.getExtendedBrandConfigurations();
		}
		this.location = location;
		this.version = version;

		this.brandColors = new HashMap<>();
		this.themeColors = new HashMap<>();
	}

	/**
	 * Performs no checks. The location is validated at the start of executeTask instead, before
	 * any folder or file is created.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
	}

	/**
	 * Runs in a fixed order: validate the location, create the folder, write branding.html,
	 * branding.less and theme.js, then write each image that is present. Any exception after the
	 * folder exists, such as an IOException from fileInside or a NullPointerException from a
	 * missing name token, is logged and rethrown as BaseTeamsException with key ComponentMsg65541.
	 * Files written before such a failure stay on disk, since nothing removes them. On success an
	 * empty TaskResult is returned.
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// The location is joined without normalising, so a value such as ../other still yields a
		// File here; isInside below resolves it canonically and rejects it before anything is
		// created.
		File brandLocationDir = new File(AdminImportUtils.getBrandingDirectory(), this.location);
		try {
			// The trailing dot gives a File naming the branding directory itself; getCanonicalPath
			// inside isInside removes the dot, so both sides are compared in the same normalised
			// form.
			File brandingDir = new File(AdminImportUtils.getBrandingDirectory(), ".");
			// A location that resolves to the branding directory itself, such as an empty string
			// or a single dot, passes, because isInside accepts a path equal to the base.
			if (!isInside(brandingDir, brandLocationDir)) {
				throw new BaseTeamsException("message.error.branding.create.dir.failed",
						"Invalid branding location " + this.location);
			}
		} catch (IOException ioe) {
			// getCanonicalPath can fail with IOException; that failure is reported under the same
			// message key as a rejected location, with the I/O message as detail.
			throw new BaseTeamsException("message.error.branding.create.dir.failed", ioe.getMessage());
		}

		try {
			if (!brandLocationDir.exists()) {

				// mkdir creates only the last path element, so a location with several segments,
				// for example a/b, needs folder a to exist already; otherwise mkdir returns false
				// and the exception below is thrown.
				boolean wasCreated = brandLocationDir.mkdir();
				if (!wasCreated) {
					throw new BaseTeamsException("message.error.branding.create.dir.failed",
							"Unable to create branding directory " + brandLocationDir.getAbsolutePath());
				}
			}
		}
		catch (SecurityException se) {
			// SecurityException is unchecked and is raised when a security manager refuses the
			// access; it is wrapped under the same key as a failed mkdir, this time keeping the
			// original exception as cause.
			throw new BaseTeamsException("message.error.branding.create.dir.failed",
					"Unable to create branding directory " + brandLocationDir.getAbsolutePath(), se);
		}
		// Every remaining step shares one catch block, so a failure at any step stops all the
		// writes that follow it.
		try {
			//Unix time appended to the branding.css link as a cache-busting query parameter
			long unixTime = Instant.now().getEpochSecond();

			// These three file names are fixed, so they are joined directly; the image names below
			// are user supplied and go through fileInside instead.
			String brandingHtmlPath = brandLocationDir.toString() + File.separator + "branding.html";
			String brandingHtmlText = "";
			// The inline script is added only when a title or a favicon is configured, which are
			// exactly the cases in which getTitleJsString returns a non-empty function; without
			// that function the ready callback from getReadyJsString would call an undefined
			// setPageTitle.
			if ((this.extendedBrandConfigurations.get("faviconImageToken") != null) || 
					(this.extendedBrandConfigurations.get("titleText") != null)) {
				
				brandingHtmlText += "\n<script type=\"text/javascript\">\n";
				brandingHtmlText += buildJsCode();
				brandingHtmlText +=	"</script>\n";
			}
			// The timestamp becomes a query string on the stylesheet link: if the epoch second
			// were 42, the href would read ./branding.css?42, so each upload produces a different
			// URL and a cached copy is not reused.
			brandingHtmlText += "<link rel=\"stylesheet\" type=\"text/css\" href=\"./branding.css?" + unixTime + "\"/>";
			// theme.js is referenced on every run, since it is always written below, whether or
			// not any theme value is configured.
			brandingHtmlText += "\n<script type=\"text/javascript\" src=\"./theme.js\"></script>";
			
			FileUtils.writeStringToTextFile(brandingHtmlPath, brandingHtmlText);
			
			// buildLessCode fills brandColors as a side effect while building the text, so the map
			// is complete once this write finishes.
			String lessFilePath = brandLocationDir.toString() + File.separator + "branding.less";
			FileUtils.writeStringToTextFile(lessFilePath, buildLessCode());

			// buildThemeCode likewise fills themeColors before reading it; the two maps are
			// independent, so the order of the Less and theme writes does not matter.
			String themeFilePath = brandLocationDir.toString() + File.separator + "theme.js";
			FileUtils.writeStringToTextFile(themeFilePath, buildThemeCode());

			// The header logo's bytes and name both come from the basic configuration. fileInside
			// rejects a name that climbs out of the brand folder, for example ../../x.png, by
			// throwing IOException, which ends in the generic catch.
			if (this.basicBrandConfiguration.getHeaderLogo() != null) {
				File headerLogoImgFile = fileInside(brandLocationDir,
						this.basicBrandConfiguration.getHeaderLogoName());
				// The Commons IO writer stores the raw bytes and creates missing parent folders,
				// so a name with a subfolder such as img/logo.png works as long as fileInside
				// accepts it.
				org.apache.commons.io.FileUtils.writeByteArrayToFile(headerLogoImgFile, this.basicBrandConfiguration.getHeaderLogo());
			}
			
			// The tablet image is tested under LogoTabletImageToken with a capital L, while its
			// name lives under logoTabletImageNameToken. getGlobalVariablesString,
			// getBrandingFunctionsString and getThemePaletteVariablesString use the same
			// spellings, so all of them must change together.
			if (this.extendedBrandConfigurations.get("LogoTabletImageToken") != null) {
				// new String on a missing name entry throws NullPointerException, so every image
				// key must be supplied together with its name key or the whole run fails.
				File logoTabletImgFile = fileInside(brandLocationDir,
						new String(this.extendedBrandConfigurations.get("logoTabletImageNameToken")));
				org.apache.commons.io.FileUtils.writeByteArrayToFile(logoTabletImgFile,
						this.extendedBrandConfigurations.get("LogoTabletImageToken"));
			}

			// The phone logo keys have no Token suffix, unlike the other image keys; the Less and
			// theme generators look them up under the same spellings.
			if (this.extendedBrandConfigurations.get("phoneLogoImage") != null) {
				File logoPhoneImgFile = fileInside(brandLocationDir,
						new String(this.extendedBrandConfigurations.get("phoneLogoImageName")));
				org.apache.commons.io.FileUtils.writeByteArrayToFile(logoPhoneImgFile,
						this.extendedBrandConfigurations.get("phoneLogoImage"));
			}
			// The home screen background is referenced as url('./name') by @home-background-image,
			// so the name written here must match the one the Less pass reads from the same
			// getter.
			if (this.basicBrandConfiguration.getHomescreenBg() != null) {
				File homescreenBgImgFile = fileInside(brandLocationDir,
						this.basicBrandConfiguration.getHomescreenBgName());
				org.apache.commons.io.FileUtils.writeByteArrayToFile(homescreenBgImgFile, this.basicBrandConfiguration.getHomescreenBg());
			}
			// The hero image doubles as the header background in both outputs, referenced under
			// the file name written here.
			if (this.basicBrandConfiguration.getHeroImage() != null) {
				File heroImageFile = fileInside(
						brandLocationDir, this.basicBrandConfiguration.getHeroImageName());
				org.apache.commons.io.FileUtils.writeByteArrayToFile(heroImageFile, this.basicBrandConfiguration.getHeroImage());
			}
			// Written under the same name that the inline script puts into the shortcut icon link
			// and that theme.js stores as page.favicon.
			if (this.extendedBrandConfigurations.get("faviconImageToken") != null) {
				File faviconImageFile = fileInside(brandLocationDir, new String(this.extendedBrandConfigurations
						.get("faviconImageNameToken")));
				org.apache.commons.io.FileUtils.writeByteArrayToFile(faviconImageFile, this.extendedBrandConfigurations
						.get("faviconImageToken"));
			}
			// The results and inspector background images are referenced from branding.less as
			// url('./name'), using the name entries read here, so both places must use the same
			// keys.
			if (this.extendedBrandConfigurations.get("resultsViewsImageToken") != null) {
				File resultsViewsImageFile = fileInside(brandLocationDir, new String(this.extendedBrandConfigurations
						.get("resultsViewsImageNameToken")));
				org.apache.commons.io.FileUtils.writeByteArrayToFile(resultsViewsImageFile, this.extendedBrandConfigurations
						.get("resultsViewsImageToken"));
			}
			// Same pattern as the results image: the bytes key decides whether the file is
			// written, and the name key decides its file name.
			if (this.extendedBrandConfigurations.get("inspectorViewsImageToken") != null) {
				File inspectorViewsImageFile = fileInside(brandLocationDir, new String(this.extendedBrandConfigurations
						.get("inspectorViewsImageNameToken")));
				org.apache.commons.io.FileUtils.writeByteArrayToFile(inspectorViewsImageFile, this.extendedBrandConfigurations
						.get("inspectorViewsImageToken"));
			}
			
		} catch (Exception e) {
			// Only the message goes to the log; the full stack trace is printed to standard error
			// by the next call.
			log.error(e.getMessage());
			e.printStackTrace();
			// The new exception carries the message string but not the original exception, so
			// callers see only that text.
			throw new BaseTeamsException("ComponentMsg65541", e.getMessage());
		}
		// The result carries no data; success is signalled only by returning without an exception.
		return new TaskResult();
	}

	/**
	 * Compares canonical paths, which resolve dot segments and symbolic links, before a prefix
	 * test. The separator is appended to the base first so that a sibling with a shared prefix is
	 * rejected. Example: with base /data/brand, /data/brand/a passes through the prefix test,
	 * /data/brand itself passes through the equals test, and /data/branding fails because it does
	 * not start with /data/brand/.
	 */
	private static boolean isInside(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// A base that already ends in the separator, such as the filesystem root /, is used
		// unchanged so the prefix never gets a doubled separator that no path could match.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * Builds the file as the base path, a separator and the name, and rejects it when its
	 * canonical form leaves baseDir. Example: name logo.png gives <dir>/logo.png and is returned;
	 * name ../secret.png resolves to the parent folder and throws IOException, which executeTask
	 * turns into a BaseTeamsException.
	 */
	private static File fileInside(File baseDir, String name) throws IOException {
		File file = new File(baseDir.toString() + File.separator + name);
		if (!isInside(baseDir, file)) {
			throw new IOException("File name is outside the branding directory: " + name);
		}
		return file;
	}
	
	//All JavaScript snippets start with a tab and end with a new line character.
	private String buildJsCode() {
		// Concatenates the setPageTitle definition and the ready callback that calls it; each
		// piece is already tab-indented and newline-terminated, so they join without separators.
		StringBuilder builder = new StringBuilder();

		//Function to set title and favicon image
		builder.append(getTitleJsString());
		//OTUI JS ready function that calls the above function
		builder.append(getReadyJsString());
		return builder.toString();
	}

	/**
	 * Returns an empty string when neither title nor favicon is set, so a caller may append the
	 * result unconditionally. Otherwise it writes a setPageTitle function whose body holds one
	 * statement per configured item. It reads only extendedBrandConfigurations and location, so it
	 * does not depend on executeTask having run.
	 */
	public String getTitleJsString() {
		StringBuilder builder = new StringBuilder();
		if ((this.extendedBrandConfigurations.get("titleText") == null) && 
				(this.extendedBrandConfigurations.get("faviconImageToken") == null)) {
			return "";
		}
		builder.append("\tfunction setPageTitle() {\n");
		
		// The replacements run in order: backslashes first, so the backslashes added for quotes
		// are not doubled again, then double quotes, then </ so the text cannot close the
		// surrounding script element. Example: the title A"B</i> becomes A\"B<\/i> inside the
		// literal.
		if (this.extendedBrandConfigurations.get("titleText") != null) {
			//Escaped so the title stays inside the JavaScript string literal
			builder.append("\t\tdocument.title = \""
					+ new String(this.extendedBrandConfigurations.get("titleText")).replace("\\", "\\\\")
							.replace("\"", "\\\"").replace("</", "<\\/") + "\";\n");
		}
		if (this.extendedBrandConfigurations.get("faviconImageToken") != null) {
			// The assignment inside the condition both stores the matched element and tests it, so
			// a page without a shortcut icon link is left unchanged instead of failing on a null
			// element.
			builder.append("\t\tif (link = document.querySelector('link[rel=\"shortcut icon\"]')) {\n");
			// The href is built as ./branding/<location>/<name>. The name is escaped for a
			// single-quoted literal: backslash first, then apostrophe, then </. Example: with
			// location acme and name fav'1.ico the statement reads link.setAttribute('href',
			// './branding/acme/fav\'1.ico'). The location is inserted unchanged.
			builder.append("\t\t\tlink.setAttribute('href', './branding/" + this.location + "/"
					+ new String(this.extendedBrandConfigurations.get("faviconImageNameToken")).replace("\\", "\\\\")
							.replace("'", "\\'").replace("</", "<\\/") + "');\n");
			builder.append("\t\t}\n");
		}
		builder.append("\t}\n");
		return builder.toString();
	}

	/**
	 * Registers a callback on otui.ready that calls setPageTitle. It contains no definition of
	 * that function, so it relies on getTitleJsString having written one into the same script, as
	 * buildJsCode does.
	 */
	public String getReadyJsString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\totui.ready(function() {\n");
		builder.append("\t\tsetPageTitle();\n");
		builder.append("\t});\n");
		return builder.toString();
	}

	/**
	 * Produces branding.less in two parts: variable declarations from getGlobalVariablesString,
	 * then mixin calls from getBrandingFunctionsString. The call order is required, because the
	 * first call fills brandColors and the second reads it.
	 */
	private String buildLessCode() {
		StringBuilder builder = new StringBuilder();
		builder.append("// Import the branding helpers so we can use them in this file.\n");
		// A reference import makes the helper mixins in brand-functions.less, one folder up from
		// the brand folder, available without emitting that file's own rules into the compiled
		// output.
		builder.append("@import (reference) \"../brand-functions.less\";\n\n");
		builder.append("// Global variables\n");
		builder.append(getGlobalVariablesString() + "\n");

		builder.append("\n/************************\n");
		builder.append("	Branding functions...\n");
		builder.append(" ************************/\n");
		builder.append(getBrandingFunctionsString());
		
		return builder.toString();
	}
	
	/**
	 * Produces theme.js: palette constants first, then a Theme object literal.
	 * getThemePaletteVariablesString must run before getThemeObjectString because it fills
	 * themeColors, which the second call reads.
	 */
	private String buildThemeCode() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("// Palette variables\n");
		builder.append(getThemePaletteVariablesString() + "\n");
		builder.append("// Theme object\n");
		builder.append(getThemeObjectString());

		return builder.toString();
	}

	/**
	 * Emits one Less variable per setting, grouped in commented sections, and records each
	 * resolved value in brandColors under the variable name. Most settings follow one pattern: the
	 * token's text if present, otherwise an empty string, and the declaration is written either
	 * way. Sizes get a px suffix or a fixed default, a few backgrounds fall back from image to
	 * colour to gradient, and some variables are fixed references to other variables. The text is
	 * returned with one extra trailing newline.
	 */
	private String getGlobalVariablesString() {
		StringBuilder globalVariablesBuilder = new StringBuilder();
		// color is reused for every setting and reassigned in each branch before it is written, so
		// each setting uses its own value rather than the previous one's.
		String color = "";
		// Hold derived hover values; only the results and inspector icon blocks and the primary
		// button hover block assign them.
		String colorLightened = "";
		String colorDarkened = "";

		globalVariablesBuilder.append("//Color scheme variables\n");
		//@primary-color
		if (this.basicBrandConfiguration.getPrimaryColor() != null) {
			color = this.basicBrandConfiguration.getPrimaryColor();
		} else {
			color = "";
		}
		// Example: a primary colour #0055aa gives @primary-color: #0055aa; and a null one gives
		// @primary-color: ; together with an empty brandColors entry, which later suppresses the
		// aliases and any call that tests it.
		globalVariablesBuilder.append("@primary-color: " + color + ";\n");
		this.brandColors.put("primary-color", color);
		//@secondary-color
		if (this.basicBrandConfiguration.getSecondaryColor() != null) {
			color = this.basicBrandConfiguration.getSecondaryColor();
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@secondary-color: " + color + ";\n");
		this.brandColors.put("secondary-color", color);
		//@application-text-color
		if (this.extendedBrandConfigurations.get("colorSchemeTextColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("colorSchemeTextColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@application-text-color: " + color + ";\n");
		this.brandColors.put("application-text-color", color);
		//@application-background-color
		if (this.extendedBrandConfigurations.get("colorSchemeBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("colorSchemeBgColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@application-background-color: " + color + ";\n");
		this.brandColors.put("application-background-color", color);
		
		/* BRANDING HELPERS ARE DEPRECATED BUT NEED TO BE IN HERE FOR BACKWARDS COMPATIBILITY */
		globalVariablesBuilder.append("//These are only necessary for backwards compatibility\n");
		// These aliases are declared only for non-empty colours, so @color and @accent are absent
		// entirely when the matching colour is unset. The lookups cannot return null because both
		// keys were put just above.
		if (!this.brandColors.get("primary-color").equals("")) {
			globalVariablesBuilder.append("@color: @primary-color;\n");
		}
		if (!this.brandColors.get("secondary-color").equals("")) {
			globalVariablesBuilder.append("@accent: @secondary-color;\n");
		}

		globalVariablesBuilder.append("//These define colors for icons based from primary/secondary colors\n");
		//@icons-color-primary
		if (this.extendedBrandConfigurations.get("colorSchemePrimaryColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("colorSchemePrimaryColorFilterToken"));
			globalVariablesBuilder.append("@icons-color-primary: " + color + ";\n");
			this.brandColors.put("icons-color-primary", color);
		}
		//@icons-color-primary-lighten
		if (this.extendedBrandConfigurations.get("colorSchemePrimaryColorLightenedFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("colorSchemePrimaryColorLightenedFilterToken"));
			globalVariablesBuilder.append("@icons-color-primary-lighten: " + color + ";\n");
			this.brandColors.put("icons-color-primary-lighten", color);
		}
		//@icons-color-secondary
		if (this.extendedBrandConfigurations.get("colorSchemeSecondaryColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("colorSchemeSecondaryColorFilterToken"));
			globalVariablesBuilder.append("@icons-color-secondary: " + color + ";\n");
			this.brandColors.put("icons-color-secondary", color);
		}
		//@icons-color-white
		globalVariablesBuilder.append("@icons-color-white: invert(99%) sepia(99%) saturate(1%) hue-rotate(316deg) brightness(103%) contrast(100%);\n");
		

		globalVariablesBuilder.append("\n//Logo variables\n");
		// @header-logo, @header-logo-width, @header-logo-height
		if ((basicBrandConfiguration.getHeaderLogo() != null)) {
			// The url names the same file that executeTask writes into the brand folder, using the
			// same getter for the name.
			globalVariablesBuilder.append("@header-logo: url('./" + this.basicBrandConfiguration.getHeaderLogoName() + "');\n");
			if (this.extendedBrandConfigurations.get("logoDesktopWidthToken") != null) {
				globalVariablesBuilder.append("@header-logo-width: "
						+ new String(this.extendedBrandConfigurations.get("logoDesktopWidthToken")) + "px;\n");
			} else {
				globalVariablesBuilder.append("@header-logo-width: 'auto';\n");
			}

			if (this.extendedBrandConfigurations.get("logoDesktopHeightToken") != null) {
				globalVariablesBuilder.append("@header-logo-height: "
						+ new String(this.extendedBrandConfigurations.get("logoDesktopHeightToken")) + "px;\n");
			} else {
				globalVariablesBuilder.append("@header-logo-height: 'auto';\n");
			}
		}

		//@header-logo-tablet, @header-logo-tablet-width, @header-logo-tablet-height
		if (this.extendedBrandConfigurations.get("LogoTabletImageToken") != null) {
			globalVariablesBuilder.append("@header-logo-tablet: url('./"
					+ new String(this.extendedBrandConfigurations.get("logoTabletImageNameToken")) + "');\n");
			if (this.extendedBrandConfigurations.get("logoTabletWidthToken") != null) {
				globalVariablesBuilder.append("@header-logo-tablet-width: "
						+ new String(this.extendedBrandConfigurations.get("logoTabletWidthToken")) + "px;\n");
			} else {
				globalVariablesBuilder.append("@header-logo-tablet-width: 'auto';\n");
			}

			if (this.extendedBrandConfigurations.get("logoTabletHeightToken") != null) {
				globalVariablesBuilder.append("@header-logo-tablet-height: "
						+ new String(this.extendedBrandConfigurations.get("logoTabletHeightToken")) + "px;\n");
			} else {
				globalVariablesBuilder.append("@header-logo-tablet-height: 'auto';\n");
			}
		}

		//@header-logo-phone, @header-logo-phone-width, @header-logo-phone-height
		if (this.extendedBrandConfigurations.get("phoneLogoImage") != null) {
			globalVariablesBuilder.append("@header-logo-phone: url('./"
					+ new String(this.extendedBrandConfigurations.get("phoneLogoImageName")) + "');\n");
			if (this.extendedBrandConfigurations.get("phoneLogoWidth") != null) {
				globalVariablesBuilder.append("@header-logo-phone-width: "
						+ new String(this.extendedBrandConfigurations.get("phoneLogoWidth")) + "px;\n");
			} else {
				globalVariablesBuilder.append("@header-logo-phone-width: 'auto';\n");
			}

			if (this.extendedBrandConfigurations.get("phoneLogoHeight") != null) {
				globalVariablesBuilder.append("@header-logo-phone-height: "
						+ new String(this.extendedBrandConfigurations.get("phoneLogoHeight")) + "px;\n");
			} else {
				globalVariablesBuilder.append("@header-logo-phone-height: 'auto';\n");
			}
		}


		globalVariablesBuilder.append("\n//Header variables\n");
		//@header-icons-color
		if (this.extendedBrandConfigurations.get("headerIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("headerIconsColorFilterToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@header-icons-color: " + color + ";\n");
		this.brandColors.put("header-icons-color", color);

		//@header-background
		if (this.basicBrandConfiguration.getHeroImage() != null) {
			globalVariablesBuilder.append("@header-background: url('./" + this.basicBrandConfiguration.getHeroImageName() + "');\n");
			this.brandColors.put("header-background", this.basicBrandConfiguration.getHeroImageName());
		} else {
			// @header-background color or gradient
			color = "";
			if ((basicBrandConfiguration.getHeaderBgColor() != null) && (!this.basicBrandConfiguration.getHeaderBgColor().equals(""))) {
				color = this.basicBrandConfiguration.getHeaderBgColor();
			} else {
				if (this.extendedBrandConfigurations.get("headerBgGradientToken") != null) {
					color = new String(this.extendedBrandConfigurations.get("headerBgGradientToken"));
				}
			}
			globalVariablesBuilder.append("@header-background: " + color + ";\n");
			this.brandColors.put("header-background", color);
			// The extra blank line is written only in the non-image branch; it changes layout
			// only.
			globalVariablesBuilder.append("\n");
		}

		globalVariablesBuilder.append("\n//Home screen variables\n");
		//@home-icons-color
		if (this.extendedBrandConfigurations.get("homescreenIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("homescreenIconsColorFilterToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@home-icons-color: " + color + ";\n");
		this.brandColors.put("home-icons-color", color);
		//@home-background-image
		if (this.basicBrandConfiguration.getHomescreenBg() != null) {
			globalVariablesBuilder.append("@home-background-image: url('./" + this.basicBrandConfiguration.getHomescreenBgName() + "');\n");
			this.brandColors.put("home-background-image", this.basicBrandConfiguration.getHomescreenBgName());
		} else {
			globalVariablesBuilder.append("@home-background-image: '';\n");
		}
		//@home-background-color
		if ((this.basicBrandConfiguration.getHomescreenDefaultColor() != null) && (!this.basicBrandConfiguration.getHomescreenDefaultColor().equals(""))) {
			color = this.basicBrandConfiguration.getHomescreenDefaultColor();
		} else {
			if (this.extendedBrandConfigurations.get("homeScreenBgGradientToken") != null) {
				color = new String(this.extendedBrandConfigurations.get("homeScreenBgGradientToken"));
			} else {
				color = "";
			}
		}
		globalVariablesBuilder.append("@home-background-color: " + color + ";\n");
		this.brandColors.put("home-background-color", color);
		
		globalVariablesBuilder.append("\n//Main menu variables\n");
		//@main-menu-text-color
		if (this.extendedBrandConfigurations.get("mainMenuTextColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("mainMenuTextColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@main-menu-text-color: " + color + ";\n");
		this.brandColors.put("main-menu-text-color", color);

		//@main-menu-icons-color	
		if (this.extendedBrandConfigurations.get("mainMenuIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("mainMenuIconsColorFilterToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@main-menu-icons-color: " + color + ";\n");
		this.brandColors.put("main-menu-icons-color", color);
		
		//@main-menu-background-color color or gradient
		color = "";
		if ((this.extendedBrandConfigurations.get("mainMenuBgColorToken") != null)) {
			color = new String(this.extendedBrandConfigurations.get("mainMenuBgColorToken"));
		} 		
		if (color.equals("")) {
			if (this.extendedBrandConfigurations.get("mainMenuBgGradientToken") != null) {
				color = new String(this.extendedBrandConfigurations.get("mainMenuBgGradientToken"));
			}
		}
		globalVariablesBuilder.append("@main-menu-background-color: " + color + ";\n");
		this.brandColors.put("main-menu-background-color", color);

		globalVariablesBuilder.append("\n//Results views variables\n");
		//@results-view-icons-color and @results-view-icons-hover-color
		if (this.extendedBrandConfigurations.get("resultsViewsIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("resultsViewsIconsColorFilterToken"));
			colorLightened = new String(this.extendedBrandConfigurations.get("resultsViewsIconsColorLightenedFilterToken"));
		} else {
			color = "";
			colorLightened = "";
		}
		globalVariablesBuilder.append("@results-view-icons-color: " + color + ";\n");
		globalVariablesBuilder.append("@results-view-icons-hover-color: " + colorLightened + ";\n");
		this.brandColors.put("results-view-icons-color", color);

		// @results-view-background: color or image or gradient
		if (this.extendedBrandConfigurations.get("resultsViewsImageToken") != null) {
			globalVariablesBuilder.append("@results-view-background: url('./"
					+ new String(this.extendedBrandConfigurations.get("resultsViewsImageNameToken")) + "');\n");
			this.brandColors.put("results-view-background",
					new String(this.extendedBrandConfigurations.get("resultsViewsImageNameToken")));
		} else {
			color = "";
			if ((this.extendedBrandConfigurations.get("resultsViewsBgColorToken") != null)) {
				color = new String(this.extendedBrandConfigurations.get("resultsViewsBgColorToken"));
			}			
			if (color.equals("")) {
				if ((this.extendedBrandConfigurations.get("resultsViewsBgGradientToken") != null)) {
					color = new String(this.extendedBrandConfigurations.get("resultsViewsBgGradientToken"));
				}
			}
			globalVariablesBuilder.append("@results-view-background: " + color + ";\n");
			this.brandColors.put("results-view-background", color);
		}


		globalVariablesBuilder.append("\n//Inspector views variables\n");
		//@inspector-icons-color @inspector-icons-hover-color
		if (this.extendedBrandConfigurations.get("inspectorViewsIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("inspectorViewsIconsColorFilterToken"));
			colorLightened = new String(this.extendedBrandConfigurations.get("inspectorViewsIconsColorLightenedFilterToken"));
		} else {
			color = "";
			colorLightened = "";
		}
		globalVariablesBuilder.append("@inspector-icons-color: " + color + ";\n");
		globalVariablesBuilder.append("@inspector-icons-hover-color: " + colorLightened + ";\n");
		this.brandColors.put("inspector-icons-color", color);
		
		// @inspector-background - either color or image or gradient
		if (this.extendedBrandConfigurations.get("inspectorViewsImageToken") != null) {
			globalVariablesBuilder.append("@inspector-background: url('./"
					+ new String(this.extendedBrandConfigurations.get("inspectorViewsImageNameToken")) + "');\n");
			this.brandColors.put("inspector-background",
					new String(this.extendedBrandConfigurations.get("inspectorViewsImageNameToken")));
		} else {
			color = "";
			if ((this.extendedBrandConfigurations.get("inspectorViewsBgColorToken") != null)) {
				color = new String(this.extendedBrandConfigurations.get("inspectorViewsBgColorToken"));
			}
			if (color.equals("")) {
				if ((this.extendedBrandConfigurations.get("inspectorViewsBgGradientToken") != null)) {
					color = new String(this.extendedBrandConfigurations.get("inspectorViewsBgGradientToken"));
				}
			}
			globalVariablesBuilder.append("@inspector-background: " + color + ";\n");
			this.brandColors.put("inspector-background", color);
		}

		globalVariablesBuilder.append("\n//Lists variables\n");
		//@list-hover - hover color for list
		if (this.extendedBrandConfigurations.get("listsHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("listsHoverColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@list-hover-color: " + color + ";\n");
		this.brandColors.put("list-hover-color", color);
		//@list-selected - selected color for list
		if (this.extendedBrandConfigurations.get("listsSelectionColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("listsSelectionColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@list-selected-color: " + color + ";\n");
		this.brandColors.put("list-selected-color", color);		
		
		// Both branches declare the same list variables. Without a selected colour they all point
		// straight at the plain variables; with one, hover-on-selected is darkened 10% and the two
		// lighten variables are lightened 5% and 10%, so the Less colour functions only receive a
		// configured colour. Example: a selected colour #336699 gives @lighten-selected-bg:
		// lighten(@list-selected-color, 5%);.
		if (this.brandColors.get("list-selected-color").equals("")) {
			globalVariablesBuilder.append("@list-use-custom: true;\n" + 
										  "@list-hover-bg-color: @list-hover-color;\n" +
										  "@list-hover-border-color: @list-hover-color;\n" +
										  "@list-selected-bg-color: @list-selected-color;\n" +
										  "@list-selected-border-color: @list-selected-color;\n" +
										  "@list-selected-hover-bg-color: @list-selected-color;\n" +
										  "@list-active-bg-color: @list-selected-color;\n" +
										  "@list-active-border-color: @list-selected-color;\n" +
										  "@lighten-selected-bg: @list-selected-color;\n"+
										  "@lighten-selected-border: @list-selected-color;\n");

		} else {
			globalVariablesBuilder.append("@list-use-custom: true;\n" + 
										  "@list-hover-bg-color: @list-hover-color;\n" +
										  "@list-hover-border-color: @list-hover-color;\n" +
										  "@list-selected-bg-color: @list-selected-color;\n" +
										  "@list-selected-border-color: @list-selected-color;\n" +
										  "@list-selected-hover-bg-color: darken(@list-selected-color, 10%);\n" +
										  "@list-active-bg-color: @list-selected-color;\n" +
										  "@list-active-border-color: @list-selected-color;\n" +
										  "@lighten-selected-bg: lighten(@list-selected-color, 5%);\n"+
										  "@lighten-selected-border: lighten(@list-selected-color, 10%);\n");
		}
		

		globalVariablesBuilder.append("\n//Tables variables\n");
		//@table-icons-color - color for table icons
		if (this.extendedBrandConfigurations.get("tablesIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tablesIconsColorFilterToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@table-icons-color: " + color + ";\n");
		this.brandColors.put("table-icons-color", color);
		
		//@table-border - color used for table borders
		if (this.extendedBrandConfigurations.get("tablesBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tablesBorderColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@table-border-color: " + color + ";\n");
		this.brandColors.put("table-border-color", color);

		
		//@table-header-background-color
		if (this.extendedBrandConfigurations.get("tablesHeaderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tablesHeaderColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@table-header-background-color: " + color + ";\n");
		this.brandColors.put("table-header-background-color", color);
		
		//@table-body-background-color
		if (this.extendedBrandConfigurations.get("tablesBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tablesBgColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@table-body-background-color: " + color + ";\n");
		this.brandColors.put("table-body-background-color", color);
		
		//@table-body-list-hover-color
		if (this.extendedBrandConfigurations.get("tablesHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tablesHoverColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@table-body-list-hover-color: " + color + ";\n");
		this.brandColors.put("table-body-list-hover-color", color);

		//@table-body-list-selection-color - selection color for table rows
		if (this.extendedBrandConfigurations.get("tablesSelectionColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tablesSelectionColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@table-body-list-selection-color: " + color + ";\n");
		this.brandColors.put("table-body-list-selection-color", color);
		

		globalVariablesBuilder.append("\n//Accordion menu variables\n");
		//@accordion-icons-color
		if (this.extendedBrandConfigurations.get("accordionMenuIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("accordionMenuIconsColorFilterToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@accordion-icons-color: " + color + ";\n");
		this.brandColors.put("accordion-icons-color", color);

		//@accordion-header-background-color AKA accordion-header-color
		if (this.extendedBrandConfigurations.get("accordionMenuHeaderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("accordionMenuHeaderColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@accordion-header-background-color: " + color + ";\n");
		this.brandColors.put("accordion-header-background-color", color);

		//@accordion-header-hover-background-color AKA accordion-header-hover-color
		if (this.extendedBrandConfigurations.get("accordionMenuHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("accordionMenuHoverColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@accordion-header-hover-background-color: " + color + ";\n");
		this.brandColors.put("accordion-header-hover-background-color", color);

		//@accordion-body-background-color AKA accordion-body-color
		if (this.extendedBrandConfigurations.get("accordionMenuBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("accordionMenuBgColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@accordion-body-background-color: " + color + ";\n");
		this.brandColors.put("accordion-body-background-color", color);

		//@accordion-header-selected-color  -- ALSO selected color
		if (this.extendedBrandConfigurations.get("accordionMenuSelectionColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("accordionMenuSelectionColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@accordion-header-selected-color: " + color + ";\n");
		this.brandColors.put("accordion-header-selected-color", color);

		// Modal colours are plain lookups; of the three, only the body colour gates the extra
		// border, hover and notification calls.
		globalVariablesBuilder.append("\n//Modal windows variables\n");

		// @modal-header-background-color
		if (this.extendedBrandConfigurations.get("modalWindowsHeaderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("modalWindowsHeaderColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@modal-header-background-color: " + color + ";\n");
		this.brandColors.put("modal-header-background-color", color);
	
		// @modal-footer-background-color
		if (this.extendedBrandConfigurations.get("modalWindowsFooterColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("modalWindowsFooterColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@modal-footer-background-color: " + color + ";\n");
		this.brandColors.put("modal-footer-background-color", color);

		// @modal-body-background-color
		if (this.extendedBrandConfigurations.get("modalWindowsBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("modalWindowsBgColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@modal-body-background-color: " + color + ";\n");
		this.brandColors.put("modal-body-background-color", color);

		// These derived values refer to other variables rather than copying text, so they follow
		// the secondary and application background colours. They are always declared but used only
		// by calls that getBrandingFunctionsString writes when a modal body colour is set.
		globalVariablesBuilder.append("@modal-border: @secondary-color 1px solid;\n" + 
									  "@hover-background: @application-background-color;\n"+
									  "@notifications-background-color: @application-background-color; //Notifications variables\n");

		globalVariablesBuilder.append("\n//Action bar variables\n");
		// @action-bar-icons-color
		if (this.extendedBrandConfigurations.get("actionBarIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("actionBarIconsColorFilterToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@action-bar-icons-color: " + color + ";\n");
		this.brandColors.put("action-bar-icons-color", color);

		// @action-bar-background
		if (this.extendedBrandConfigurations.get("actionBarBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("actionBarBgColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@action-bar-background: " + color + ";\n");
		this.brandColors.put("action-bar-background", color);

		// @action-bar-hover-color
		if (this.extendedBrandConfigurations.get("actionBarHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("actionBarHoverColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@action-bar-hover-color: " + color + ";\n");
		this.brandColors.put("action-bar-hover-color", color);

		// @action-bar-selected-color
		if (this.extendedBrandConfigurations.get("actionBarSelectionColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("actionBarSelectionColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@action-bar-selected-color: " + color + ";\n");
		this.brandColors.put("action-bar-selected-color", color);

		// Always declared; used by the border and text calls that are written only together with
		// an action bar background.
		globalVariablesBuilder.append("@action-bar-border: @secondary-color 1px solid;\n" + 
									  "@action-bar-text-color: @application-text-color;\n");


		globalVariablesBuilder.append("\n//Paging bar variables\n");
		//@paging-icons-color - color for paging bar icons
		if (this.extendedBrandConfigurations.get("pagingBarIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("pagingBarIconsColorFilterToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@paging-icons-color: " + color + ";\n");
		this.brandColors.put("paging-icons-color", color);
		
		//@paging-background
		if (this.extendedBrandConfigurations.get("pagingBarBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("pagingBarBgColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@paging-background: " + color + ";\n");
		this.brandColors.put("paging-background", color);
		
		//@paging-hover-color
		if (this.extendedBrandConfigurations.get("pagingBarHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("pagingBarHoverColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@paging-hover-color: " + color + ";\n");
		this.brandColors.put("paging-hover-color", color);
		
		//@paging-selection-color
		if (this.extendedBrandConfigurations.get("pagingBarSelectionColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("pagingBarSelectionColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@paging-selection-color: " + color + ";\n");
		this.brandColors.put("paging-selection-color", color);

		// Used by .set-paging-text-color, which is written only together with a paging background.
		globalVariablesBuilder.append("@paging-text-color: @application-text-color;\n");

		globalVariablesBuilder.append("\n//Assets variables\n");
		globalVariablesBuilder.append("//Normal state\n");
		//@asset-border-size
		if (this.extendedBrandConfigurations.get("assetsNormalBorderWidthToken") != null) {
			globalVariablesBuilder.append("@asset-border-size: "
					+ new String(this.extendedBrandConfigurations.get("assetsNormalBorderWidthToken")) + "px;\n");
		} else {
			globalVariablesBuilder.append("@asset-border-size: 1px;\n");
		}
		
		//@asset-border
		if (this.extendedBrandConfigurations.get("assetsNormalBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsNormalBorderColorToken"));
		} else {
			color = "";
		}
		// The border combines colour, size variable and style in one shorthand. With no colour
		// configured it still reads @asset-border:  @asset-border-size solid; but the empty
		// brandColors entry keeps .set-asset-border from being called.
		globalVariablesBuilder.append("@asset-border: " + color + " @asset-border-size solid;\n");
		this.brandColors.put("asset-border", color);
		
		//@asset-box-shadow-size
		globalVariablesBuilder.append("@asset-box-shadow-size: 0 0 5px;\n");
		//@asset-box-shadow-color
		if (this.extendedBrandConfigurations.get("assetsNormalShadowColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsNormalShadowColorToken"));
		} else {
			color = "";
		}
		// Shadow sizes are fixed literals; only the shadow colours come from configuration and
		// decide whether the shadow calls are written.
		globalVariablesBuilder.append("@asset-box-shadow-color: " + color + ";\n");
		this.brandColors.put("asset-box-shadow-color", color);
		
		//@asset-rendition-background-color
		if (this.extendedBrandConfigurations.get("assetsNormalImageBackfillColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsNormalImageBackfillColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@asset-rendition-background-color: " + color + ";\n");
		this.brandColors.put("asset-rendition-background-color", color);
		
		//@asset-metadata-background-color
		if (this.extendedBrandConfigurations.get("assetsNormalBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsNormalBgColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@asset-metadata-background-color: " + color + ";\n");
		this.brandColors.put("asset-metadata-background-color", color);

		globalVariablesBuilder.append("\n//Hover state\n");
		//@asset-border-hover-size
		if (this.extendedBrandConfigurations.get("assetsHoverBorderWidthToken") != null) {
			// Hover border width works like the normal one: token text plus px, or 1px by default.
			globalVariablesBuilder.append("@asset-border-hover-size: "
					+ new String(this.extendedBrandConfigurations.get("assetsHoverBorderWidthToken")) + "px;\n");
		} else {
			globalVariablesBuilder.append("@asset-border-hover-size: 1px;\n");
		}
		
		//@asset-border-hover
		if (this.extendedBrandConfigurations.get("assetsHoverBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsHoverBorderColorToken"));
		} else {
			color = "";
		}
		// Same shorthand as the normal border, built on the hover size variable.
		globalVariablesBuilder.append("@asset-border-hover: " + color + " @asset-border-hover-size solid;\n");
		this.brandColors.put("asset-border-hover", color);
		
		//@asset-box-shadow-hover-size
		globalVariablesBuilder.append("@asset-box-shadow-hover-size: 0 0 15px;\n");
		//@asset-box-shadow-hover-color
		if (this.extendedBrandConfigurations.get("assetsHoverShadowColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsHoverShadowColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@asset-box-shadow-hover-color: " + color + ";\n");
		this.brandColors.put("asset-box-shadow-hover-color", color);
		
		//@asset-rendition-hover-background-color
		if (this.extendedBrandConfigurations.get("assetsHoverImageBackfillColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsHoverImageBackfillColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@asset-rendition-hover-background-color: " + color + ";\n");
		this.brandColors.put("asset-rendition-hover-background-color", color);

		//@asset-metadata-hover-background-color
		if (this.extendedBrandConfigurations.get("assetsHoverBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsHoverBgColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@asset-metadata-hover-background-color: " + color + ";\n");
		this.brandColors.put("asset-metadata-hover-background-color", color);
		
		globalVariablesBuilder.append("\n//Selection state\n");
		//@asset-border-selected-size
		if (this.extendedBrandConfigurations.get("assetsSelectionBorderWidthToken") != null) {
			// The selected border is the only asset border with a 2px default.
			globalVariablesBuilder.append("@asset-border-selected-size: "
					+ new String(this.extendedBrandConfigurations.get("assetsSelectionBorderWidthToken")) + "px;\n");
		} else {
			globalVariablesBuilder.append("@asset-border-selected-size: 2px;\n");
		}
		//@asset-border-selected
		if (this.extendedBrandConfigurations.get("assetsSelectionBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsSelectionBorderColorToken"));
		} else {
			color = "";
		}
		// Same shorthand again, built on the selected size variable; an empty colour keeps
		// .set-asset-selected-border out.
		globalVariablesBuilder.append("@asset-border-selected: " + color + " @asset-border-selected-size solid;\n");
		this.brandColors.put("asset-border-selected", color);
				
		//@asset-box-shadow-selected-size
		globalVariablesBuilder.append("@asset-box-shadow-selected-size: 0 0 15px;\n");
		//@asset-box-shadow-selected-color
		if (this.extendedBrandConfigurations.get("assetsSelectionShadowColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsSelectionShadowColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@asset-box-shadow-selected-color: " + color + ";\n");
		this.brandColors.put("asset-box-shadow-selected-color", color);
		
		// The selected-hover shadow has a fixed size and uses the secondary colour; it is consumed
		// only by the call written when a selected shadow colour is set.
		globalVariablesBuilder.append("@asset-box-shadow-selected-hover-size: 0 0 15px;\n"+
									  "@asset-box-shadow-selected-hover-color: @secondary-color;\n");
		
		//@asset-rendition-selected-background-color
		if (this.extendedBrandConfigurations.get("assetsSelectionImageBackfillColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsSelectionImageBackfillColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@asset-rendition-selected-background-color: " + color + ";\n");
		this.brandColors.put("asset-rendition-selected-background-color", color);
		
		//@asset-metadata-selected-background-color
		if (this.extendedBrandConfigurations.get("assetsSelectionBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsSelectionBgColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@asset-metadata-selected-background-color: " + color + ";\n");
		this.brandColors.put("asset-metadata-selected-background-color", color);

		globalVariablesBuilder.append("\n//Action bar\n");
		//@asset-actions-icons-color
		if (this.extendedBrandConfigurations.get("assetsActionBarIconsColorFilterToken") != null) {
			// Asset action bar colours follow the plain pattern and are independent of the main
			// action bar settings above.
			color = new String(this.extendedBrandConfigurations.get("assetsActionBarIconsColorFilterToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@asset-actions-icons-color: " + color + ";\n");
		this.brandColors.put("asset-actions-icons-color", color);
		
		//@asset-actions-background
		if (this.extendedBrandConfigurations.get("assetsActionBarBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsActionBarBgColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@asset-actions-background: " + color + ";\n");
		this.brandColors.put("asset-actions-background", color);
		
		globalVariablesBuilder.append("\n//Buttons variables\n");
		globalVariablesBuilder.append("//Primary\n");
		//@primary-button-text-color
		if (this.extendedBrandConfigurations.get("buttonsPrimaryTextColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsPrimaryTextColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@primary-button-text-color: " + color + ";\n");
		this.brandColors.put("primary-button-text-color", color);
		// Text hover simply mirrors the text colour variable, so it needs no setting of its own.
		globalVariablesBuilder.append("@primary-button-text-hover-color: @primary-button-text-color;\n");
		
		//@primary-button-border-size
		if (this.extendedBrandConfigurations.get("buttonsPrimaryBorderWidthToken") != null) {
			// Example: a border width token 2 gives @primary-button-border-size: 2px; a missing
			// token gives 1px.
			globalVariablesBuilder.append("@primary-button-border-size: "
					+ new String(this.extendedBrandConfigurations.get("buttonsPrimaryBorderWidthToken")) + "px;\n");
		} else {
			globalVariablesBuilder.append("@primary-button-border-size: 1px;\n");
		}
		
		//@primary-button-border-color and hover
		if (this.extendedBrandConfigurations.get("buttonsPrimaryBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsPrimaryBorderColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@primary-button-border-color: " + color + ";\n");
		this.brandColors.put("primary-button-border-color", color);
		
		// The style is fixed, and the hover border repeats the normal border's colour, size and
		// style by reference.
		globalVariablesBuilder.append("@primary-button-border-style: solid;\n");
		globalVariablesBuilder.append("@primary-button-border-hover-color: @primary-button-border-color;\n");
		globalVariablesBuilder.append("@primary-button-border-hover-size: @primary-button-border-size;\n");
		globalVariablesBuilder.append("@primary-button-border-hover-style: @primary-button-border-style;\n");
		
		//@primary-button-background-color
		if (this.extendedBrandConfigurations.get("buttonsPrimaryBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsPrimaryBgColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@primary-button-background-color: " + color + ";\n");
		this.brandColors.put("primary-button-background-color", color);
		
		//@primary-button-background-hover-color and associated colors
		if (this.extendedBrandConfigurations.get("buttonsPrimaryHoverBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsPrimaryHoverBgColorToken"));
		} else {
			color = "";
		}
		// Darken and lighten expressions are written only when a hover colour exists, so an unset
		// hover leaves both helper variables empty instead of applying Less functions to an empty
		// value. Example: hover #2266cc gives @focus-background-color-darken:
		// darken(@primary-button-background-hover-color, 11%);.
		if (color.equals("")) {
			colorDarkened = "";
			colorLightened = "";
		} else {
			colorDarkened = "darken(@primary-button-background-hover-color, 11%)";
			colorLightened = "lighten(@primary-button-background-hover-color, 11%)";
		}
		globalVariablesBuilder.append("@primary-button-background-hover-color: " + color + ";\n");
		globalVariablesBuilder.append("@focus-background-color-darken: " + colorDarkened + ";\n");
		globalVariablesBuilder.append("@active-background-color-lighten: " + colorLightened + ";\n");
		this.brandColors.put("primary-button-background-hover-color", color);
		

		globalVariablesBuilder.append("//Secondary\n");
		//@secondary-button-text-color
		if (this.extendedBrandConfigurations.get("buttonsSecondaryTextColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsSecondaryTextColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@secondary-button-text-color: " + color + ";\n");
		this.brandColors.put("secondary-button-text-color", color);
		globalVariablesBuilder.append("@secondary-button-text-hover-color: @secondary-button-text-color;\n");
		
		//@secondary-button-border-size
		if (this.extendedBrandConfigurations.get("buttonsSecondaryBorderWidthToken") != null) {
			globalVariablesBuilder.append("@secondary-button-border-size: "
					+ new String(this.extendedBrandConfigurations.get("buttonsSecondaryBorderWidthToken")) + "px;\n");
		} else {
			globalVariablesBuilder.append("@secondary-button-border-size: 1px;\n");
		}
		
		//@secondary-button-border-color and hover
		if (this.extendedBrandConfigurations.get("buttonsSecondaryBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsSecondaryBorderColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@secondary-button-border-color: " + color + ";\n");
		this.brandColors.put("secondary-button-border-color", color);
		globalVariablesBuilder.append("@secondary-button-border-style: solid;\n");
		globalVariablesBuilder.append("@secondary-button-border-hover-color: @secondary-button-border-color;\n");
		// Less adds the number to the size's unit: a width token 2 gives 2px, so the hover border
		// becomes 3px, and the default 1px becomes 2px.
		globalVariablesBuilder.append("@secondary-button-border-hover-size: (@secondary-button-border-size + 1);\n");
		globalVariablesBuilder.append("@secondary-button-border-hover-style: @secondary-button-border-style;\n");
		
		//@secondary-button-background-color and hover
		if (this.extendedBrandConfigurations.get("buttonsSecondaryBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsSecondaryBgColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@secondary-button-background-color: " + color + ";\n");
		this.brandColors.put("secondary-button-background-color", color);
		
		// The secondary hover colour is a plain value; unlike the primary button, no darkened or
		// lightened helpers are derived from it.
		if (this.extendedBrandConfigurations.get("buttonsSecondaryHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsSecondaryHoverColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@secondary-button-background-hover-color: " + color + ";\n");
		this.brandColors.put("secondary-button-background-hover-color", color);
				
		globalVariablesBuilder.append("\n//Editable components variables\n");
		//@editable-border @editable-active-border
		if (this.extendedBrandConfigurations.get("editableComponentsBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("editableComponentsBorderColorToken"));
		} else {
			color = "";
		}
		// Editable borders always use 1px; only the colour comes from configuration, so #999 gives
		// @editable-border: 1px #999 solid;.
		globalVariablesBuilder.append("@editable-border: 1px " + color + " solid;\n");
		this.brandColors.put("editable-border", color);

		if (this.extendedBrandConfigurations.get("editableComponentsActiveBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("editableComponentsActiveBorderColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@editable-active-border: 1px " + color + " solid;\n");
		this.brandColors.put("editable-active-border", color);
		
		//@editable-background-color
		if (this.extendedBrandConfigurations.get("editableComponentsBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("editableComponentsBgColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@editable-background-color: " + color + ";\n");
		this.brandColors.put("editable-background-color", color);
		
		globalVariablesBuilder.append("\n//Tabs variables\n");
		//@tab-text-color
		if (this.extendedBrandConfigurations.get("tabsTextColorToken") != null) {
			// Tab colours are plain lookups; the text hover variable after them is an alias of the
			// selected colour rather than a setting.
			color = new String(this.extendedBrandConfigurations.get("tabsTextColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@tab-text-color: " + color + ";\n");
		this.brandColors.put("tab-text-color", color);		

		//@tab-hover-color
		if (this.extendedBrandConfigurations.get("tabsHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tabsHoverColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@tab-hover-color: " + color + ";\n");
		this.brandColors.put("tab-hover-color", color);		
		
		//@tab-selected-color
		if (this.extendedBrandConfigurations.get("tabsSelectionColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tabsSelectionColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@tab-selected-color: " + color + ";\n");
		this.brandColors.put("tab-selected-color", color);		

		//@tab-text-hover-color - same as @tab-selected-color
		globalVariablesBuilder.append("@tab-text-hover-color: @tab-selected-color;\n");

		globalVariablesBuilder.append("\n//Titles variables\n");
		//@titles-text-color
		if (this.extendedBrandConfigurations.get("titlesTextColorToken") != null) {
			// Titles, links and text colours below are independent plain lookups, each gating its
			// own call.
			color = new String(this.extendedBrandConfigurations.get("titlesTextColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@titles-text-color: " + color + ";\n");
		this.brandColors.put("titles-text-color", color);

		globalVariablesBuilder.append("\n//Links variables\n");
		//@link-text-color
		if (this.extendedBrandConfigurations.get("linksTextColorToken") != null) {
			// The link text and hover colours feed one call, which is written when either of them
			// is set.
			color = new String(this.extendedBrandConfigurations.get("linksTextColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@link-text-color: " + color + ";\n");
		this.brandColors.put("link-text-color", color);

		//@link-text-hover-color
		if (this.extendedBrandConfigurations.get("linksHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("linksHoverColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@link-text-hover-color: " + color + ";\n");
		this.brandColors.put("link-text-hover-color", color);
			
		globalVariablesBuilder.append("\n//Text variables\n");
		//@application-text-selection-color
		if (this.extendedBrandConfigurations.get("textSelectionColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("textSelectionColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@application-text-selection-color: " + color + ";\n");
		this.brandColors.put("application-text-selection-color", color);
			
		//@disabled-text-color
		if (this.extendedBrandConfigurations.get("textDisabledColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("textDisabledColorToken"));
		} else {
			color = "";
		}
		globalVariablesBuilder.append("@disabled-text-color: " + color + ";\n");
		this.brandColors.put("disabled-text-color", color);
		
		globalVariablesBuilder.append("\n//Widgets variables\n");
		//Widget colors are derived from the application colors
		globalVariablesBuilder.append("@widget-header-background-color: @application-background-color;\n" +
									  "@widget-header-text-color: @application-text-color;\n" +
									  "@widget-body-background-color: @application-background-color;\n" +
									  "@widget-footer-background-color: @application-background-color;\n");
		// The widget entries copy the application entries put at the start of this method, so the
		// widget calls depend on the application text and background colours; these copies must
		// stay after those puts or they would be null.
		this.brandColors.put("widget-header-background-color", this.brandColors.get("application-background-color"));
		this.brandColors.put("widget-header-text-color", this.brandColors.get("application-text-color"));
		this.brandColors.put("widget-body-background-color", this.brandColors.get("application-background-color"));
		this.brandColors.put("widget-footer-background-color", this.brandColors.get("application-background-color"));
		
		// Adds one more newline; buildLessCode appends another after the returned text.
		return globalVariablesBuilder.append("\n").toString();
	}

	/**
	 * Writes the mixin calls section by section, in the same order as the variables. A call is
	 * included only when its brandColors entry is non-empty, or, for logos, when the image bytes
	 * exist, so unset settings leave the base rules untouched. It calls equals on map values
	 * directly, so every key it reads except home-background-image must have been put by
	 * getGlobalVariablesString beforehand.
	 */
	private String getBrandingFunctionsString() {
		StringBuilder brandingFunctionsBuilder = new StringBuilder();
		
		//Color scheme
		brandingFunctionsBuilder.append("\n//Color scheme\n");
		// Example: with only an application background colour set, this section holds
		// .set-canvas-color(@application-background-color); and no text colour call.
		if (!this.brandColors.get("application-text-color").equals("")) {
			brandingFunctionsBuilder.append(".set-application-text-color(@application-text-color);\n");
		}
		if (!this.brandColors.get("application-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-canvas-color(@application-background-color);\n");
		}
		
		//Logo
		brandingFunctionsBuilder.append("\n//Logo\n");
		// Logo calls test the image bytes directly rather than brandColors, matching the condition
		// under which the logo variables were declared, so a call never refers to undeclared
		// variables.
		if (basicBrandConfiguration.getHeaderLogo() != null) {
			brandingFunctionsBuilder.append(".set-logo(@header-logo, @header-logo-width, @header-logo-height);\n");
		}
		if (this.extendedBrandConfigurations.get("LogoTabletImageToken") != null) {
			brandingFunctionsBuilder.append(".set-logo-tablet(@header-logo-tablet, @header-logo-tablet-width, @header-logo-tablet-height);\n");
		}
		if (this.extendedBrandConfigurations.get("phoneLogoImage") != null) {
			brandingFunctionsBuilder.append(".set-logo-phone(@header-logo-phone, @header-logo-phone-width, @header-logo-phone-height);\n");

		}
		
		//Header
		brandingFunctionsBuilder.append("\n//Header\n");
		if (!this.brandColors.get("header-icons-color").equals("")) {
			brandingFunctionsBuilder.append(".set-header-icons-color(@header-icons-color);\n");
		}
		// header-background holds a hero image name, a colour or a gradient, so this one call
		// covers all three cases.
		if (!this.brandColors.get("header-background").equals("")) {
			brandingFunctionsBuilder.append(".set-header-background(@header-background); //Accepts image or color, or gradient\n");
	
		}
		
		//Home screen
		brandingFunctionsBuilder.append("\n//Home screen\n");
		if (!this.brandColors.get("home-icons-color").equals("")) {
			brandingFunctionsBuilder.append(".set-homescreen-icons-color(@home-icons-color);\n");
		}
		// The call is written if either the image or the colour is set; both variables are always
		// declared, so the other argument may be an empty value.
		if (((this.brandColors.get("home-background-image") != null) && (!this.brandColors.get("home-background-image").equals(""))) || 
				((this.brandColors.get("home-background-color") != null) && (!this.brandColors.get("home-background-color").equals("")))) {
			brandingFunctionsBuilder.append(".set-homescreen-background(@home-background-image, @home-background-color);\n");
		}
		
		//Main menu
		brandingFunctionsBuilder.append("\n//Main menu\n");
		if (!this.brandColors.get("main-menu-text-color").equals("")) {
			brandingFunctionsBuilder.append(".set-main-menu-text-color(@main-menu-text-color);\n");
		}
		if (!this.brandColors.get("main-menu-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-menu-color(@main-menu-background-color);\n");		
		}
		if (!this.brandColors.get("main-menu-icons-color").equals("")) {
			brandingFunctionsBuilder.append(".set-main-menu-icons-color(@main-menu-icons-color);\n");
		}
		
		//Results views
		brandingFunctionsBuilder.append("\n//Results views - values for screens such as folders/checked out/lightbox/jobs/etc\n");
		// The hover colour is passed along but not tested; it was declared, possibly empty,
		// together with the icon colour.
		if (!this.brandColors.get("results-view-icons-color").equals("")) {
			brandingFunctionsBuilder.append(".set-results-view-icons-color(@results-view-icons-color, @results-view-icons-hover-color);\n");
		}
		// results-view-background holds either the image name or the resolved colour or gradient,
		// so one check covers all three.
		if (!this.brandColors.get("results-view-background").equals("")) {
			brandingFunctionsBuilder.append(".set-results-view-background(@results-view-background); //Accepts image or color, or gradient\n");
		}
		
		//Inspectors
		brandingFunctionsBuilder.append("\n//Inspector views - values for screens such as the single item inspector, Job inspector, Task Inspector, etc\n");
		if (!this.brandColors.get("inspector-icons-color").equals("")) {
			brandingFunctionsBuilder.append(".set-inspector-icons-color(@inspector-icons-color, @inspector-icons-hover-color);\n");
		}
		if (!this.brandColors.get("inspector-background").equals("")) {
			brandingFunctionsBuilder.append(".set-inspectors-background(@inspector-background);\n");
		}
		
		//Lists
		brandingFunctionsBuilder.append("\n//List - if list-use-custom is false then the rest of the parameters don't get used, and colors are derived from the first two,\n" + 
										"//if you want full control then set list-use-custom to true and specify each color\n");
		// Written when either list colour is set; the derived variables it passes were declared in
		// both branches of the list block, so all of them exist.
		if (!this.brandColors.get("list-selected-color").equals("") || !this.brandColors.get("list-hover-color").equals("")) {
			brandingFunctionsBuilder.append(".set-list-color(@list-selected-color, @list-hover-color, @list-use-custom, @list-hover-bg-color, @list-hover-border-color, @list-selected-bg-color,\n" + 
											"\t\t@list-selected-border-color, @list-selected-hover-bg-color, @list-active-bg-color, @list-active-border-color, @lighten-selected-bg, @lighten-selected-border);\n");
		}
	
		//Tables
		brandingFunctionsBuilder.append("\n//Tables\n");
		if (!this.brandColors.get("table-icons-color").equals("")) {
			brandingFunctionsBuilder.append(".set-table-icons-color(@table-icons-color);\n");
		}
		if (!this.brandColors.get("table-border-color").equals("")) {
			brandingFunctionsBuilder.append(".set-table-border-color(@table-border-color);\n");
		}
		if (!this.brandColors.get("table-header-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-table-header-background(@table-header-background-color);\n");
		}
		if (!this.brandColors.get("table-body-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-table-body-background(@table-body-background-color);\n");
		}
		if (!this.brandColors.get("table-body-list-hover-color").equals("")) {
			brandingFunctionsBuilder.append(".set-table-body-list-hover-color(@table-body-list-hover-color);\n");
		}
		if (!this.brandColors.get("table-body-list-selection-color").equals("")) {
			brandingFunctionsBuilder.append(".set-table-body-list-selection-color(@table-body-list-selection-color);\n");
		}
		
		//Accordion
		brandingFunctionsBuilder.append("\n//Accordion menu\n");
		if (!this.brandColors.get("accordion-icons-color").equals("")) {
			brandingFunctionsBuilder.append(".set-accordion-icons-color(@accordion-icons-color);\n");
		}
		if (!this.brandColors.get("accordion-header-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-accordion-header-background(@accordion-header-background-color);\n");
		}
		if (!this.brandColors.get("accordion-body-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-accordion-body-background(@accordion-body-background-color);\n");
		}
		if (!this.brandColors.get("accordion-header-hover-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-accordion-hover-color(@accordion-header-hover-background-color);\n");
		}
		if (!this.brandColors.get("accordion-header-selected-color").equals("")) {
			brandingFunctionsBuilder.append(".set-accordion-selected-color(@accordion-header-selected-color);\n");
		}
		
		//Modal windows
		brandingFunctionsBuilder.append("\n//Modal windows\n");
		if (!this.brandColors.get("modal-header-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-modal-header-background(@modal-header-background-color);\n");
		}
		if (!this.brandColors.get("modal-footer-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-modal-footer-background(@modal-footer-background-color);\n");
		}
		// A modal body colour also turns on the border, hover popup and notification calls, whose
		// variables derive from the secondary and application background colours.
		if (!this.brandColors.get("modal-body-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-modal-body-background(@modal-body-background-color);\n" + 
											".set-modal-border(@modal-border);\n");
			brandingFunctionsBuilder.append(".set-hover-background(@hover-background); //Hover popups are colored with modal background color\n");
			brandingFunctionsBuilder.append(".set-notification-background(@notifications-background-color); //Notification popups are colored with modal background color\n");
		}
	
		//Action bar
		brandingFunctionsBuilder.append("\n//Action bar\n");
		if (!this.brandColors.get("action-bar-icons-color").equals("")) {
			brandingFunctionsBuilder.append(".set-action-bar-icons-color(@action-bar-icons-color);\n");
		}
		// The border and text calls are tied to the background setting; their variables refer to
		// @secondary-color and @application-text-color.
		if (!this.brandColors.get("action-bar-background").equals("")) {
			brandingFunctionsBuilder.append(".set-action-bar-background(@action-bar-background);\n");
			brandingFunctionsBuilder.append(".set-action-bar-border(@action-bar-border);\n");
			brandingFunctionsBuilder.append(".set-action-bar-text-color(@action-bar-text-color);\n");
		}
		if (!this.brandColors.get("action-bar-hover-color").equals("")) {
			brandingFunctionsBuilder.append(".set-action-bar-hover-color(@action-bar-hover-color);\n");
		}
		if (!this.brandColors.get("action-bar-selected-color").equals("")) {
			brandingFunctionsBuilder.append(".set-action-bar-selection-color(@action-bar-selected-color);\n");
		}
		
		//Paging bar
		brandingFunctionsBuilder.append("\n//Paging bar\n");
		if (!this.brandColors.get("paging-icons-color").equals("")) {
			brandingFunctionsBuilder.append(".set-paging-icons-color(@paging-icons-color);\n");
		}
		// The paging text colour call is tied to the paging background; its variable refers to
		// @application-text-color.
		if (!this.brandColors.get("paging-background").equals("")) {
			brandingFunctionsBuilder.append(".set-paging-background(@paging-background);\n");
			brandingFunctionsBuilder.append(".set-paging-text-color(@paging-text-color);\n");
		}
		if (!this.brandColors.get("paging-hover-color").equals("")) {
			brandingFunctionsBuilder.append(".set-paging-hover-color(@paging-hover-color);\n");
		}
		if (!this.brandColors.get("paging-selection-color").equals("")) {
			brandingFunctionsBuilder.append(".set-paging-selection-color(@paging-selection-color);\n");
		}
		
		//Assets
		brandingFunctionsBuilder.append("\n//Assets\n");
		brandingFunctionsBuilder.append("//Normal state\n");
		if (!this.brandColors.get("asset-border").equals("")) {
			brandingFunctionsBuilder.append(".set-asset-border(@asset-border);\n");
		}
		if (!this.brandColors.get("asset-box-shadow-color").equals("")) {
			// Shadow calls pass the fixed size variable alongside the configured colour.
			brandingFunctionsBuilder.append(".set-asset-box-shadow(@asset-box-shadow-size, @asset-box-shadow-color);\n");
		}
		if (!this.brandColors.get("asset-rendition-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-asset-background(@asset-rendition-background-color);\n");
		}
		if (!this.brandColors.get("asset-metadata-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-asset-metadata-background(@asset-metadata-background-color);\n");
		}
		brandingFunctionsBuilder.append("//Hover state\n");
		if (!this.brandColors.get("asset-border-hover").equals("")) {
			brandingFunctionsBuilder.append(".set-asset-hover-border(@asset-border-hover);\n");
		}
		if (!this.brandColors.get("asset-box-shadow-hover-color").equals("")) {
			brandingFunctionsBuilder.append(".set-asset-hover-box-shadow(@asset-box-shadow-hover-size, @asset-box-shadow-hover-color);\n");
		}
		if (!this.brandColors.get("asset-rendition-hover-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-asset-hover-background(@asset-rendition-hover-background-color);\n");
		}
		if (!this.brandColors.get("asset-metadata-hover-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-asset-metadata-hover-background(@asset-metadata-hover-background-color);\n");
		}
		brandingFunctionsBuilder.append("//Selection state\n");
		if (!this.brandColors.get("asset-border-selected").equals("")) {
			brandingFunctionsBuilder.append(".set-asset-selected-border(@asset-border-selected);\n");
		}
		// A selected shadow colour also triggers the selected-hover shadow call, which uses the
		// fixed size and @secondary-color.
		if (!this.brandColors.get("asset-box-shadow-selected-color").equals("")) {
			brandingFunctionsBuilder.append(".set-asset-selected-box-shadow(@asset-box-shadow-selected-size, @asset-box-shadow-selected-color);\n");
			brandingFunctionsBuilder.append(".set-asset-selected-box-shadow-hover(@asset-box-shadow-selected-hover-size, @asset-box-shadow-selected-hover-color);\n");
		}
		if (!this.brandColors.get("asset-rendition-selected-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-asset-selected-background(@asset-rendition-selected-background-color);\n");
		}
		if (!this.brandColors.get("asset-metadata-selected-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-asset-metadata-selected-background(@asset-metadata-selected-background-color);\n");
		}
		brandingFunctionsBuilder.append("//Action bar\n");
		if (!this.brandColors.get("asset-actions-icons-color").equals("")) {
			brandingFunctionsBuilder.append(".set-asset-actions-icons-color(@asset-actions-icons-color);\n");
		}
		if (!this.brandColors.get("asset-actions-background").equals("")) {
			brandingFunctionsBuilder.append(".set-asset-actions-background(@asset-actions-background);\n");
		}
		
		//Buttons
		brandingFunctionsBuilder.append("\n//Buttons\n");
		// Written if any of the four primary colours is set, and always passes all twelve
		// variables; unset ones are declared empty, and the darken and lighten helpers are empty
		// unless a hover colour exists.
		if (!this.brandColors.get("primary-button-text-color").equals("") || 
				!this.brandColors.get("primary-button-border-color").equals("") ||
				!this.brandColors.get("primary-button-background-color").equals("") ||
				!this.brandColors.get("primary-button-background-hover-color").equals("")) {
			brandingFunctionsBuilder.append(".set-primary-button-colors(@primary-button-text-color, @primary-button-text-hover-color, @primary-button-border-color, @primary-button-border-size, @primary-button-border-style,\n" +
					"\t\t@primary-button-border-hover-color, @primary-button-border-hover-size, @primary-button-border-hover-style, @primary-button-background-color, @primary-button-background-hover-color, @focus-background-color-darken, @active-background-color-lighten);\n");
		}
		if (!this.brandColors.get("secondary-button-text-color").equals("") || 
				!this.brandColors.get("secondary-button-border-color").equals("") ||
				!this.brandColors.get("secondary-button-background-color").equals("") ||
				!this.brandColors.get("secondary-button-background-hover-color").equals("")) {
			// Same rule for secondary buttons, with ten arguments and no derived darken or lighten
			// helpers.
			brandingFunctionsBuilder.append(".set-secondary-button-colors(@secondary-button-text-color, @secondary-button-text-hover-color, @secondary-button-border-color, @secondary-button-border-size, @secondary-button-border-style,\n" +
					"\t\t@secondary-button-border-hover-color, @secondary-button-border-hover-size, @secondary-button-border-hover-style, @secondary-button-background-color, @secondary-button-background-hover-color);\n");
		}
		
		//Editable components
		brandingFunctionsBuilder.append("\n//Editable components - input box, select box, text-area box, etc.\n");
		if (!this.brandColors.get("editable-border").equals("")) {
			brandingFunctionsBuilder.append(".set-editable-border(@editable-border);\n");
		}
		if (!this.brandColors.get("editable-active-border").equals("")) {
			brandingFunctionsBuilder.append(".set-editable-active-border(@editable-active-border);\n");				
		}
		if (!this.brandColors.get("editable-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-editable-background-color(@editable-background-color);\n");
		}
		
		//Tabs
		brandingFunctionsBuilder.append("\n//Tabs\n");
		if (!this.brandColors.get("tab-hover-color").equals("")) {
			brandingFunctionsBuilder.append(".set-tabs-hover-color(@tab-hover-color);\n");
		}
		if (!this.brandColors.get("tab-selected-color").equals("")) {
			brandingFunctionsBuilder.append(".set-tabs-selected-color(@tab-selected-color);\n");
		}
		// Passes @tab-text-hover-color, declared as an alias of @tab-selected-color.
		if (!this.brandColors.get("tab-text-color").equals("")) {
			brandingFunctionsBuilder.append(".set-tabs-text-color(@tab-text-color, @tab-text-hover-color);\n");
			
		}

		//Titles
		brandingFunctionsBuilder.append("\n//Titles\n");
		if (!this.brandColors.get("titles-text-color").equals("")) {
			brandingFunctionsBuilder.append(".set-titles-color(@titles-text-color);\n");
		}

		//Links
		brandingFunctionsBuilder.append("\n//Links\n");
		// Written when either link colour is set; the other one is then passed as an empty value.
		if (!this.brandColors.get("link-text-color").equals("") || !this.brandColors.get("link-text-hover-color").equals("")) {
			brandingFunctionsBuilder.append(".set-link-color(@link-text-color, @link-text-hover-color);\n");
		}
		
		//Text
		brandingFunctionsBuilder.append("\n//Text\n");
		if (!this.brandColors.get("application-text-selection-color").equals("")) {
			brandingFunctionsBuilder.append(".set-selection-color(@application-text-selection-color);\n");
		}
		if (!this.brandColors.get("disabled-text-color").equals("")) {
			brandingFunctionsBuilder.append(".set-disabled-text-color(@disabled-text-color);\n");
		}
		
		//Widgets
		brandingFunctionsBuilder.append("\n//Set widgets values\n");
		// These mirror the application colours copied into brandColors. The header background and
		// footer calls follow the application background alone, while the body call needs both
		// widget-header-text-color and widget-body-background-color, that is, both the application
		// text and background colours.
		if (!this.brandColors.get("widget-header-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-widget-header-background(@widget-header-background-color);\n");
		}
		if (!this.brandColors.get("widget-header-text-color").equals("") && !this.brandColors.get("widget-body-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-widget-body-background(@widget-body-background-color);\n");
		}
		if (!this.brandColors.get("widget-footer-background-color").equals("")) {
			brandingFunctionsBuilder.append(".set-widget-footer-background(@widget-footer-background-color);\n");
		}
		
		return brandingFunctionsBuilder.toString();
	}

	/**
	 * Writes four JavaScript constants for primary, secondary, text and background, and stores
	 * those plus every other theme setting in themeColors; only the four constants appear in the
	 * returned text. Each value is read from the configuration again rather than from brandColors,
	 * so the Less and theme outputs are computed independently. Unset values become empty strings,
	 * sizes keep the raw token text, and logo sizes default to the bare string auto.
	 */
	private String getThemePaletteVariablesString() {
		StringBuilder themeVariablesBuilder = new StringBuilder();
		String color = "";
		
		//const primary = 'COLOR_VALUE'
		color = "";
		if (this.basicBrandConfiguration.getPrimaryColor() != null) {
			color = this.basicBrandConfiguration.getPrimaryColor();
		} 
		// Example: primary #0055aa gives const primary = '#0055aa';. The value is placed inside
		// single quotes without escaping.
		themeVariablesBuilder.append("const primary = '" + color + "';\n");
		themeColors.put("primary-color", color);
		
		//const secondary = 'COLOR_VALUE'
		color = "";
		if (this.basicBrandConfiguration.getSecondaryColor() != null) {
			color = this.basicBrandConfiguration.getSecondaryColor();
		} 
		themeVariablesBuilder.append("const secondary = '" + color + "';\n");
		themeColors.put("secondary-color", color);
		
		//const text = 'COLOR_VALUE'
		color = "";
		if (this.extendedBrandConfigurations.get("colorSchemeTextColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("colorSchemeTextColorToken"));
		}
		themeVariablesBuilder.append("const text = '" + color + "';\n");
		themeColors.put("application-text-color", color);
		
		//const background = 'COLOR_VALUE'
		color = "";
		if (this.extendedBrandConfigurations.get("colorSchemeBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("colorSchemeBgColorToken"));
		}
		themeVariablesBuilder.append("const background = '" + color + "';\n");
		themeColors.put("application-background-color", color);
		
		//accordion background color
		color = "";
		if (this.extendedBrandConfigurations.get("accordionMenuBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("accordionMenuBgColorToken"));
		}
		// From here on values are only stored, not written; getThemeObjectString places them into
		// the Theme object.
		themeColors.put("accordion-body-background-color", color);
		
		//accordion header color
		color = "";
		if (this.extendedBrandConfigurations.get("accordionMenuHeaderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("accordionMenuHeaderColorToken"));
		}
		themeColors.put("accordion-header-background-color", color);
		
		//accordion hover color
		color = "";
		if (this.extendedBrandConfigurations.get("accordionMenuHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("accordionMenuHoverColorToken"));
		}
		themeColors.put("accordion-header-hover-background-color", color);
		
		//accordion icons color
		color = "";
		if (this.extendedBrandConfigurations.get("accordionMenuIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("accordionMenuIconsColorFilterToken"));
		}
		themeColors.put("accordion-icons-color", color);
		
		//accordion selected color
		color = "";
		if (this.extendedBrandConfigurations.get("accordionMenuSelectionColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("accordionMenuSelectionColorToken"));
		}
		themeColors.put("accordion-header-selected-color", color);
		
		//action bar background color
		color = "";
		if (this.extendedBrandConfigurations.get("actionBarBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("actionBarBgColorToken"));
		}
		themeColors.put("action-bar-background-color", color);
		//action bar hover color
		color = "";
		if (this.extendedBrandConfigurations.get("actionBarHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("actionBarHoverColorToken"));
		}
		themeColors.put("action-bar-hover-color", color);
		
		//action bar icons color
		color = "";
		if (this.extendedBrandConfigurations.get("actionBarIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("actionBarIconsColorFilterToken"));
		}
		themeColors.put("action-bar-icons-color", color);
		//action bar selected color
		color = "";
		if (this.extendedBrandConfigurations.get("actionBarSelectionColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("actionBarSelectionColorToken"));
		}
		themeColors.put("action-bar-selected-color", color);
		
		//asset hover background image color
		color = "";
		if (this.extendedBrandConfigurations.get("assetsHoverImageBackfillColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsHoverImageBackfillColorToken"));
		}
		themeColors.put("asset-rendition-hover-background-color", color);
		
		//asset hover metadata backfill color
		color = "";
		if (this.extendedBrandConfigurations.get("assetsHoverBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsHoverBgColorToken"));
		}
		themeColors.put("asset-metadata-hover-background-color", color);
		
		//asset border hover color
		color = "";
		if (this.extendedBrandConfigurations.get("assetsHoverBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsHoverBorderColorToken"));
		}
		themeColors.put("asset-border-hover", color);

		//asset border hover width
		if (this.extendedBrandConfigurations.get("assetsHoverBorderWidthToken") != null) {
			// Unlike the Less border size, the theme keeps the token text as is: a token 3 gives
			// width '3', while the default is '1px' with a unit. The selected border defaults to
			// '2px'.
			themeColors.put("asset-border-hover-size", new String(this.extendedBrandConfigurations.get("assetsHoverBorderWidthToken")));
		} else {
			themeColors.put("asset-border-hover-size", "1px");
		}
		
		//asset shadow hover color
		color = "";
		if (this.extendedBrandConfigurations.get("assetsHoverShadowColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsHoverShadowColorToken"));
		}
		themeColors.put("asset-box-shadow-hover-color", color);
		
		//asset image backfill color
		color = "";
		if (this.extendedBrandConfigurations.get("assetsNormalImageBackfillColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsNormalImageBackfillColorToken"));
		}
		themeColors.put("asset-rendition-background-color", color);
		
		//asset metadata backfill color
		color = "";
		if (this.extendedBrandConfigurations.get("assetsNormalBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsNormalBgColorToken"));
		}
		themeColors.put("asset-metadata-background-color", color);
		
		//asset normal border color
		color = "";
		if (this.extendedBrandConfigurations.get("assetsNormalBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsNormalBorderColorToken"));
		}
		themeColors.put("asset-border", color);
		//asset normal border width
		if (this.extendedBrandConfigurations.get("assetsNormalBorderWidthToken") != null) {
			themeColors.put("asset-border-size", new String(this.extendedBrandConfigurations.get("assetsNormalBorderWidthToken")));
		} else {
			themeColors.put("asset-border-size", "1px");
		}
		//asset normal shadow color
		color = "";
		if (this.extendedBrandConfigurations.get("assetsNormalShadowColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsNormalShadowColorToken"));
		}
		themeColors.put("asset-box-shadow-color", color);
				
		//asset selection image backfill color
		color = "";
		if (this.extendedBrandConfigurations.get("assetsSelectionImageBackfillColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsSelectionImageBackfillColorToken"));
		}
		themeColors.put("asset-rendition-selected-background-color", color);
		
		//asset selection metadata backfill color
		color = "";
		if (this.extendedBrandConfigurations.get("assetsSelectionBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsSelectionBgColorToken"));
		}
		themeColors.put("asset-metadata-selected-background-color", color);
		
		//asset border selection color
		color = "";
		if (this.extendedBrandConfigurations.get("assetsSelectionBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsSelectionBorderColorToken"));
		}
		themeColors.put("asset-border-selected", color);
		//asset border selection width
		if (this.extendedBrandConfigurations.get("assetsSelectionBorderWidthToken") != null) {
			themeColors.put("asset-border-selected-size", new String(this.extendedBrandConfigurations.get("assetsSelectionBorderWidthToken")));
		} else {
			themeColors.put("asset-border-selected-size", "2px");
		}
		
		//asset shadow selection color
		color = "";
		if (this.extendedBrandConfigurations.get("assetsSelectionShadowColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsSelectionShadowColorToken"));
		}
		themeColors.put("asset-box-shadow-selected-color", color);
		
		//assets action bar background
		color = "";
		if (this.extendedBrandConfigurations.get("assetsActionBarBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsActionBarBgColorToken"));
		}
		themeColors.put("asset-actions-background", color);
		
		//assets action bar icons color
		color = "";
		if (this.extendedBrandConfigurations.get("assetsActionBarIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("assetsActionBarIconsColorFilterToken"));
		}
		themeColors.put("asset-actions-icons-color", color);
		
		//primary button background color
		color = "";
		if (this.extendedBrandConfigurations.get("buttonsPrimaryBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsPrimaryBgColorToken"));
		}
		themeColors.put("primary-button-background-color", color);
		
		//primary button border color
		color = "";
		if (this.extendedBrandConfigurations.get("buttonsPrimaryBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsPrimaryBorderColorToken"));
		}
		themeColors.put("primary-button-border-color", color);
		//primary button border width
		if (this.extendedBrandConfigurations.get("buttonsPrimaryBorderWidthToken") != null) {
			themeColors.put("primary-button-border-size", new String(this.extendedBrandConfigurations.get("buttonsPrimaryBorderWidthToken")));
		} else {
			themeColors.put("primary-button-border-size", "1px");
		}
		//primary button background hover color
		color = "";
		if (this.extendedBrandConfigurations.get("buttonsPrimaryHoverBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsPrimaryHoverBgColorToken"));
		}
		themeColors.put("primary-button-background-hover-color", color);
		//primary button text color
		color = "";
		if (this.extendedBrandConfigurations.get("buttonsPrimaryTextColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsPrimaryTextColorToken"));
		}
		themeColors.put("primary-button-text-color", color);
		
		
		//secondary button background color
		color = "";
		if (this.extendedBrandConfigurations.get("buttonsSecondaryBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsSecondaryBgColorToken"));
		}
		themeColors.put("secondary-button-background-color", color);
		
		//secondary button border color
		color = "";
		if (this.extendedBrandConfigurations.get("buttonsSecondaryBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsSecondaryBorderColorToken"));
		}
		themeColors.put("secondary-button-border-color", color);
		//secondary button border width
		if (this.extendedBrandConfigurations.get("buttonsSecondaryBorderWidthToken") != null) {
			themeColors.put("secondary-button-border-size", new String(this.extendedBrandConfigurations.get("buttonsSecondaryBorderWidthToken")));
		} else {
			themeColors.put("secondary-button-border-size", "1px");
		}
		//secondary button background hover color
		color = "";
		if (this.extendedBrandConfigurations.get("buttonsSecondaryHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsSecondaryHoverColorToken"));
		}
		themeColors.put("secondary-button-background-hover-color", color);
		//secondary button text color
		color = "";
		if (this.extendedBrandConfigurations.get("buttonsSecondaryTextColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("buttonsSecondaryTextColorToken"));
		}
		themeColors.put("secondary-button-text-color", color);
		
		//editable components background color
		color = "";
		if (this.extendedBrandConfigurations.get("editableComponentsBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("editableComponentsBgColorToken"));
		}
		themeColors.put("editable-background-color", color);
		
		//editable components active border color
		color = "";
		if (this.extendedBrandConfigurations.get("editableComponentsActiveBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("editableComponentsActiveBorderColorToken"));
		}
		themeColors.put("editable-active-border", color);
		
		//editable components border color
		color = "";
		if (this.extendedBrandConfigurations.get("editableComponentsBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("editableComponentsBorderColorToken"));
		}
		themeColors.put("editable-border", color);
		
		//header background color
		color = "";
		// The theme keeps header colour, gradient and image as separate entries with no precedence
		// between them, unlike the single @header-background in the Less output; an empty header
		// colour string stays empty.
		if (this.basicBrandConfiguration.getHeaderBgColor() != null) {
			color = this.basicBrandConfiguration.getHeaderBgColor();
		}
		themeColors.put("header-background-color", color);
		
		//header background gradient color
		color = "";
		if (this.extendedBrandConfigurations.get("headerBgGradientToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("headerBgGradientToken"));
		}
		themeColors.put("header-background-gradient", color);
		
		//header background image
		color = "";
		if (this.basicBrandConfiguration.getHeroImage() != null) {
			color = this.basicBrandConfiguration.getHeroImageName();
		}
		themeColors.put("header-background-image", color);
		
		//header icons color
		color = "";
		if (this.extendedBrandConfigurations.get("headerIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("headerIconsColorFilterToken"));
		}
		themeColors.put("header-icons-color", color);
		
		//home screen background color
		color = "";
		// Home screen colour, gradient and image are likewise stored separately rather than
		// resolved into one value.
		if (this.basicBrandConfiguration.getHomescreenDefaultColor() != null) {
			color = this.basicBrandConfiguration.getHomescreenDefaultColor();
		}
		themeColors.put("home-background-color", color);
		
		//home screen background gradient
		color = "";
		if (this.extendedBrandConfigurations.get("homeScreenBgGradientToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("homeScreenBgGradientToken"));
		}
		themeColors.put("home-background-gradient", color);
		
		//home screen background image
		color = "";
		if (this.basicBrandConfiguration.getHomescreenBg() != null) {
			color = this.basicBrandConfiguration.getHomescreenBgName();
		}
		themeColors.put("home-background-image", color);
		
		//home screen icons color
		color = "";
		if (this.extendedBrandConfigurations.get("homescreenIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("homescreenIconsColorFilterToken"));
		}
		themeColors.put("home-icons-color", color);
		
		//inspector views background color
		color = "";
		// Inspector colour, gradient and image name are stored separately, the image name only
		// when the image bytes exist.
		if (this.extendedBrandConfigurations.get("inspectorViewsBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("inspectorViewsBgColorToken"));
		}
		themeColors.put("inspector-background-color", color);
		
		//inspector views background gradient
		color = "";
		if (this.extendedBrandConfigurations.get("inspectorViewsBgGradientToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("inspectorViewsBgGradientToken"));
		}
		themeColors.put("inspector-background-gradient", color);
		
		//inspector views background image
		color = "";
		if (this.extendedBrandConfigurations.get("inspectorViewsImageToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("inspectorViewsImageNameToken"));
		}
		themeColors.put("inspector-background-image", color);
		
		//inspector views icons color
		color = "";
		if (this.extendedBrandConfigurations.get("inspectorViewsIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("inspectorViewsIconsColorFilterToken"));
		}
		themeColors.put("inspector-icons-color", color);
		
		//listed items hover color
		color = "";
		if (this.extendedBrandConfigurations.get("listsHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("listsHoverColorToken"));
		}
		themeColors.put("list-hover-color", color);

		//listed items selected color
		color = "";
		if (this.extendedBrandConfigurations.get("listsSelectionColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("listsSelectionColorToken"));
		}
		themeColors.put("list-selected-color", color);
		
		//logo desktop height
		if (this.basicBrandConfiguration.getHeaderLogo() != null) {
			if (this.extendedBrandConfigurations.get("logoDesktopHeightToken") != null) {
				themeColors.put("header-logo-height", new String(this.extendedBrandConfigurations.get("logoDesktopHeightToken")));
			} else {
				themeColors.put("header-logo-height", "auto");
			}
			//logo desktop image
			themeColors.put("header-logo", this.basicBrandConfiguration.getHeaderLogoName());
			//logo desktop width
			if (this.extendedBrandConfigurations.get("logoDesktopWidthToken") != null) {
				themeColors.put("header-logo-width", new String(this.extendedBrandConfigurations.get("logoDesktopWidthToken")));
			} else {
				themeColors.put("header-logo-width", "auto");
			}
		} else {
			themeColors.put("header-logo-height", "");
			themeColors.put("header-logo", "");
			themeColors.put("header-logo-width", "");
		}
		
		//logo phone height
		if (this.extendedBrandConfigurations.get("phoneLogoImage") != null) {
			if (this.extendedBrandConfigurations.get("phoneLogoHeight") != null) {
				themeColors.put("header-logo-phone-height", new String(this.extendedBrandConfigurations.get("phoneLogoHeight")));
			} else {
				themeColors.put("header-logo-phone-height", "auto");
			}
			//logo phone image
			themeColors.put("header-logo-phone", new String(this.extendedBrandConfigurations.get("phoneLogoImageName")));
			//logo phone width
			if (this.extendedBrandConfigurations.get("phoneLogoWidth") != null) {
				themeColors.put("header-logo-phone-width", new String(this.extendedBrandConfigurations.get("phoneLogoWidth")));
			} else {
				themeColors.put("header-logo-phone-width", "auto");
			}
		} else {
			themeColors.put("header-logo-phone-height", "");
			themeColors.put("header-logo-phone", "");
			themeColors.put("header-logo-phone-width", "");
		}
		
		//logo tablet height
		if (this.extendedBrandConfigurations.get("LogoTabletImageToken") != null) {
			if (this.extendedBrandConfigurations.get("logoTabletHeightToken") != null) {
				themeColors.put("header-logo-tablet-height", new String(this.extendedBrandConfigurations.get("logoTabletHeightToken")));
			} else {
				themeColors.put("header-logo-tablet-height", "auto");
			}
			//logo tablet image
			themeColors.put("header-logo-tablet", new String(this.extendedBrandConfigurations.get("logoTabletImageNameToken")));
			//logo tablet width
			if (this.extendedBrandConfigurations.get("logoTabletWidthToken") != null) {
				themeColors.put("header-logo-tablet-width", new String(this.extendedBrandConfigurations.get("logoTabletWidthToken")));
			} else {
				themeColors.put("header-logo-tablet-width", "auto");
			}
		} else {
			themeColors.put("header-logo-tablet-height", "");
			themeColors.put("header-logo-tablet", "");
			themeColors.put("header-logo-tablet-width", "");
		}
		
		//main menu background color
		color = "";
		// Main menu colour and gradient are stored separately; here an empty colour does not fall
		// back to the gradient as it does in the Less output.
		if (this.extendedBrandConfigurations.get("mainMenuBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("mainMenuBgColorToken"));
		}	
		themeColors.put("main-menu-background-color", color);

		//main menu background gradient color
		color = "";
		if (this.extendedBrandConfigurations.get("mainMenuBgGradientToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("mainMenuBgGradientToken"));
		}	
		themeColors.put("main-menu-gradient-color", color);
		
		//main menu icons color
		color = "";
		if (this.extendedBrandConfigurations.get("mainMenuIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("mainMenuIconsColorFilterToken"));
		}	
		themeColors.put("main-menu-icons-color", color);
		
		//main menu text color
		color = "";
		if (this.extendedBrandConfigurations.get("mainMenuTextColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("mainMenuTextColorToken"));
		}
		themeColors.put("main-menu-text-color", color);
		
		//modal window body background color 
		color = "";
		if (this.extendedBrandConfigurations.get("modalWindowsBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("modalWindowsBgColorToken"));
		}
		themeColors.put("modal-body-background-color", color);

		//modal window footer background color
		color = "";
		if (this.extendedBrandConfigurations.get("modalWindowsFooterColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("modalWindowsFooterColorToken"));
		}
		themeColors.put("modal-footer-background-color", color);
		
		//modal window header background 
		color = "";
		if (this.extendedBrandConfigurations.get("modalWindowsHeaderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("modalWindowsHeaderColorToken"));
		}
		themeColors.put("modal-header-background-color", color);
		
		//page title, escaped for the single-quoted JavaScript string
		if (this.extendedBrandConfigurations.get("titleText") != null) {
			// The title lands in a single-quoted literal in theme.js, so backslashes are doubled
			// first and then apostrophes escaped. </ is left as is because theme.js is loaded as a
			// separate script file, not inline. Example: O'Neil becomes O\'Neil.
			themeColors.put("page-title", new String(this.extendedBrandConfigurations.get("titleText")).replace("\\", "\\\\").replace("'", "\\'"));
		} else {
			themeColors.put("page-title", "");
		}
		
		//page favicon
		if (this.extendedBrandConfigurations.get("faviconImageToken") != null) {
			// Stores the bare file name, without the ./branding/<location>/ prefix that the inline
			// script builds.
			themeColors.put("page-favicon", new String(this.extendedBrandConfigurations.get("faviconImageNameToken")));
		} else {
			themeColors.put("page-favicon", "");
		}
		
		//paging bar background color
		color = "";
		if (this.extendedBrandConfigurations.get("pagingBarBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("pagingBarBgColorToken"));
		}
		themeColors.put("paging-background", color);
		
		//paging bar hover color
		color = "";
		if (this.extendedBrandConfigurations.get("pagingBarHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("pagingBarHoverColorToken"));
		}
		themeColors.put("paging-hover-color", color);
		
		//paging bar icons color
		color = "";
		if (this.extendedBrandConfigurations.get("pagingBarIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("pagingBarIconsColorFilterToken"));
		}
		themeColors.put("paging-icons-color", color);
		
		//paging bar selection color
		color = "";
		if (this.extendedBrandConfigurations.get("pagingBarSelectionColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("pagingBarSelectionColorToken"));
		}
		themeColors.put("paging-selection-color", color);
		
		//results views background color
		color = "";
		// Results view colour, gradient and image name are stored as three separate entries, as
		// for the header.
		if (this.extendedBrandConfigurations.get("resultsViewsBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("resultsViewsBgColorToken"));
		}
		themeColors.put("results-view-background-color", color);

		//results views background gradient color
		color = "";
		if (color.equals("")) {
			if (this.extendedBrandConfigurations.get("resultsViewsBgGradientToken") != null) {
				color = new String(this.extendedBrandConfigurations.get("resultsViewsBgGradientToken"));
			}
		}
		themeColors.put("results-view-background-gradient", color);

		//results views background image color
		color = "";
		if (this.extendedBrandConfigurations.get("resultsViewsImageToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("resultsViewsImageNameToken"));
		}	
		themeColors.put("results-view-background-image", color);
		
		//results view icons color
		color = "";
		if (this.extendedBrandConfigurations.get("resultsViewsIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("resultsViewsIconsColorFilterToken"));
		}	
		themeColors.put("results-view-icons-color", color);
		
		//table body background color
		color = "";
		if (this.extendedBrandConfigurations.get("tablesBgColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tablesBgColorToken"));
		}
		themeColors.put("table-body-background-color", color);
		
		//table border color
		color = "";
		if (this.extendedBrandConfigurations.get("tablesBorderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tablesBorderColorToken"));
		}
		themeColors.put("table-border-color", color);
		
		//table header color
		color = "";
		if (this.extendedBrandConfigurations.get("tablesHeaderColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tablesHeaderColorToken"));
		}
		themeColors.put("table-header-background-color", color);
		
		//table hover color
		color = "";
		if (this.extendedBrandConfigurations.get("tablesHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tablesHoverColorToken"));
		}
		themeColors.put("table-body-list-hover-color", color);
		
		//table icons color
		color = "";
		if (this.extendedBrandConfigurations.get("tablesIconsColorFilterToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tablesIconsColorFilterToken"));
		}
		themeColors.put("table-icons-color", color);
		
		//table selection color
		color = "";
		if (this.extendedBrandConfigurations.get("tablesSelectionColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tablesSelectionColorToken"));
		}
		themeColors.put("table-body-list-selection-color", color);
		
		//tab hover color
		color = "";
		if (this.extendedBrandConfigurations.get("tabsHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tabsHoverColorToken"));
		}
		themeColors.put("tab-hover-color", color);
		
		//tab selected color
		color = "";
		if (this.extendedBrandConfigurations.get("tabsSelectionColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tabsSelectionColorToken"));
		}
		themeColors.put("tab-selected-color", color);
		
		//tab text color
		color = "";
		if (this.extendedBrandConfigurations.get("tabsTextColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("tabsTextColorToken"));
		}
		themeColors.put("tab-text-color", color);
		
		//link text color
		color = "";
		if (this.extendedBrandConfigurations.get("linksTextColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("linksTextColorToken"));
		}
		themeColors.put("link-text-color", color);
		
		//link hover text color
		color = "";
		if (this.extendedBrandConfigurations.get("linksHoverColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("linksHoverColorToken"));
		}
		themeColors.put("link-text-hover-color", color);
		
		//text selection color
		color = "";
		if (this.extendedBrandConfigurations.get("textSelectionColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("textSelectionColorToken"));
		}
		themeColors.put("application-text-selection-color", color);
		
		//disabled text color
		color = "";
		if (this.extendedBrandConfigurations.get("textDisabledColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("textDisabledColorToken"));
		}
		themeColors.put("disabled-text-color", color);
		
		//titles text color
		color = "";
		if (this.extendedBrandConfigurations.get("titlesTextColorToken") != null) {
			color = new String(this.extendedBrandConfigurations.get("titlesTextColorToken"));
		}
		themeColors.put("titles-text-color", color);
		
		
		// Only the four palette constants are returned, followed by a blank line; buildThemeCode
		// then appends its own comment and the Theme object.
		return themeVariablesBuilder.append("\n").toString();
		
	}
	
	/**
	 * Builds the Theme object literal from themeColors. The palette includes primary, secondary,
	 * background and text blocks only for non-empty values, while every other property block is
	 * always written, with empty strings for unset settings, so the object always has the same
	 * shape. Values are inserted into single-quoted literals as stored; only page-title was
	 * escaped when stored. A key missing from themeColors would print as null inside the quotes,
	 * whereas the four palette checks would throw NullPointerException.
	 */
	private String getThemeObjectString() {
		StringBuilder themeObjectBuilder = new StringBuilder();
		
		themeObjectBuilder.append("var Theme = {\n");
		themeObjectBuilder.append("	palette: {\n");
		if (!themeColors.get("primary-color").equals("")) {
			themeObjectBuilder.append("		primary: {\n");
			themeObjectBuilder.append("			main: '" + themeColors.get("primary-color") + "',\n");
			themeObjectBuilder.append("		},\n");
		}
		if (!themeColors.get("secondary-color").equals("")) {
			themeObjectBuilder.append("		secondary: {\n");
			themeObjectBuilder.append("			main: '" + themeColors.get("secondary-color") + "',\n");
			themeObjectBuilder.append("		},\n");
		}
		// Both paper and default take the same application background colour.
		if (!themeColors.get("application-background-color").equals("")) {
			themeObjectBuilder.append("		background: {\n");
			themeObjectBuilder.append("			paper: '" + themeColors.get("application-background-color") + "',\n");
			themeObjectBuilder.append("			default: '" + themeColors.get("application-background-color") + "',\n");
			themeObjectBuilder.append("		},\n");
		}
		if (!themeColors.get("application-text-color").equals("")) {
			themeObjectBuilder.append("		text: {\n");
			themeObjectBuilder.append("			primary: '" + themeColors.get("application-text-color") + "',\n");
			themeObjectBuilder.append("		},\n");
		}	
		// Fixed palette values written on every run, whatever the configuration.
		themeObjectBuilder.append("		contrastThreshold: 3,\n");
		themeObjectBuilder.append("		tonalOffset: 0.2,\n");
		themeObjectBuilder.append("	},\n");
		
		// props groups the remaining settings by screen area, each area holding nested objects
		// with color, width or imageUrl properties.
		themeObjectBuilder.append("	props: {\n");
		//Accordion properties
		themeObjectBuilder.append("		accordions: {\n");
		themeObjectBuilder.append("			background: {\n				color: '" + themeColors.get("accordion-body-background-color") + "',\n			},\n");
		themeObjectBuilder.append("			header: {\n				color: '" + themeColors.get("accordion-header-background-color") + "',\n			},\n");
		themeObjectBuilder.append("			hover: {\n				color: '" + themeColors.get("accordion-header-hover-background-color") + "',\n			},\n");
		themeObjectBuilder.append("			icons: {\n				color: '" + themeColors.get("accordion-icons-color") + "',\n			},\n");
		themeObjectBuilder.append("			selection: {\n				color: '" + themeColors.get("accordion-header-selected-color") + "',\n			},\n");
		themeObjectBuilder.append("		},\n");
			
		//Action bar
		themeObjectBuilder.append("		actionBar: {\n");
		themeObjectBuilder.append("			background: {\n				color: '" + themeColors.get("action-bar-background-color") + "',\n			},\n");
		themeObjectBuilder.append("			hover: {\n				color: '" + themeColors.get("action-bar-hover-color") + "',\n			},\n");
		themeObjectBuilder.append("			icons: {\n				color: '" + themeColors.get("action-bar-icons-color") + "',\n			},\n");
		themeObjectBuilder.append("			selection: {\n				color: '" + themeColors.get("action-bar-selected-color") + "',\n			},\n");
		themeObjectBuilder.append("		},\n");
		
		//Assets object - used in assets frame, not buttons
		themeObjectBuilder.append("		assets: {\n");
		themeObjectBuilder.append("			hover: {\n");
		themeObjectBuilder.append("				background: {\n");
		themeObjectBuilder.append("					image: {\n						color: '" + themeColors.get("asset-rendition-hover-background-color") + "',\n					},\n");
		themeObjectBuilder.append("					metadata: {\n						color: '" + themeColors.get("asset-metadata-hover-background-color") + "',\n					},\n");
		themeObjectBuilder.append("				},\n");	
		themeObjectBuilder.append("				border: {\n");
		// Widths are whatever getThemePaletteVariablesString stored: the raw token text, or a
		// default with px.
		themeObjectBuilder.append("					color: '" + themeColors.get("asset-border-hover") + "',\n");
		themeObjectBuilder.append("					width: '" + themeColors.get("asset-border-hover-size") + "',\n");
		themeObjectBuilder.append("				},\n");	
		themeObjectBuilder.append("				shadow: {\n");
		themeObjectBuilder.append("					color: '" + themeColors.get("asset-box-shadow-hover-color") + "',\n");
		themeObjectBuilder.append("				},\n");				
		themeObjectBuilder.append("			},\n");	
		themeObjectBuilder.append("			normal: {\n");
		themeObjectBuilder.append("				background: {\n");
		themeObjectBuilder.append("					image: {\n						color: '" + themeColors.get("asset-rendition-background-color") + "',\n					},\n");
		themeObjectBuilder.append("					metadata: {\n						color: '" + themeColors.get("asset-metadata-background-color") + "',\n					},\n");
		themeObjectBuilder.append("				},\n");	
		themeObjectBuilder.append("				border: {\n");
		themeObjectBuilder.append("					color: '" + themeColors.get("asset-border") + "',\n");
		themeObjectBuilder.append("					width: '" + themeColors.get("asset-border-size") + "',\n");
		themeObjectBuilder.append("				},\n");	
		themeObjectBuilder.append("				shadow: {\n");
		themeObjectBuilder.append("					color: '" + themeColors.get("asset-box-shadow-color") + "',\n");
		themeObjectBuilder.append("				},\n");						
		themeObjectBuilder.append("			},\n");	
		themeObjectBuilder.append("			selection: {\n");
		themeObjectBuilder.append("				background: {\n");
		themeObjectBuilder.append("					image: {\n						color: '" + themeColors.get("asset-rendition-selected-background-color") + "',\n					},\n");
		themeObjectBuilder.append("					metadata: {\n						color: '" + themeColors.get("asset-metadata-selected-background-color") + "',\n					},\n");
		themeObjectBuilder.append("				},\n");	
		themeObjectBuilder.append("				border: {\n");
		themeObjectBuilder.append("					color: '" + themeColors.get("asset-border-selected") + "',\n");
		themeObjectBuilder.append("					width: '" + themeColors.get("asset-border-selected-size") + "',\n");
		themeObjectBuilder.append("				},\n");	
		themeObjectBuilder.append("				shadow: {\n");
		themeObjectBuilder.append("					color: '" + themeColors.get("asset-box-shadow-selected-color") + "',\n");
		themeObjectBuilder.append("				},\n");						
		themeObjectBuilder.append("			},\n");	
		themeObjectBuilder.append("			actionBar: {\n");
		themeObjectBuilder.append("				background: {\n");
		themeObjectBuilder.append("					color: '" + themeColors.get("asset-actions-background") + "',\n");
		themeObjectBuilder.append("				},\n");			
		themeObjectBuilder.append("				icons: {\n");
		themeObjectBuilder.append("					color: '" + themeColors.get("asset-actions-icons-color") + "',\n");
		themeObjectBuilder.append("				},\n");	
		themeObjectBuilder.append("			},\n");	
		themeObjectBuilder.append("		},\n");	

		//Buttons object
		themeObjectBuilder.append("		buttons: {\n");
		themeObjectBuilder.append("			primary: {\n");	
		themeObjectBuilder.append("				background: {\n					color: '" + themeColors.get("primary-button-background-color") + "',\n				},\n");
		themeObjectBuilder.append("				border: {\n					color: '" + themeColors.get("primary-button-border-color") + "',\n");
		themeObjectBuilder.append("					width: '" + themeColors.get("primary-button-border-size") + "',\n				},\n");
		themeObjectBuilder.append("				hover: {\n					color: '" + themeColors.get("primary-button-background-hover-color") + "',\n				},\n");
		themeObjectBuilder.append("				text: {\n					color: '" + themeColors.get("primary-button-text-color") + "',\n				},\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("			secondary: {\n");	
		themeObjectBuilder.append("				background: {\n					color: '" + themeColors.get("secondary-button-background-color") + "',\n				},\n");
		themeObjectBuilder.append("				border: {\n					color: '" + themeColors.get("secondary-button-border-color") + "',\n");
		themeObjectBuilder.append("					width: '" + themeColors.get("secondary-button-border-size") + "',\n				},\n");
		themeObjectBuilder.append("				hover: {\n					color: '" + themeColors.get("secondary-button-background-hover-color") + "',\n				},\n");
		themeObjectBuilder.append("				text: {\n					color: '" + themeColors.get("secondary-button-text-color") + "',\n				},\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("		},\n");

		
		//Editable components object
		themeObjectBuilder.append("		editables: {\n");
		themeObjectBuilder.append("			background: {\n				color: '" + themeColors.get("editable-background-color") + "',\n			},\n");
		themeObjectBuilder.append("			border: {\n");
		themeObjectBuilder.append("				active: {\n					color: '" + themeColors.get("editable-active-border") + "',\n				},\n");
		// The plain border colour sits beside the nested active object inside border.
		themeObjectBuilder.append("				color: '" + themeColors.get("editable-border") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("		},\n");
		
		//Header object
		themeObjectBuilder.append("		header: {\n");
		themeObjectBuilder.append("			background: {\n");
		themeObjectBuilder.append("				color: '" + themeColors.get("header-background-color") + "',\n");
		themeObjectBuilder.append("				gradient: '" + themeColors.get("header-background-gradient") + "',\n");
		// imageUrl holds only the hero image's file name, or an empty string without an image.
		themeObjectBuilder.append("				imageUrl: '" + themeColors.get("header-background-image") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("			icons: {\n");
		themeObjectBuilder.append("				color: '" + themeColors.get("header-icons-color") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("		},\n");
		
		//Home screen object
		themeObjectBuilder.append("		homeScreen: {\n");
		themeObjectBuilder.append("			background: {\n");
		themeObjectBuilder.append("				color: '" + themeColors.get("home-background-color") + "',\n");
		themeObjectBuilder.append("				gradient: '" + themeColors.get("home-background-gradient") + "',\n");
		themeObjectBuilder.append("				imageUrl: '" + themeColors.get("home-background-image") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("			icons: {\n");
		themeObjectBuilder.append("				color: '" + themeColors.get("home-icons-color") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("		},\n");
		
		//Inspector views object
		themeObjectBuilder.append("		inspectorViews: {\n");
		themeObjectBuilder.append("			background: {\n");
		themeObjectBuilder.append("				color: '" + themeColors.get("inspector-background-color") + "',\n");
		themeObjectBuilder.append("				gradient: '" + themeColors.get("inspector-background-gradient") + "',\n");
		themeObjectBuilder.append("				imageUrl: '" + themeColors.get("inspector-background-image") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("			icons: {\n");
		themeObjectBuilder.append("				color: '" + themeColors.get("inspector-icons-color") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("		},\n");
		
		//List object
		themeObjectBuilder.append("		lists: {\n");
		themeObjectBuilder.append("			hover: {\n				color: '" + themeColors.get("list-hover-color") + "',\n			},\n");
		themeObjectBuilder.append("			selection: {\n				color: '" + themeColors.get("list-selected-color") + "',\n			},\n");
		themeObjectBuilder.append("		},\n");

		//Logo object
		themeObjectBuilder.append("		logo: {\n");
		themeObjectBuilder.append("			desktop: {\n");
		// Logo entries are empty strings when the image is absent and auto when only a size is
		// missing.
		themeObjectBuilder.append("				height: '" + themeColors.get("header-logo-height") + "',\n");
		themeObjectBuilder.append("				imageUrl: '" + themeColors.get("header-logo") + "',\n");
		themeObjectBuilder.append("				width: '" + themeColors.get("header-logo-width") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("			phone: {\n");
		themeObjectBuilder.append("				height: '" + themeColors.get("header-logo-phone-height") + "',\n");
		themeObjectBuilder.append("				imageUrl: '" + themeColors.get("header-logo-phone") + "',\n");
		themeObjectBuilder.append("				width: '" + themeColors.get("header-logo-phone-width") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("			tablet: {\n");
		themeObjectBuilder.append("				height: '" + themeColors.get("header-logo-tablet-height") + "',\n");
		themeObjectBuilder.append("				imageUrl: '" + themeColors.get("header-logo-tablet") + "',\n");
		themeObjectBuilder.append("				width: '" + themeColors.get("header-logo-tablet-width") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("		},\n");
		
		//Main menu object
		themeObjectBuilder.append("		mainMenu: {\n");
		themeObjectBuilder.append("			background: {\n");
		themeObjectBuilder.append("				color: '" + themeColors.get("main-menu-background-color") + "',\n");
		themeObjectBuilder.append("				gradient: '" + themeColors.get("main-menu-gradient-color") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("			icons: {\n");
		themeObjectBuilder.append("				color: '" + themeColors.get("main-menu-icons-color") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("			text: {\n");
		themeObjectBuilder.append("				color: '" + themeColors.get("main-menu-text-color") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("		},\n");

		//Modal windows object
		themeObjectBuilder.append("		modals: {\n");
		themeObjectBuilder.append("			background: {\n				color: '" + themeColors.get("modal-body-background-color") + "',\n			},\n");
		themeObjectBuilder.append("			footer: {\n				color: '" + themeColors.get("modal-footer-background-color") + "',\n			},\n");
		themeObjectBuilder.append("			header: {\n				color: '" + themeColors.get("modal-header-background-color") + "',\n			},\n");
		themeObjectBuilder.append("		},\n");

		//Page Object
		themeObjectBuilder.append("		page: {\n");
		// imageUrl holds the bare favicon file name, not the ./branding/<location>/ path used by
		// the inline script.
		themeObjectBuilder.append("			favicon: {\n				imageUrl: '" + themeColors.get("page-favicon") + "',\n			},\n");
		// The title was escaped for single quotes when stored, so it stays inside this literal.
		themeObjectBuilder.append("			title: '" + themeColors.get("page-title") + "',\n");
		themeObjectBuilder.append("		},\n");
		
		//Paging bar
		themeObjectBuilder.append("		pagingBar: {\n");
		themeObjectBuilder.append("			background: {\n				color: '" + themeColors.get("paging-background") + "',\n			},\n");
		themeObjectBuilder.append("			hover: {\n				color: '" + themeColors.get("paging-hover-color") + "',\n			},\n");
		themeObjectBuilder.append("			icons: {\n				color: '" + themeColors.get("paging-icons-color") + "',\n			},\n");
		themeObjectBuilder.append("			selection: {\n				color: '" + themeColors.get("paging-selection-color") + "',\n			},\n");
		themeObjectBuilder.append("		},\n");
		
		//Results views
		themeObjectBuilder.append("		resultsViews: {\n");
		themeObjectBuilder.append("			background: {\n");
		themeObjectBuilder.append("				color: '" + themeColors.get("results-view-background-color") + "',\n");
		themeObjectBuilder.append("				gradient: '" + themeColors.get("results-view-background-gradient") + "',\n");
		themeObjectBuilder.append("				imageUrl: '" + themeColors.get("results-view-background-image") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("			icons: {\n");
		themeObjectBuilder.append("				color: '" + themeColors.get("results-view-icons-color") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("		},\n");

		
		//Tables
		themeObjectBuilder.append("		tables: {\n");
		themeObjectBuilder.append("			background: {\n				color: '" + themeColors.get("table-body-background-color") + "',\n			},\n");
		themeObjectBuilder.append("			border: {\n				color: '" + themeColors.get("table-border-color") + "',\n			},\n");
		themeObjectBuilder.append("			header: {\n				color: '" + themeColors.get("table-header-background-color") + "',\n			},\n");
		themeObjectBuilder.append("			hover: {\n				color: '" + themeColors.get("table-body-list-hover-color") + "',\n			},\n");
		themeObjectBuilder.append("			icons: {\n				color: '" + themeColors.get("table-icons-color") + "',\n			},\n");
		themeObjectBuilder.append("			selection: {\n				color: '" + themeColors.get("table-body-list-selection-color") + "',\n			},\n");
		themeObjectBuilder.append("		},\n");
		
		//Tabs
		themeObjectBuilder.append("		tabs: {\n");
		themeObjectBuilder.append("			hover: {\n				color: '" + themeColors.get("tab-hover-color") + "',\n			},\n");
		themeObjectBuilder.append("			selection: {\n				color: '" + themeColors.get("tab-selected-color") + "',\n			},\n");
		themeObjectBuilder.append("			text: {\n				color: '" + themeColors.get("tab-text-color") + "',\n			},\n");
		themeObjectBuilder.append("		},\n");

		//Text object
		themeObjectBuilder.append("		text: {\n");
		themeObjectBuilder.append("			links: {\n");
		themeObjectBuilder.append("				color: '" + themeColors.get("link-text-color") + "',\n");
		themeObjectBuilder.append("				hover: '" + themeColors.get("link-text-hover-color") + "',\n");
		themeObjectBuilder.append("			},\n");
		themeObjectBuilder.append("			selection: {\n				color: '" + themeColors.get("application-text-selection-color") + "',\n			},\n");
		themeObjectBuilder.append("			disabled: {\n				color: '" + themeColors.get("disabled-text-color") + "',\n			},\n");
		themeObjectBuilder.append("			titles: {\n				color: '" + themeColors.get("titles-text-color") + "',\n			},\n");
		themeObjectBuilder.append("		},\n");
		

		themeObjectBuilder.append("	},\n");
		// Closes the object without a trailing semicolon or newline; the returned text ends here.
		themeObjectBuilder.append("}");

		return themeObjectBuilder.toString();
	}

	
}
