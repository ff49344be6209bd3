package com.evrivel.mobile.eossdk;

/**
 * Reports from the overlay browsers to the SDK's native side.
 */
public final class EOSOverlay
{
	public enum BrowserStatus
	{
		CLOSED,
		CRASHED
	}

	public static native void OnLoadURL(long instanceId, long browserId, boolean bSuccess);

	public static native void OnEvaluateJavascriptResult(long instanceId, long browserId, long requestId, String result);

	public static native void OnBrowserStatusChange(long instanceId, long browserId, BrowserStatus status);

	private EOSOverlay() {}
}
