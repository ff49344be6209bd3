package com.evrivel.nativesdk;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the page inside a WebView, which Robolectric does not render: Robolectric's
 * WebView keeps only the last script it was asked to evaluate; this keeps every script with its
 * callback, in order, so that a test or example can answer each as the page would. Named in
 * robolectric.properties.
 */
@Implements(WebView.class)
public class ShadowScriptedWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    /** The page finishes script i with a result. */
    public void answer(int i, String result) {
        if (callbacks.get(i) != null) {
            callbacks.get(i).onReceiveValue(result);
        }
    }
}
