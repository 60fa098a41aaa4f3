/*
 * Wraps a file in a buffered reader opened at construction, hands out one line per call and closes
 * both readers on request; callers construct it, call readLn until it returns null, then call
 * CloseBufferOrFile. Every I/O failure is logged and rethrown unchanged.
 */
package com.eldanex.common.encryption.common;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileRead
{
	private static final Log log = LogFactory.getLog(FileRead.class);

	protected FileReader m_file;
	protected BufferedReader m_buffer;

	/**
	 * Constructor...
	 *
	 * @param fileName String
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public FileRead( String fileName ) throws IOException
	{
		super();
		try
		{
			m_file = new FileReader( fileName );
			m_buffer = new BufferedReader( m_file );
		}
		catch( FileNotFoundException fe )
		{
			log.error( "FileRead.FileRead(), File not found: " +fe.getMessage() );
			throw fe;
		}
		catch( IOException ie )
		{
			log.error( "ERROR, FileRead.FileRead(),  Opening input m_file: " +ie.getMessage() );
			throw ie;
		}
	}

	public String readLn() throws IOException
	{
		try
		{
			// Returns null at end of file, which is the loop condition that callers such as
			// DelimitedFileParser rely on.
			return m_buffer.readLine();
		}
		catch( IOException e )
		{
			log.error( "ERROR, FileRead.readLn(): Reading line: " +e.getMessage() );
			throw e;
		}
	}

	public void CloseBufferOrFile() throws IOException
	{
		try
		{
			/** Close the buffer and the m_file, whichever is open ... */
			if ( m_buffer != null )
				m_buffer.close();
			// If closing the buffer throws, this close is skipped and the exception goes to the
			// catch below.
			if ( m_file != null )
				m_file.close();
		}
		catch ( IOException e )
		{
			log.error( "ERROR, FileRead.CloseRd(): Closing of m_file and/or m_buffer: " + e.getMessage() );
			throw e;
		}
	}
}
