package com.evrivel.mobile.eossdk;

/**
 * The page's eosBridgeJs object for one overlay.
 */
final class EOSOverlayJavascriptInterface
{
	private final EOSOverlayId overlayId;

	EOSOverlayJavascriptInterface(EOSOverlayId overlayId)
	{
		this.overlayId = overlayId;
	}
}
