/*
 * Runs OVRLaunchIAPCheckoutFlowTask against a StoreService and reads its outcome through a
 * callback that appends each result as text. Comparing the whole list therefore also proves one
 * report per purchase. buy executes the task with a main-looper handler and idles. finishCheckout
 * then takes the intent the task started, checks that it carries the component given to the task,
 * builds the checkout activity from it and idles again. PaidCheckoutActivity answers RESULT_OK
 * from userChoice, and plain CheckoutActivity is the unpaid case.
 */
package com.lorletix.platform.task;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lorletix.platform.callback.OVRStringCallback;
import com.lorletix.platform.util.OVRError;
import com.lorletix.store.CheckoutActivity;
import com.lorletix.store.StoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying an item through the platform store. */
@RunWith(RobolectricTestRunner.class)
public class OVRLaunchIAPCheckoutFlowTaskTest {

    /** Only here, in the tests, does a user pay. */
    public static class PaidCheckoutActivity extends CheckoutActivity {
        @Override
        protected int userChoice() {
            return RESULT_OK;
        }
    }

    private final List<String> results = new ArrayList<>();
    private final OVRStringCallback callback = new OVRStringCallback() {
        @Override
        public void onSuccess(String response) {
            results.add("success " + response);
        }

        @Override
        public void onClientError(int code, String message) {
            results.add("error " + code + " " + message);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void buy(StoreService store, String sku) {
        new OVRLaunchIAPCheckoutFlowTask(activity, new Handler(Looper.getMainLooper()), "app-1", sku, callback,
                new ComponentName(activity, Activity.class)).execute(store);
        assertTrue("results come on the results handler", results.isEmpty());
        idle();
    }

    private void finishCheckout(Class<? extends Activity> checkout) {
        // getNextStartedActivity removes the intent from the queue and gives null when nothing was
        // started.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName(activity, Activity.class), started.getParcelableExtra("component_name"));
        // setup runs the checkout activity's lifecycle; the idle after it lets the task's report
        // reach the callback.
        Robolectric.buildActivity(checkout, started).setup();
        idle();
    }

    @Test
    public void anUnpaidCheckoutReportsIapNotPurchased() {
        StoreService store = StoreService.install(activity.getApplication(), CheckoutActivity.class);
        store.offer("gem_pack", "1.99");

        buy(store, "gem_pack");
        finishCheckout(CheckoutActivity.class);

        // An unpaid checkout keeps UNKNOWN_ERROR's code but reports the fixed message IAP not
        // purchased.
        assertEquals(List.of("error " + OVRError.UNKNOWN_ERROR.mCode + " IAP not purchased"), results);
    }

    @Test
    public void aPaidCheckoutReportsTheStoresResponse() {
        StoreService store = StoreService.install(activity.getApplication(), PaidCheckoutActivity.class);
        store.offer("gem_pack", "1.99");

        buy(store, "gem_pack");
        finishCheckout(PaidCheckoutActivity.class);

        // The response is JSON built from the offered sku and price and the task's app id.
        assertEquals(List.of("success {\"sku\":\"gem_pack\",\"price\":\"1.99\",\"app_id\":\"app-1\"}"), results);
    }

    @Test
    public void aMissingCheckoutActivityIsAStoreInstallationError() {
        // With activity checks on, starting an activity that the application cannot resolve throws
        // ActivityNotFoundException.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The store is built directly rather than installed, and the test expects the start of
        // checkout to fail as STORE_INSTALLATION_ERROR with that error's own message.
        StoreService store = new StoreService(activity, CheckoutActivity.class);
        store.offer("gem_pack", "1.99");

        buy(store, "gem_pack");

        assertEquals(List.of("error " + OVRError.STORE_INSTALLATION_ERROR.mCode + " " + OVRError.STORE_INSTALLATION_ERROR.mErrorMessage), results);
    }

    @Test
    public void aFailingStoreCallIsAnUnknownError() {
        StoreService store = StoreService.install(activity.getApplication(), CheckoutActivity.class);

        // Nothing was offered under this sku, so the store call fails: the result is UNKNOWN_ERROR
        // with its own message, and no checkout activity is started.
        buy(store, "not_on_sale");

        assertEquals(List.of("error " + OVRError.UNKNOWN_ERROR.mCode + " " + OVRError.UNKNOWN_ERROR.mErrorMessage), results);
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
