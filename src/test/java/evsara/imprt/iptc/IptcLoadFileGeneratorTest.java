package evsara.imprt.iptc;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IPTC load file generator, run from its main with -i and -a, writes a TEAMS 3.0 asset load file
 * with one asset per image of the directory and the image's IPTC application record as
 * IPTC_APP_RECORDS attributes.
 */
public class IptcLoadFileGeneratorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void iptcFieldsOfTheImageGoIntoTheLoadFile() throws Exception
	{
		File images = tmp.newFolder("images");
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		image.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xED });
		// record 2: version 4, object name (2:05), by-line (2:80)
		image.write(new byte[] { 0x1C, 2, 0, 0, 2, 0, 4 });
		image.write(new byte[] { 0x1C, 2, 5, 0, 11 });
		image.write("Green field".getBytes(StandardCharsets.US_ASCII));
		image.write(new byte[] { 0x1C, 2, 80, 0, 3 });
		image.write("Ann".getBytes(StandardCharsets.US_ASCII));
		image.write(new byte[] { (byte) 0xFF, (byte) 0xD9 });
		Files.write(new File(images, "field.jpg").toPath(), image.toByteArray());
		File load = new File(tmp.getRoot(), "complete.xml");

		IptcLoadFileGenerator.main(new String[] { "-i", images.getPath(), "-a", load.getPath() });

		String xml = new String(Files.readAllBytes(load.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("NAME=\"field.jpg\""));
		assertTrue(xml, xml.contains("<IPTC_APP_RECORDS"));
		assertTrue(xml, xml.contains("OBJECT_NAME=\"Green field\""));
		assertTrue(xml, xml.contains("PHOTOGRAPHER=\"Ann "));
	}
}
