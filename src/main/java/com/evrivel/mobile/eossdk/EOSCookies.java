/*
 * Clears and sets the overlays' WebView cookies through the shared CookieManager. A runtime
 * exception thrown by CookieManager is logged and turned into a false answer, so it never reaches
 * the caller.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The WebView cookies of the overlays. Each call answers once, with whether it worked.
 */
final class EOSCookies
{
	/**
	 * Answers false only when CookieManager throws; the flag CookieManager passes back is ignored.
	 */
	static void RemoveAllCookies(ValueCallback<Boolean> callback)
	{
		try
		{
			// CookieManager answers whether any cookie was there; either way they are all gone.
			CookieManager.getInstance().removeAllCookies((anyRemoved) -> callback.onReceiveValue(true));
		}
		catch (RuntimeException e)
		{
			EOSLog.Overlay.Error("EOSCookies.RemoveAllCookies failed: " + e);
			callback.onReceiveValue(false);
		}
	}

	/**
	 * Answers true when every cookie was set, and false if any setCookie call reported failure or
	 * threw. An empty list answers true at once, without touching CookieManager.
	 */
	static void SetCookies(String url, List<String> cookies, ValueCallback<Boolean> callback)
	{
		if (cookies.isEmpty())
		{
			callback.onReceiveValue(true);
			return;
		}

		// Counts the outstanding answers so the caller hears back once, on the last one. With
		// three cookies, pending goes 3, 2, 1, 0, and only the answer that brings it to 0 calls
		// back.
		AtomicInteger pending = new AtomicInteger(cookies.size());
		AtomicBoolean allSet = new AtomicBoolean(true);
		ValueCallback<Boolean> onSet = (set) ->
		{
			if (!set)
			{
				allSet.set(false);
			}
			if (pending.decrementAndGet() == 0)
			{
				callback.onReceiveValue(allSet.get());
			}
		};

		for (String cookie : cookies)
		{
			try
			{
				CookieManager.getInstance().setCookie(url, cookie, onSet);
			}
			catch (RuntimeException e)
			{
				EOSLog.Overlay.Error("EOSCookies.SetCookies failed: " + e);
				// A throw counts as one failed answer, so pending still reaches zero and the
				// caller is still answered.
				onSet.onReceiveValue(false);
			}
		}
	}

	private EOSCookies() {}
}
