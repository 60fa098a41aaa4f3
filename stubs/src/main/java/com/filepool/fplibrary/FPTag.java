// Stand-in for the EMC Centera SDK (com.filepool.fplibrary, FPLibrary.jar), which no public registry serves.
package com.filepool.fplibrary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named tag of a clip; tags form a tree under the clip's top tag, and a tag may hold one blob.
 */
public class FPTag
{
	/** The stored form of a tag (kept in the clip file). */
	static class Node implements Serializable
	{
		private static final long serialVersionUID = 1L;

		final String name;
		byte[] blob;
		final List<Node> children = new ArrayList<Node>();

		Node(String name)
		{
			this.name = name;
		}
	}

	private final Node node;

	private final FPTag parent;

	FPTag(Node node, FPTag parent)
	{
		this.node = node;
		this.parent = parent;
	}

	/** A new child tag of the parent. */
	public FPTag(FPTag parent, String name) throws FPLibraryException
	{
		if (parent == null)
			throw new FPLibraryException(FPLibraryException.FP_WRONG_REFERENCE_ERR, "A tag needs a parent tag");
		this.node = new Node(name);
		this.parent = parent;
		parent.node.children.add(node);
	}

	public String getTagName()
	{
		return node.name;
	}

	/** The first child tag, or null. */
	public FPTag getFirstChild()
	{
		return node.children.isEmpty() ? null : new FPTag(node.children.get(0), this);
	}

	/** The next tag under the same parent, or null. */
	public FPTag getSibling()
	{
		if (parent == null)
			return null;
		List<Node> siblings = parent.node.children;
		int i = siblings.indexOf(node);
		return i < 0 || i + 1 >= siblings.size() ? null : new FPTag(siblings.get(i + 1), parent);
	}

	/** Stores the stream's bytes as the tag's blob (the options select the SDK's embedding modes; all store the bytes). */
	public void BlobWrite(InputStream in, long options) throws FPLibraryException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				bytes.write(buf, 0, n);
			node.blob = bytes.toByteArray();
		}
		catch (IOException e)
		{
			throw new FPLibraryException(-10036, "Blob write failed: " + e.getMessage(), e);
		}
	}

	/** Writes the tag's blob to the stream. */
	public void BlobRead(OutputStream out) throws FPLibraryException
	{
		BlobRead(out, 0L);
	}

	/** Writes the tag's blob to the stream. */
	public void BlobRead(OutputStream out, long options) throws FPLibraryException
	{
		if (node.blob == null)
			throw new FPLibraryException(-10037, "Tag " + node.name + " holds no blob");
		try
		{
			out.write(node.blob);
		}
		catch (IOException e)
		{
			throw new FPLibraryException(-10036, "Blob read failed: " + e.getMessage(), e);
		}
	}

	/** The size of the tag's blob in bytes (-1 when it has none). */
	public long getBlobSize()
	{
		return node.blob == null ? -1 : node.blob.length;
	}

	public void Close() throws FPLibraryException
	{
	}
}
