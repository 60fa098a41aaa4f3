/*
 * Creates two mime types with unique names through ContentBean, with one file extension each. It
 * reads them back by name, by mime type and from the full extension map. An extension already
 * present must be refused with the duplicate error code, even when it is given for another mime
 * type. Extensions are then deleted before their mime types.
 */
package com.eldanex.server.content.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.content.FileExtension;
import com.eldanex.content.MimeType;
import com.eldanex.content.interfaces.ContentService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * ContentBean on the deployed server: two mime types with their file extensions are created, read back
 * and deleted; an extension that already exists is refused.
 */
public class ContentBeanRemoteTest
{
	@Test
	public void mimeTypesWithExtensionsAreStoredAndADuplicateExtensionIsRefused() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ContentService bean = DeployedServer.bean("ContentBean", ContentService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		// Both mime types and both extensions carry the suffix, so a rerun does not meet rows left
		// by an earlier run.
		String first = "image/x-t" + unique;
		String second = "image/x-u" + unique;
		bean.createMimeType(Arrays.asList(mimeType(first), mimeType(second)), session);
		bean.createFileExtension(Arrays.asList(extension(first, "t" + unique), extension(second, "u" + unique)), session);

		assertEquals("BITMAP", bean.retrieveMimeTypeByName(first, session).getContentType());
		List<String> extensions = bean.retrieveExtensionsForMimeType(second, session);
		assertEquals(Collections.singletonList("u" + unique), extensions);
		assertTrue(bean.retrieveAllFileExtensions(session).containsKey("t" + unique));
		try
		{
			// This extension already belongs to the first mime type. Giving it to the second one
			// must still be refused as a duplicate.
			bean.createFileExtension(Collections.singletonList(extension(second, "t" + unique)), session);
			fail("an existing file extension was created again");
		}
		catch (BaseTeamsException e)
		{
			assertEquals(ErrorCode.CONTENT.ERROR_CREATE_FILE_EXT_DUPLICATE, e.getErrorCode());
		}
		// Extensions are deleted before the mime types they refer to.
		bean.deleteFileExtension(Arrays.asList("t" + unique, "u" + unique), session);
		bean.deleteMimeType(Arrays.asList(first, second), session);
		// After deletion the lookup may return null or an empty list, and either counts as gone.
		assertTrue(bean.retrieveExtensionsForMimeType(second, session) == null || bean.retrieveExtensionsForMimeType(second, session).isEmpty());
	}

	private static MimeType mimeType(String name)
	{
		MimeType mimeType = new MimeType();
		mimeType.setMimeTypeName(name);
		mimeType.setContentType("BITMAP");
		return mimeType;
	}

	private static FileExtension extension(String mimeType, String extension)
	{
		FileExtension fileExtension = new FileExtension();
		fileExtension.setMimeType(mimeType);
		fileExtension.setExtension(extension);
		return fileExtension;
	}
}
