package com.eldanex.server.asset.task;

/**
 * An instance of <code>AssetResult</code> is used to pass
 * a result from an asset operation down the handler chain.
 * 
 */
public final class AssetResult
{
	

	
	/**
	 * Shared instances are mutable through the setters, so changing one affects every holder.
	 */
	public static final AssetResult SUCCESSFUL_RESULT = new AssetResult( true, null);
	public static final AssetResult FAILED_RESULT     = new AssetResult( false, null );
	
	
	private        boolean _successful;
	private        Object  _resultObject = null;
	
	
	public AssetResult( boolean success, Object resultObject )
	{
		setSuccessful( success );
		setResultObject( resultObject );
	}
	
		
	public Object getResultObject()
	{
	    return _resultObject;
	}
		
	
	
	public boolean isSuccessful()
	{
		return _successful;
	}
	
	
	
	public void setResultObject(Object object)
	{
		_resultObject = object;
	}
	
	public void setSuccessful(boolean b)
	{
		_successful = b;
	}
	
}
