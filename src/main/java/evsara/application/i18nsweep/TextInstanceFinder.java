package evsara.application.i18nsweep;

import java.util.Vector;

/**
 * Searches through a block of text for occurrences of a key.
 *
 */
public class TextInstanceFinder
{
	private String m_startKey = "";
	private String m_endKey = "";
	/**
	 * When set, the text between start and end is taken only after this key is found again past
	 * the cursor.
	 */
	private String m_preStartKey = null; // must appear somewhere before the start key
	private String m_text = "";
	private int m_lastStartKey = 0;
	private int m_lastEndKey = 0;
	private int m_cursor = 0;

	public TextInstanceFinder(String _preStartKey, String _startKey, 
		String _endKey, String _text)
	{
		m_preStartKey = _preStartKey;
		m_startKey = _startKey;
		m_endKey = _endKey;
		m_text = _text;
	}
	
	public TextInstanceFinder(String _startKey, String _endKey,
		String _text)
	{
		this(null, _startKey, _endKey, _text);
	}

	public void setStartKey(String _key)
	{
		m_startKey = _key;
	}

	public void setEndKey(String _key)
	{
		m_endKey = _key;
	}

	/**
	 * Gets all instances of the text surrounded by the start and end keys.
	 */
	public String[] findInstances()
	{
		return findInstances(m_text);
	}

	/**
	 * Gets all instances of the text surrounded by the start and end keys.
	 */
	public String[] findInstances(String _text)
	{
		// Keeps the new text so later calls to getNextInstance read from it.
		if (_text == null)
			return new String[0];
		m_text = _text;
		m_cursor = 0;
		Vector xinstances = new Vector();
		boolean xkeepGoing = true;
		while (xkeepGoing)
		{
			String xnext = getNextInstance();
			if (xnext == null)
				xkeepGoing = false;
			else
				xinstances.addElement(xnext);
		}
		String[] xinsts = new String[xinstances.size()];
		xinstances.copyInto(xinsts);
		return xinsts;
	}
		
	
	private String getNextInstance()
	{
		// A cursor of -1 means the last search failed. Resetting it to 0 returns a single null,
		// which ends findInstances and leaves the finder ready for the next text.
		if (m_cursor == -1)
		{
			m_cursor = 0;
			return null;
		}
		String xinstance = "";
		int xstartPos = -1; 
		int xendPos = -1;
		// get the prior key, if it was specified
		if (m_preStartKey != null && getNextPos(m_preStartKey) == -1)
			return null;
		// get the first startKey pos
		if ( (xstartPos = getNextPos(m_startKey)) == -1)
			return null;
		// The text starts right after the start key. With a quote as both start and end key in the
		// text a "x" b "y", the results are x and then y.
		int xtextStart = m_cursor;
		// get the endKey pos
		if ( (xendPos = getNextPos(m_endKey)) == -1)
			xendPos = m_text.length();
		// now get the chunk
		xinstance = m_text.substring(xtextStart, xendPos);
		return xinstance;		
	}

	/**
	 * Gets the position of the next key occurrence after
	 * the internal cursor.
	 */
	private int getNextPos(String _key)
	{
		int xpos = getNextPos(_key, m_cursor);
		// move the cursor past the key; if the key is not found the
		// cursor is set to -1, which ends the search
		m_cursor = xpos == -1 ? -1 : xpos + _key.length();
		return xpos;
	}

	private int getNextPos(String _key, int _startPos)
	{
		return m_text.indexOf(_key, _startPos);
	}

	public static void main(String[] args)
	{
		try
		{
			String xtext = FileTextGetter.getAsText("c:\\xml\\resource_edit.jsp");
			TextInstanceFinder xfinder =
				new TextInstanceFinder(
				"<TEAMSi18n:text>", "</TEAMSi18n:text>", xtext);
			xfinder.findInstances();
			String[] xignores = { "akefile", "links", "policy", "imports", "exports", "ational", "classes" };
			String[] xfiles = DirectoryUtilityTurbo.findSubfilesLike(
				"x:\\devarea\\web\\personal.ss\\jdoe.wrk", ".jsp", xignores);
			for (int i=0;i<xfiles.length;i++)
			{
				System.out.println("FILE: " + xfiles[i]);
			}
		}
		catch (Exception xerr)
		{
			System.out.println("ERROR: " + xerr);
		}
		String xtext = "mykey = \"MyKey\"\r\n   mykey2=\"myKey22222\"";
		TextInstanceFinder xfinder = new TextInstanceFinder("\"", "\"", xtext);
	}
}
