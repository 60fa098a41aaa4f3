package com.eldanex.server.tools.process;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that writes to a log file.
 */
class LogOutputStream extends OutputStream
{
    /**
     * This may be null. Every operation then becomes a no-op, which disables process output
     * logging.
     */
    private OutputStream _output;
    private boolean _streamClosed = false;

    /**
     * Constructs a new <code>LogOutputStream</code>.
     *
     * @param out the OutputStream to write to. If null no log is written.
     */
    public LogOutputStream(OutputStream out)
    {
        _output = out;
    }

    /**
     * Writes the specified byte to the underlying stream if it is not null.
     *
     * @param b the byte
     * @throws IOException if an error occurs writing to the stream
     * @see java.io.OutputStream#write(int)
     */
    public void write(int b) throws IOException
    {
        if (_output != null)
        {
            // Writes lock on the wrapped stream so that concurrent reader threads do not
            // interleave within a single write call.
            synchronized (_output)
            {
                _output.write(b);
            }
        }
    }

    /**
     * Writes <code>len</code> bytes from the specified buffer starting at offset <code>off</code> to the underlying
     * output stream if it is not null.
     *
     * @param b   the data
     * @param off the start offset in the data
     * @param len the number of bytes to write
     * @throws IOException if an error occurs writing to the stream
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(byte[] b, int off, int len) throws IOException
    {
        if (_output != null)
        {
            synchronized (_output)
            {
                _output.write(b, off, len);
            }
        }
    }

    /**
     * Writes all the bytes from the byte[] to the underlying output stream if it is not null.
     *
     * @param b the data to write
     * @throws IOException if an error occurs writing to the stream
     * @see java.io.OutputStream#write(byte[])
     */
    public void write(byte[] b) throws IOException
    {
        if (_output != null)
        {
            synchronized (_output)
            {
                _output.write(b);
            }
        }
    }

    /**
     * Closes the underlying stream if one was provided.
     *
     * @throws IOException if an error occurs closing the stream
     */
    public void close() throws IOException
    {
        // The flag makes close idempotent. Writes after close still reach the closed stream and
        // may throw.
        if (_output != null && !_streamClosed)
        {
            _output.close();
            _streamClosed = true;
        }
    }

    /**
     * Flushes the underlying stream if one was provided.
     *
     * @throws IOException if an error occurs flushing the stream
     */
    public void flush() throws IOException
    {
        if (_output != null)
        {
            // Flush does not take the lock that writes take.
            _output.flush();
        }
    }
}
