/*
 * Read-only DataSource over the bytes of a string, used by EmailClient to wrap the plain-text body
 * part.
 */
package evsara.admin.eventlog.email;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

class ByteArrayDataSource implements DataSource
{
	private byte[] _data;
	private String _type;

	public ByteArrayDataSource(String data, String type)
	{
		if (data != null)
		{
			// getBytes() encodes with the platform default charset, whatever charset the type
			// string names; a null string leaves _data null.
			_data = data.getBytes();
		}
		_type = type;
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		if (_data == null)
		{
			throw new IOException("No data");
		}

		// A new stream per call lets the content be read more than once.
		return new ByteArrayInputStream(_data);
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		throw new IOException("Not supported");
	}

	@Override
	public String getContentType()
	{
		return _type;
	}

	@Override
	public String getName()
	{
		return "Not supported";
	}
}
