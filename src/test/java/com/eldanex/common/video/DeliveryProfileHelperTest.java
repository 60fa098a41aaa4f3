/*
 * Builds Properties with keys of the form profile.exportTo.*, profile.output.N.formatFactory and
 * profile.output.N.destination.M.*. It then checks the DeliveryProfileDetail that
 * getDeliveryProfileDetail assembles for one named profile.
 */
package com.eldanex.common.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/**
 * Delivery profiles are built from their numbered property keys, and an unknown profile is refused.
 */
public class DeliveryProfileHelperTest
{
	@Test
	public void profileIsBuiltFromItsKeys() throws DeliveryProfileException
	{
		Properties p = new Properties();
		p.setProperty("broadcast.exportTo.content", "ftp");
		p.setProperty("broadcast.exportTo.metadata", "file");
		p.setProperty("broadcast.output.0.formatFactory", "mpeg2-hd");
		p.setProperty("broadcast.output.0.destination.0.type", "file");
		p.setProperty("broadcast.output.0.destination.0.path", "/deliveries");
		p.setProperty("broadcast.output.0.destination.1.type", "ftp");
		p.setProperty("broadcast.output.0.destination.1.hostname", "ftp.example");
		// This key belongs to another profile and must not leak into "broadcast". That profile has
		// no outputs, so it includes no transcode.
		p.setProperty("other.exportTo.content", "file");

		DeliveryProfileDetail detail = DeliveryProfileHelper.getDeliveryProfileDetail(p, "broadcast");
		assertEquals("ftp", detail.getExportTo().getContentLocation());
		assertEquals("file", detail.getExportTo().getMetadataLocation());
		// An output with a formatFactory makes the profile include a transcode.
		assertTrue(detail.includesTranscode());
		DeliveryProfileOutput output = detail.getOutputs()[0];
		assertEquals(1, detail.getOutputs().length);
		assertEquals("mpeg2-hd", output.getFormatFactoryName());
		// Each destination's type picks its holder (file or ftp), and its other keys become that
		// holder's parms without the type itself. That is why the file destination has exactly one
		// parm, path.
		assertEquals("/deliveries", output.getDeliveryProfileOutputFile().getParms().get("path"));
		assertEquals("ftp.example", output.getDeliveryProfileOutputftp().getParms().get("hostname"));
		// No destination has the GV type, so that holder stays null.
		assertNull(output.getDeliveryProfileOutputGV());
		assertEquals(1, output.getDeliveryProfileOutputFile().getParms().size());

		assertFalse(DeliveryProfileHelper.getDeliveryProfileDetail(p, "other").includesTranscode());
	}

	@Test(expected = DeliveryProfileException.class)
	public void unknownProfileIsRefused() throws DeliveryProfileException
	{
		Properties p = new Properties();
		p.setProperty("broadcast.exportTo.content", "ftp");
		// Asking for a profile that has no keys throws DeliveryProfileException.
		DeliveryProfileHelper.getDeliveryProfileDetail(p, "missing");
	}
}
