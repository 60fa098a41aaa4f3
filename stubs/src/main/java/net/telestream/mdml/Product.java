// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * A product (output) of a factory, with the protocol that delivers it.
 */
public class Product extends Node
{
	public Product()
	{
		super("product");
	}

	public void addProtocol(Protocol protocol)
	{
		add(protocol);
	}

	/**
	 * @return the first protocol of the product (made when there is none)
	 */
	public Protocol getProtocol()
	{
		return child(Protocol.class);
	}
}
