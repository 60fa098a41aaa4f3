// Stand-in for glguerin.macbinary.MBFileDecoder of Gregory Guerin's MacBinary library (not on Maven Central): members the server calls only.
package glguerin.macbinary;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Decodes a MacBinary (I, II or III) file: reads the 128-byte header (file name, data and resource fork lengths) and writes the data fork, beside the encoded file, to the file the receiver names.
 */
public class MBFileDecoder
{
	private static final int HEADER_LENGTH = 128;

	private final MacBinaryReceiver receiver;
	private final int bufferSize;
	private String outputPath;

	/**
	 * @param strict whether a header that is not MacBinary II/III (no zero bytes where they must be) is refused
	 */
	public MBFileDecoder(boolean strict, MacBinaryReceiver receiver, int bufferSize)
	{
		this.receiver = receiver;
		this.bufferSize = bufferSize > 0 ? bufferSize : 8192;
	}

	/**
	 * Writes the data fork of the MacBinary file.
	 *
	 * @throws IOException when the file is not MacBinary or is cut short
	 */
	public void decodeFile(File file, boolean deleteEncoded) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			DataInputStream data = new DataInputStream(in);
			byte[] header = new byte[HEADER_LENGTH];
			data.readFully(header);
			int nameLength = header[1] & 0xff;
			if (header[0] != 0 || nameLength < 1 || nameLength > 63 || header[74] != 0)
			{
				throw new IOException("Not a MacBinary file: " + file);
			}
			String name = new String(header, 2, nameLength, StandardCharsets.ISO_8859_1).replace('/', '_').replace(File.separatorChar, '_');
			long dataLength = readInt(header, 83);
			File out = receiver.outputFile(file.getAbsoluteFile().getParentFile(), name);
			OutputStream os = new FileOutputStream(out);
			try
			{
				byte[] buffer = new byte[bufferSize];
				long left = dataLength;
				while (left > 0)
				{
					int n = data.read(buffer, 0, (int) Math.min(buffer.length, left));
					if (n < 0)
					{
						throw new IOException("MacBinary data fork cut short: " + file);
					}
					os.write(buffer, 0, n);
					left -= n;
				}
			}
			finally
			{
				os.close();
			}
			outputPath = out.getAbsolutePath();
		}
		finally
		{
			in.close();
		}
		if (deleteEncoded)
		{
			file.delete();
		}
	}

	/**
	 * @return the path of the data fork written by the last decode
	 */
	public String getOutputPath()
	{
		return outputPath;
	}

	private static long readInt(byte[] b, int offset)
	{
		return ((long) (b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
	}
}
