/*
 * Runs a store checkout: a store service is installed with its checkout activity and offers one
 * SKU at a price. The checkout task is executed against that service with a callback that prints
 * success or a client error. After the looper idles, the started checkout intent is read and its
 * SKU and price printed. The checkout activity is then launched from that intent and the looper
 * idled again so that anything it posts runs.
 */
package com.lorletix.examples;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lorletix.platform.callback.OVRStringCallback;
import com.lorletix.platform.task.OVRLaunchIAPCheckoutFlowTask;
import com.lorletix.store.CheckoutActivity;
import com.lorletix.store.StoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The platform SDK's part for a store checkout: mvn -B test -Dtest=StoreCheckoutExample
 */
@RunWith(RobolectricTestRunner.class)
public class StoreCheckoutExample {

    @Test
    public void run() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        StoreService store = StoreService.install(game.getApplication(), CheckoutActivity.class);
        store.offer("sword_of_light", "4.99");

        OVRStringCallback callback = new OVRStringCallback() {
            @Override
            public void onSuccess(String response) {
                System.out.println("callback: onSuccess " + response);
            }

            @Override
            public void onClientError(int code, String message) {
                System.out.println("callback: onClientError " + code + " " + message);
            }
        };
        // The handler is on the main looper, so the task's posted work runs only when the looper
        // idles below.
        new OVRLaunchIAPCheckoutFlowTask(game, new Handler(Looper.getMainLooper()), "demo-app", "sword_of_light",
                callback, new ComponentName(game, Activity.class)).execute(store);
        shadowOf(Looper.getMainLooper()).idle();

        // Returns null if the task started no activity, and the next line would then throw.
        Intent checkout = shadowOf(game.getApplication()).getNextStartedActivity();
        System.out.println("the store's checkout started for " + checkout.getStringExtra(StoreService.EXTRA_SKU)
                + " at " + checkout.getStringExtra(StoreService.EXTRA_PRICE));
        // Starts the checkout activity with the recorded intent, just as the system would.
        Robolectric.buildActivity(CheckoutActivity.class, checkout).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
