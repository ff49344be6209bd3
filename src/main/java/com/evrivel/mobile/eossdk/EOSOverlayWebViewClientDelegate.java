package com.evrivel.mobile.eossdk;

/**
 * The page events an overlay's WebViewClient hands on.
 */
public interface EOSOverlayWebViewClientDelegate
{
	void onPageStarted();

	void onPageFinished();

	void onRenderProcessGone();
}
