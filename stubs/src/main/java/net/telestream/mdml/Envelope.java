// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * The envelope of a message: its subject and recipients.
 */
public class Envelope extends Node
{
	public Envelope()
	{
		super("envelope");
	}

	public void setSubject(String subject)
	{
		attr("subject", subject);
	}

	public To getTo()
	{
		return child(To.class);
	}
}
