// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * One edit of a layer: the stretch (in and out timecodes) of a file placed at a position in the sequence.
 */
public class Edit extends Node
{
	public Edit()
	{
		super("edit");
	}

	public void setSequence(int sequence)
	{
		attr("sequence", Integer.toString(sequence));
	}

	public void setUuid(String uuid)
	{
		attr("uuid", uuid);
	}

	public void setIn(String in)
	{
		attr("in", in);
	}

	public void setOut(String out)
	{
		attr("out", out);
	}
}
