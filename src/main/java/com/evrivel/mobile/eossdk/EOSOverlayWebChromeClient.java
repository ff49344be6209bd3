package com.evrivel.mobile.eossdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * An overlay's WebChromeClient: the page's console goes to the overlay log.
 */
final class EOSOverlayWebChromeClient extends WebChromeClient
{
	private final EOSOverlayId overlayId;

	EOSOverlayWebChromeClient(EOSOverlayId overlayId)
	{
		this.overlayId = overlayId;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage)
	{
		EOSLog.OverlayInternal.VeryVerbose(overlayId + " console: " + EOSLog.Redact(consoleMessage.message()));
		return true;
	}
}
