/*
 * Tests the overlay browser, which adds a web view, close button, background and loading bar to
 * the activity's decor view and reports events through ShadowEOSOverlay.reports. setUp clears
 * those reports and registers a fresh activity with EOSSDK. find() returns the first direct child
 * of the decor view of a given type, so null means that view was removed. Page loads are driven
 * through Robolectric by the successful page-load callbacks and by idling the main looper. The
 * scripted web view shadow records each script run and lets answer(i, ...) supply the result of
 * the i-th one.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.evrivel.nativesdk.ShadowEOSOverlay;
import com.evrivel.nativesdk.ShadowScriptedWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overlay browser. */
@RunWith(RobolectricTestRunner.class)
public class EOSOverlayBrowserTest {
    /**
     * Reports print this id as 1:2.
     */
    private static final EOSOverlayId ID = new EOSOverlayId(1, 2);

    private Activity activity;
    private ViewGroup root;

    @Before
    public void setUp() {
        ShadowEOSOverlay.reports.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EOSSDK.SetActivity(activity);
        root = (ViewGroup) activity.getWindow().getDecorView();
    }

    /**
     * Builds display settings from the four flags; ZIndex is fixed at 3, which the first test
     * reads back as the web view's Z.
     */
    private static EOSOverlayWebviewDisplaySettings settings(boolean visible, boolean closeButton, boolean darkened, boolean safeArea) {
        EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
        settings.bIsVisible = visible;
        settings.bHasCloseButton = closeButton;
        settings.bHasDarkenedBackground = darkened;
        settings.bUseSafeArea = safeArea;
        settings.ZIndex = 3;
        return settings;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) return (T) root.getChildAt(i);
        }
        return null;
    }

    /** The page starts and finishes loading (Robolectric posts the WebView's page callbacks). */
    private static void pageLoads() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EOSOverlayWebView webView() {
        return find(EOSOverlayWebView.class);
    }

    /**
     * The shadow holds the list of scripts the page ran and answers them by index.
     */
    private ShadowScriptedWebView page() {
        return Shadow.extract(webView());
    }

    @Test
    public void anOverlayOpensLoadsRunsScriptsAndCloses() {
        // Built with visible false, so the web view starts invisible and the close button gone
        // even though closeButton is true.
        EOSOverlayBrowser browser = new EOSOverlayBrowser(activity, ID, "window.init = 1;", settings(false, true, true, false));
        assertEquals(View.INVISIBLE, webView().getVisibility());
        assertEquals(View.GONE, find(EOSOverlayClosedButton.class).getVisibility());

        shadowOf(webView()).performSuccessfulPageLoadClientCallbacks();
        assertTrue(browser.EvaluateJS(5, true, "document.title"));
        browser.LoadURL("https://overlay.test/store", new String[]{"a=1", "b=2"}, settings(true, true, true, false));
        // The init script and document.title are still queued at this point: none runs until the
        // loaded page starts.
        assertTrue(page().scripts.isEmpty());
        pageLoads();
        // Script 1 is document.title, sent with callback id 5, so answering it produces the
        // evaluate-result report with id 5.
        page().answer(1, "\"Store\"");
        // Callback id 9, success and the JSON argument are wrapped into the resolveBridgePromise
        // call checked below as the third script.
        browser.InvokeJavascriptCallback("{\"ok\":true}", 9, true);

        assertEquals("https://overlay.test/store", shadowOf(webView()).getLastLoadedUrl());
        // Each cookie string is set for the URL, and the cookie manager returns them joined as
        // a=1; b=2.
        assertEquals("a=1; b=2", CookieManager.getInstance().getCookie("https://overlay.test/store"));
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals(3f, webView().getZ(), 0f);
        assertEquals(View.VISIBLE, find(EOSOverlayClosedButton.class).getVisibility());
        assertEquals(View.VISIBLE, find(EOSOverlayBackground.class).getVisibility());
        assertEquals(View.GONE, find(EOSOverlayLoadingBar.class).getVisibility());
        assertEquals("window.__eos_detail__.resolveBridgePromise( {\"callbackId\":9,\"isSuccess\":true,\"arguments\":{\"ok\":true}})",
                page().scripts.get(2));

        // Ending removes the overlay's views from the decor view and reports CLOSED.
        assertTrue(browser.EndWebview(false));
        assertNull(webView());
        assertNull(find(EOSOverlayClosedButton.class));
        assertEquals(Arrays.asList("OnLoadURL 1:2 true", "OnEvaluateJavascriptResult 1:2 5 \"Store\"", "OnBrowserStatusChange 1:2 CLOSED"),
                ShadowEOSOverlay.reports);
    }

    @Test
    public void queuedScriptsRunInOrderOnceThePageStartsAndReportOnlyWhenWanted() {
        EOSOverlayBrowser browser = new EOSOverlayBrowser(activity, ID, "init()", settings(true, false, false, false));
        // Both scripts are queued before any page exists: first() asks for no report, second()
        // does.
        browser.EvaluateJS(1, false, "first()");
        browser.EvaluateJS(2, true, "second()");
        assertTrue(page().scripts.isEmpty());

        shadowOf(webView()).performSuccessfulPageLoadClientCallbacks();
        browser.LoadURL("https://overlay.test/", new String[0], settings(true, false, false, false));
        pageLoads();
        // Answers scripts 0 to 2 (init, first, second); only second(), which asked for a report,
        // produces one.
        for (int i = 0; i < 3; i++) {
            page().answer(i, "r" + i);
        }
        // With the page started, a new script is appended after the queued ones and answered as
        // script 3.
        browser.EvaluateJS(3, true, "third()");
        page().answer(3, "r3");

        assertEquals(Arrays.asList("init()", "first()", "second()", "third()"), page().scripts);
        assertEquals(Arrays.asList("OnLoadURL 1:2 true", "OnEvaluateJavascriptResult 1:2 2 r2", "OnEvaluateJavascriptResult 1:2 3 r3"), ShadowEOSOverlay.reports);
    }

    @Test
    public void aFailedCookieStepReportsFailureAndLoadsNothing() {
        EOSOverlayBrowser browser = new EOSOverlayBrowser(activity, ID, "", settings(false, false, false, false));

        // A null cookie string fails the cookie step, so OnLoadURL reports false, no URL is
        // loaded, and the visible setting passed with the load is not applied.
        browser.LoadURL("https://overlay.test/", new String[]{"a=1", null}, settings(true, false, false, false));

        assertEquals(Arrays.asList("OnLoadURL 1:2 false"), ShadowEOSOverlay.reports);
        assertNull(shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, webView().getVisibility());
    }

    @Test
    public void theSafeAreaSetsMarginsFromTheInsetsWithTheNavigationBarInPortrait() {
        new EOSOverlayBrowser(activity, ID, "", settings(true, false, false, true));
        // Safe area is on; insets of 10 left, 20 top, 30 right and 0 bottom are dispatched to the
        // web view.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(10, 20, 30, 0)).build();
        Resources resources = activity.getResources();
        // The platform's navigation bar height, looked up by resource name.
        int navigationBar = resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));

        ViewCompat.dispatchApplyWindowInsets(webView(), insets);

        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView().getLayoutParams();
        // In portrait the bottom margin is the navigation bar height rather than the zero bottom
        // inset.
        assertEquals(Arrays.asList(10, 20, 30, navigationBar), Arrays.asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
        assertTrue(navigationBar > 0);

        RuntimeEnvironment.setQualifiers("land");
        ViewCompat.dispatchApplyWindowInsets(webView(), insets);
        // In landscape the bottom margin is 0, so the navigation bar height is added only in
        // portrait.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) webView().getLayoutParams()).bottomMargin);
    }

    @Test
    public void endingTwiceReportsOnceAndALostRendererReportsCrashed() {
        EOSOverlayBrowser closed = new EOSOverlayBrowser(activity, ID, "", settings(true, false, false, false));
        assertTrue(closed.EndWebview(false));
        // A second EndWebview returns false and adds no report, so only one CLOSED appears below.
        assertTrue(!closed.EndWebview(false));

        // A second overlay with id 1:3; losing its render process reports CRASHED and removes its
        // web view.
        new EOSOverlayBrowser(activity, new EOSOverlayId(1, 3), "", settings(true, false, false, false));
        EOSOverlayWebView crashing = webView();
        shadowOf(crashing).getWebViewClient().onRenderProcessGone(crashing, null);

        assertEquals(Arrays.asList("OnBrowserStatusChange 1:2 CLOSED", "OnBrowserStatusChange 1:3 CRASHED"), ShadowEOSOverlay.reports);
        assertNull(webView());
    }

    @Test
    public void theCloseButtonClosesTheOverlay() {
        EOSOverlayBrowser browser = new EOSOverlayBrowser(activity, ID, "", settings(true, true, false, false));
        browser.LoadURL("https://overlay.test/", new String[0], settings(true, true, false, false));

        // Clicking the close button ends the overlay as EndWebview does, with CLOSED as the last
        // report.
        find(EOSOverlayClosedButton.class).performClick();

        assertNull(webView());
        List<String> reports = ShadowEOSOverlay.reports;
        assertEquals("OnBrowserStatusChange 1:2 CLOSED", reports.get(reports.size() - 1));
    }
}
