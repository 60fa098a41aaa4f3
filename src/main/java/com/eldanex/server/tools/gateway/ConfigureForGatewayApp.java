/*
 * Command-line tool that prompts on the console for an application gateway URL, admin username and
 * password, then logs into the media management server using admin credentials decrypted from a
 * file under TEAMS_HOME. It validates the gateway values through GatewayServices and then asks
 * GatewayServices to configure the servers for app use. The session from login is passed to both
 * gateway calls, so login must come first, and configuration runs after validation. Failures print
 * a message and exit with code 1 for a missing environment or missing input, 2 for known failures,
 * and 3 for anything unexpected.
 */
package com.eldanex.server.tools.gateway;

import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.EncryptDecrypt;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.gateway.GatewayConstants.ValidationResponse;
import com.eldanex.gateway.services.GatewayServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.services.AuthenticationServices;

import java.io.BufferedReader;
import java.io.Console;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigureForGatewayApp {

	private static final Log log = LogFactory.getLog(ConfigureForGatewayApp.class);
	/**
	 * Message id shared by every exception that main throws, whether it wraps a cause or is a
	 * ConfigureForGatewayAppException.
	 */
	private static final String EXCEPTION_MESSAGE_ID = "message.error.gateway.configuring-for-gateway.failed";

	public static void main(String[] args) {

		// TEAMS_HOME is required because login builds the path of the encrypted credentials file
		// from it.
		String teamsHome = System.getenv("TEAMS_HOME");
		if(teamsHome == null) {
			log.error("FAILURE: TEAMS_HOME environment variable is not set");
			System.out.println("FAILURE: TEAMS_HOME environment variable is not set");
			System.exit(1);
		}

		// System.console() is null when there is no interactive terminal, and the password prompt
		// needs the console so the password is read without echo.
		Console console = System.console();
		if(console == null) {
			log.error("FAILURE: Console is not available");
			System.out.println("FAILURE: Console is not available");
			System.exit(1);
		}

		String logFile = System.getProperty("teams.logfile");
		// The app-server log is placed beside the tool's own log, e.g. a logFile of
		// /x/logs/tool.log gives /x/logs/mediamanager-appserver.log.
		String appServerLogFile =
			FilenameUtils.concat(FilenameUtils.getFullPath(logFile),"mediamanager-appserver.log");

		SecuritySession session = null;

		try {
			// Get url, username, password
			console.printf("Enter Application Gateway URL (http://<machine>:<port>): ");
			String otagBaseUrl = console.readLine();

			console.printf("Enter Application Gateway system admin username [otag]: ");
			String otagUser = console.readLine();
			// A blank or all-whitespace answer falls back to the default admin name, so the
			// username never fails the later empty check.
			if(otagUser == null || otagUser.trim().isEmpty()) {
				otagUser = "otag";
			}

			String otagPassword = null;
			console.printf("Enter Application Gateway system admin password: ");
			char[] password = console.readPassword();
			if(password != null) {
				otagPassword = new String(password);
			}
			log.debug("URL: " + otagBaseUrl);
			log.debug("User: " + otagUser);
			// Each character is masked, so the password "abc" is logged as "***".
			log.debug("Password: " + (otagPassword == null ? null : otagPassword.replaceAll(".", "*")));

			System.out.println("");
			System.out.println("Configuring OTMM, OTDS, and OTAG for App usage");

			// Check entered values
			if(!checkArgs(otagBaseUrl, otagUser, otagPassword)) {
				log.error("FAILURE: missing required parameters");
				System.out.println("FAILURE: missing required parameters");
				System.exit(1);
			}

			// Log into OTMM
			try {
				// A login failure is wrapped under the shared message id so it reaches the
				// BaseTeamsException handler.
				session = login(teamsHome);
				log.debug("Logged into OTMM");
			}
			catch (BaseTeamsException be) {
				System.out.println("ERROR: Could not log into Media Management");
				throw new BaseTeamsException(
					EXCEPTION_MESSAGE_ID,
					"Could not log into Media Management",
					be);

			}

			// Validate App Gateway server credentials
			ValidationResponse response = null;
			try {
				log.debug("Validating OTAG url and credentials...");
				response = GatewayServices.getInstance().validateUrlAndCredentials(otagBaseUrl, otagUser, otagPassword, session);
			}
			catch(BaseTeamsException be) {
				System.out.println("ERROR: System error validating OTAG URL and credentials");
				throw new BaseTeamsException(
					EXCEPTION_MESSAGE_ID,
					"System error validating OTAG URL and credentials",
					be);
			}

			// URL and connection failures keep the default flag, so the summary points at the
			// app-server log; credential and admin-role failures pass false because the printed
			// error already explains them.
			if (!ValidationResponse.SUCCESS.equals(response)) {
				if (ValidationResponse.INVALID_URL.equals(response)) {
					System.out.println("ERROR: Invalidly formatted URL");
					throw new ConfigureForGatewayAppException(
						EXCEPTION_MESSAGE_ID,
						"Invalidly formatted URL");
				}
				else if (ValidationResponse.UNABLE_TO_CONNECT.equals(response)) {
					System.out.println("ERROR: Unable connect to OTAG using supplied URL");
					throw new ConfigureForGatewayAppException(
						EXCEPTION_MESSAGE_ID,
						"Unable connect to OTAG using supplied URL");
				}
				else if (ValidationResponse.INVALID_CREDENTIALS.equals(response)) {
					System.out.println("ERROR: Unable login to OTAG with supplied credentials");
					throw new ConfigureForGatewayAppException(
							EXCEPTION_MESSAGE_ID,
						"Unable login to OTAG with supplied credentials",
						false); // don't chk appserver log
				}
				else if (ValidationResponse.NOT_ADMIN.equals(response)) {
					System.out.println("ERROR: Supplied OTAG credentials not a system admin");
					throw new ConfigureForGatewayAppException(
						EXCEPTION_MESSAGE_ID,
						"Supplied OTAG credentials not a system admin",
						false); // don't chk appserver log
				}
			}
			log.debug("Validated OTAG URL and credentials");

			// Run the service to configure for App
			try {
				log.debug("Configure OTDS/OTAG/OTMM for Gateway App...");
				// Uses the same URL, credentials and session that validation accepted.
				GatewayServices.getInstance().configureForGatewayApp(otagBaseUrl, otagUser, otagPassword, session);
				log.debug("Configured OTDS/OTAG/OTMM for Gateway App");
			}
			catch(BaseTeamsException be) {
				System.out.println("ERROR: Error configuring OTDS/OTAG/OTMM for Gateway App");
				throw new BaseTeamsException(
					EXCEPTION_MESSAGE_ID,
					"Error configuring OTDS/OTAG/OTMM for Gateway App",
					be);
			}
		}
		// Failure cases
		catch(ConfigureForGatewayAppException e) {
			// This handler must come before the BaseTeamsException one because
			// ConfigureForGatewayAppException is a subclass, and Java rejects a subclass catch
			// placed after its superclass.
			LogUtils.logException(e);
			if (e.getCheckAppserverLog()) {
				System.out.println("FAILURE: Check " + appServerLogFile + " for details");
			}
			else {
				System.out.println("FAILURE: Review messages above for details");
			}
			System.exit(2);
		}
		catch (BaseTeamsException e) {
			// Wrapped failures from login, validation or configuration point the user to the
			// tool's own log file.
			LogUtils.logException(e);
			System.out.println("FAILURE: Check " + logFile + " for details");
			System.exit(2);
		}
		catch (Exception e) {
			// Exit code 3 separates unexpected errors from the known failures, which exit with 2.
			log.error("Unexpected system exception", e);
			System.out.println("FAILURE: Unexpected system exception. Check " + logFile + " for details");
			System.exit(3);
		}

		log.info("SUCCESS: configuration complete");
		System.out.println("SUCCESS: configuration complete");
	}

	/**
	 * Runs all three checks instead of stopping at the first, so each missing value gets its own
	 * message.
	 */
	private static boolean checkArgs(
		String otagBaseUrl,
		String otagUser,
		String otagPassword) {

		boolean argsValid = true;
		if(!checkArg(otagBaseUrl,"Application Gateway Base URL")) {
			argsValid = false;
		}
		if(!checkArg(otagUser,"Application Gateway system admin user")) {
			argsValid = false;
		}
		if(!checkArg(otagPassword,"Application Gateway system admin password")) {
			argsValid = false;
		}

		return argsValid;
	}

	private static boolean checkArg(String argValue, String argDescription) {
		boolean argValid = true;
		// Whitespace is not trimmed here, so a password made only of spaces passes.
		if(argValue == null || argValue.isEmpty()) {
			log.error("No value for " + argDescription + " entered");
			System.out.println("No value for " + argDescription + " entered");
			argValid = false;
		}
		return argValid;
	}

	/**
	* Logs into the media management server as a system administrator
	*
	* @param	teamsHome	base media management directory
	* @return  SecuritySession if successful login
	* @throws BaseTeamsException
	*/
	public static SecuritySession login(String teamsHome)
		throws BaseTeamsException {
		String username = null;
		String password = null;
		// The credentials file sits at a fixed path below the base directory passed in.
		String cfgFile = teamsHome + "/servers/index_SEC.cfg";
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(cfgFile)));
			// Only the first line is read, because the whole encrypted payload is stored on a
			// single line.
			String l_data = br.readLine();
			br.close();

			// decrypt l_data
			String l_configData = EncryptDecrypt.decryptString(l_data);
			// The decrypted text is split on newlines: the first token is the username and the
			// second is the password.
			StringTokenizer l_tokens = new StringTokenizer(l_configData, "\n");
			// read username
			username = l_tokens.nextToken().trim();
			// read password
			password = l_tokens.nextToken().trim();
		} catch (IOException e) {
			throw new BaseTeamsException("message.error.gateway.otmm.credentials.read-failed", "Exception reading OTMM admin information from index_SEC.cfg file.", e);
		} catch (EncryptionException e) {
			throw new BaseTeamsException("message.error.gateway.otmm.credentials.decrypt-failed","Exception decrypting OTMM admin information from index_SEC.cfg file.", e);
		}

		if (username != null && password != null ) {
			SecuritySession securitySession = AuthenticationServices.getInstance().login(username, password);

			// A valid login is still rejected unless the account is a system administrator,
			// because the gateway calls that use this session need admin rights.
			if(!securitySession.isSystemAdministrator()) {
				throw new BaseTeamsException("message.error.common.not.system.admin","The user credentials in the index_SEC.cfg file are not configured as a System Administrator.");
			}

			return securitySession;
		}
		else {
			throw new BaseTeamsException("message.error.gateway.otmm.credentials.read-failed", "Username and password not found in index_SEC.cfg file");
		}
	}
}
