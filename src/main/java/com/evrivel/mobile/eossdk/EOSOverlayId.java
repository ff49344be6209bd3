package com.evrivel.mobile.eossdk;

/**
 * Names one overlay browser: the SDK instance it belongs to and the browser within it.
 */
public final class EOSOverlayId
{
	public final long InstanceId;
	public final long BrowserId;

	public EOSOverlayId(long instanceId, long browserId)
	{
		InstanceId = instanceId;
		BrowserId = browserId;
	}

	@Override
	public String toString()
	{
		return "[Overlay " + InstanceId + ":" + BrowserId + "]";
	}
}
