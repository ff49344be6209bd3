package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The WebView of one overlay.
 */
final class EOSOverlayWebView extends WebView
{
	private final EOSOverlayId overlayId;

	EOSOverlayWebView(Activity activity, EOSOverlayId overlayId)
	{
		super(activity);
		this.overlayId = overlayId;
	}

	/**
	 * Lays the overlay out again for new settings; returns false when given none.
	 */
	boolean SetDisplaySettings(EOSOverlayWebviewDisplaySettings settings)
	{
		if (settings == null)
		{
			EOSLog.OverlayInternal.Warning(overlayId + " EOSOverlayWebView.SetDisplaySettings: no settings");
			return false;
		}
		requestLayout();
		return true;
	}

	/**
	 * Leaves the root view first: a WebView is destroyed only once it is out of the view tree.
	 */
	@Override
	public void destroy()
	{
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null)
		{
			parent.removeView(this);
		}
		super.destroy();
	}
}
