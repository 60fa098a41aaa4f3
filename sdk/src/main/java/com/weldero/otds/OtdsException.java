package com.weldero.otds;

/**
 * A failure reported by the OTDS authentication server: its message and the numeric error code
 * that OTDS gave (e.g. -805306367 account locked, -805306368 password expired, -805306366
 * password must be changed after a reset, -805306355 no ticket for the resource); 0 when the
 * failure carried no code (e.g. no connection, the cause then says why).
 */
public class OtdsException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public OtdsException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public OtdsException(String message, int errorCode, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
