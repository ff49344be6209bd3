package com.lorletix.store;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store's checkout screen. It sends the purchase result through the receiver
 * that the checkout Intent carries: the item, its price and the app as a JSON response, with the
 * user's choice as the result code. The user always cancels here.
 */
public class CheckoutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResultReceiver receiver = getIntent().getParcelableExtra("result_receiver");
        Bundle result = new Bundle();
        try {
            result.putString("response", new JSONObject()
                    .put("sku", getIntent().getStringExtra(StoreService.EXTRA_SKU))
                    .put("price", getIntent().getStringExtra(StoreService.EXTRA_PRICE))
                    .put("app_id", getIntent().getStringExtra(StoreService.EXTRA_APP_ID))
                    .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        receiver.send(userChoice(), result);
        finish();
    }

    /** What the user chose on the checkout screen. */
    protected int userChoice() {
        return RESULT_CANCELED;
    }
}
