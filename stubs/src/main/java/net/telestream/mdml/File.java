// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * A media file of a message: path, name, version, id and the protocol it is fetched with.
 */
public class File extends Node
{
	public File()
	{
		super("file");
	}

	public String getUuid()
	{
		return attr("uuid");
	}

	public void setUuid(String uuid)
	{
		attr("uuid", uuid);
	}

	public void setName(String name)
	{
		attr("name", name);
	}

	public void setPath(String path)
	{
		attr("path", path);
	}

	public void setVersion(String version)
	{
		attr("version", version);
	}

	public void setProtocol(Protocol protocol)
	{
		add(protocol);
	}
}
