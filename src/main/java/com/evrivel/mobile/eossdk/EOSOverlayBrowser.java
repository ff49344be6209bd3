/*
 * Lays a transparent WebView over the activity window, together with a background, a loading bar
 * and an optional close button, for the overlay browser named by OverlayId. Loading a page is a
 * chain of callbacks: LoadURL passes control to onCookiesRemoved, then onCookiesSet applies the
 * display settings, reports OnLoadURL and calls loadUrl. A failed step reports OnLoadURL false and
 * stops the chain. JavaScript, including the constructor's initial script, is queued until the web
 * view client's first onPageStarted and then run in order. EndWebview destroys the views; after
 * that, methods that need the WebView check for null and fail.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class EOSOverlayBrowser implements EOSOverlayWebViewClientDelegate
{
	/**
	 * Filled by the constructor and by EvaluateJS while ready is false; drained and cleared by
	 * onPageStarted. The initial script's entry uses requestId 0 and wants no result.
	 */
	private final ArrayList<EOSOverlayQueuedEvaluateJavascript> queuedJavascript = new ArrayList<EOSOverlayQueuedEvaluateJavascript>();
	/**
	 * False until the first onPageStarted and never reset, so scripts sent during later page loads
	 * run straight away.
	 */
	private boolean ready;
	/**
	 * Starts with a default settings object, so GetDisplaySettings has a value before the first
	 * SetDisplaySettings call. That method replaces the object rather than changing it.
	 */
	private final AtomicReference<EOSOverlayWebviewDisplaySettings> displaySettings = new AtomicReference<EOSOverlayWebviewDisplaySettings>(new EOSOverlayWebviewDisplaySettings());
	/**
	 * Copied from bIsVisible in onCookiesSet and read only to decide whether the loading bar is
	 * shown.
	 */
	private boolean visible = false;

	public final EOSOverlayId OverlayId;

	// Released in EndWebview
	private EOSOverlayLoadingBar loadingBar;
	/**
	 * Left null when its constructor throws; every use checks for that.
	 */
	private EOSOverlayClosedButton closeButton; // Nullable
	private EOSOverlayBackground background;
	private EOSOverlayWebView webView;

	/**
	 * Builds the background, the web view, the loading bar and the close button in that order, so
	 * the loading bar can be brought in front of the web view. The web view is added hidden at
	 * full size. The initial script is queued rather than run, because no page has started yet.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public EOSOverlayBrowser(Activity activity, EOSOverlayId overlayId, String initialJavaScript, EOSOverlayWebviewDisplaySettings initialDisplaySettings)
	{
		EOSLog.OverlayInternal.VeryVerbose(overlayId + " EOSOverlayBrowser() (Data), JavaScript: " + EOSLog.Redact(initialJavaScript));

		OverlayId = overlayId;
		queuedJavascript.add(new EOSOverlayQueuedEvaluateJavascript(0, false, initialJavaScript));
		// Uses the top of the view hierarchy rather than the content view itself, so the overlay
		// spans the whole window.
		ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();

		background = new EOSOverlayBackground(activity, rootView);

		WebView.setWebContentsDebuggingEnabled(false);

		webView = new EOSOverlayWebView(activity, overlayId);
		// Page scripts reach native code through the global eosBridgeJs object;
		// InvokeJavascriptCallback sends answers back through
		// window.__eos_detail__.resolveBridgePromise.
		webView.addJavascriptInterface(new EOSOverlayJavascriptInterface(overlayId), "eosBridgeJs");
		// Appends a space and EOSSDK.EOSUserAgent to the platform's default user agent.
		webView.getSettings().setUserAgentString(WebSettings.getDefaultUserAgent(activity) + String.format(" %s", EOSSDK.EOSUserAgent));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new EOSOverlayWebChromeClient(overlayId));
		webView.setWebViewClient(new EOSOverlayWebViewClient(overlayId, this));

		webView.setBackgroundColor(0x00000000); // Transparent

		webView.getSettings().setDomStorageEnabled(true);
		webView.setOutlineProvider(null);

		// Hidden and non-interactive until applyDisplaySettings receives settings with bIsVisible
		// true.
		SetVisibility(webView, false);
		rootView.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Setup Safe Area on Android
		if (initialDisplaySettings != null && initialDisplaySettings.bUseSafeArea)
		{
			// The insets listener is installed only when safe-area use is requested; otherwise the
			// web view keeps zero margins.
			ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> applySafeAreaInsets(activity, v, insets));
		}

		webView.invalidate();

		loadingBar = new EOSOverlayLoadingBar(activity, rootView); loadingBar.bringToFront();
		try {
			// If the close button fails to build, the error is logged and the overlay carries on
			// without it.
			closeButton = new EOSOverlayClosedButton(activity, rootView, this);
		}
		catch (Exception ex)
		{
			EOSLog.Overlay.Error(overlayId + " EOSOverlayBrowser close button error " + ex);
		}
	}

	/**
	 * Looks up the platform's dimen resource by name, using the landscape name for any orientation
	 * other than portrait. Returns the size in pixels, or 0 when getIdentifier finds no such
	 * resource.
	 */
	private int getNavigationBarHeight(final Context context, final int orientation)
	{
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT
				? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
		if (resourceId > 0)
		{
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	/**
	 * The output is forwarded only when the caller asked for it. Calls from
	 * InvokeJavascriptCallback pass -1 and false, so nothing is reported for them.
	 */
	private void onEvaluateJavascriptDone(final long requestId, final boolean bWantsResult, final String evalOutput)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS (Completed), RequestId: " + requestId + ", bWantsResult: " + bWantsResult + ", EvalOutput: " + EOSLog.Redact(evalOutput));
		if (bWantsResult)
		{
			EOSOverlay.OnEvaluateJavascriptResult(OverlayId.InstanceId, OverlayId.BrowserId, requestId, evalOutput);
		}
	}

	/**
	 * Second step of the LoadURL chain; it is reached only after the RemoveAllCookies callback
	 * reports its result.
	 */
	private void onCookiesRemoved(final String url, final String[] cookies, final EOSOverlayWebviewDisplaySettings displaySettings, final Boolean result)
	{
		if (!result)
		{
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, RemoveAllCookies failed");
			EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
			return;
		}

		EOSCookies.SetCookies(url, Arrays.asList(cookies), (setResult) -> onCookiesSet(displaySettings, url, setResult));
	}

	private void onCookiesSet(final EOSOverlayWebviewDisplaySettings displaySettings, final String url, final Boolean result)
	{
		if (!result)
		{
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, SetCookies failed");
			EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
			return;
		}

		// EndWebview may have run while the cookie callbacks were pending, so the WebView may no
		// longer exist.
		if (webView == null)
		{
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, WebView no longer exists");
			EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
			return;
		}

		SetDisplaySettings(displaySettings);
		visible = displaySettings.bIsVisible;

		EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayBrowser.LoadURL, OnLoadURL");

		// Reported before loadUrl is called, so true means the load was started, not that the page
		// finished.
		EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, true);
		webView.loadUrl(url);

		if (loadingBar != null && visible)
		{
			loadingBar.showLoadingBar();
		}
		// GetDisplaySettings returns the object just stored by SetDisplaySettings, because that
		// method stores it synchronously before posting any view work.
		if (closeButton != null && GetDisplaySettings().bHasCloseButton)
		{
			closeButton.showCloseButton();
		}
		if (background != null && GetDisplaySettings().bHasDarkenedBackground)
		{
			background.showBackground();
		}
	}

	/**
	 * Runs as a FutureTask posted by SetDisplaySettings. It shows or hides the web view, raises it
	 * and the close button when visible, sets their Z values, then passes the settings on to the
	 * web view.
	 */
	private Boolean applyDisplaySettings(final EOSOverlayWebviewDisplaySettings inDisplaySettings)
	{
		// Runs on the UI thread
		if (webView == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.SetDisplaySettings (No WebView)");
			return false;
		}

		SetVisibility(webView, inDisplaySettings.bIsVisible);
		if (inDisplaySettings.bIsVisible)
		{
			webView.bringToFront();
			if (closeButton != null)
			{
				closeButton.bringToFront();
			}
		}

		// For example, a ZIndex of 5 gives the web view Z 5.0 and the close button 5.1.
		ViewCompat.setZ(webView, inDisplaySettings.ZIndex);
		if (closeButton != null )
		{
			/*Still place closebutton in front of webview*/
				ViewCompat.setZ(closeButton, inDisplaySettings.ZIndex + 0.1f);
		}

		return webView.SetDisplaySettings(inDisplaySettings);
	}

	/**
	 * Turns the system window insets into margins on all four sides. In portrait, the bottom
	 * margin is raised to the navigation bar height when that is larger; for example, a bottom
	 * inset of 0 and a bar height of 126 px give a bottom margin of 126. The insets are returned
	 * unchanged.
	 */
	private WindowInsetsCompat applySafeAreaInsets(Activity activity, View view, WindowInsetsCompat insets)
	{
		/*Apply the insets as margins*/
		Insets systemInsets = insets.getSystemWindowInsets();
		// The cast holds because the web view was added with FrameLayout.LayoutParams, which
		// extends MarginLayoutParams.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		mlp.topMargin = systemInsets.top;
		mlp.bottomMargin = systemInsets.bottom;
		mlp.leftMargin = systemInsets.left;
		mlp.rightMargin = systemInsets.right;

		/*In portrait, keep at least the navigation bar height at the bottom*/
		final int orientation = activity.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			int bottomInset = getNavigationBarHeight(activity, orientation);
			mlp.bottomMargin = Math.max(mlp.bottomMargin, bottomInset);
		}
		view.setLayoutParams(mlp);

		return insets;
	}

	/**
	 * loadingBar and background need no null check here: the constructor assigns them, and this
	 * method clears them only together with webView. A second call returns false and reports no
	 * status.
	 */
	public boolean EndWebview(boolean bCrashed)
	{
		if (webView == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EndWebview, WebView already removed");
			return false;
		}

		loadingBar.destroy();
		loadingBar = null;

		if (closeButton != null)
		{
			closeButton.destroy();
			closeButton = null;
		}

		background.destroy();
		background = null;

		webView.destroy();
		webView = null;

		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.EndWebview, bCrashed:" + bCrashed);
		// onRenderProcessGone passes true, so a lost render process is reported as CRASHED.
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, bCrashed ? EOSOverlay.BrowserStatus.CRASHED : EOSOverlay.BrowserStatus.CLOSED);
		return true;
	}

	/**
	 * Returns true whether the script ran or was queued, and false only when the WebView is gone.
	 * Queued scripts keep their order.
	 */
	public boolean EvaluateJS(long requestId, boolean bWantsResult, String javascript)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS, RequestId: " + requestId + ", bWantsResult: " + bWantsResult + ", bReadyToEvaluateJavascript: " + ready + ", Javascript: " + EOSLog.Redact(javascript));
		if (webView == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EvaluateJS, No Browser, RequestId: " + requestId + ", bWantsResult: " + bWantsResult);
			return false;
		}

		// Queue until the page has started loading
		if (!ready)
		{
			queuedJavascript.add(new EOSOverlayQueuedEvaluateJavascript(requestId, bWantsResult, javascript));
			return true;
		}

		webView.evaluateJavascript(javascript, (evalOutput) -> onEvaluateJavascriptDone(requestId, bWantsResult, evalOutput));

		return true;
	}

	public EOSOverlayWebviewDisplaySettings GetDisplaySettings()
	{
		return displaySettings.get();
	}

	public boolean InvokeJavascriptCallback(String argumentsString, long callbackId, boolean isSuccess)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, CallbackId: " + callbackId + ", IsSuccess: " + isSuccess + ", ArgumentsString: " + EOSLog.Redact(argumentsString));

		if (webView == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback (No WebView), CallbackId: " + callbackId);
			return false;
		}

		JSONObject responseObject = new JSONObject();
		try
		{
			responseObject.put("callbackId", callbackId);
			responseObject.put("isSuccess", isSuccess);
			StringBuilder response = new StringBuilder();
			// JSONObject text always ends with its closing brace; removing that brace lets the
			// arguments field be added inside the same object. For example, callbackId 7,
			// isSuccess true and argumentsString "[1]" give
			// window.__eos_detail__.resolveBridgePromise(
			// {"callbackId":7,"isSuccess":true,"arguments":[1]}), with key order following
			// JSONObject.
			response.append("window.__eos_detail__.resolveBridgePromise( " + responseObject);
			// Drop the closing brace to append the arguments field
			response.deleteCharAt(response.length() - 1).append(",\"arguments\":" + argumentsString + "}" + ")");

			// argumentsString is inserted verbatim, so it must already be valid JSON text. The
			// call goes through the queue if no page has started yet.
			return EvaluateJS(-1, false, response.toString());
		}
		catch (JSONException e)
		{
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, JSONObject error: " + EOSLog.Redact(e.toString()));
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns at once; the outcome is reported later through EOSOverlay.OnLoadURL from the
	 * callbacks.
	 */
	public void LoadURL(String url, String[] cookies, EOSOverlayWebviewDisplaySettings displaySettings)
	{
		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.LoadURL");
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.LoadURL (Data), URL: " + EOSLog.Redact(url) + ", Cookies: " + EOSLog.Redact(Arrays.toString(cookies)));

		/*The rest of the work continues in the RemoveAllCookies callback.*/
		EOSCookies.RemoveAllCookies((removedResult) -> onCookiesRemoved(url, cookies, displaySettings, removedResult));
	}

	/**
	 * Stores the settings at once so GetDisplaySettings sees them on any thread, while the view
	 * changes run later on the UI thread. The FutureTask's Boolean result is never waited on.
	 */
	public void SetDisplaySettings(EOSOverlayWebviewDisplaySettings inDisplaySettings)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetDisplaySettings: " + inDisplaySettings);

		displaySettings.set(inDisplaySettings);

		FutureTask<Boolean> futureTask = new FutureTask<Boolean>(() -> applyDisplaySettings(inDisplaySettings));
		EOSSDK.GetActivity().runOnUiThread(futureTask);
	}

	/**
	 * INVISIBLE keeps the view's place in the layout. Turning off click, focus and enabled state
	 * stops a hidden view from taking touches or key focus.
	 */
	public void SetVisibility(View view, boolean bIsVisible)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetVisibility:" + bIsVisible);

		if (bIsVisible)
		{
			view.setVisibility(View.VISIBLE);
			view.setClickable(true);
			view.setFocusable(true);
			view.setEnabled(true);
			view.setFocusableInTouchMode(true);
		}
		else
		{
			view.setVisibility(View.INVISIBLE);
			view.setClickable(false);
			view.setFocusable(false);
			view.setEnabled(false);
			view.setFocusableInTouchMode(false);
		}
	}

	/**
	 * The null check covers a page callback that arrives after EndWebview.
	 */
	@Override public void onPageFinished()
	{
		if (loadingBar != null)
		{
			loadingBar.hideLoadingBar();
		}
	}

	/**
	 * ready is set before the loop so that EvaluateJS runs each script directly instead of adding
	 * it back to the list being iterated. If the WebView is already gone, EvaluateJS returns false
	 * and clear drops the entry anyway.
	 */
	@Override public void onPageStarted()
	{
		if (ready)
		{
			return;
		}

		ready = true;

		for (EOSOverlayQueuedEvaluateJavascript eval : queuedJavascript)
		{
			EvaluateJS(eval.requestId, eval.wantsResult, eval.javascript);
		}
		queuedJavascript.clear();
	}

	/**
	 * A lost render process ends the overlay and reports the browser as crashed.
	 */
	@Override public void onRenderProcessGone()
	{
		EndWebview(true);
	}
}
