// Stand-in for the EMC Centera SDK (com.filepool.fplibrary, FPLibrary.jar), which no public registry serves.
package com.filepool.fplibrary;

/**
 * An error of the Centera library, with the SDK's numeric error code (e.g. -10021: clip not found).
 */
public class FPLibraryException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** The clip does not exist in the pool. */
	public static final int FP_CLIP_NOT_FOUND_ERR = -10021;

	/** The pool cannot be reached. */
	public static final int FP_NO_POOL_ERR = -10101;

	/** A tag or clip was used in a way the library does not allow. */
	public static final int FP_WRONG_REFERENCE_ERR = -10014;

	private final int errorCode;

	public FPLibraryException(int errorCode, String message)
	{
		super(message + " (" + errorCode + ")");
		this.errorCode = errorCode;
	}

	public FPLibraryException(int errorCode, String message, Throwable cause)
	{
		super(message + " (" + errorCode + ")", cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
