// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * Content of a parcel: files and compositions.
 */
public class Content extends Node
{
	public Content()
	{
		super("content");
	}

	public void setName(String name)
	{
		attr("name", name);
	}

	public void setType(String type)
	{
		attr("type", type);
	}

	public void addFile(File file)
	{
		add(file);
	}

	/**
	 * Adds a file by path and version.
	 */
	public File addFile(String path, String version)
	{
		File file = add(new File());
		file.setPath(path);
		file.setVersion(version);
		return file;
	}
}
