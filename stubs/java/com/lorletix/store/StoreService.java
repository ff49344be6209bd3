package com.lorletix.store;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.lorletix.platform.aidl.OVRServiceInterface;

import org.robolectric.Shadows;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform store service that the platform SDK hands to its tasks. It sells the
 * items it is told of; a checkout is an Intent for its checkout activity with the item. It takes
 * no payment: its checkout activity answers as a user who cancels.
 */
public class StoreService extends OVRServiceInterface.Stub {
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_PRICE = "price";
    public static final String EXTRA_APP_ID = "app_id";

    private final Context context;
    private final Class<? extends Activity> checkout;
    private final Map<String, String> prices = new ConcurrentHashMap<>();

    /**
     * The store app is installed on the Robolectric device with its checkout activity, and the
     * device refuses activities that are not installed.
     */
    public static StoreService install(Application application, Class<? extends Activity> checkout) {
        Shadows.shadowOf(application).checkActivities(true);
        Shadows.shadowOf(application.getPackageManager()).addActivityIfNotPresent(new ComponentName(application, checkout));
        return new StoreService(application, checkout);
    }

    public StoreService(Context context, Class<? extends Activity> checkout) {
        this.context = context;
        this.checkout = checkout;
    }

    /** Puts an item on sale. */
    public void offer(String sku, String price) {
        prices.put(sku, price);
    }

    @Override
    public Bundle getAppScopedAccessToken(Bundle args) {
        Bundle token = new Bundle();
        token.putString("access_token", "token-for-" + args.getString(EXTRA_APP_ID));
        return token;
    }

    /** A checkout of an item on sale; the store fails on any other. */
    @Override
    public Intent getIAPCheckoutFlowIntent(String accessToken, Bundle args) throws RemoteException {
        String sku = args.getString(EXTRA_SKU);
        String price = sku == null ? null : prices.get(sku);
        if (price == null) {
            throw new RemoteException("no such item: " + sku);
        }
        return new Intent(context, checkout)
                .putExtra(EXTRA_SKU, sku)
                .putExtra(EXTRA_PRICE, price)
                .putExtra(EXTRA_APP_ID, args.getString(EXTRA_APP_ID));
    }
}
