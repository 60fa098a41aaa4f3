package com.eldanex.common.encryption.common;

import java.io.IOException;

/**
 * Reads the whole content of a file into a single string.
 *
 */
public class DelimitedFileParser extends FileRead
{
	/**
	 * Opens the given file for reading.
	 *
	 * @param           p_fileLoc - path of the file to read
	 */
	public DelimitedFileParser( String p_fileLoc )  throws IOException
	{
		// Opening happens in the constructor, so a missing file throws before any reading starts.
		super( p_fileLoc );
	}

	/*  Method :  readFile

	* Purpose : Reads all lines of the file and closes it afterwards. Line breaks
	*           are kept only when p_encrypt is true.

	* return type : String - the file content

	*/

	public String readFile( boolean p_encrypt  ) throws IOException
	{
		String l_line = null;

		StringBuffer l_strBuffer = new StringBuffer();
		try
		{
			// The file is closed in the finally block even if a read fails, so a parser instance
			// can only be read once.
			while( ( l_line = super.readLn()) != null )
			{
				l_strBuffer.append( l_line );
				// With p_encrypt true, the text "a" and "b" on two lines becomes "a\nb\n". With
				// false it becomes "ab", so Base64 split across lines is joined back together.
				if( p_encrypt )
					l_strBuffer.append( "\n" );
			}
		}
		finally
		{
			//close the file...
			super.CloseBufferOrFile();
		}
		return l_strBuffer.toString();
	}

}
