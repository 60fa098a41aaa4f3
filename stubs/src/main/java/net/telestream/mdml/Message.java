// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * The MDML message submitted to a factory: envelope (subject, recipients) and parcel (content).
 */
public class Message extends Node
{
	public Message()
	{
		super("message");
	}

	public Envelope getEnvelope()
	{
		return child(Envelope.class);
	}

	public Parcel getParcel()
	{
		return child(Parcel.class);
	}

	public String getUuid()
	{
		return attr("uuid");
	}

	public void setUuid(String uuid)
	{
		attr("uuid", uuid);
	}

	public void setMessageID(String id)
	{
		attr("id", id);
	}
}
