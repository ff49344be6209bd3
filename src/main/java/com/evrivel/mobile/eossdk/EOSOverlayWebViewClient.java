package com.evrivel.mobile.eossdk;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands an overlay's page start, page finish and render-process loss to its delegate.
 */
final class EOSOverlayWebViewClient extends WebViewClient
{
	private final EOSOverlayId overlayId;
	private final EOSOverlayWebViewClientDelegate delegate;

	EOSOverlayWebViewClient(EOSOverlayId overlayId, EOSOverlayWebViewClientDelegate delegate)
	{
		this.overlayId = overlayId;
		this.delegate = delegate;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		EOSLog.OverlayInternal.VeryVerbose(overlayId + " onPageStarted");
		delegate.onPageStarted();
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		EOSLog.OverlayInternal.VeryVerbose(overlayId + " onPageFinished");
		delegate.onPageFinished();
	}

	/**
	 * The overlay ends itself, so the app goes on.
	 */
	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
	{
		EOSLog.Overlay.Error(overlayId + " onRenderProcessGone");
		delegate.onRenderProcessGone();
		return true;
	}
}
