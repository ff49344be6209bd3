package com.evrivel.mobile.eossdk;

/**
 * A script waiting for the page to start.
 */
final class EOSOverlayQueuedEvaluateJavascript
{
	final long requestId;
	final boolean wantsResult;
	final String javascript;

	EOSOverlayQueuedEvaluateJavascript(long requestId, boolean wantsResult, String javascript)
	{
		this.requestId = requestId;
		this.wantsResult = wantsResult;
		this.javascript = javascript;
	}
}
