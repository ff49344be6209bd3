package com.evrivel.mobile.eossdk;

import android.app.Activity;

/**
 * The online-services SDK's Java side: the activity its overlays live in, set by the game's start,
 * and the text its overlays add to the WebView's user agent.
 */
public final class EOSSDK
{
	public static final String EOSUserAgent = "EOSOverlay/1.0";

	private static volatile Activity activity;

	public static void SetActivity(Activity inActivity)
	{
		activity = inActivity;
	}

	public static Activity GetActivity()
	{
		return activity;
	}

	private EOSSDK() {}
}
