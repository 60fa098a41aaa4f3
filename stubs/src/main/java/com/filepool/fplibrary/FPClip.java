// Stand-in for the EMC Centera SDK (com.filepool.fplibrary, FPLibrary.jar), which no public registry serves.
package com.filepool.fplibrary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A clip of a Centera pool: a name, a retention period and a tree of tags under its top tag. Write()
 * stores it and answers its content address (clip id); a stored clip is opened by that id.
 */
public class FPClip
{
	/** The stored form of a clip. */
	private static class Stored implements Serializable
	{
		private static final long serialVersionUID = 1L;

		String name;
		long retentionPeriod;
		FPTag.Node top;
	}

	private final FPPool pool;

	private final Stored clip;

	/** A new, unnamed clip in the pool. */
	public FPClip(FPPool pool) throws FPLibraryException
	{
		this(pool, "");
	}

	/** A new clip of the given name in the pool. */
	public FPClip(FPPool pool, String name) throws FPLibraryException
	{
		pool.getDirectory();
		this.pool = pool;
		this.clip = new Stored();
		clip.name = name;
		clip.top = new FPTag.Node("ecml");
	}

	/** Opens the stored clip with the id. */
	public FPClip(FPPool pool, String clipId, int openMode) throws FPLibraryException
	{
		this.pool = pool;
		File file = clipFile(pool, clipId);
		if (!file.isFile())
			throw new FPLibraryException(FPLibraryException.FP_CLIP_NOT_FOUND_ERR, "Clip " + clipId + " not found");
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath())))
		{
			this.clip = (Stored) in.readObject();
		}
		catch (IOException | ClassNotFoundException e)
		{
			throw new FPLibraryException(-10022, "Clip " + clipId + " cannot be read: " + e.getMessage(), e);
		}
	}

	private static File clipFile(FPPool pool, String clipId) throws FPLibraryException
	{
		if (clipId == null || !clipId.matches("[0-9A-Za-z]+"))
			throw new FPLibraryException(FPLibraryException.FP_CLIP_NOT_FOUND_ERR, "Invalid clip id " + clipId);
		return new File(pool.getDirectory(), clipId + ".clip");
	}

	public String getName()
	{
		return clip.name;
	}

	public void setName(String name)
	{
		clip.name = name;
	}

	/** The retention period in seconds (0: none). */
	public void setRetentionPeriod(long seconds)
	{
		clip.retentionPeriod = seconds;
	}

	public FPTag getTopTag()
	{
		return new FPTag(clip.top, null);
	}

	/** Stores the clip and answers its id (the digest of its content). */
	public String Write() throws FPLibraryException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes))
			{
				out.writeObject(clip);
			}
			StringBuilder id = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()))
				id.append(String.format("%02X", b));
			String clipId = id.substring(0, 53);
			Files.write(clipFile(pool, clipId).toPath(), bytes.toByteArray());
			return clipId;
		}
		catch (IOException | NoSuchAlgorithmException e)
		{
			throw new FPLibraryException(-10036, "Clip write failed: " + e.getMessage(), e);
		}
	}

	/** Deletes the stored clip with the id. */
	public static void Delete(FPPool pool, String clipId) throws FPLibraryException
	{
		File file = clipFile(pool, clipId);
		if (!file.delete())
			throw new FPLibraryException(FPLibraryException.FP_CLIP_NOT_FOUND_ERR, "Clip " + clipId + " not found");
	}

	public void Close() throws FPLibraryException
	{
	}
}
