package com.lorletix.svclib.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carried in the checkout Intent; the store's checkout sends the purchase result through it to
 * its listener.
 */
public class OVREntitlementReceiver extends ResultReceiver {

    public interface Listener {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private final Listener listener;

    public OVREntitlementReceiver(Listener listener, Handler handler) {
        super(handler);
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        listener.onReceiveResult(resultCode, resultData);
    }
}
