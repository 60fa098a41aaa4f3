package com.eldanex.asset.imprt.staging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import com.eldanex.asset.imprt.util.ContentBean;
import com.eldanex.asset.imprt.util.ImportJobInfo;

/**
 * Writes the import XML of a staged upload (the job's local XML file) in the TEAMS asset file form:
 * TEAMS_ASSET_FILE / ASSETS / ASSET, each asset with METADATA / UOIS (its NAME and the importing
 * user) and CONTENT / MASTER (its FILE, with the server's path delimiter).
 */
public class ImportXMLInfoSetCreator
{
	private final ImportJobInfo jobInfo;
	private final String userId;

	public ImportXMLInfoSetCreator(ImportJobInfo jobInfo, String userId)
	{
		this.jobInfo = jobInfo;
		this.userId = userId;
	}

	/**
	 * Writes the import XML for the files of the content that exist and are readable, and gives the
	 * relative paths of those that are missing or unreadable (nothing is written when there are some).
	 *
	 * @throws IOException if the XML cannot be written
	 */
	public Vector<String> updateContent(ContentBean content) throws IOException
	{
		Vector<String> badFiles = new Vector<String>();
		for (ContentBean.ContentFile file : content.getContentFiles())
		{
			File f = content.getFile(file);
			if (!f.isFile() || !f.canRead())
			{
				badFiles.add(file.getRelativePath());
			}
		}
		if (!badFiles.isEmpty())
		{
			return badFiles;
		}
		String delimiter = jobInfo.getServerDelimiter() == null ? File.separator : jobInfo.getServerDelimiter();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(jobInfo.getLocalXmlFile()), StandardCharsets.UTF_8))
		{
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TEAMS_ASSET_FILE>\n  <ASSETS>\n");
			for (ContentBean.ContentFile file : content.getContentFiles())
			{
				out.write("    <ASSET>\n      <METADATA>\n        <UOIS NAME=\"" + escape(file.getAssetName()) + "\"");
				if (userId != null)
				{
					out.write(" IMPORT_USER_ID=\"" + escape(userId) + "\"");
				}
				out.write("/>\n      </METADATA>\n      <CONTENT>\n        <MASTER FILE=\""
						+ escape(content.getFile(file).getAbsolutePath().replace(File.separator, delimiter)) + "\"/>\n");
				out.write("      </CONTENT>\n    </ASSET>\n");
			}
			out.write("  </ASSETS>\n</TEAMS_ASSET_FILE>\n");
		}
		return badFiles;
	}

	/**
	 * The text escaped for an XML attribute value.
	 */
	static String escape(String text)
	{
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default:
					if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
					{
						sb.append("&#").append((int) c).append(';');
					}
					else
					{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}
