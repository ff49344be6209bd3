package com.evrivel.nativesdk;

import com.evrivel.mobile.eossdk.EOSOverlay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the online-services SDK's native side, as a Robolectric shadow of EOSOverlay's
 * native report methods (named in robolectric.properties). It records each report as a line:
 * the report's name, the overlay (instance:browser) and its values.
 */
@Implements(EOSOverlay.class)
public class ShadowEOSOverlay {
    public static final List<String> reports = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void OnLoadURL(long instanceId, long browserId, boolean bSuccess) {
        reports.add("OnLoadURL " + instanceId + ":" + browserId + " " + bSuccess);
    }

    @Implementation
    protected static void OnEvaluateJavascriptResult(long instanceId, long browserId, long requestId, String result) {
        reports.add("OnEvaluateJavascriptResult " + instanceId + ":" + browserId + " " + requestId + " " + result);
    }

    @Implementation
    protected static void OnBrowserStatusChange(long instanceId, long browserId, EOSOverlay.BrowserStatus status) {
        reports.add("OnBrowserStatusChange " + instanceId + ":" + browserId + " " + status);
    }
}
