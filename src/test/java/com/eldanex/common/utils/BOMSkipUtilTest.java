/*
 * Feeds byte arrays to BOMSkipUtil.init, then checks the encoding it names from a leading byte
 * order mark. It also checks getUnRead, the number of mark bytes to skip.
 */
package com.eldanex.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The byte order mark check of the vocabulary import (BOMSkipUtil): the encoding named and the bytes
 * to skip.
 */
public class BOMSkipUtilTest {

	/**
	 * Takes ints so that values above 0x7F can be written without casts, then narrows each one to
	 * a byte.
	 */
	private static BOMSkipUtil read(int... bytes) throws Exception {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			b[i] = (byte) bytes[i];
		}
		BOMSkipUtil util = new BOMSkipUtil();
		util.init(new ByteArrayInputStream(b));
		return util;
	}

	@Test
	public void utf8MarkIsThreeBytes() throws Exception {
		BOMSkipUtil util = read(0xEF, 0xBB, 0xBF, 'a', 'b');
		assertEquals("UTF-8", util.getEncoding());
		assertEquals(3, util.getUnRead());
	}

	@Test
	public void utf32LittleEndianIsNotTakenForUtf16() throws Exception {
		// The first two bytes alone would also fit a UTF-16LE mark. The check must look at all
		// four and report UTF-32LE with four bytes to skip.
		BOMSkipUtil util = read(0xFF, 0xFE, 0x00, 0x00, 'a', 0, 0, 0);
		assertEquals("UTF-32LE", util.getEncoding());
		assertEquals(4, util.getUnRead());
	}

	@Test
	public void textWithoutMarkSkipsNothing() throws Exception {
		// Without a mark the encoding is null and nothing is skipped.
		BOMSkipUtil util = read('<', 'a');
		assertNull(util.getEncoding());
		assertEquals(0, util.getUnRead());
	}
}
