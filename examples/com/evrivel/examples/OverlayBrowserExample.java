/*
 * Opens an overlay browser over a game activity, loads a URL with cookies, evaluates a script and
 * answers it through the scripted WebView shadow. It then makes the overlay visible, saves a PNG
 * of the window, ends the webview and prints what the native side was told. Native graphics mode
 * lets window.draw produce real pixels for the picture. The SDK is given the activity before the
 * overlay is built.
 */
package com.evrivel.examples;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.evrivel.mobile.eossdk.EOSOverlayBrowser;
import com.evrivel.mobile.eossdk.EOSOverlayId;
import com.evrivel.mobile.eossdk.EOSOverlayWebviewDisplaySettings;
import com.evrivel.mobile.eossdk.EOSSDK;
import com.evrivel.nativesdk.ShadowEOSOverlay;
import com.evrivel.nativesdk.ShadowScriptedWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The online-services SDK's part for an overlay: mvn -B test -Dtest=OverlayBrowserExample
 * (the picture goes to target/overlay.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayBrowserExample {

    @Test
    public void run() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        EOSSDK.SetActivity(game);

        EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
        settings.bHasCloseButton = true;
        settings.bHasDarkenedBackground = true;
        settings.ZIndex = 10;
        EOSOverlayId id = new EOSOverlayId(7, 1);
        EOSOverlayBrowser overlay = new EOSOverlayBrowser(game, id, "window.eosReady = true;", settings);
        // The overlay must have added its WebView as a direct child of the decor view when it was
        // constructed.
        WebView webView = findWebView((ViewGroup) game.getWindow().getDecorView());
        ShadowScriptedWebView page = Shadow.extract(webView);

        // The page-load client callbacks are fired before LoadURL is called.
        page.performSuccessfulPageLoadClientCallbacks();
        overlay.LoadURL("https://overlay.example/friends", new String[]{"session=abc123", "locale=en"}, settings);
        overlay.EvaluateJS(42, true, "document.title");
        // Runs the main-looper tasks queued by LoadURL and EvaluateJS before the script result is
        // answered.
        shadowOf(Looper.getMainLooper()).idle();
        // Answers with a JSON-quoted string value.
        page.answer(1, "\"Friends\"");
        System.out.println("loaded " + shadowOf(webView).getLastLoadedUrl() + " with cookies "
                + CookieManager.getInstance().getCookie("https://overlay.example/friends"));
        System.out.println("scripts run by the page: " + page.scripts);

        // The same settings object is changed and passed again; ZIndex 10 from above is what getZ
        // reports.
        settings.bIsVisible = true;
        overlay.SetDisplaySettings(settings);
        System.out.println("overlay visible: " + (webView.getVisibility() == View.VISIBLE) + ", z " + webView.getZ());
        File picture = new File("target/overlay.png");
        save(game.getWindow().getDecorView(), picture);
        System.out.println("picture of the game's window: " + picture.getAbsolutePath());

        overlay.EndWebview(false);
        System.out.println("the SDK's native side received:");
        for (String report : ShadowEOSOverlay.reports) {
            System.out.println("  " + report);
        }
    }

    /**
     * Searches only the direct children and throws IllegalStateException when none is a WebView.
     */
    private static WebView findWebView(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
        }
        throw new IllegalStateException("no overlay");
    }

    private static void save(View window, File file) throws Exception {
        // Uses the window's laid-out size; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Creates the target folder if it is missing; the result is ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
