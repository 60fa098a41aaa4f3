package evsara.application.tpackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.exception.BaseTeamsException;

import evsara.admin.eventlog.email.EmailClient;
import evsara.admin.eventlog.email.EmailInfo;

/**
 * The packaging tool of the export transformers, run in process with a command line.
 * <p>
 * Supported command: PACKAGE_TYPE -fe TO FROM SUBJECT BODY SERVER FILE... mails the files (as
 * they are with -package_none, in one zip archive with -package_zip) to the ";"-separated TO
 * addresses through the mail server SERVER. A BODY starting with "html@" is HTML, one starting
 * with "@" plain text (the prefix is dropped). Any other command line is refused.
 * <p>
 * Return codes: 0 done, 1 bad or unsupported command line, 2 packaging failed, 3 sending failed.
 */
public class TPackage
{
	private static final Log log = LogFactory.getLog(TPackage.class);

	/** Return code: done. */
	public static final int RC_OK = 0;
	/** Return code: bad or unsupported command line. */
	public static final int RC_USAGE = 1;
	/** Return code: the files could not be packaged. */
	public static final int RC_PACKAGE_FAILED = 2;
	/** Return code: the mail could not be sent. */
	public static final int RC_SEND_FAILED = 3;

	public static final String PACKAGE_NONE = "-package_none";
	public static final String PACKAGE_ZIP = "-package_zip";
	public static final String EMAIL_FILES = "-fe";

	private static final String HTML_PREFIX = "html@";
	private static final String TEXT_PREFIX = "@";
	private static final String ZIP_NAME = "export.zip";

	/**
	 * Runs one command line; never throws, failures come back as a non-zero code.
	 */
	public int run(String[] args)
	{
		if (args == null || args.length < 7 || !EMAIL_FILES.equals(args[1]))
		{
			log.error("Unsupported TPackage command line; expected PACKAGE_TYPE -fe TO FROM SUBJECT BODY SERVER FILE...");
			return RC_USAGE;
		}
		String packageType = args[0];
		if (!PACKAGE_NONE.equals(packageType) && !PACKAGE_ZIP.equals(packageType))
		{
			log.error("Unsupported TPackage package type [" + packageType + "].");
			return RC_USAGE;
		}
		List<String> to = splitAddresses(args[2]);
		String server = args[6];
		if (to.isEmpty() || server == null || server.trim().length() == 0)
		{
			log.error("TPackage email needs at least one To address and a mail server.");
			return RC_USAGE;
		}

		List<File> files = new ArrayList<File>();
		for (int i = 7; i < args.length; i++)
		{
			File file = new File(args[i]);
			if (!file.isFile())
			{
				log.error("TPackage file [" + args[i] + "] does not exist.");
				return RC_PACKAGE_FAILED;
			}
			files.add(file);
		}

		File zipFile = null;
		try
		{
			if (PACKAGE_ZIP.equals(packageType) && !files.isEmpty())
			{
				zipFile = zip(files);
				files = new ArrayList<File>();
				files.add(zipFile);
			}
		}
		catch (IOException e)
		{
			log.error("TPackage could not zip the files.", e);
			return RC_PACKAGE_FAILED;
		}

		try
		{
			EmailInfo info = new EmailInfo(server.trim());
			info.setEmailFrom(args[3]);
			info.setEmailSubject(args[4]);
			info.setDestEmails(to);
			String body = args[5] == null ? "" : args[5];
			if (body.startsWith(HTML_PREFIX))
			{
				body = body.substring(HTML_PREFIX.length());
				info.setContentType("text/html; charset=UTF-8");
			}
			else
			{
				if (body.startsWith(TEXT_PREFIX))
				{
					body = body.substring(TEXT_PREFIX.length());
				}
				info.setContentType("text/plain; charset=UTF-8");
			}
			info.setBodyText(body);
			EmailClient.sendMail(info, files);
			return RC_OK;
		}
		catch (BaseTeamsException e)
		{
			log.error("TPackage could not send the mail.", e);
			return RC_SEND_FAILED;
		}
		finally
		{
			if (zipFile != null && !zipFile.delete())
			{
				zipFile.deleteOnExit();
			}
		}
	}

	/**
	 * Splits a ";"-separated address list, trimmed, blanks dropped.
	 */
	static List<String> splitAddresses(String addresses)
	{
		List<String> list = new ArrayList<String>();
		if (addresses != null)
		{
			for (String address : addresses.split(";"))
			{
				if (address.trim().length() > 0)
				{
					list.add(address.trim());
				}
			}
		}
		return list;
	}

	/**
	 * Zips the files (flat, by name) into a new archive in a temporary directory.
	 */
	static File zip(List<File> files) throws IOException
	{
		File dir = File.createTempFile("tpackage", "");
		if (!dir.delete() || !dir.mkdir())
		{
			throw new IOException("Cannot create a temporary directory for the archive");
		}
		dir.deleteOnExit();
		File zipFile = new File(dir, ZIP_NAME);
		byte[] buffer = new byte[8192];
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile)))
		{
			for (File file : files)
			{
				out.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream in = new FileInputStream(file))
				{
					int n;
					while ((n = in.read(buffer)) > 0)
					{
						out.write(buffer, 0, n);
					}
				}
				out.closeEntry();
			}
		}
		return zipFile;
	}
}
