// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;

import java.util.List;

/**
 * A factory of a FlipFactory user: a named workflow with its products.
 */
public class Factory extends Node
{
	public Factory()
	{
		super("factory");
	}

	String name()
	{
		return attr("name");
	}

	public void setName(String name)
	{
		attr("name", name);
	}

	public Product[] getProducts()
	{
		List<Product> products = children(Product.class);
		return products.toArray(new Product[products.size()]);
	}
}
