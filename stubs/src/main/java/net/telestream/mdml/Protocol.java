// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * A transfer protocol (e.g. FTP, file copy) of a product or file, with its connections.
 */
public class Protocol extends Node
{
	public Protocol()
	{
		super("protocol");
	}

	public void setName(String name)
	{
		attr("name", name);
	}

	public void setRole(String role)
	{
		attr("role", role);
	}

	public void setSeperator(String separator)
	{
		attr("separator", separator);
	}

	public void setType(String type)
	{
		attr("type", type);
	}

	public void addManual(String manual)
	{
		Node node = createChild(Node.class, "manual");
		node.text(manual);
	}

	/**
	 * @return the first connection (made when there is none)
	 */
	public Connection getConnection()
	{
		return child(Connection.class);
	}

	public Connection newConnection()
	{
		return add(new Connection());
	}
}
