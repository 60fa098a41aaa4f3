package com.eldanex.asset.imprt.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;

/**
 * Builds the {@link ContentBean} of an upload: from its manifest when there is one, else from the
 * files of the content directory (sub-directories included, in name order).
 * <p>
 * The manifest lists each file as an element (any name) with a FILE (or file, name, path) attribute
 * holding the path relative to the content directory, and an optional title (TITLE) attribute with
 * the asset's name.
 */
public class ContentBeanFactory
{
	private static final String[] FILE_ATTRIBUTES = { "FILE", "file", "name", "path", "PATH" };
	private static final String[] NAME_ATTRIBUTES = { "title", "TITLE" };

	/**
	 * The content of the upload in the directory, as the manifest (if it exists) lists it.
	 *
	 * @throws IOException if the manifest cannot be read or parsed, or names a file outside the directory
	 */
	public ContentBean buildContentBeanFromXml(File contentDirectory, File manifestFile) throws IOException
	{
		ContentBean bean = new ContentBean(contentDirectory);
		if (manifestFile != null && manifestFile.isFile())
		{
			Document document = parse(manifestFile);
			NodeList elements = document.getDocumentElement().getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++)
			{
				Element element = (Element) elements.item(i);
				String path = firstAttribute(element, FILE_ATTRIBUTES);
				if (path != null)
				{
					try
					{
						FilenameConflictUtils.verifyFilePathForDataTraversal(path);
					}
					catch (BaseTeamsException e)
					{
						throw new IOException("The manifest names a file outside the upload: " + path, e);
					}
					bean.addContentFile(path, firstAttribute(element, NAME_ATTRIBUTES));
				}
			}
		}
		else
		{
			addDirectory(bean, contentDirectory, "");
		}
		return bean;
	}

	private static void addDirectory(ContentBean bean, File directory, String prefix)
	{
		File[] files = directory == null ? null : directory.listFiles();
		if (files == null)
		{
			return;
		}
		Arrays.sort(files);
		for (File file : files)
		{
			if (file.isDirectory())
			{
				addDirectory(bean, file, prefix + file.getName() + "/");
			}
			else if (!"manifest.xml".equalsIgnoreCase(file.getName()))
			{
				bean.addContentFile(prefix + file.getName(), null);
			}
		}
	}

	private static String firstAttribute(Element element, String[] names)
	{
		for (String name : names)
		{
			if (element.hasAttribute(name) && !element.getAttribute(name).trim().isEmpty())
			{
				return element.getAttribute(name).trim();
			}
		}
		return null;
	}

	private static Document parse(File file) throws IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(file);
		}
		catch (ParserConfigurationException | SAXException e)
		{
			throw new IOException("Unable to read the manifest " + file + ": " + e.getMessage(), e);
		}
	}
}
