// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;

import java.util.UUID;

/**
 * A new random id in the braced upper-case form MDML uses ({XXXXXXXX-XXXX-...}).
 */
public class Uuid
{
	private final String value = "{" + UUID.randomUUID().toString().toUpperCase() + "}";

	public Uuid()
	{
	}

	@Override
	public String toString()
	{
		return value;
	}
}
